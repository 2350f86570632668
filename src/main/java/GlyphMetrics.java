/**
 * Holds fixed lookup tables that are read by index rather than computed. Actor reads actorWidths,
 * actorHeights and actorSpeeds by its kind, so each of these needs an entry for every kind in
 * use; there are eleven entries here. Effect reads effectWidths, effectHeights and speeds by its kind, and
 * those tables have ten entries each. actorSpeeds is the only table that is not final and is
 * filled in the static initialiser, so it is set before any Actor method reads it. Any index used
 * must stay below the table's length, which is nine for jumpOffsets, specialFrameWidths, specialFrameX and the
 * three byte tables.
 */
public final class GlyphMetrics {
    public static final int[] glyphWidths = {
        8, 7, 7, 7, 10, 7, 12, 7, 9, 9,
        7, 10, 10, 9, 10, 12, 6, 8, 8, 9,
        8, 10, 9, 7, 10, 11, 7, 13, 10, 7,
        12, 8, 8, 5, 8, 7, 9, 8, 8, 9,
        8, 8, 3, 8, 6, 3, 3, 4, 6, 5,
        4, 8, 7, 8, 8, 7, 7, 9, 9, 6,
        8, 7, 6, 10, 10, 10, 6, 11, 7, 9,
        8, 9, 9, 12, 10, 9, 9, 6, 9, 9,
        10, 10
    };
    public static final int[] jumpOffsets = { -15, -13, -9, -5, 0, 5, 9, 13, 15 };
    public static final int[] effectHeights = { 30, 90, 18, 20, 14, 19, 13, 30, 56, 30 };
    public static final int[] effectWidths = { 30, 75, 10, 20, 5, 19, 14, 30, 68, 30 };
    public static final int[] speeds = { 0, 0, 13, 16, 16, 11, 13, 0, 0, 16 };
    public static final int[] actorWidths = { 46, 32, 37, 46, 31, 29, 25, 47, 18, 21, 78 };
    public static final int[] actorHeights = { 48, 48, 41, 43, 41, 47, 48, 46, 49, 50, 70 };

    public static int[] actorSpeeds;
    public static final int[] specialFrameWidths = {41, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] specialFrameX = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] attackFrameHeights = {49, 48, 50, 43, 51, 48, 48, 65, 46, 50, 62};
    public static final int[][] attackFrameWidths = {{50, 48, 0, 0}, {32, 32, 42, 43}, {0, 45, 46, 48}, {48, 44, 0, 0}, {0, 46, 48, 64}, {41, 0, 0, 0}, {33, 29, 33, 33}, {0, 66, 62, 68}, {0, 20, 29, 31}, {35, 31, 37, 42}, {100, 77, 0, 0}};
    public static final int[][] attackFrameX = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 100, 0, 0}};
    public static final int[] extraFrameWidths = {41, 32, 0, 44, 50, 49, 33, 0, 0, 51, 88};
    public static final int[] extraFrameHeights = {49, 32, 0, 43, 29, 55, 48, 0, 0, 56, 80};
    public static final int[][] particleSteps = { { 7, -15 }, { 11, -8 }, { 11, -2 }, { 11, 4 }, { 7, 7 }, { 2, 10 } };
    public static final byte[] crateFrameCounts = { 4, 4, 4, 4, 4, 0, 0, 0, 0 };
    public static final byte[] crateWidths = { 17,17,17,17,17,14,14,14,14 };
    public static final byte[] crateHeights = { 21,21,21,21,21,14,14,14,14 };
    public static final int[][] columnWidths = new int[10][4];
    public static final int[][] columnOffsets = new int[10][4];
    public static final int[] rowHeights = new int[8];
    public static final int[] rowOffsets = new int[8];

    static {
        actorSpeeds = new int[] { 8, 0, 8, 4, 4, 4, 4, 6, 4, 6, 4 };
    }
}
