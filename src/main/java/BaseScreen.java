/*
 * The Canvas that MenuScreen and GameScreen extend, with what Midlet calls on any screen: start
 * once it is current and release of its images before it is dropped. initLayout sets the screen
 * mode and lays the game out on the first paint.
 */
import javax.microedition.lcdui.Canvas;

public abstract class BaseScreen extends Canvas {

    public abstract void releaseImages();

    public void start() {
        repaint();
    }

    public final void initLayout(boolean fullScreen) {
        setFullScreenMode(fullScreen);
        Midlet.initLayout(getWidth(), getHeight());
    }
}
