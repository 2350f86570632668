/*
 * Draws text from a single glyph-sheet image. The constructor turns a metrics string of glyph
 * characters, plus a width table, into the sheet position of each glyph and into lookup tables for
 * ASCII and Cyrillic codes. measureWidth and wrapText read the same strings the draw methods take:
 * '\r' and '~' are line breaks, '\n' is ignored and a space is a fixed 6 pixels. drawWrappedText
 * calls wrapText, which stores the number of lines it produced in lineCount, then draws each line
 * through drawAligned and drawGlyphs. drawText skips wrapping. An optional shadow is drawn first,
 * one pixel down and right, from the sheet band just below each glyph.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image sheet;
    private int charCount;
    /**
     * Replaced by the height passed to the constructor.
     */
    public int charHeight = 12;
    public int lineSpacing = 2;
    /**
     * Indexed by glyph number, in the order the glyphs appear in the metrics string; the
     * constructor stores the caller's array itself.
     */
    private int[] charWidths;
    /**
     * Maps a character code to a glyph number, with -1 meaning there is no glyph for that code.
     */
    private int[] asciiIndex;
    /**
     * Same mapping for Cyrillic codes, indexed by code minus 1025.
     */
    private int[] cyrillicIndex;
    /**
     * Top-left corner of each glyph on the sheet, filled by the constructor's second pass.
     */
    private int[] charX;
    private int[] charY;
    /**
     * Written by wrapText and read by drawWrappedText's loop.
     */
    public int lineCount;

    /**
     * A failed image load is swallowed and leaves sheet null; drawRegion then throws on the first
     * visible glyph, and drawGlyphs returns.
     */
    public BitmapFont(String imagePath, String metrics, int[] widths, int height) {
        try {
            sheet = Image.createImage(imagePath);
        } catch (Exception e) {
        }
        charCount = 0;
        int idx = 0;
        // The first pass counts glyph characters so the position arrays can be sized; the final
        // count ends one above that number.
        while (idx < metrics.length()) {
            char ch = metrics.charAt(idx);
            if (ch != '\r' && ch != '~' && ch != '\n') {
                charCount++;
            }
            idx++;
        }
        charCount++;
        System.out.println(charCount);
        charX = new int[charCount];
        charY = new int[charCount];
        asciiIndex = new int[127];
        cyrillicIndex = new int[88];
        charWidths = widths;
        // charHeight must be set before the position pass, because the row pitch below is computed
        // from it.
        charHeight = height;
        charX[0] = 0;
        // -1 marks codes that have no glyph, which glyphIndex passes on to its callers.
        for (int i = 0; i < 88; i++) {
            cyrillicIndex[i] = -1;
        }
        for (int i = 0; i < 127; i++) {
            asciiIndex[i] = -1;
        }
        int glyphIndex = 0;
        boolean newLine = false;
        // The second pass numbers the glyph characters in order. '~' or '\r' makes the next glyph
        // start a new row; '\n' is skipped, so a "\r\n" pair breaks only once.
        for (int pos = 0; pos < metrics.length(); pos++) {
            char ch = metrics.charAt(pos);
            if (ch != '\n') {
                if (ch != '~' && ch != '\r') {
                    if (ch >= 0 && ch <= 127) {
                        asciiIndex[ch] = glyphIndex;
                    } else if (ch >= 1025 && ch <= 1113) {
                        cyrillicIndex[ch - 1025] = glyphIndex;
                    }
                    if (newLine) {
                        // A line break in the metrics moves to the next glyph row of the sheet
                        charX[glyphIndex] = 0;
                        // Rows are 2*charHeight apart, which leaves a band of charHeight under
                        // each row for the shadow copy. With height 12, the second row sits at
                        // y=24.
                        charY[glyphIndex] = charY[glyphIndex - 1] + (2 * charHeight);
                        newLine = false;
                    } else {
                        if (glyphIndex == 0) {
                            charX[glyphIndex] = 0;
                            charY[glyphIndex] = 0;
                        } else {
                            // Glyphs on a row are packed left to right. With widths 7 and 5, the
                            // third glyph starts at x=12.
                            charX[glyphIndex] = charX[glyphIndex - 1] + charWidths[glyphIndex - 1];
                            charY[glyphIndex] = charY[glyphIndex - 1];
                        }
                    }
                    glyphIndex++;
                } else {
                    newLine = true;
                }
            }
        }
    }

    /**
     * Returns -1 for codes outside 0..126 and 1025..1105, and for codes inside those ranges that
     * have no glyph.
     */
    private int glyphIndex(char ch) {
        if (ch < 0 || ch > 126) {
            if (ch < 1025 || ch > 1105) {
                return -1;
            }
            try {
                return cyrillicIndex[ch - 1025];
            } catch (Exception e) {
                return -1;
            }
        }
        try {
            return asciiIndex[ch];
        } catch (Exception e2) {
            return -1;
        }
    }

    /**
     * Sums glyph widths, plus 6 per space, only up to the first break. A space that is the very
     * last character is not counted, and unknown characters add 0.
     */
    private int measureWidth(String text) {
        int width = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                continue;
            } else if (ch == '\r' || ch == '~') {
                // A space just before the break was already added, so its 6 pixels are taken back.
                // For "AB \rCD" with A=7 and B=8, the sum is 7+8+6=21, and the result is 15.
                if (i < 1 || text.charAt(i - 1) != ' ') {
                    return width;
                }
                return width - 6;
            } else if (ch == ' ') {
                if (i != len - 1) {
                    width += 6;
                }
            } else {
                int g = glyphIndex(ch);
                if (g != -1) {
                    width += charWidths[g];
                }
            }
        }
        return width;
    }

    /**
     * Greedy word wrap. Characters collect into word until a space or break, then the word is
     * checked against the room left, maxWidth - lineWidth. If it doesn't fit, the trailing space
     * is removed from output, '\r' is added and the word starts the new line. A word wider than
     * maxWidth is placed alone on its line, never split.
     */
    private String wrapText(String text, int maxWidth) {
        StringBuffer output = new StringBuffer();
        StringBuffer word = new StringBuffer();
        int lineWidth = 0;
        int lines = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                continue;
            } else if (ch == '\r' || ch == '~') {
                if (word.length() != 0) {
                    if (maxWidth - lineWidth < measureWidth(word.toString())) {
                        if (output.length() >= 1 && output.charAt(output.length() - 1) == ' ') {
                            output = output.deleteCharAt(output.length() - 1);
                        }
                        output.append('\r');
                        lines++;
                        output.append(word);
                    } else {
                        output.append(word);
                    }
                }
                output.append('\r');
                lines++;
                lineWidth = 0;
                word.delete(0, word.length());
            } else if (ch != ' ') {
                word.append(ch);
            } else if (word.length() != 0) {
                if (maxWidth - lineWidth < measureWidth(word.toString())) {
                    if (output.length() >= 1 && output.charAt(output.length() - 1) == ' ') {
                        output = output.deleteCharAt(output.length() - 1);
                    }
                    word.append(' ');
                    // The new line's width is just this word's width; the trailing space is not
                    // counted, because measureWidth skips a final space.
                    lineWidth = measureWidth(word.toString());
                    output.append('\r');
                    lines++;
                    output.append(word);
                    word.delete(0, word.length());
                } else {
                    word.append(' ');
                    // measureWidth skips the word's final space, so +6 adds it. For "AB" with
                    // widths 7 and 8, lineWidth grows by 21.
                    lineWidth += measureWidth(word.toString()) + 6;
                    output = output.append(word);
                    word.delete(0, word.length());
                }
            } else {
                // A space with no pending word, such as the second of two spaces, is kept and
                // counted as 6 pixels.
                output = output.append(' ');
                lineWidth += 6;
            }
        }
        // The last word gets a closing '\r' as well, so lines counts it and drawWrappedText draws
        // it.
        if (word.length() != 0) {
            if (maxWidth - lineWidth < measureWidth(word.toString())) {
                if (output.length() >= 1 && output.charAt(output.length() - 1) == ' ') {
                    output = output.deleteCharAt(output.length() - 1);
                }
                output.append('\r');
                lines++;
                output.append(word);
                output.append('\r');
                lines++;
                word.delete(0, word.length());
            } else {
                output.append(word);
                output.append('\r');
                lines++;
                word.delete(0, word.length());
            }
        }
        this.lineCount = lines;
        return output.toString();
    }

    /**
     * Walks the text with a pen. A break returns the pen to startX and moves it down
     * charHeight+lineSpacing (14 with the defaults). shadowOffset times charHeight selects the
     * source band: 0 for the glyph itself, 1 for the copy beneath it.
     */
    private void drawGlyphs(Graphics graphics, String text, int startX, int startY, int xOffset, int yOffset, int shadowOffset) {
        int curX = startX;
        int curY = startY;
        int extraOffset = shadowOffset * charHeight;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                curX += 6;
            } else if (ch == '\r') {
                curY += charHeight + lineSpacing;
                curX = startX;
            } else if (ch == '~') {
                curY += charHeight + lineSpacing;
                curX = startX;
            } else {
                int g = glyphIndex(ch);
                if (g != -1) {
                    int srcX = charX[g];
                    int srcY = charY[g];
                    try {
                        // Anchor 20 is Graphics.TOP|LEFT and transform 0 means no transform. A
                        // throwing drawRegion ends the whole call, not just this glyph.
                        graphics.drawRegion(sheet, srcX, srcY + extraOffset, charWidths[g], charHeight, 0, curX + xOffset, curY + yOffset, 20);
                    } catch (Exception e) {
                        return;
                    }
                    // Characters with no glyph are neither drawn nor advance the pen.
                    curX += charWidths[g];
                }
            }
        }
    }

    /**
     * Same as drawText, but takes a yOffset so drawWrappedText can place each line.
     */
    private void drawAligned(Graphics graphics, String text, int x, int y, int yOffset, int align, boolean shadow) {
        int xOffset = 0;
        if (align == 1) {
            // The unary minus applies before the shift. A width of 25 gives -25>>1 = -13, so on
            // odd widths the text sits one pixel left of centre.
            xOffset = -measureWidth(text) >> 1;
        } else if (align == 2) {
            xOffset = -measureWidth(text);
        }
        // The shadow is drawn first so the main pass covers it where they overlap.
        if (shadow) {
            drawGlyphs(graphics, text, x + 1, 1 + y, xOffset, yOffset, 1);
        }
        drawGlyphs(graphics, text, x, y, xOffset, yOffset, 0);
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int align, boolean shadow) {
        int xOffset = 0;
        if (align == 1) {
            xOffset = -measureWidth(text) >> 1;
        } else if (align == 2) {
            xOffset = -measureWidth(text);
        }
        if (shadow) {
            drawGlyphs(graphics, text, x + 1, 1 + y, xOffset, 0, 1);
        }
        drawGlyphs(graphics, text, x, y, xOffset, 0, 0);
    }

    public final void drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, int align, boolean shadow) {
        String wrapped = wrapText(text, maxWidth);
        int yOffset = 0;
        int lineEnd = 0;
        int lineStart = 0;
        // Relies on lineCount having just been set by the wrapText call above.
        for (int line = 0; line < this.lineCount; line++) {
            while (lineEnd < wrapped.length() && wrapped.charAt(lineEnd) != '\r' && wrapped.charAt(lineEnd) != '~') {
                lineEnd++;
            }
            // Align values other than 0, 1 and 2 draw nothing for the line, but yOffset still
            // advances.
            switch (align) {
                case 0:
                    drawAligned(graphics, wrapped.substring(lineStart, lineEnd), x, y, yOffset, align, shadow);
                    break;
                case 1:
                    drawAligned(graphics, wrapped.substring(lineStart, lineEnd), x, y, yOffset, align, shadow);
                    break;
                case 2:
                    drawAligned(graphics, wrapped.substring(lineStart, lineEnd), x, y, yOffset, align, shadow);
                    break;
            }
            yOffset += charHeight + lineSpacing;
            // Steps past the '\r' that ended this line.
            lineEnd++;
            lineStart = lineEnd;
        }
    }
}
