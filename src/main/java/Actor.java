/**
 * Holds the position, animation and timing state of one unit and derives its stats from kind.
 * Damage, defense and speed come from GlyphMetrics tables indexed by kind, while range, cost,
 * stance and the blocking and moving tests are fixed per kind. advanceFrame wraps the frame over
 * 0..3 for kind 2 and over 1..4 for every other kind. getCostValue and isBlocking also read
 * GameScreen.inventory, so their results depend on shared game state: kind 0 costs
 * GameScreen.initialLives when inventory slot 6 is positive, kind 10 costs 3 and all others cost
 * 1.
 */
public final class Actor {

    public byte frame;
    public byte animState;
    public byte stepCount;
    public byte defaultX;
    public int posX;
    public int posY;
    public byte facing;
    public byte cooldown = 0;
    public byte kind;
    public int hitX;
    public int hitY;
    public byte flags = 0;

    public final int getDamage() {
        return GlyphMetrics.rangeValues[kind];
    }

    public final int getDefense() {
        return GlyphMetrics.stanceValues[kind];
    }

    public final int getSpeed() {
        return GlyphMetrics.cooldownValues[kind];
    }

    public final boolean isPlayerKind() {
        return kind == 2;
    }

    public final void advanceFrame() {
        frame++;
        if (isPlayerKind() && frame > 3) {
            frame = 0;
        } else if (!isPlayerKind() && frame > 4) {
            frame = 1;
        }
    }

    public final int getRange() {
        return kind == 0 ? 5 : kind == 3 ? 2 : kind == 6
                ? 3 : kind == 9 ? 4 : kind == 10 ? 20 : 3;
    }

    public final int getCostValue() {
        return kind == 0 && GameScreen.inventory[6] > 0
                ? GameScreen.initialLives : kind == 10 ? 3 : 1;
    }

    public final boolean isBlocking() {
        return kind == 1 || isMoving() || kind == 0 && GameScreen.inventory[8]
                > 0 || kind == 10 && cooldown > 0;
    }

    public final boolean isMoving() {
        return kind == 4 || kind == 5 || kind == 7 || kind == 8;
    }

    public final byte getStance() {
        return kind == 0 || kind == 5 || kind == 3 || kind == 10 ? (byte) 1
                : (byte) 2;
    }
}
