/*
 * Walks the title screen and the menus with keys in the order a player meets them, on one emulated
 * midlet started once. Tests run in name order and each continues from the menu state the previous
 * one left; some jump straight to an entry with goTo. The menu is read from MenuScreen's private
 * mainMenu field, which stays null until the first key. The last test ends the midlet, so it must
 * stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title screen and the menus, driven by keys in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Key 5, which these tests use as fire.
     */
    private static final int FIRE = '5';
    private static Midlet midlet;
    private static MenuScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = Emulator.start();
        screen = (MenuScreen) Emulator.current();
    }

    private static MainMenu menu() throws Exception {
        java.lang.reflect.Field field = MenuScreen.class.getDeclaredField("mainMenu");
        field.setAccessible(true);
        return (MainMenu) field.get(screen);
    }

    private static String chosen() throws Exception {
        return menu().labels[menu().selected];
    }

    @Test
    public void a_job1StartShowsTitleWithTextsRecordsAndSettings() throws Exception {
        assertEquals("Snowy Yard", midlet.stringTable[1]);
        assertEquals("Choose level", midlet.menuItems[10]);
        assertEquals("Pause", midlet.dialogStrings[16]);
        assertEquals(15, midlet.infoLineCount);
        assertNotNull(midlet.aboutStrings);
        assertNotNull(Midlet.fontRenderer);
        assertEquals(Midlet.speedTable[Midlet.speed], Midlet.speedDelay);
        assertEquals(250L, midlet.highScores[0]);
        assertEquals(null, menu());
        Emulator.paint();
    }

    @Test
    public void b_job2FirstKeyAsksForSoundAndTheAnswerIsSaved() throws Exception {
        // The first key opens the sound question at entry 27; UP highlights Yes, fire saves it and
        // goes to entry 1, and loadSettings reading true back shows that it was stored.
        Emulator.press(FIRE);
        assertEquals(27, menu().selected);
        Emulator.action(Canvas.UP);
        assertEquals("Yes", chosen());
        Emulator.press(FIRE);
        assertTrue(Midlet.soundEnabled);
        assertEquals(1, menu().selected);
        Midlet.soundEnabled = false;
        Midlet.loadSettings();
        assertTrue(Midlet.soundEnabled);
    }

    @Test
    public void c_job3MainMenuMovesOpensAndGoesBack() throws Exception {
        // UP from the first entry wraps to Exit; fire on Settings opens its group at Sound, soft
        // key -7 goes back twice to entry 0, and fire then highlights entry 1.
        Emulator.action(Canvas.UP);
        assertEquals("Exit", chosen());
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        assertEquals("Settings", chosen());
        Emulator.press(FIRE);
        assertEquals("Sound", chosen());
        Emulator.paint();
        Emulator.press(-7);
        assertEquals("Settings", chosen());
        Emulator.press(-7);
        assertEquals(0, menu().selected);
        Emulator.press(FIRE);
        assertEquals(1, menu().selected);
    }

    @Test
    public void d_job5SettingsAreSavedAndReadBackAtTheNextStart() throws Exception {
        Midlet.levelReached[7] = true;
        // The Sound group opens on On, the current setting; choosing Off returns to Sound, and the
        // Speed group opens on Speed 3 before speed 5 is chosen.
        menu().goTo(2);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        assertEquals("On", chosen());
        Emulator.action(Canvas.DOWN);
        Emulator.press(FIRE);
        assertFalse(Midlet.soundEnabled);
        assertEquals("Sound", chosen());
        Emulator.action(Canvas.DOWN);
        Emulator.press(FIRE);
        assertEquals("Speed 3", chosen());
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        Emulator.press(FIRE);
        assertEquals(5, Midlet.speed);
        assertEquals(40, Midlet.speedDelay);
        assertEquals("Speed", chosen());
        Midlet.speed = Midlet.defaultSpeed;
        Midlet.soundEnabled = true;
        Midlet.levelReached[7] = false;
        // A new MenuScreen reads back the saved level, speed and sound, which the lines above
        // overwrote in memory.
        new MenuScreen(midlet);
        assertTrue(Midlet.levelReached[7]);
        assertEquals(5, Midlet.speed);
        assertEquals(40, Midlet.speedDelay);
        assertFalse(Midlet.soundEnabled);
    }

    @Test
    public void e_job6RecordsShowTheTableAndStatus() throws Exception {
        // Opening Records rebuilds the status text and highlights entry 7; fire on it goes back to
        // Records.
        menu().goTo(3);
        Emulator.press(FIRE);
        assertEquals(7, menu().selected);
        assertEquals(midlet.menuItems[3].toUpperCase(), midlet.statusText);
        Emulator.paint();
        Emulator.press(FIRE);
        assertEquals("Records", chosen());
    }

    @Test
    public void f_job7HelpScrollsAndAboutOpens() throws Exception {
        // The help text overflows, so DOWN scrolls it instead of moving, and a second UP is held
        // at scroll 0.
        menu().goTo(4);
        Emulator.press(FIRE);
        assertEquals("Back", chosen());
        Emulator.action(Canvas.DOWN);
        assertEquals(1, menu().scroll);
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.UP);
        assertEquals(0, menu().scroll);
        Emulator.paint();
        Emulator.press(FIRE);
        assertEquals("Help", chosen());
        Emulator.action(Canvas.DOWN);
        Emulator.press(FIRE);
        // The About group, head 5, opens only when there is about text.
        assertEquals(midlet.aboutStrings.length > 0, menu().groupOf[menu().selected] == 5);
        Emulator.paint();
    }

    @Test
    public void g_job8ExitEndsTheMidlet() throws Exception {
        menu().goTo(6);
        // The key is sent directly, without Emulator.press and its settle, and the loop then polls
        // about five seconds for the emulator to drop the midlet.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(FIRE);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(25);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
