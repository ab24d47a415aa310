/*
 * Draws and measures text held in a CharBuffer with a small system font, either plainly or with a
 * one-pixel black outline under the main color. drawWrappedString walks the characters once,
 * keeping running line and word widths to break lines at spaces, at '\n' or '^', or inside a word
 * too wide for the box. The same walk also counts lines, measures height, or stops when the box is
 * full. drawString draws one unwrapped line with the same outline and pad handling.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    public Font font;
    public int style; // 0 = no border, 1 = border
    public int color;
    public int lineHeight;
    public int pad;
    public boolean shadow = false;
    /**
     * With measureOnly on, the first maxRow lines are walked but neither drawn nor given vertical
     * space, and the call returns the line count.
     */
    public boolean measureOnly = false;
    public int maxRow;

    public TextLayout(int style) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.style = style;
        // Black text when plain, white when outlined, so the black outline shows around it.
        this.color = this.style == 0 ? 0 : 16777215;
        this.lineHeight = this.font.getHeight();
        if (this.style == 1) {
            // Two extra pixels leave room for the outline above and below.
            this.lineHeight += 2;
        }

    }

    public final int stringWidth(CharBuffer text) {
        return this.measureWidth(text);
    }

    private int measureWidth(CharBuffer text) {
        // The outline adds a pixel on each side, hence 2.
        return this.font.charsWidth(text.chars, 0, text.length) + (this.style == 0 ? 0 : 2);
    }

    /**
     * Returns one of four things. When the box fills up, it returns the start of the first line
     * that did not fit, which can be passed back as offset to continue. Otherwise it returns the
     * used height when alignment is -1, the line count when measureOnly is set, and text.length in
     * every other case. g may be null to measure without drawing.
     */
    public final int drawWrappedString(Graphics g, CharBuffer text, int offset, int startX, int startY, int endX, int endY, int alignment) {
        int anchor = alignment != -1 ? alignment : Graphics.TOP | Graphics.LEFT;
        if (g != null) {
            g.setColor(this.color);
            g.setFont(this.font);
        }

        int width = endX - startX;
        int lineStart = offset;
        int lineWidth = 0;
        int lineEnd = 0;
        int wordWidth = 0;
        int wordStart = 0;
        int inWord = 0;
        int lineBreak = 0;
        int firstLine = startY + this.pad;
        int bottom = endY + this.pad;
        int lineX = 0;
        int top = firstLine;
        // Center x used for the HCENTER anchor (17): (startX + endX) / 2.
        int anchorX = startX + endX >> 1;
        int lines = 0;

        for (int charAt = offset; charAt < text.length; ++charAt) {
            char ch = text.chars[charAt];
            int charW = this.font.charWidth(ch);
            // The last character always closes the final line and stays on it, whatever its width.
            if (charAt == text.length - 1) {
                lineEnd = text.length;
                lineBreak = 1;
            } else {
                switch (ch) {
                    case '\n':
                    case '^':
                        // A break at the very start of a line is skipped and stepped over, so a
                        // separator right after a break adds no empty line and is not drawn.
                        if (charAt != lineStart) {
                            wordWidth = 0;
                            wordStart = charAt;
                            inWord = 0;
                            lineEnd = charAt;
                            lineBreak = 1;
                        } else {
                            ++lineStart;
                        }
                        break;
                    case ' ':
                        // A space widens the line but ends the current word, so the next letter
                        // starts a word that can move whole to the next line.
                        lineWidth += charW;
                        wordWidth = 0;
                        wordStart = charAt;
                        inWord = 0;
                        break;
                    default:
                        if (inWord == 0) {
                            wordStart = charAt;
                            inWord = 1;
                        }

                        lineWidth += charW;
                        wordWidth += charW;
                        // Example: with width 50 and "ab cd", if the d pushes the line to 52,
                        // lineEnd becomes the index of c and the line breaks before "cd". A single
                        // word wider than 50 is instead cut just before the current character.
                        if (lineWidth > width) {
                            if (wordWidth > width) {
                                lineEnd = charAt;
                                wordWidth = charW;
                            } else {
                                lineEnd = wordStart;
                                lineWidth -= wordWidth;
                            }

                            lineBreak = 1;
                        }
                        break;
                }
            }

            if (lineBreak != 0) {
                // Checked before drawing, so a line is started only while its top is above endY +
                // pad.
                if (top >= bottom) {
                    return lineStart;
                }

                if (!this.measureOnly || lines >= this.maxRow) {
                    if (g != null) {
                        // Other anchor values keep the previous lineX, which starts at 0.
                        switch (alignment) {
                            case -1:
                                lineX = startX;
                                break;
                            case Graphics.TOP | Graphics.HCENTER:
                                lineX = anchorX;
                                break;
                            case Graphics.TOP | Graphics.LEFT:
                                lineX = startX;
                                break;
                            case Graphics.TOP | Graphics.RIGHT:
                                lineX = endX;
                                break;
                            default:
                                break;
                        }

                        if (this.style == 1) {
                            g.setColor(0);
                            g.drawChars(text.chars, lineStart, lineEnd - lineStart, lineX, top - 1, anchor);
                            g.drawChars(text.chars, lineStart, lineEnd - lineStart, lineX, top + 1, anchor);
                            g.drawChars(text.chars, lineStart, lineEnd - lineStart, lineX - 1, top, anchor);
                            g.drawChars(text.chars, lineStart, lineEnd - lineStart, lineX + 1, top, anchor);
                        }

                        g.setColor(this.color);
                        g.drawChars(text.chars, lineStart, lineEnd - lineStart, lineX, top, anchor);
                    }

                    // Example: an outlined font of height 12 has lineHeight 14 and advances 14 + 1
                    // + 2 = 17 pixels per line.
                    top += this.lineHeight + 1 + (this.style == 0 ? 0 : 2);
                    // With shadow on, a '^' break also draws a one-pixel rule in the text color
                    // two pixels lower and adds six pixels in all.
                    if (this.shadow && ch == '^') {
                        top += 2;
                        if (g != null) {
                            g.fillRect(startX, top, endX - startX, 1);
                        }

                        top += 4;
                    }
                }

                // '\n' and '^' are stepped over so they are never drawn; other breaks start the
                // next line at lineEnd.
                lineStart = ch != '\n' && ch != '^' ? lineEnd : lineEnd + 1;
                // The width of a word moved down is carried over as the new line's starting width.
                lineWidth = wordWidth;
                ++lines;
                lineBreak = 0;
            }
        }

        if (alignment == -1) {
            // Example: a single outlined line that advanced top by 17 returns 16.
            return top - 1 - firstLine;
        }
        if (this.measureOnly) {
            return lines;
        }
        return text.length;
    }

    public final void drawString(Graphics g, CharBuffer text, int x, int y, int anchor) {
        this.drawLine(g, text, 0, text.length, x, y, anchor);
    }

    private void drawLine(Graphics g, CharBuffer text, int start, int end, int x, int y, int anchor) {
        // pad moves the baseline down the same way it does in drawWrappedString.
        y += this.pad;
        g.setFont(this.font);
        if (this.style == 1) {
            g.setColor(0);
            g.drawChars(text.chars, start, end - start, x, y - 1, anchor);
            g.drawChars(text.chars, start, end - start, x, y + 1, anchor);
            g.drawChars(text.chars, start, end - start, x - 1, y, anchor);
            g.drawChars(text.chars, start, end - start, x + 1, y, anchor);
        }

        g.setColor(this.color);
        g.drawChars(text.chars, start, end - start, x, y, anchor);
    }
}
