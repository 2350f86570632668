/**
 * Moves and animates one short-lived visual by kind, taking its width, height and speed from
 * GlyphMetrics. The constructor places it from an anchor point: direction -1 centres x by half of
 * height, 0 puts it height plus 5 pixels to the left, and any other value puts it 10 pixels
 * to the right, while centered shifts y up by half of width. isAlive moves it by the kind's
 * speed unless direction is -1, and returns false once x leaves the range between -height and
 * Midlet.viewX. Kinds 0 and 1 also end once frame passes 3, while kinds 3, 5, 6 and 2 cycle their
 * frame back to 0.
 */
public final class Effect {

    public int x;
    public int y;
    public byte frame;
    public byte kind;
    public byte direction;
    private byte timer;

    public Effect(int x, int y, int kind, boolean centered, int direction) {
        this.kind = (byte) kind;
        this.x = direction == -1 ? x - height() / 2 : direction == 0 ? x
                - height() - 5 : x + 10;
        this.y = centered ? y - width() / 2 : y;
        frame = 0;
        this.direction = (byte) direction;
        timer = 0;
    }

    public final boolean isAlive() {
        timer++;
        if (direction != -1) {
            x = direction == 0 ? x - GlyphMetrics.speeds[kind] : x + GlyphMetrics.speeds[kind];
        }
        if (x > -height() && x < Midlet.viewX) {
            if (kind == 0 || kind == 1) {
                // these kinds end after their last frame
                if (++frame > 3) {
                    return false;
                }
                return true;
            } else if (kind == 3 || kind == 5) {
                if (++frame <= 7) {
                    return true;
                }
            } else if (kind == 6) {
                if (++frame <= 2) {
                    return true;
                }
            } else if (kind == 2) {
                if (frame == 0) {
                    frame = 1;
                    return true;
                }
            } else {
                return true;
            }
            frame = 0;
            return true;
        } else {
            return false;
        }
    }

    public final int width() {
        return GlyphMetrics.effectWidths[kind];
    }

    public final int height() {
        return GlyphMetrics.effectHeights[kind];
    }
}
