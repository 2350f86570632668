/*
 * The menu engine that MainMenu extends. The structure file holds one line per entry, numbered
 * from 1: "parent value target". parent is the entry that heads the entry's group (0 for the main
 * menu), value says what choosing the entry does, and target is the entry to go to afterwards (0:
 * the entry's first child, if it has any). The label file holds each entry's label on the same
 * line. A group is shown as its head's label, the text that its head brings (records, help,
 * about) and its visible entries as buttons. Values from 70 up are the subclass's own: update acts
 * on them and render draws the groups that they head.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Menu {

    /**
     * Entry values that the engine acts on itself; an entry valued TITLE is a head that never
     * shows as a button, and move and firstChild skip it.
     */
    private static final int TITLE = 1;
    private static final int SOUND_ON = 2;
    private static final int SOUND_OFF = 3;
    private static final int EXIT = 4;
    private static final int RECORDS = 5;
    private static final int HELP = 6;
    private static final int ABOUT = 7;
    /**
     * Values SPEED to SPEED plus Midlet.maxSpeed pick a speed level, so the value 13 sets
     * Midlet.speed to 3.
     */
    private static final int SPEED = 10;
    private static final int OWN = 70;

    /**
     * Set first in init, because goTo, which init calls last, reads the midlet's texts through
     * groupText.
     */
    private Midlet midlet;
    private int[] targets;
    /**
     * These arrays are indexed by entry number from 1; slot 0 is never parsed and stays 0, so
     * entry 0 acts as the head of the main menu, whose group is every entry with parent 0.
     */
    public int[] items;
    public int[] groupOf;
    public String[] labels;
    public int itemCount;
    /**
     * Entry that is highlighted; its parent decides which group handleKey and paint work on, and 0
     * shows the main menu with nothing highlighted.
     */
    public int selected;
    /**
     * Pixel height of the shown group's title, text and buttons, set by goTo just before it calls
     * layout.
     */
    public int blockHeight;
    public int originY;
    public boolean centered;
    public int itemSpacing;
    public int lineSpacing;
    public int titleColor;
    /**
     * First text line drawn, kept between 0 and the count of text lines that do not fit.
     */
    public int scroll;
    public int anchor;
    public int selectedColor;
    public int normalColor;

    public abstract void layout();

    public abstract void update();

    public abstract void render(Graphics graphics);

    public abstract void selectItem(int index);

    /**
     * Each structure line must hold three integers split by spaces, or parseInt throws; the middle
     * field is cut between the first and last space and trimmed, so "3  10 0" gives parent 3,
     * value 10 and target 0. Label line i belongs to structure line i.
     */
    public final void init(Midlet midlet, int index, String structureFile, String labelFile, boolean centered) {
        this.midlet = midlet;
        this.centered = centered;
        String structure = readText(structureFile);
        String names = readText(labelFile);
        itemCount = TextUtil.countLines(structure);
        items = new int[itemCount + 1];
        groupOf = new int[itemCount + 1];
        targets = new int[itemCount + 1];
        labels = new String[itemCount + 1];
        for (int i = 1; i <= itemCount; i++) {
            String line = TextUtil.getLine(structure, i).trim();
            int first = line.indexOf(' ');
            int last = line.lastIndexOf(' ');
            groupOf[i] = Integer.parseInt(line.substring(0, first));
            items[i] = Integer.parseInt(line.substring(first + 1, last).trim());
            targets[i] = Integer.parseInt(line.substring(last + 1));
            labels[i] = TextUtil.getLine(names, i).trim();
        }
        goTo(index);
    }

    /**
     * A file that fails to read gives empty text instead of an exception.
     */
    private static String readText(String path) {
        DataReader reader = new DataReader(path);
        try {
            String text = reader.readAll();
            reader.close();
            return text;
        } catch (Exception e) {
            return "";
        }
    }

    public final boolean isHidden(int index) {
        return items[index] == TITLE;
    }

    private int lineHeight() {
        return Midlet.fontRenderer.charHeight + Midlet.fontRenderer.lineSpacing;
    }

    /**
     * The lines of text that the group's head brings: the records table with the status line, the
     * help or the about text.
     */
    private String[] groupText(int head) {
        // Five name rows plus the status line as the sixth; paint adds the five scores beside the
        // names itself.
        if (items[head] == RECORDS) {
            String[] rows = new String[6];
            for (int i = 0; i < 5; i++) {
                rows[i] = midlet.highScoreNames[i];
            }
            rows[5] = midlet.statusText;
            return rows;
        }
        if (items[head] == HELP) {
            return midlet.infoStrings;
        }
        // Any other head brings no text, and the empty array makes goTo and paint leave out the
        // text block.
        return items[head] == ABOUT ? midlet.aboutStrings : new String[0];
    }

    private int buttonRows(int head) {
        int rows = 0;
        for (int i = 1; i <= itemCount; i++) {
            if (groupOf[i] == head && !isHidden(i)) {
                rows++;
            }
        }
        return rows;
    }

    private int titleHeight(int head) {
        // The main menu, head 0, has no title bar.
        return head > 0 ? lineHeight() + lineSpacing : 0;
    }

    /**
     * How many text lines fit above the buttons; the help text scrolls when it has more.
     */
    private int visibleLines(int head) {
        // Worked example: with screen height 160, button height 20, line height 12, lineSpacing 4,
        // itemSpacing 4, a 16-pixel title and one button, room is (160-15-10-16-4-24)/12 = 7, so 7
        // of 15 help lines show; the floor of 1 keeps one line even when the buttons fill the
        // screen.
        int count = groupText(head).length;
        int room = (Midlet.screenHeight - 15 - Midlet.buttonHeight / 2 - titleHeight(head) - lineSpacing
                - buttonRows(head) * (Midlet.buttonHeight + itemSpacing)) / lineHeight();
        return Math.max(1, Math.min(count, room));
    }

    /**
     * Shows the group that the entry belongs to, not the entry's children, with the entry
     * highlighted. An index of 0 or less returns before layout and leaves blockHeight as it was.
     */
    public final void goTo(int index) {
        selected = index;
        scroll = 0;
        if (index <= 0) {
            return;
        }
        int head = groupOf[index];
        // The status text is rebuilt first, because the records text measured just below includes
        // it.
        if (items[head] == RECORDS) {
            midlet.buildStatusText();
        }
        int lines = groupText(head).length > 0 ? visibleLines(head) * lineHeight() + lineSpacing : 0;
        // One itemSpacing is taken off because no gap follows the last button; the example above
        // gives 16 + (7*12+4) + 1*24 - 4 = 124.
        blockHeight = titleHeight(head) + lines + buttonRows(head) * (Midlet.buttonHeight + itemSpacing) - itemSpacing;
        layout();
        selectItem(index);
    }

    /**
     * The entry that opens when a head is chosen: its child that holds the current setting, or
     * else its first visible child; 0 when it has none.
     */
    private int firstChild(int head) {
        // Prefers the child that matches the current setting, so the sound group opens on On or
        // Off as sound stands and the speed group on the entry valued 10 plus Midlet.speed.
        int first = 0;
        for (int i = 1; i <= itemCount; i++) {
            if (groupOf[i] == head && !isHidden(i)) {
                if (items[i] == SOUND_ON && Midlet.soundEnabled || items[i] == SOUND_OFF && !Midlet.soundEnabled
                        || items[i] == SPEED + Midlet.speed) {
                    return i;
                }
                if (first == 0) {
                    first = i;
                }
            }
        }
        return first;
    }

    private void choose() {
        int value = items[selected];
        // The subclass's own values go only to update and never navigate here.
        if (value >= OWN) {
            update();
            return;
        }
        if (value == EXIT) {
            midlet.exitGame();
            return;
        }
        if (value == SOUND_ON || value == SOUND_OFF) {
            Midlet.soundEnabled = value == SOUND_ON;
            Midlet.saveSettings();
        } else if (value >= SPEED && value <= SPEED + Midlet.maxSpeed) {
            Midlet.speed = (byte) (value - SPEED);
            Midlet.speedDelay = Midlet.speedTable[Midlet.speed];
            Midlet.saveSettings();
        }
        // An explicit target wins; otherwise the chosen entry's own children open, and with
        // neither the menu stays where it is.
        int next = targets[selected] > 0 ? targets[selected] : firstChild(selected);
        if (next > 0) {
            goTo(next);
        }
    }

    private void move(int step) {
        int head = groupOf[selected];
        int index = selected;
        // Wraps past both ends and skips entries of other groups and hidden ones; when the
        // selected entry is visible the loop at worst comes back to it.
        do {
            index += step;
            if (index > itemCount) {
                index = 1;
            } else if (index < 1) {
                index = itemCount;
            }
        } while (groupOf[index] != head || isHidden(index));
        selected = index;
        selectItem(index);
    }

    public final void handleKey(int action, int keyCode) {
        int head = groupOf[selected];
        // Negative when all text fits; for groups with no text visibleLines still returns 1, which
        // gives -1.
        int hiddenLines = groupText(head).length - visibleLines(head);
        // While text overflows, up and down scroll it instead of moving between buttons; with 15
        // lines and 7 shown, scroll stays within 0 to 8.
        if ((action == KeyMapper.up || action == KeyMapper.down) && hiddenLines > 0) {
            scroll = Math.max(0, Math.min(hiddenLines, scroll + (action == KeyMapper.up ? -1 : 1)));
        } else if (action == KeyMapper.up) {
            move(-1);
        } else if (action == KeyMapper.down) {
            move(1);
        } else if (action == KeyMapper.fire || action == KeyMapper.softLeft) {
            choose();
        } else if (action == KeyMapper.softRight) {
            // Back shows the head's own group with the head highlighted; a hidden head cannot be
            // highlighted, so back goes one level higher, to its parent.
            goTo(isHidden(head) ? groupOf[head] : head);
        }
    }

    public final void paint(Graphics graphics, boolean shadow) {
        int head = groupOf[selected];
        // Groups headed by the subclass's own values are drawn wholly by render.
        if (items[head] >= OWN) {
            render(graphics);
            return;
        }
        int y = originY;
        if (head > 0) {
            graphics.setColor(titleColor);
            graphics.fillRect(0, y - 1, Midlet.screenWidth, lineHeight());
            Midlet.fontRenderer.drawText(graphics, labels[head], Midlet.screenWidth / 2, y, 1, shadow);
            y += titleHeight(head);
        }
        String[] text = groupText(head);
        if (text.length > 0) {
            int count = visibleLines(head);
            for (int line = scroll; line < scroll + count; line++) {
                // Null rows are skipped but still take their line.
                if (text[line] != null) {
                    Midlet.fontRenderer.drawText(graphics, text[line].trim(), lineSpacing, y, 0, shadow);
                }
                // Only the five record rows get a score at the right margin; the status row has
                // none.
                if (items[head] == RECORDS && line < 5) {
                    Midlet.fontRenderer.drawText(graphics, "" + midlet.highScores[line],
                            Midlet.screenWidth - lineSpacing, y, 2, shadow);
                }
                y += lineHeight();
            }
            y += lineSpacing;
        }
        for (int i = 1; i <= itemCount; i++) {
            if (groupOf[i] == head && !isHidden(i)) {
                drawItem(graphics, labels, y, i);
                y += Midlet.buttonHeight + itemSpacing;
            }
        }
    }

    public final void drawItem(Graphics graphics, String[] names, int y, int index) {
        // The button is centred; a frame 2 pixels wider on each side in the selected or normal
        // colour is filled behind the image, and only the selected label gets the shadow flag.
        int x = (Midlet.screenWidth - Midlet.buttonWidth) / 2;
        graphics.setColor(index == selected ? selectedColor : normalColor);
        graphics.fillRect(x - 2, y - 2, Midlet.buttonWidth + 4, Midlet.buttonHeight + 4);
        graphics.drawImage(Midlet.buttonImage, x, y, anchor);
        Midlet.fontRenderer.drawText(graphics, names[index], Midlet.screenWidth / 2,
                y + (Midlet.buttonHeight - Midlet.fontRenderer.charHeight) / 2, 1, index == selected);
    }
}
