/**
 * Holds the position, animation and timing state of one unit and derives its stats from type.
 * Damage, defense and speed come from GlyphMetrics tables indexed by type, while range, cost,
 * stance and the blocking and moving tests are fixed per type. resetPose wraps the state over
 * 0..3 for type 2 and over 1..4 for every other type. damage and isBoss also read
 * GameScreen.inventory, so their results depend on shared game state: type 0 costs
 * GameScreen.initialLives when inventory slot 6 is positive, type 10 costs 3 and all others cost
 * 1.
 */
public final class Actor {

    public byte state;
    public byte pose;
    public byte flash;
    public byte jumpDirection;
    public int x;
    public int y;
    public byte facing;
    public byte cooldown = 0;
    public byte type;
    public int hp;
    public int loot;
    public byte sprite = 0;

    public final int width() {
        return GlyphMetrics.actorWidths[type];
    }

    public final int height() {
        return GlyphMetrics.actorHeights[type];
    }

    public final int speed() {
        return GlyphMetrics.actorSpeeds[type];
    }

    public final boolean isCrouched() {
        return type == 2;
    }

    public final void resetPose() {
        state++;
        if (isCrouched() && state > 3) {
            state = 0;
        } else if (!isCrouched() && state > 4) {
            state = 1;
        }
    }

    public final int maxHp() {
        return type == 0 ? 5 : type == 3 ? 2 : type == 6
                ? 3 : type == 9 ? 4 : type == 10 ? 20 : 3;
    }

    public final int damage() {
        return type == 0 && GameScreen.inventory[6] > 0
                ? GameScreen.initialLives : type == 10 ? 3 : 1;
    }

    public final boolean isBoss() {
        return type == 1 || isAirborne() || type == 0 && GameScreen.inventory[8]
                > 0 || type == 10 && cooldown > 0;
    }

    public final boolean isAirborne() {
        return type == 4 || type == 5 || type == 7 || type == 8;
    }

    public final byte kind() {
        return type == 0 || type == 5 || type == 3 || type == 10 ? (byte) 1
                : (byte) 2;
    }
}
