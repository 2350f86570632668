import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Midlet in MicroEmulator's headless host, as org.microemu.app.Headless does for a player,
 * and drives the current screen with key presses through the emulator's event queue.
 */
public final class Emulator {

    public static Midlet midlet;

    public static Midlet start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        waitFor(MenuScreen.class);
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until a screen of the class is current and can take keys. */
    public static <T> T waitFor(Class<T> screen) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (screen.isInstance(current()) && !midlet.transitioning) {
                settle();
                return screen.cast(current());
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + screen.getName() + " became current");
    }

    /** Waits up to ten seconds for the condition, which the game's own threads make true. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** Returns once the emulator has handled every event queued before this call. */
    public static void settle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the event queue is stuck");
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void hold(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        settle();
    }

    public static void release(int keyCode) throws Exception {
        display().keyReleased(keyCode);
        settle();
    }

    public static void press(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    /** Presses the key that the current canvas gives to a game action, such as Canvas.DOWN. */
    public static void action(int gameAction) throws Exception {
        press(((Canvas) current()).getKeyCode(gameAction));
    }

    /**
     * Paints the current screen as the phone would, on the emulator's event thread so that it
     * does not overlap the emulator's own painting, and fails on any exception in paint.
     */
    public static Image paint() throws Exception {
        final Canvas canvas = (Canvas) current();
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        final RuntimeException[] failure = new RuntimeException[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    if (canvas instanceof GameScreen) {
                        ((GameScreen) canvas).paint(image.getGraphics());
                    } else {
                        ((MenuScreen) canvas).paint(image.getGraphics());
                    }
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            }
        });
        settle();
        if (failure[0] != null) {
            throw failure[0];
        }
        return image;
    }
}
