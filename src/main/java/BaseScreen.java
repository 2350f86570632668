/*
 * The Canvas that MenuScreen and GameScreen extend, with what Midlet calls on any screen: start
 * once it is current, release of its images, and dispose of what else it holds before it is
 * dropped. initLayout sets the screen mode and lays the game out on the first paint.
 */
import javax.microedition.lcdui.Canvas;

public abstract class BaseScreen extends Canvas {

    public abstract void releaseImages();

    public void start() {
        repaint();
    }

    public void release() {
        releaseImages();
    }

    public void dispose() {
        if (this instanceof GameScreen) {
            GameScreen.getMap((GameScreen) this).clear();
        }
        System.gc();
    }

    public final void initLayout(boolean fullScreen) {
        setFullScreenMode(fullScreen);
        Midlet.initLayout(getWidth(), getHeight());
    }
}
