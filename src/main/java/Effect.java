/**
 * Moves and animates one short-lived visual by kind, taking its width, height and speed from
 * GlyphMetrics. The constructor places it from an anchor point: direction -1 centres x by half of
 * getHeight, 0 puts it getHeight plus 5 pixels to the left, and any other value puts it 10 pixels
 * to the right, while centered shifts y up by half of getWidth. update moves it by the kind's
 * speed unless direction is -1, and returns false once x leaves the range between -getHeight and
 * Midlet.viewX. Kinds 0 and 1 also end once phase passes 3, while kinds 3, 5, 6 and 2 cycle their
 * phase back to 0.
 */
public final class Effect {

    public int x;
    public int y;
    public byte phase;
    public byte kind;
    public byte direction;
    private byte timer;

    public Effect(int x, int y, int kind, boolean centered, int direction) {
        this.kind = (byte) kind;
        this.x = direction == -1 ? x - getHeight() / 2 : direction == 0 ? x
                - getHeight() - 5 : x + 10;
        this.y = centered ? y - getWidth() / 2 : y;
        phase = 0;
        this.direction = (byte) direction;
        timer = 0;
    }

    public final boolean update() {
        timer++;
        if (direction != -1) {
            x = direction == 0 ? x - GlyphMetrics.speeds[kind] : x + GlyphMetrics.speeds[kind];
        }
        if (x > -getHeight() && x < Midlet.viewX) {
            if (kind == 0 || kind == 1) {
                // these kinds end after their last phase
                if (++phase > 3) {
                    return false;
                }
                return true;
            } else if (kind == 3 || kind == 5) {
                if (++phase <= 7) {
                    return true;
                }
            } else if (kind == 6) {
                if (++phase <= 2) {
                    return true;
                }
            } else if (kind == 2) {
                if (phase == 0) {
                    phase = 1;
                    return true;
                }
            } else {
                return true;
            }
            phase = 0;
            return true;
        } else {
            return false;
        }
    }

    public final int getWidth() {
        return GlyphMetrics.widths[kind];
    }

    public final int getHeight() {
        return GlyphMetrics.heights[kind];
    }
}
