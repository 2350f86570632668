/*
 * Shows the title screen with the intro and copy images and builds the main menu lazily, on the
 * first key press or on a command that arrives before the menu exists. Key presses go through
 * KeyMapper to the menu, and on the item with value 71 left and right also change the menu page,
 * but only to a neighbouring page whose Midlet.levelReached entry is set. A command that arrives
 * too early is held in pendingKey and replayed when the menu is built. While the midlet is
 * transitioning, paint draws a loading text instead, and its first call sets up the layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

    private boolean initialized;
    public Midlet midlet;
    private byte pendingKey = -1;
    private Image introImage;
    private Image copyImage;
    private MainMenu mainMenu;

    public MenuScreen(Midlet midlet) {
        this.midlet = midlet;
        try {
            introImage = Image.createImage("/images/intro.png");
            copyImage = Image.createImage("/images/copy.png");
            // The items image is loaded but not kept. A load failure leaves the remaining image
            // fields null, and paint checks for that before drawing.
            Image.createImage("/images/items.png");
        } catch (Exception e) {
        }
        Midlet.loadSettings();
    }

    public final void releaseImages() {
        try {
            introImage = null;
            copyImage = null;
        } catch (Exception e) {
            System.out.println("Error in destroy images");
        }
        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    private void createMenu() {
        mainMenu = new MainMenu(this, 0, false);
        mainMenu.goTo(1);
        // Places the menu block above the button row with a 10 pixel margin; e.g. screenHeight
        // 320, blockHeight 100 and buttonHeight 20 give originY 190.
        mainMenu.originY = Midlet.screenHeight - mainMenu.blockHeight - Midlet.buttonHeight - 10;
    }

    public final void keyPressed(int keyCode) {
        if (midlet.transitioning) {
            return;
        }
        if (mainMenu == null) {
            createMenu();
            // With no held command, the first key press opens entry 26 or 27 depending on the
            // sound setting. Otherwise the held command is replayed and then cleared, so it runs
            // only once.
            if (pendingKey == -1) {
                if (Midlet.soundEnabled) {
                    mainMenu.goTo(26);
                } else {
                    mainMenu.goTo(27);
                }
            } else {
                mainMenu.goTo(pendingKey);
                pendingKey = -1;
            }
            refresh();
            return;
        }
        // A selected index of 0 means no item is active, so any key returns the menu to entry 1.
        if (mainMenu.selected > 0) {
            int action = KeyMapper.mapKey(keyCode, this);
            mainMenu.handleKey(action, keyCode);
            if (mainMenu.items[mainMenu.selected] == 71) {
                if (KeyMapper.mapKey(keyCode, this) == KeyMapper.right) {
                    // The page stays within 0..7 and moves only onto a page whose flag is set;
                    // e.g. page 2 with levelReached[3] true becomes page 3, while page 7 ignores
                    // the right key.
                    if (MainMenu.getPage(mainMenu) < 7 && Midlet.levelReached[MainMenu.getPage(mainMenu) + 1]) {
                        MainMenu.nextPage(mainMenu);
                    }
                } else if (KeyMapper.mapKey(keyCode, this) == KeyMapper.left && MainMenu.getPage(mainMenu) > 0 && Midlet.levelReached[MainMenu.getPage(mainMenu) - 1]) {
                    MainMenu.prevPage(mainMenu);
                }
            }
        } else {
            mainMenu.goTo(1);
        }
        refresh();
    }

    public final void refresh() {
        repaint();
    }

    public final void paint(Graphics g) {
        if (!initialized) {
            // Layout is initialised once, on the first paint, from the canvas size.
            initLayout(true);
            initialized = true;
        }
        if (midlet.transitioning) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.drawString("Loading...", 10, 10, 0);
            return;
        }
        if (introImage != null) {
            g.drawImage(introImage, 0, 0, 0);
        }
        if (copyImage != null) {
            // Centres a 240 pixel wide image horizontally and puts it 15 pixels above the bottom
            // edge.
            g.drawImage(copyImage, (Midlet.screenWidth - 240) / 2, Midlet.screenHeight - 15, 0);
        }
        if (mainMenu != null && mainMenu.selected > 0) {
            mainMenu.paint(g, true);
        }
    }

    public final void setChoice(byte command) {
        if (mainMenu != null) {
            mainMenu.goTo(command);
        } else {
            // Before the menu exists, only command 50 builds it at once and opens entry 9. Any
            // other command is stored in pendingKey for the next key press.
            if (command != 50) {
                pendingKey = command;
                return;
            }
            createMenu();
            mainMenu.goTo(9);
            refresh();
        }
    }

    public static byte recordsEntry() {
        return 7;
    }
}
