/*
 * Configures a Menu from the mainmenu text and string resources and adds a paged selection view.
 * The page byte is read and changed from outside through the static getPage, nextPage and prevPage
 * helpers. Choosing the item with value 70 resets the page to 0 and opens entry 29, and choosing
 * the item with value 71 passes the page to the midlet's scheduleGame. When the current item's
 * group is headed by value 70, render draws a title, the page's string, arrows toward usable
 * neighbour pages, a counter out of 8 and then the visible items of that group.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends Menu {

    private byte page;
    private final MenuScreen owner;

    public MainMenu(MenuScreen owner, int index, boolean centered) {
        this.owner = owner;
        page = 0;
        init(owner.midlet, index, "mainmenu.txt", "mainmenu.str", centered);
        itemSpacing = 8;
        lineSpacing = 9;
        titleColor = 15204262;
        scroll = 0;
        anchor = 0;
        selectedColor = 3754553;
        normalColor = 1973790;
    }

    public final void layout() {
        // Either centres the block vertically or seats it above the buttons, leaving 15 pixels
        // plus half a button height of margin.
        originY = centered ? (Midlet.screenHeight - blockHeight) / 2 : (Midlet.screenHeight - blockHeight - 15 - Midlet.buttonHeight / 2);
    }

    public final void update() {
        if (items[selected] == 70) {
            page = 0;
            goTo(29);
            return;
        }
        if (items[selected] == 71) {
            owner.midlet.scheduleGame(page);
        }
    }

    public final void render(Graphics graphics) {
        if (items[groupOf[selected]] == 70) {
            Midlet.fontRenderer.drawText(graphics, owner.midlet.menuItems[10], Midlet.screenWidth / 2,
                    originY, 1, false);
            Midlet.fontRenderer.drawText(graphics, owner.midlet.stringTable[1 + page],
                    Midlet.screenWidth / 2, originY + Midlet.buttonHeight, 1, false);
            // Arrows appear only where the neighbouring page exists and its levelReached entry is
            // set, which matches the checks in MenuScreen.keyPressed.
            if (page != 0 && Midlet.levelReached[page - 1]) {
                Midlet.fontRenderer.drawText(graphics, "<", Midlet.screenWidth / 2
                        - Midlet.buttonWidth / 2 + 4, originY + Midlet.buttonHeight * 3, 0, false);
            }
            Midlet.fontRenderer.drawText(graphics, "" + (1 + page) + " / 8", Midlet.screenWidth / 2, originY
                    + Midlet.buttonHeight * 3, 1, false);
            if (page != 7 && Midlet.levelReached[page + 1]) {
                Midlet.fontRenderer.drawText(graphics, ">", Midlet.screenWidth / 2
                        + Midlet.buttonWidth / 2 - 4, originY + Midlet.buttonHeight * 3, 2, false);
            }
            // Items start two button heights plus 2*buttonMargin above the block bottom and step by
            // buttonHeight plus 2*buttonMargin; e.g. buttonMargin 3 and buttonHeight 20 give a 26
            // pixel step.
            int y = originY + blockHeight - Midlet.buttonHeight * 2 - Midlet.buttonMargin * 2;
            int gap = Midlet.buttonMargin << 1;
            for (int i = 1; i <= itemCount; i++) {
                if (groupOf[i] != groupOf[selected] || isHidden(i)) {
                    continue;
                }
                drawItem(graphics, labels, y, i);
                y += gap + Midlet.buttonHeight;
            }
        }
    }

    public final void selectItem(int index) {
        if (items[index] == 71) {
            // Sizes the block for six button rows plus seven buttonMargin gaps, then re-runs layout
            // so that originY follows the taller block.
            blockHeight = Midlet.buttonHeight * 6 + Midlet.buttonMargin * 7;
            layout();
        }
    }

    public static byte getPage(MainMenu mainMenu) {
        return mainMenu.page;
    }

    /**
     * This is a post-increment, so it returns the page as it was before the change; prevPage
     * behaves the same way.
     */
    public static byte nextPage(MainMenu mainMenu) {
        return mainMenu.page++;
    }

    public static byte prevPage(MainMenu mainMenu) {
        return mainMenu.page--;
    }
}
