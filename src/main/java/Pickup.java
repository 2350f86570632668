/*
 * Something that lies in the level at a pixel position: a pickup of one of the item types, and
 * the base of GameScreen's dropped crates (Particle), whose type is the crate type.
 */
public class Pickup {

    public int x;
    public int y;
    public int type;

    public Pickup(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }
}
