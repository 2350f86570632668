/**
 * Holds the position, animation and timing state of one actor, the player or an NPC, and derives
 * its size, speed, hit points and damage from type. Width, height and speed come from GlyphMetrics
 * tables indexed by type. nextWalkFrame wraps the state over 0..3 for type 2 and over 1..4 for
 * every other type. damage and isInvulnerable also read GameScreen.inventory, so their results
 * depend on shared game state: the player (type 0) deals GameScreen.boostedDamage while inventory
 * slot 6 is positive and takes no hp loss while slot 8 is, type 10 deals 3 and all others deal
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

    public final void nextWalkFrame() {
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
                ? GameScreen.boostedDamage : type == 10 ? 3 : 1;
    }

    public final boolean isInvulnerable() {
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
