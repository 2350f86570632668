/*
 * The in-game dialog. GameScreen opens it for the level intro (30), the pause (1), a life lost
 * (13), a score that ranks in the records (16) and the game over (19), keeps the level frozen while
 * state is above 0, and hands it every key. The name for a record is spelt letter by letter: up
 * and down change the letter, which starts at the constructor's letter, right or fire adds it,
 * left takes the last one back and a soft key ends the name; a letter key adds itself.
 */
import javax.microedition.lcdui.Graphics;

public class GameDialog {

    public int state;
    public int rank;
    public int score;
    private final GameScreen screen;
    private final char startLetter;
    private char letter;
    private boolean endChosen;
    private StringBuffer name = new StringBuffer();

    public GameDialog(GameScreen screen, int startLetter) {
        this.screen = screen;
        this.startLetter = (char) startLetter;
    }

    public void open(int state) {
        this.state = state;
        endChosen = false;
        letter = startLetter;
        name.setLength(0);
    }

    private void close() {
        state = 0;
        GameScreen.setTransitioning(screen, false);
    }

    public void handleKey(int mapped, int keyCode) {
        Midlet midlet = GameScreen.getMidlet(screen);
        if (state == 30) {
            close();
        } else if (state == 1) {
            if (mapped == KeyMapper.up || mapped == KeyMapper.down) {
                endChosen = !endChosen;
            } else if (mapped == KeyMapper.fire || mapped == KeyMapper.softLeft) {
                if (endChosen) {
                    state = 0;
                    GameScreen.triggerGameOverFor(screen);
                } else {
                    close();
                    GameScreen.setMessageTimer(screen, (byte) -1);
                }
            }
        } else if (state == 13) {
            state = 0;
            GameScreen.decrementLives(screen);
            GameScreen.setShaking(screen, false);
            GameScreen.setShakeTimer(screen, (byte) 0);
            GameScreen.setSelectedItem(screen, (byte) 0);
            GameScreen.loadLevelFor(screen, GameScreen.getMap(screen).level);
        } else if (state == 16) {
            if (keyCode >= 'a' && keyCode <= 'z' || keyCode >= 'A' && keyCode <= 'Z') {
                addLetter(Character.toUpperCase((char) keyCode));
            } else if (mapped == KeyMapper.up) {
                letter = letter == 'Z' ? 'A' : (char) (letter + 1);
            } else if (mapped == KeyMapper.down) {
                letter = letter == 'A' ? 'Z' : (char) (letter - 1);
            } else if (mapped == KeyMapper.right || mapped == KeyMapper.fire) {
                addLetter(letter);
            } else if (mapped == KeyMapper.left && name.length() > 0) {
                name.setLength(name.length() - 1);
            } else if (mapped == KeyMapper.softLeft || mapped == KeyMapper.softRight) {
                state = 0;
                midlet.nameParts[0] = name.toString();
                midlet.nameParts[1] = "" + score;
                midlet.submitScore();
                midlet.checkRecords(name.toString(), GameScreen.bonusScore);
            }
        } else if (state == 19) {
            state = 0;
            midlet.scheduleMenu(MenuScreen.recordsEntry());
        }
    }

    private void addLetter(char added) {
        if (name.length() < 8) {
            name.append(added);
        }
    }

    /**
     * Draws the dialog's lines on a panel below the message panel; without the panel the lines
     * stand on the level itself.
     */
    public void draw(Graphics g, boolean panel) {
        String[] text = GameScreen.getMidlet(screen).dialogStrings;
        String[] lines;
        if (state == 30) {
            lines = new String[] {text[17] + " " + GameScreen.getLevelThresholds(screen)[GameScreen.getMap(screen).level],
                    "x " + GameScreen.getLives(screen), text[9]};
        } else if (state == 1) {
            lines = new String[] {(endChosen ? "" : "> ") + text[10], (endChosen ? "> " : "") + text[11]};
        } else if (state == 13) {
            lines = new String[] {text[12], text[9]};
        } else if (state == 16) {
            lines = new String[] {text[13], text[18] + " " + score, text[14], name.toString() + letter};
        } else {
            lines = new String[] {text[15], text[9]};
        }
        int step = Midlet.fontRenderer.charHeight + Midlet.fontRenderer.lineSpacing;
        int top = Midlet.panelY + 40;
        if (panel) {
            g.setColor(0x203050);
            g.fillRect(Midlet.panelX, top - 4, 128, lines.length * step + 6);
            g.setColor(0xe0e0c8);
            g.drawRect(Midlet.panelX, top - 4, 127, lines.length * step + 5);
        }
        for (int i = 0; i < lines.length; i++) {
            Midlet.fontRenderer.drawText(g, lines[i], Midlet.screenWidth / 2, top + i * step, 1, !panel);
        }
        if (state == 30) {
            GameScreen.drawSpriteFor(screen, g, Midlet.screenWidth / 2 - 30, top + step - 1, 6);
        }
    }
}
