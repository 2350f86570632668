/*
 * Runs the application's life cycle. startApp reads the text tables, the records and the font,
 * then shows a MenuScreen. Later switches between menu and game go through scheduleGame or
 * scheduleMenu: these tear down the current screen and let a Timer task call switchScreen 500 ms
 * later to build the next one. Static fields hold the layout computed by initLayout, the key codes
 * KeyMapper compares against and the settings kept in record storage. The five-entry high-score
 * table is read, updated and saved by loadRecords, checkRecords and saveRecords.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public static String siteUrl = "";
    /**
     * One flag per level, and only level 0 starts unlocked. loadSettings and saveSettings keep
     * these flags.
     */
    public static boolean[] levelReached = {true, false, false, false, false, false, false, false};
    public Timer timer;
    public TimerTask transitionTask;
    public byte screenState;
    public byte pendingLevel;
    public static int snowCount = 60;
    public int bonusScore = 0;
    public static int tileSize = 14;
    public static int[] layerSteps = {0, 1, 3, 6};
    public static int[] layerYOffsets = {0, 69, 228, 69};
    public static int[] layerHeights = {160, 212, 53, 212};
    public Display display;
    public GameScreen gameScreen;
    public MenuScreen menuScreen;
    public static int screenWidth;
    public static int screenHeight;
    public boolean transitioning;
    private Random random;
    /**
     * Key codes of keypad digits 1, 2, 3, 4, 6 and 8, matching Canvas.KEY_NUM1 and the others.
     */
    public static int jumpLeftKey = 49;
    public static int keyUp = 50;
    public static int jumpRightKey = 51;
    public static int keyLeft = 52;
    public static int keyRight = 54;
    public static int keyDown = 56;
    /**
     * Always set from speedTable[speed]; the default speed of 3 gives 80.
     */
    public static int speedDelay = 80;
    public static byte collisionDelay = 1;
    public static int nameStartLetter = 75;
    public static int buttonMargin = 2;
    public static int buttonHeight;
    public static int buttonWidth;
    public static Image buttonImage;
    public String[] menuItems;
    public String[] dialogStrings;
    public String[] infoStrings;
    public int infoLineCount;
    public static BitmapFont fontRenderer;
    public String[] stringTable;
    public static int[] layerShifts = {0, 0, 0, 0};
    public static int[][] levelLayers = {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};
    public static byte[] itemFrames;
    public static byte[] colOffsets;
    public static byte[] rowOffsets;
    public static int offsetX;
    public static int offsetY;
    public static int gameWidth;
    public static int gameHeight;
    public static int viewX;
    public static int viewY;
    public static int panelX;
    public static int panelY;
    /**
     * Kept in descending score order, with index 0 the highest; names and scores share an index.
     */
    public String[] highScoreNames = {"MOROZKO", "SVINOVIK", "SNEGURKO", "BABKA", "PODAROK"};
    public long[] highScores = {250L, 200L, 100L, 50L, 10L};
    public String[] nameParts = {"", "", ""};
    public String statusText;
    public boolean loading = true;
    public OnlineService onlineService;
    public static boolean soundEnabled = false;
    /**
     * Indexed by speed, 0 to maxSpeed; a higher speed gives a shorter delay.
     */
    public static int[] speedTable = {150, 120, 100, 80, 60, 40};
    public static byte speed = 3;
    public static byte maxSpeed = 5;
    public static byte defaultSpeed = 3;
    public static byte maxLevel = 5;
    public String lastMessage = "";
    public String[] aboutStrings;
    public int pendingCount = 0;
    public int[] spawnCounts;

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }

    public void pauseApp() {
    }

    public void startApp() {
        transitioning = true;
        random = new Random();
        loadAboutStrings();
        // If Strings.txt or font.txt cannot be read, startApp returns before any screen is shown.
        DataReader reader = new DataReader("Strings.txt");
        String text;
        try {
            text = reader.readAll();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Lines are numbered from 1 and stored at index line-1; a null from getLine stops filling
        // early.
        int totalLines = TextUtil.countLines(text);
        stringTable = new String[totalLines];
        int line = 1;
        while (line <= totalLines) {
            String lineText = TextUtil.getLine(text, line);
            if (lineText == null) {
                break;
            }
            stringTable[line - 1] = lineText;
            line++;
        }
        DataReader menuReader = new DataReader("menu.txt");
        // A failure here is swallowed and leaves menuItems unset.
        try {
            String menuText = menuReader.readAll();
            menuReader.close();
            int menuLines = TextUtil.countLines(menuText);
            menuItems = new String[menuLines];
            int menuLine = 1;
            while (menuLine <= menuLines) {
                String itemText = TextUtil.getLine(menuText, menuLine);
                if (itemText == null) {
                    break;
                }
                menuItems[menuLine - 1] = itemText;
                menuLine++;
            }
        } catch (Exception e) {
        }
        siteUrl = getAppProperty("SiteURL");
        loadDialogStrings();
        loadRecords();
        loadInfoStrings();
        DataReader fontReader = new DataReader("font.txt");
        String fontText;
        try {
            fontText = fontReader.readAll();
            fontReader.close();
        } catch (Exception e3) {
            e3.printStackTrace();
            return;
        }
        fontRenderer = new BitmapFont("/images/font.png", fontText, GlyphMetrics.glyphWidths, 12);
        // With loading false, buildStatusText takes its menuItems[3] branch and submitScore sends
        // nothing.
        loading = false;
        try {
            buttonImage = Image.createImage("/images/button.png");
        } catch (IOException e2) {
        }
        buttonHeight = buttonImage.getHeight();
        buttonWidth = buttonImage.getWidth();
        // The display is fetched only after every resource has been loaded.
        display = Display.getDisplay(this);
        menuScreen = new MenuScreen(this);
        display.setCurrent(menuScreen);
        transitioning = false;
        menuScreen.setChoice((byte) -1);
        menuScreen.start();
    }

    /**
     * Sizes are capped at 240x320. Only when both are below the cap does the game fill the screen.
     * Otherwise a 14-pixel border is left on each side: 240x320 gives a 212x292 area at offset
     * (14,14).
     */
    public static void initLayout(int width, int height) {
        if (width > 240) {
            width = 240;
        }
        if (height > 320) {
            height = 320;
        }
        System.out.println(width + " " + height);
        screenWidth = width;
        screenHeight = height;
        if (width < 240 && height < 320) {
            gameWidth = width;
            gameHeight = height;
            offsetX = 0;
            offsetY = 0;
            // Snow scales with height. Height 208 gives (60*20)/32 = 37 flakes.
            snowCount = (60 * (height / 10)) / 32;
            System.out.println("snow = " + snowCount);
        } else {
            gameWidth = width - 28;
            gameHeight = height - 28;
            offsetX = (width - gameWidth) / 2;
            offsetY = (height - gameHeight) / 2;
        }
        // Centres a 128-wide panel, so a width of 176 gives panelX=24. Screens at least 170 wide
        // get a 14-pixel top gap instead of 2.
        panelX = (width - 128) / 2;
        int panelTop;
        int panelMargin;
        if (width >= 170) {
            panelTop = offsetY + 2;
            panelMargin = 12;
        } else {
            panelTop = offsetY;
            panelMargin = 2;
        }
        panelY = panelTop + panelMargin;
        // Builds prefix sums: each row's column offset is the sum of the widths before it, and
        // likewise for the 8 row offsets.
        for (int idx = 0; idx < 10; idx++) {
            GlyphMetrics.columnOffsets[idx][0] = 0;
            for (int jdx = 1; jdx < 4; jdx++) {
                GlyphMetrics.columnOffsets[idx][jdx] = GlyphMetrics.columnOffsets[idx][jdx - 1] + GlyphMetrics.columnWidths[idx][jdx - 1];
            }
        }
        GlyphMetrics.rowOffsets[0] = 0;
        for (int rdx = 1; rdx < 8; rdx++) {
            GlyphMetrics.rowOffsets[rdx] = GlyphMetrics.rowOffsets[rdx - 1] + GlyphMetrics.rowHeights[rdx - 1];
        }
        colOffsets = new byte[100];
        rowOffsets = new byte[100];
        // Lays indices 0..99 on a 10x10 grid of 14-pixel cells. Index 23 gives row 28 and column
        // 42. The largest value, 126, still fits in a byte.
        for (int index = 0; index < 100; index++) {
            rowOffsets[index] = (byte) (tileSize * (index / 10));
            colOffsets[index] = (byte) (tileSize * (index % 10));
        }
    }

    /**
     * Both ends are inclusive. For min 2 and max 5, the remainder is taken modulo 4, giving 2 to
     * 5.
     */
    public final int randomRange(int min, int max) {
        if (min == max) {
            return min;
        }
        return min + (Math.abs(random.nextInt()) % ((max - min) + 1));
    }

    public final void buildStatusText() {
        if (loading) {
            if (!isOnline()) {
                this.statusText = (menuItems[0] + " " + menuItems[1] + this.nameParts[1] + menuItems[2] + this.nameParts[0] + menuItems[4] + this.nameParts[2]).toUpperCase();
                return;
            } else {
                this.statusText = (menuItems[0] + menuItems[4] + this.nameParts[2]).toUpperCase();
                return;
            }
        }
        this.statusText = menuItems[3].toUpperCase();
    }

    /**
     * Each transition runs on the Midlet's Timer 500 ms later; transitioning stays true until
     * switchScreen has set the new screen.
     */
    public final void scheduleGame(byte levelIndex) {
        this.transitioning = true;
        try {
            // Exceptions are ignored, so a missing menu screen doesn't stop the switch.
            this.menuScreen.start();
            this.menuScreen.releaseImages();
            this.menuScreen = null;
        } catch (Exception e) {
        }
        System.gc();
        // State 1 tells switchScreen to build a GameScreen for pendingLevel.
        this.screenState = 1;
        this.pendingLevel = levelIndex;
        // The task holds this Midlet and calls runScheduled, so switchScreen runs on the Timer's
        // thread.
        this.transitionTask = new TimerTask() {
            private final Midlet midlet;

            {
                midlet = Midlet.this;
            }

            @Override
            public final void run() {
                Midlet.runScheduled(midlet);
            }
        };
        // One Timer, made at the first transition, runs every later one, so no thread is left
        // behind per switch.
        if (this.timer == null) {
            this.timer = new Timer();
        }
        this.timer.schedule(this.transitionTask, 500L);
    }

    public final void scheduleMenu(byte levelIndex) {
        this.transitioning = true;
        try {
            // The game screen is stopped, its images released and the screen dropped, so that
            // System.gc can reclaim it before the menu is built.
            this.gameScreen.stop();
            this.gameScreen.releaseImages();
            this.gameScreen.dispose();
            this.gameScreen = null;
        } catch (Exception e) {
        }
        try {
            System.gc();
        } catch (Exception e2) {
        }
        // State 0 tells switchScreen to build a MenuScreen with pendingLevel as its initial
        // choice.
        this.screenState = 0;
        this.pendingLevel = levelIndex;
        this.transitionTask = new TimerTask() {
            private final Midlet midlet;

            {
                midlet = Midlet.this;
            }

            @Override
            public final void run() {
                Midlet.runScheduled(midlet);
            }
        };
        if (this.timer == null) {
            this.timer = new Timer();
        }
        this.timer.schedule(this.transitionTask, 500L);
    }

    private void switchScreen() {
        System.out.println("task=" + screenState);
        if (screenState == 0) {
            menuScreen = new MenuScreen(this);
            display.setCurrent(menuScreen);
            menuScreen.setChoice(pendingLevel);
            menuScreen.start();
        } else if (screenState == 1) {
            gameScreen = new GameScreen(this, pendingLevel);
            display.setCurrent(gameScreen);
            gameScreen.start();
        } else {
            // Any other state leaves transitioning true and shows nothing.
            return;
        }
        transitioning = false;
    }

    public final void exitGame() {
        System.out.println("!");
        // destroyApp clears the display first; notifyDestroyed then tells the application manager
        // the MIDlet has ended.
        destroyApp(false);
        notifyDestroyed();
    }

    public final void submitScore() {
        if (loading && isOnline()) {
            onlineService.submit(nameParts[0], nameParts[1]);
        }
    }

    public final boolean isOnline() {
        return onlineService.isReady();
    }

    public final void loadRecords() {
        RecordStorage storage = new RecordStorage("records", "RECORDS");
        try {
            storage.load();
            // If the stored header doesn't match, the default table is kept. The name-then-score
            // read order mirrors saveRecords.
            if (!storage.headerMismatch()) {
                for (int index = 0; index < 5; index++) {
                    highScoreNames[index] = storage.readString();
                    highScores[index] = storage.readLong();
                }
            }
        } catch (Exception e) {
        }
    }

    public final void saveRecords() {
        try {
            RecordStorage storage = new RecordStorage("records", "RECORDS");
            // The header written first is the one loadRecords checks with headerMismatch.
            storage.append("RECORDS");
            for (int index = 0; index < 5; index++) {
                storage.writeString(highScoreNames[index]);
                storage.writeLong(highScores[index]);
            }
            storage.save();
        } catch (Exception e) {
        }
    }

    public static void loadSettings() {
        try {
            RecordStorage storage = new RecordStorage("settings", "SETTINGS");
            storage.load();
            if (!storage.headerMismatch()) {
                // Read order is speed, sound, then eight level flags, the same order saveSettings
                // writes. A stored speed is clamped into 0..maxSpeed.
                speed = storage.readByte();
                soundEnabled = storage.readBool();
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                }
                if (speed < 0) {
                    speed = 0;
                }
                for (int index = 0; index < 8; index++) {
                    levelReached[index] = storage.readBool();
                }
            }
        } catch (Exception e) {
            // On any failure, levels 1 to 7 are locked again; level 0 keeps its flag.
            for (int index = 1; index < 8; index++) {
                levelReached[index] = false;
            }
        }
        // Runs on every path, so speedDelay always matches the final speed.
        speedDelay = speedTable[speed];
    }

    public static void saveSettings() {
        System.out.println("before Save: speed = " + speed + " qSound = " + soundEnabled);
        try {
            RecordStorage storage = new RecordStorage("settings", "SETTINGS");
            storage.append("SETTINGS");
            storage.writeByte(speed);
            storage.writeBool(soundEnabled);
            for (int index = 0; index < 8; index++) {
                storage.writeBool(levelReached[index]);
            }
            storage.save();
        } catch (Exception e) {
            System.out.println("ERR Settings saved");
        }
        System.out.println("Settings saved");
    }

    public final void loadDialogStrings() {
        DataReader reader = new DataReader("dlgStrings.txt");
        try {
            String text = reader.readAll();
            reader.close();
            int totalLines = TextUtil.countLines(text);
            dialogStrings = new String[totalLines];
            int line = 1;
            while (line <= totalLines) {
                String lineText = TextUtil.getLine(text, line);
                if (lineText == null) {
                    break;
                }
                dialogStrings[line - 1] = lineText;
                line++;
            }
        } catch (Exception e) {
        }
    }

    public final void checkRecords(String playerName, int score) {
        System.out.println("CheckRecords");
        int newScore = bonusScore + score;
        System.out.println("Score = " + newScore);
        int insertPos = 4;
        boolean found = false;
        // Walks up from the last slot while the new score beats the entry; ties do not displace.
        // With 120 against {250,200,100,50,10}, the walk stops at index 1, so the score goes into
        // slot 2 and 100 and 50 shift down, dropping 10.
        while (insertPos >= 0 && newScore > highScores[insertPos]) {
            insertPos--;
            found = true;
        }
        // A null or empty name records nothing, but the menu is still scheduled below.
        if (found && playerName != null && !playerName.equals("")) {
            int slot = insertPos + 1;
            for (int idx = 4; idx > slot; idx--) {
                highScores[idx] = highScores[idx - 1];
                highScoreNames[idx] = highScoreNames[idx - 1];
            }
            highScores[slot] = newScore;
            System.out.println("Score = " + newScore);
            highScoreNames[slot] = playerName;
            System.out.println("Name = " + playerName);
            saveRecords();
        }
        scheduleMenu(MenuScreen.recordsEntry());
    }

    public final void loadAboutStrings() {
        DataReader reader = new DataReader("aboutStrings.txt");
        try {
            String text = reader.readAll();
            reader.close();
            int totalLines = TextUtil.countLines(text);
            aboutStrings = new String[totalLines];
            int line = 1;
            while (line <= totalLines) {
                String lineText = TextUtil.getLine(text, line);
                if (lineText == null) {
                    break;
                }
                aboutStrings[line - 1] = lineText;
                line++;
            }
        } catch (Exception e) {
        }
    }

    public final void loadInfoStrings() {
        DataReader reader = new DataReader("infoStrings.txt");
        try {
            String text = reader.readAll();
            reader.close();
            int totalLines = TextUtil.countLines(text);
            infoStrings = new String[totalLines];
            int line = 1;
            while (line <= totalLines) {
                String lineText = TextUtil.getLine(text, line);
                if (lineText == null) {
                    break;
                }
                infoStrings[line - 1] = lineText;
                line++;
            }
            // Set only when the whole read succeeds.
            infoLineCount = totalLines;
        } catch (Exception e) {
        }
    }

    /**
     * Static bridge the Timer tasks use to reach the private switchScreen.
     */
    public static void runScheduled(Midlet midlet) {
        midlet.switchScreen();
    }

    static {
        // tileValues and tileSequence are local and discarded; only itemFrames outlives this block.
        byte[] tileValues = new byte[16];
        tileValues[1] = (byte) 1;
        tileValues[2] = (byte) 0;
        tileValues[3] = (byte) 1;
        tileValues[4] = (byte) 2;
        tileValues[5] = (byte) 3;
        tileValues[6] = (byte) 2;
        tileValues[7] = (byte) 3;
        tileValues[8] = (byte) 4;
        tileValues[9] = (byte) 5;
        tileValues[10] = (byte) 4;
        tileValues[11] = (byte) 5;
        tileValues[12] = (byte) 6;
        tileValues[13] = (byte) 7;
        tileValues[14] = (byte) 6;
        tileValues[15] = (byte) 7;
        byte[] tileSequence = {0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 2, 2, 2, 1, 1, 1, 2, 2, 2, 3, 3};
        itemFrames = new byte[]{0, 0, 1, 2, 3, 4, 5, 6, 3, 7};
    }
}
