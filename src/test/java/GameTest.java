import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Levels played through GameScreen, as Midlet builds it from the level select. */
public class GameTest {

    private GameScreen game;

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Before
    public void startLevel0() throws Exception {
        Midlet midlet = Emulator.start();
        Midlet.speed = Midlet.maxSpeed;
        Midlet.speedDelay = Midlet.speedTable[Midlet.speed];
        midlet.scheduleGame((byte) 0);
        game = Emulator.waitFor(GameScreen.class);
    }

    private LClosure3 dialog() throws Exception {
        return (LClosure3) field(game, GameScreen.class, "dialog");
    }

    private Actor[] actors() throws Exception {
        return (Actor[]) field(game, GameScreen.class, "actors");
    }

    @Test
    public void job9Level0IsPlayedToItsEnd() throws Exception {
        assertEquals(30, dialog().state);
        Emulator.press('5');
        assertEquals(0, dialog().state);
        Emulator.hold('6');
        Thread.sleep(Midlet.speedDelay * 3);
        Emulator.release('6');
        long end = System.currentTimeMillis() + 30000;
        while (actors()[2].hp > 0 && System.currentTimeMillis() < end) {
            Emulator.hold('5');
            Thread.sleep(Midlet.speedDelay);
            Emulator.release('5');
            Thread.sleep(Midlet.speedDelay);
        }
        Emulator.hold('6');
        while (dialog().state != 30 && System.currentTimeMillis() < end) {
            Thread.sleep(Midlet.speedDelay);
        }
        Emulator.release('6');
        assertEquals(1, GameScreen.getMap(game).level);
        assertTrue(Midlet.optionFlags[1]);
        Emulator.paint();
    }
}
