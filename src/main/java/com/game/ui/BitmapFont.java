/*
 * Draws text two ways: with glyphs from a 1-bit bitmap font read once from "/font.dat" into a
 * shared instance, and with the device font for boxed, outlined or plain wrapped text. loadFont
 * packs the bits of all glyphs into one byte array, indexed through the parallel codes and offsets
 * arrays. findGlyphOffset searches codes, and drawGlyph unpacks the bits into a reused 16x16 ARGB
 * buffer before blitting it. Each measuring method pairs with a drawing method that uses the same
 * advance rule, so centred, right-aligned and wrapped layouts line up. drawBoxedText also counts
 * the lines that overflow its box and draws a scroll bar or page arrows for them.
 */
package com.game.ui;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    private static BitmapFont instance;
    public static final Font deviceFont = Font.getFont(0, 0, 25);
    int glyphCount;
    public int wideWidth;
    public int wideHeight;
    int wideCellSize;
    int wideGlyphBytes;
    int narrowWidth;
    int narrowHeight;
    int narrowCellSize;
    int narrowGlyphBytes;
    /**
     * Glyph character codes in file order; the halving search in findGlyphOffset relies on them
     * being ascending.
     */
    char[] codes;
    byte[] bitmap;
    /**
     * Start of each glyph's bits within bitmap, parallel to codes.
     */
    int[] offsets;
    boolean flip;
    /**
     * Scroll steps that the last overflowing drawBoxedText call found beyond its box; left
     * unchanged when the text fits.
     */
    int scrollPages;
    /**
     * With diagonalDy, the four one-pixel diagonal offsets at which the outline passes redraw
     * text.
     */
    final int[] diagonalDx = {1, 1, -1, -1};
    final int[] diagonalDy = {1, -1, 1, -1};
    /**
     * Top byte given to set pixels in drawGlyph; resetAlpha restores full opacity.
     */
    int alpha = 255;
    /**
     * Scratch 16x16 ARGB buffer, overwritten by every drawGlyph call.
     */
    int[] pixels;

    private BitmapFont() {
        this.loadFont("/font.dat");
        this.pixels = new int[256];
    }

    public static BitmapFont getInstance() {
        if (instance == null)
            instance = new BitmapFont();
        return instance;
    }

    /**
     * Header layout: glyph count as a short, wide width and height as bytes, bytes per wide glyph
     * as a short, the same three values for narrow glyphs, then one int that is read and skipped.
     * Each glyph record that follows is a short code and then that glyph's bytes, narrow or wide
     * according to its code. Any exception is printed and ends loading, leaving later fields
     * unset.
     */
    private void loadFont(String resource) {
        try {
            DataInputStream dis = DrawUtil.openStream(resource);
            this.glyphCount = dis.readShort();
            System.out.println("字库中字的个数:" + this.glyphCount);
            this.codes = new char[this.glyphCount];
            this.offsets = new int[this.glyphCount];
            this.wideWidth = dis.read();
            // Five pixels are added to the stored height. For example, a stored 12 gives
            // wideHeight 17.
            this.wideHeight = dis.read() + 5;
            this.wideCellSize = this.wideWidth * this.wideHeight;
            this.wideGlyphBytes = dis.readShort();
            this.narrowWidth = dis.read();
            this.narrowHeight = dis.read();
            this.narrowCellSize = this.narrowWidth * this.narrowHeight;
            this.narrowGlyphBytes = dis.readShort();

            // Sized as if every glyph were wide, the largest case; it is trimmed to the bytes
            // actually read once all records are in. For example, 100 glyphs of 24 wide bytes
            // reserve 2400.
            byte[] buf = new byte[this.glyphCount * this.wideGlyphBytes];
            dis.readInt();

            int bufOffset = 0;
            int entryLen;
            for (int i = 0; i < this.glyphCount; i++) {
                this.codes[i] = (char) dis.readShort();
                entryLen = this.narrowGlyphBytes;
                if (this.isWide(this.codes[i])) {
                    entryLen = this.wideGlyphBytes;
                }
                dis.readFully(buf, bufOffset, entryLen);
                this.offsets[i] = bufOffset;
                bufOffset += entryLen;
            }

            try {
                dis.close();
            } catch (Exception e) {
            }

            // Keeps only the bytes filled, so offsets index straight into bitmap.
            this.bitmap = new byte[bufOffset];
            System.arraycopy(buf, 0, this.bitmap, 0, bufOffset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final boolean isWide(char ch) {
        return ch > 127;
    }

    // Returns the bitmap offset of the glyph for ch, or -1 if the font has none.
    private int findGlyphOffset(char ch) {
        // Each pass checks both ends and the middle, then drops the half that cannot hold ch, plus
        // the end on the other side, which was just checked. lo + hi >> 1 means (lo + hi) >> 1,
        // since + binds tighter. Example: with codes A to E and 'D', the ends and middle 'C' miss,
        // 'C' is below 'D', so lo and hi both become 3 and the next pass finds 'D'.
        int lo = 0;
        int hi = this.glyphCount - 1;

        while (lo <= hi) {
            if (this.codes[lo] == ch)
                return this.offsets[lo];
            if (this.codes[hi] == ch)
                return this.offsets[hi];

            int mid = lo + hi >> 1;
            if (this.codes[mid] == ch)
                return this.offsets[mid];

            if (this.codes[mid] > ch) {
                lo++;
                hi = mid - 1;
            } else {
                lo = mid + 1;
                hi--;
            }
        }

        return -1;
    }

    /**
     * Advance used by drawWrapped and measureWrappedHeight: glyph width plus two pixels of
     * spacing, with '+' and backslash at 6. measureRange and drawCharsAt use a different rule,
     * giving 6 to digits instead.
     */
    public int getCharWidth(char ch) {
        if (this.isWide(ch))
            return this.wideWidth + 2;

        switch (ch) {
            case '+':
                return 6;
            case '\\':
                return 6;
            default:
                return this.narrowWidth + 2;
        }
    }

    /**
     * Lines are 21 px apart, as getLineHeight reports. '&' or '|' starts a new line and is not
     * drawn; any other char that would push the line past maxWidth moves to the next line first.
     * Returns the height used, counting the last line, so two lines give 42.
     */
    public int drawWrapped(Graphics g, char[] s, int x, int y, int maxWidth) {
        int drawY = y;
        int drawX = x;
        int lineWidth = 0;

        for (int i = 0; i < s.length; i++) {
            char c = s[i];
            if (c == '&' || c == '|') {
                drawY += 21;
                drawX = x;
                lineWidth = 0;
            } else {
                int w = this.getCharWidth(c);
                if (lineWidth + w > maxWidth) {
                    drawY += 21;
                    drawX = x;
                    lineWidth = 0;
                }

                this.drawGlyph(g, c, drawX, drawY);
                lineWidth += w;
                drawX += w;
            }
        }

        return drawY + 21 - y;
    }

    /**
     * Draws s in the device font, outlined, clipped to the boxHeight px below y, with its first line
     * at textY. '\n' also breaks lines here.
     */
    public int drawBoxedText(Graphics g, char[] s, int x, int y, int boxHeight, int textY, int boxWidth, int fillColor, int outlineColor, boolean withScrollBar) {
        int wrapWidth = boxWidth - 20;
        // Without a scroll bar the text starts 5 px further right, and drawArrows later receives
        // this shifted x.
        if (!withScrollBar) {
            x += 5;
        }

        // Rounds down to a whole multiple of the font height. For example, with 20, a value of 95
        // becomes 80.
        boxHeight = boxHeight / deviceFont.getHeight() * deviceFont.getHeight();
        // The clip spans the full screen width and the rounded box height, so only whole lines
        // show; it is reset to the whole screen once drawing is done.
        g.setClip(0, y, Screen.width, boxHeight);
        int lineWidth = 0;
        int drawX = x;
        // When the text is scrolled, textY lies above y, so earlier lines are drawn but clipped
        // away.
        int drawY = textY;

        for (int i = 0; i < s.length; i++) {
            char c = s[i];
            if (c != '&' && c != '|' && c != '\n') {
                int w = deviceFont.charWidth(c);
                if (lineWidth + w > wrapWidth) {
                    drawY += deviceFont.getHeight();
                    lineWidth = 0;
                    drawX = x;
                }

                this.drawPlainOutlinedGlyph(g, c, drawX, drawY, fillColor, outlineColor);
                drawX += w;
                lineWidth += w;
            } else {
                lineWidth = 0;
                drawY += deviceFont.getHeight();
                drawX = x;
            }
        }

        g.setClip(0, 0, Screen.width, Screen.height);
        // Height of all lines, including those outside the box; compared with the rounded box
        // height to decide whether scrolling controls are drawn.
        int totalH = drawY + deviceFont.getHeight() - textY;
        if (totalH > boxHeight) {
            // Example: with the font height at 20, totalH 130 and boxHeight 80, the overflow is 50,
            // which gives 3 pages.
            this.scrollPages = (totalH - boxHeight) / deviceFont.getHeight() + 1;
            if (this.scrollPages * deviceFont.getHeight() < totalH - boxHeight) {
                ++this.scrollPages;
            }

            if (withScrollBar) {
                // The current position is passed in whole lines of the font.
                this.drawScrollBar(g, Screen.width - 20, y + 10, boxHeight - 20, (y - textY) / deviceFont.getHeight(), this.scrollPages);
            } else {
                // Here the same line count is the page. For example, textY 40 px above y with a
                // font height of 20 gives page 2, so the left arrow shows.
                this.drawArrows(g, x, y, boxHeight, wrapWidth, (y - textY) / deviceFont.getHeight(), this.scrollPages);
            }
        }

        return totalH;
    }

    /**
     * Applies drawWrapped's breaking rules without drawing, so it returns what drawWrapped would
     * for the same text and width. Example: maxWidth 40 and narrowWidth 8 give 10 px per char;
     * four of five plain chars fit on the first line, so the height is 42.
     */
    public int measureWrappedHeight(char[] s, int maxWidth) {
        int height = 0;
        int lineWidth = 0;
        for (int i = 0; i < s.length; i++) {
            char c = s[i];
            if (c == '&' || c == '|') {
                height += 21;
                lineWidth = 0;
            } else {
                int w = this.getCharWidth(c);
                if (lineWidth + w > maxWidth) {
                    height += 21;
                    lineWidth = 0;
                }
                lineWidth += w;
            }
        }
        return height + 21;
    }

    /**
     * Each char counts as glyph width plus 2, and a digit as 6, as drawCharsAt advances. For
     * example, with narrowWidth 8, "ab" measures 20.
     */
    public int measureRange(char[] chars, int start, int length) {
        int width = 0;
        for (int i = 0; i < length; i++) {
            char c = chars[i + start];
            width += c > 127 ? this.wideWidth + 2 : c >= '0' && c <= '9' ? 6 : this.narrowWidth + 2;
        }
        return width;
    }

    /**
     * Spaces draw nothing. A char missing from the font falls back to the Graphics font, anchored
     * top-left (20).
     */
    public void drawGlyph(Graphics g, char ch, int x, int y) {
        if (ch == ' ')
            return;

        int glyphOffset = this.findGlyphOffset(ch);
        if (glyphOffset < 0) {
            g.drawChar(ch, x, y, 20);
            return;
        }

        int charWidth = this.narrowWidth;
        int dataLen = this.narrowGlyphBytes;

        if (this.isWide(ch)) {
            charWidth = this.wideWidth;
            dataLen = this.wideGlyphBytes;
        }

        // Set bits take the current Graphics colour with alpha as the top byte; clear bits get a
        // value whose top byte is 0, so they stay transparent.
        int color = g.getColor();
        int opaqueColor = color | this.alpha << 24;
        int col = 0;
        int pixelIdx = 0;
        int rowEnd = 0;

        // Unpack the 1-bit glyph rows into a 16-pixel-wide ARGB buffer.
        for (int i = 0; i < dataLen; i++) {
            int b = this.bitmap[glyphOffset + i] & 255;

            for (int bit = 7; bit >= 0; --bit) {
                if ((b >> bit & 1) != 0) {
                    this.pixels[pixelIdx++] = opaqueColor;
                } else {
                    this.pixels[pixelIdx++] = 16777215;
                }

                // Bits run on across byte boundaries, and only the column count ends a row. For
                // example, with narrowWidth 6 the last two bits of the first byte start row two.
                ++col;
                if (col >= charWidth) {
                    col = 0;
                    // Padding each row to 16 stays inside the 256-entry buffer only while glyphs
                    // are at most 16 px wide and 16 rows tall.
                    rowEnd += 16;

                    for (; pixelIdx < rowEnd; ++pixelIdx) {
                        this.pixels[pixelIdx] = 16777215;
                    }

                    pixelIdx = rowEnd;
                }
            }
        }

        // Blits the whole 16x16 block from pixels at (x, y).
        DrawUtil.drawRgb(g, this.pixels, 0, 16, x, y, 16, 16, true);
    }

    /**
     * Draws the glyph four times, each shifted one pixel diagonally, in outlineColor, then once in
     * place in fillColor on top, leaving a one-pixel rim around the fill. The Graphics colour
     * stays fillColor afterwards.
     */
    void drawOutlinedGlyph(Graphics g, char ch, int x, int y, int fillColor, int outlineColor) {
        int count = this.diagonalDx.length;
        g.setColor(outlineColor);

        for (int i = 0; i < count; i++) {
            this.drawGlyph(g, ch, this.diagonalDx[i] + x, y + this.diagonalDy[i]);
        }

        g.setColor(fillColor);
        this.drawGlyph(g, ch, x, y);
    }

    public void drawAlignedString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int w = this.measureRange(chars, 0, chars.length);

        // Anchors are MIDP Graphics bit sums: 17 is TOP|HCENTER, 24 TOP|RIGHT, 33 BOTTOM|HCENTER,
        // 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT. The bottom anchors lift y by one 21 px line. Any
        // other value draws with (x, y) as the top-left corner. Example: a width of 40 with anchor
        // 17 moves x left by 20.
        switch (anchor) {
            case 17:
                x -= w >> 1;
                break;
            case 24:
                x -= w;
                break;
            case 33:
                y -= this.getLineHeight();
                x -= w >> 1;
                break;
            case 36:
                y -= this.getLineHeight();
                break;
            case 40:
                y -= this.getLineHeight();
                x -= w;
        }

        this.drawCharsAt(g, chars, 0, chars.length, x, y);
    }

    public void drawChars(Graphics g, char[] chars, int x, int y) {
        this.drawCharsAt(g, chars, 0, chars.length, x, y);
    }

    /**
     * Advances match measureRange char for char, which the centring and aligning callers rely on.
     * Digits step 6 px whatever their glyph width.
     */
    public void drawCharsAt(Graphics g, char[] chars, int offset, int length, int x, int y) {
        for (int i = 0; i < length; i++) {
            char c = chars[i + offset];
            this.drawGlyph(g, c, x, y);
            if (c >= '0' && c <= '9') {
                x += 6;
            } else if (this.isWide(c)) {
                x = this.wideWidth + 2 + x;
            } else {
                x = this.narrowWidth + 2 + x;
            }
        }
    }

    /**
     * Device-font counterpart of drawWrapped: the line pitch is the device font height, and '\n'
     * is drawn as a char rather than breaking a line. MIDP treats anchor 0 as top-left.
     */
    public int drawWrappedPlain(Graphics g, char[] s, int x, int y, int maxWidth) {
        int drawY = y;
        int drawX = x;
        int lineWidth = 0;

        for (int i = 0; i < s.length; i++) {
            char c = s[i];
            if (c == '&' || c == '|') {
                drawY += deviceFont.getHeight();
                drawX = x;
                lineWidth = 0;
            } else {
                int w = deviceFont.charWidth(c);
                if (lineWidth + w > maxWidth) {
                    drawY += deviceFont.getHeight();
                    lineWidth = 0;
                    drawX = x;
                }

                g.drawChar(c, drawX, drawY, 0);
                lineWidth += w;
                drawX += w;
            }
        }

        return deviceFont.getHeight() + drawY - y;
    }

    public void resetAlpha() {
        this.alpha = 255;
    }

    /**
     * Same four-diagonals-then-fill order as drawOutlinedGlyph, drawn with the Graphics font.
     */
    void drawPlainOutlinedGlyph(Graphics g, char c, int x, int y, int fillColor, int outlineColor) {
        int count = this.diagonalDx.length;
        g.setColor(outlineColor);

        for (int i = 0; i < count; i++) {
            g.drawChar(c, x + this.diagonalDx[i], y + this.diagonalDy[i], 0);
        }

        g.setColor(fillColor);
        g.drawChar(c, x, y, 0);
    }

    /**
     * x is the centre of the string; half the measured width is taken off before drawing.
     */
    public void drawCharsCentered(Graphics g, char[] chars, int x, int y) {
        int w = this.measureText(chars);
        this.drawCharsAt(g, chars, 0, chars.length, x - (w >> 1), y);
    }

    public void drawCharsCenteredAt(Graphics g, char[] chars, int offset, int length, int x, int y) {
        int w = this.measureRange(chars, offset, length);
        this.drawCharsAt(g, chars, offset, length, x - (w >> 1), y);
    }

    public int measureText(char[] s) {
        return this.measureRange(s, 0, s.length);
    }

    /**
     * x is the right edge: the last digit's glyph starts narrowWidth px left of it, and each
     * earlier digit sits 6 px further left. Example: 305 at x 100 with narrowWidth 8 puts 5 at 92,
     * 0 at 86 and 3 at 80.
     */
    public void drawNumber(Graphics g, int value, int x, int y) {
        int digitCount = 0;
        x -= this.narrowWidth;
        if (value == 0) {
            this.drawGlyph(g, '0', x, y);
        } else {
            // Digits are drawn right to left.
            for (; value != 0; ++digitCount) {
                this.drawGlyph(g, (char) (value % 10 + 48), x, y);
                value /= 10;
                x -= 6;
            }
        }
    }

    public void drawNumberAt(Graphics g, int value, int x, int y) {
        // Turns a left edge into drawNumber's right edge by adding 6 px for each digit counted by
        // DrawUtil.digitCount.
        this.drawNumber(g, value, DrawUtil.digitCount(value) * 6 + x, y);
    }

    public int getWideCharWidth() {
        return this.wideWidth + 2;
    }

    /**
     * Outlines a whole string: four diagonal passes in outlineColor, then the fill pass, each
     * through drawCharsAt.
     */
    void drawCharsOutlined(Graphics g, char[] chars, int x, int y, int fillColor, int outlineColor) {
        int count = this.diagonalDx.length;
        g.setColor(outlineColor);

        for (int i = 0; i < count; ++i) {
            this.drawCharsAt(g, chars, 0, chars.length, x + this.diagonalDx[i], y + this.diagonalDy[i]);
        }

        g.setColor(fillColor);
        this.drawCharsAt(g, chars, 0, chars.length, x, y);
    }

    public int getLineHeight() {
        return 21;
    }

    /**
     * A scroll bar of this height with its thumb at position of positionCount (pages, or pixels).
     */
    public void drawScrollBar(Graphics g, int x, int y, int height, int position, int positionCount) {
        // The track runs from 9 px below y to 9 px above the bottom, leaving 7 px at each end for
        // an arrow triangle plus a 2 px gap.
        int trackTop = y + 7 + 2;
        int innerHeight = height - 14 - 4;
        int scrollTrackX = x + 1;
        int thumbY = 0;
        // A single position draws nothing at all.
        if (positionCount != 1) {
            if (positionCount > 1) {
                // Example: height 100 gives innerHeight 82, so with 3 pages, page 1 puts the
                // thumb at trackTop + 1 + 75 / 2 = trackTop + 38.
                thumbY = trackTop + 1 + (innerHeight - 5 - 2) * position / (positionCount - 1);
            }

            // Up and down arrow triangles at both ends of the scroll track.
            int[] points = new int[]{x + 3, y, x, y + 7, x + 7, y + 7, x + 3, y + height - 2, x, -7 + y + height, x + 7, -7 + y + height};
            g.setColor(0);
            // A black 7 px column is filled first, then a 5 px inner track one pixel in on each
            // side, then the 5x5 thumb.
            g.fillRect(x, trackTop, 7, innerHeight);
            g.drawLine(points[0], points[1], points[2], points[3]);
            g.drawLine(points[0], points[1], points[4], points[5]);
            g.drawLine(points[2], points[3], points[4], points[5]);
            g.drawLine(points[6], points[7], points[8], points[9]);
            g.drawLine(points[6], points[7], points[10], points[11]);
            g.drawLine(points[8], points[9], points[10], points[11]);
            g.setColor(11261628);
            ++trackTop;
            innerHeight -= 2;
            g.fillRect(scrollTrackX, trackTop, 5, innerHeight);
            g.setColor(15791766);
            g.fillRect(scrollTrackX, thumbY, 5, 5);
        }
    }

    /**
     * Page arrows either side of a text box of this height and width, at page of pageCount.
     */
    public void drawArrows(Graphics g, int x, int y, int height, int width, int page, int pageCount) {
        // Nothing is drawn for a single page. The left-pointing arrow shows only when page is
        // above 0 and the right one only before the last page; both are centred on the box's
        // vertical middle, 9 px above and below it.
        if (pageCount != 1) {
            int arrowLeftX = x - 10;
            int arrowRightX = x + width + 10;
            // Alternate the arrow position each frame so the arrows appear to pulse.
            if (this.flip) {
                arrowRightX += 2;
                arrowLeftX -= 2;
                this.flip = false;
            } else {
                this.flip = true;
            }

            g.setColor(0);
            if (page > 0) {
                g.drawLine(arrowLeftX, (height >> 1) + y, arrowLeftX + 9, (height >> 1) + y - 9);
                g.drawLine(arrowLeftX, (height >> 1) + y, arrowLeftX + 9, (height >> 1) + y + 9);
                g.drawLine(arrowLeftX + 9, (height >> 1) + y - 9, arrowLeftX + 9, 9 + (height >> 1) + y);
            }

            if (page < pageCount - 1) {
                g.drawLine(arrowRightX, (height >> 1) + y - 9, arrowRightX + 9, (height >> 1) + y);
                g.drawLine(arrowRightX, (height >> 1) + y + 9, arrowRightX + 9, (height >> 1) + y);
                g.drawLine(arrowRightX, (height >> 1) + y - 9, arrowRightX, 9 + (height >> 1) + y);
            }

        }
    }
}
