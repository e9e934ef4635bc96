/*
 * Holds bitmap fonts in parallel arrays indexed by font number, and each font must go through
 * loadFont before it is measured or drawn. loadFont turns the width table into each glyph's x in
 * the strip image. stringWidth sums widths, wrap breaks text at spaces by those widths, and
 * drawString copies each glyph's region of the strip. getInstance makes one shared object whose
 * size the first call fixes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bitmap fonts that draw every text. A font is an image of the glyphs of characters 32-255 side
 * by side and a table of their widths; a character outside the table is drawn as '?'.
 */
final class Strings {
    static Strings instance = null;

    Image[] glyphs;

    byte[][] widths;

    /**
     * Left x of each glyph in its strip, which is the sum of the widths before it.
     */
    short[][] positions;

    byte[] offsets;

    byte[] sizes;

    private Strings(int fontCount) {
        glyphs = new Image[fontCount];
        widths = new byte[fontCount][];
        positions = new short[fontCount][];
        offsets = new byte[fontCount];
        sizes = new byte[fontCount];
    }

    static Strings getInstance(int fontCount) {
        if (instance == null)
            instance = new Strings(fontCount);
        return instance;
    }

    /**
     * offset moves the glyphs down from the top of the line, size is the line height.
     */
    void loadFont(int font, Image glyphs, byte[] widths, byte offset, byte size) {
        this.glyphs[font] = glyphs;
        this.widths[font] = widths;
        offsets[font] = offset;
        sizes[font] = size;
        positions[font] = new short[widths.length];
        // Example: widths 3, 5, 4 give positions 0, 3, 8.
        for (int i = 1; i < widths.length; i++)
            positions[font][i] = (short) (positions[font][i - 1] + widths[i - 1]);
    }

    int lineHeight(int font) {
        return sizes[font];
    }

    private int glyphIndex(int font, char c) {
        // Glyph 0 is the space; '\n' (10) gives -22 and is drawn with the '?' glyph, index 31.
        int index = c - 32;
        return (index < 0 || index >= widths[font].length) ? '?' - 32 : index;
    }

    int stringWidth(int font, String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++)
            width += widths[font][glyphIndex(font, text.charAt(i))];
        return width;
    }

    /**
     * Breaks a text between words into lines no wider than maxWidth; a single word that is wider
     * stands alone on its line.
     */
    Vector wrap(int font, String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int spaceWidth = widths[font][0];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0)
                end = text.length();
            String word = text.substring(start, end);
            int wordWidth = stringWidth(font, word);
            // A word moves to a new line only when the line already has text, so an overwide word
            // on an empty line is placed anyway.
            if (line.length() > 0 && lineWidth + spaceWidth + wordWidth > maxWidth) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            if (line.length() > 0) {
                line.append(' ');
                lineWidth += spaceWidth;
            }
            line.append(word);
            lineWidth += wordWidth;
            // Skips the space; an empty text gives an empty list.
            start = end + 1;
        }
        if (line.length() > 0)
            lines.addElement(line.toString());
        return lines;
    }

    /**
     * Draws one line with its bottom at y. Align 0 centres it on x, align 1 starts it at x.
     */
    void drawString(Graphics graphics, int font, String text, int x, int y, int align) {
        // Example: a 40-pixel text centred on x 160 starts at 140.
        if (align == 0)
            x -= stringWidth(font, text) >> 1;
        int top = y - sizes[font] + offsets[font];
        for (int i = 0; i < text.length(); i++) {
            int index = glyphIndex(font, text.charAt(i));
            // Glyphs of width 0 are skipped; the others are copied from the strip at full image
            // height, untransformed, anchored TOP | LEFT (16 + 4 = 20).
            if (widths[font][index] > 0)
                graphics.drawRegion(glyphs[font], positions[font][index], 0, widths[font][index], glyphs[font].getHeight(), 0, x, top, 20);
            x += widths[font][index];
        }
    }
}
