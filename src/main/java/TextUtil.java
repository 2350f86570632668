/**
 * Static helpers: inclusive span and rectangle overlap tests, and '\r'-separated line access,
 * which Midlet pairs as countLines then getLine.
 */
public final class TextUtil {
    public static String MIDI_MIME = "audio/midi";
    public static String MUSIC_PATH = "/sounds/music.mid";

    public static boolean spansOverlap(int x1, int w1, int x2, int w2) {
        // Edges count: spans 0..10 and 10..20 overlap.
        return !(x1 > w2 + x2 || x1 + w1 < x2);
    }

    public static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        // The vertical test reaches 14 pixels beyond both edges of the rectangle.
        return px >= rx && px <= rx + rw && py + 14 >= ry && py <= ry + rh + 14;
    }

    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= w2 + x2 && w1 + x1 >= x2 && h2 + y2 >= y1 && y2 <= h1 + y1;
    }

    public static String getLine(String text, int lineNumber) {
        if (text.length() == 0) {
            return null;
        }
        int len = text.length();
        int line = 0;
        int start = 0;
        int end = 0;
        while (end < len) {
            end = start;
            while (end < len && text.charAt(end) != '\r') {
                end++;
            }
            line++;
            if (line == lineNumber) {
                break;
            }
            start = end + 1;
        }
        if (line == lineNumber) {
            return text.substring(start, end);
        }
        return null;
    }

    public static int countLines(String text) {
        int count = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '\r') {
                count++;
            }
        }
        // Needs non-empty text. Counts '\r' characters, plus one for an unterminated last line, so
        // "A\rB" gives 2.
        if (text.charAt(len - 1) != '\r') {
            count++;
        }
        return count;
    }
}
