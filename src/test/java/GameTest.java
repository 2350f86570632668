/*
 * Plays level 0 and the later levels through a single emulated game, started once before all
 * tests. Tests run in name order, and each one begins from the screen and dialog state that the
 * previous one left, so reordering or removing one changes what the next sees. Private fields and
 * methods of GameScreen are reached through field and call, while keys go through Emulator so that
 * the game's own threads react as they would on a phone. Some tests also jump ahead by editing
 * lives, actors or timers directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels played through GameScreen, as Midlet builds it from the level select. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    private static Midlet midlet;
    private static GameScreen game;

    /**
     * The declaring class is passed explicitly, because getDeclaredField only finds fields
     * declared on that class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @BeforeClass
    public static void chooseLevel0() throws Exception {
        midlet = Emulator.start();
        // Timed loops below sleep in multiples of speedDelay, so they follow this setting.
        Midlet.speedDelay = Midlet.speedTable[Midlet.maxSpeed];
        Emulator.press('5');
        Emulator.press('5');
        Emulator.press('5');
        MainMenu menu = (MainMenu) field(Emulator.current(), MenuScreen.class, "mainMenu");
        // After three presses of key 5 the highlighted main-menu entry must hold 71, one of
        // MainMenu's own values; RIGHT must leave its page at 0 before key 5 starts level 0.
        assertEquals(71, menu.items[menu.selected]);
        Emulator.action(Canvas.RIGHT);
        assertEquals(0, MainMenu.getPage(menu));
        Emulator.paint();
        Emulator.press('5');
        game = Emulator.waitFor(GameScreen.class);
        assertEquals(0, GameScreen.getMap(game).level);
    }

    private static GameDialog dialog() throws Exception {
        return (GameDialog) field(game, GameScreen.class, "dialog");
    }

    private static boolean frozen() throws Exception {
        return (Boolean) field(game, GameScreen.class, "transitioning");
    }

    private static Actor[] actors() throws Exception {
        return (Actor[]) field(game, GameScreen.class, "actors");
    }

    /**
     * Dialogs opened by the game's thread appear later, so this polls instead of asserting at
     * once.
     */
    private static void waitForDialog(final int state) throws Exception {
        Emulator.until(() -> dialog().state == state);
    }

    /** The player takes a fatal hit, as from a thief's blow. */
    private static void killPlayer() throws Exception {
        call("attack", 1, 5, true);
    }

    /**
     * Takes the first declared method with that name whatever its parameters, so the arguments
     * must fit it; reflection unboxes the Integer arguments.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Replaces game, because scheduleGame builds a new GameScreen that later tests must use.
     */
    private static void newGame() throws Exception {
        midlet.scheduleGame((byte) 0);
        game = Emulator.waitFor(GameScreen.class);
    }

    @Test
    public void a_job10IntroShowsCratesAndLivesAndAKeyStartsPlay() throws Exception {
        // The intro dialog closes on any key, so key 6, not fire, ends it.
        assertEquals(30, dialog().state);
        assertTrue(frozen());
        Emulator.paint();
        Emulator.press('6');
        assertEquals(0, dialog().state);
        assertFalse(frozen());
    }

    @Test
    public void b_job11PauseFreezesAndContinues() throws Exception {
        // Soft key code -7 opens the pause dialog; fire with Continue highlighted closes it.
        Emulator.press(-7);
        assertEquals(1, dialog().state);
        assertTrue(frozen());
        Emulator.paint();
        Emulator.press('5');
        assertEquals(0, dialog().state);
        assertFalse(frozen());
    }

    @Test
    public void c_job12LifeLostReloadsTheLevelWithOneLifeLess() throws Exception {
        // The pickup raises actor 1's speed to 12; after the life is lost the reload must restore
        // full hp and speed 8, then key 5 closes the new intro.
        call("applyPickup", 1, 3);
        assertEquals(12, actors()[1].speed());
        killPlayer();
        waitForDialog(13);
        Emulator.paint();
        Emulator.press('5');
        assertEquals(2, GameScreen.getLives(game));
        assertEquals(30, dialog().state);
        assertEquals(actors()[1].maxHp(), actors()[1].hp);
        assertEquals(8, actors()[1].speed());
        Emulator.press('5');
    }

    @Test
    public void d_job9Level0IsPlayedToItsEnd() throws Exception {
        // Holding 6 for three ticks moves the player; fire is then tapped every two ticks until
        // actor 2 has no hp, with 30 seconds in all.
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
        // Held until the next level's intro opens, which shows that level 1 was loaded and
        // unlocked.
        Emulator.hold('6');
        while (dialog().state != 30 && System.currentTimeMillis() < end) {
            Thread.sleep(Midlet.speedDelay);
        }
        Emulator.release('6');
        assertEquals(1, GameScreen.getMap(game).level);
        assertTrue(Midlet.levelReached[1]);
        Emulator.paint();
    }

    @Test
    public void e_job13DeathOnTheLastLifeTakesANameForTheRecords() throws Exception {
        Emulator.press('5');
        // Lives are lowered directly so that the next death ends the game, and the bonus makes the
        // score outrank the third record.
        while (GameScreen.getLives(game) > 1) {
            GameScreen.decrementLives(game);
        }
        GameScreen.bonusScore = 120;
        killPlayer();
        waitForDialog(16);
        int score = dialog().score;
        assertTrue(score > midlet.highScores[2]);
        // UP then fire adds the letter after the dialog's start letter, the letter key 'e' adds
        // 'E', and soft key -6 ends the name, giving "LE".
        Emulator.action(Canvas.UP);
        Emulator.press('5');
        Emulator.press('e');
        Emulator.paint();
        Emulator.press(-6);
        assertEquals("LE", midlet.highScoreNames[2]);
        assertEquals(score, midlet.highScores[2]);
        MenuScreen menuScreen = Emulator.waitFor(MenuScreen.class);
        Emulator.press('5');
        // The menu comes back at entry 7, the records group.
        assertEquals(7, ((Menu) field(menuScreen, MenuScreen.class, "mainMenu")).selected);
        // Clearing the name in memory and loading records again shows that the record was stored.
        midlet.highScoreNames[2] = "";
        midlet.loadRecords();
        assertEquals("LE", midlet.highScoreNames[2]);
    }

    @Test
    public void f_job14MusicPlaysAndPausesWhileHidden() throws Exception {
        Midlet.soundEnabled = true;
        newGame();
        final Player player = (Player) field(field(game, GameScreen.class, "sound"), SoundPlayer.class, "player");
        assertEquals(Player.STARTED, player.getState());
        // Showing a Form hides the game, so its music must leave STARTED and start again once the
        // game is current.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        Emulator.until(() -> player.getState() != Player.STARTED);
        Display.getDisplay(midlet).setCurrent(game);
        Emulator.until(() -> player.getState() == Player.STARTED && Emulator.current() == game);
    }

    @Test
    public void g_job13EndingAGameThatDoesNotRankIsGameOver() throws Exception {
        // Closes the intro, pauses, chooses the second option and confirms; a score that does not
        // rank gives game over, state 19, and fire returns to the menu.
        Emulator.press('5');
        Emulator.press(-7);
        Emulator.action(Canvas.DOWN);
        Emulator.press('5');
        assertEquals(19, dialog().state);
        Emulator.paint();
        Emulator.press('5');
        Emulator.waitFor(MenuScreen.class);
    }

    @Test
    public void h_job9EveryLevelLoadsWithItsThievesAndLevel7ItsBoss() throws Exception {
        Midlet.soundEnabled = false;
        newGame();
        for (int level = 1; level <= 7; level++) {
            GameScreen.loadLevelFor(game, level);
            assertEquals(level, GameScreen.getMap(game).level);
            assertTrue(GameScreen.getLevelThresholds(game)[level] > 0);
            for (int i = 2; i < actors().length; i++) {
                // Each level is painted with its type-4 actors set to state 11.
                if (actors()[i].type == 4) {
                    actors()[i].state = 11;
                }
            }
            Emulator.paint();
        }
        Actor[] actors = actors();
        boolean bossBeforeLast = false;
        for (int i = 2; i < actors.length - 1; i++) {
            bossBeforeLast |= actors[i].type == 10;
        }
        assertTrue(bossBeforeLast);
        // the same level with its boss as the last actor: once the boss is beaten the exit counts
        for (int i = 2; actors[actors.length - 1].type != 10; i++) {
            Actor boss = actors[i];
            actors[i] = actors[actors.length - 1];
            actors[actors.length - 1] = boss;
        }
        actors[1].loot = GameScreen.getLevelThresholds(game)[7];
        // The player is given the loot of level 7's threshold and placed at 300, 300; isAtExit
        // must be false while the boss lives and true once its hp is 0.
        actors[1].x = 300;
        actors[1].y = 300 - actors[1].height();
        assertFalse((Boolean) call("isAtExit", 1));
        actors[actors.length - 1].hp = 0;
        assertTrue((Boolean) call("isAtExit", 1));
    }

    @Test
    public void i_job9ASnowballLeavingTheLevelAsItHitsRemovesOnlyItself() throws Exception {
        // With the game loop stopped and two ticks waited, update runs only from this test.
        game.stop();
        Thread.sleep(Midlet.speedDelay * 2);
        GameScreen.setTransitioning(game, false);
        Actor thief = actors()[2];
        thief.x = 0;
        Vector projectiles = (Vector) field(game, GameScreen.class, "projectiles");
        projectiles.removeAllElements();
        Effect impact = new Effect(thief.x, thief.y, 0, false, -1);
        projectiles.addElement(impact);
        projectiles.addElement(new Effect(15, thief.y + 5, 3, false, 0));
        Field timer = GameScreen.class.getDeclaredField("collisionTimer");
        timer.setAccessible(true);
        // The collision timer is set to Midlet.collisionDelay before the single direct update.
        timer.set(game, Midlet.collisionDelay);
        call("update");
        // The impact effect must survive, leaving two elements in the vector.
        assertTrue(projectiles.contains(impact));
        assertEquals(2, projectiles.size());
    }
}
