/*
 * Turns a raw key code into one of the seven action numbers held in the static fields, or 0 for
 * keys with no action. The checks run in a fixed order and the first match wins.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
    public static int up = 1;
    public static int down = 2;
    public static int left = 3;
    public static int right = 4;
    public static int fire = 5;
    public static int softLeft = 6;
    public static int softRight = 7;

    /**
     * A direction matches when the canvas maps the key to that game action, or when the code
     * equals the digit key code set in Midlet.
     */
    public static int mapKey(int keyCode, Canvas canvas) {
        if (keyCode == -6) {
            return softLeft;
        }
        if (keyCode == -7) {
            return softRight;
        }
        if (canvas.getGameAction(keyCode) == Canvas.RIGHT || keyCode == Midlet.keyRight) {
            return right;
        }
        if (canvas.getGameAction(keyCode) == Canvas.LEFT || keyCode == Midlet.keyLeft) {
            return left;
        }
        if (canvas.getGameAction(keyCode) == Canvas.UP || keyCode == Midlet.keyUp) {
            return up;
        }
        if (canvas.getGameAction(keyCode) == Canvas.DOWN || keyCode == Midlet.keyDown) {
            return down;
        }
        // Game action 8 is Canvas.FIRE and 53 is the code of digit key 5; codes -1 and -4 never
        // yield fire.
        if ((canvas.getGameAction(keyCode) == 8 || keyCode == 53) && keyCode != -1 && keyCode != -4) {
            return fire;
        }
        return 0;
    }
}
