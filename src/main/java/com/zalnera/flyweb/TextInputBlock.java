/*
 * Paints a form text input on the page as a box backed by a FormItem whose value is read on every
 * paint, so edits show on the next repaint. When indicating, the box gets a green fill and a
 * dotted frame; otherwise it gets a solid frame. The text is clipped to the box, masked with
 * asterisks in password mode, and split on newlines into rows one font height apart until the box
 * is full. With no font, only the highlight is drawn.
 */
package com.zalnera.flyweb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

class TextInputBlock extends Indicator {

    private FormItem source;
    private int        width;
    private int        height;
    private Font       font;
    private int        maskMode;

    TextInputBlock(FormItem source, int x, int y, int width, int height, int maskMode, Font font){
        super(x,y);
        this.source = source;
        this.width = width;
        this.height = height;
        this.font = font;
        this.maskMode = maskMode;
    }

    int getThickness() {
        return height;
    }

    int getLength() {
        return width;
    }

    void paint(OffsetGraphics g, boolean indicating) {
        if (indicating) {
            int oldColor = g.getColor();
            g.setColor(0x86ff86);
            g.fillRect(posX, posY, width, height);
            // The previous colour is restored so that the frame and text use the caller's colour
            // rather than the highlight.
            g.setColor(oldColor);
        }
        if (font == null) {
            return;
        }
        if (indicating) {
            g.setStrokeStyle(Graphics.DOTTED);
        } else {
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setFont(font);
        g.drawRect(posX, posY, width - 1, height);
        String value = this.source.getValue();
        if (value == null || value.length() <= 0) {
            return;
        }
        // The clip is saved here and restored at the end, so that drawing after this block is not
        // confined to the box.
        int tx = g.getClipLocalX();
        int ty = g.getClipLocalY();
        int tw = g.getClipWidth();
        int th = g.getClipHeight();
        g.clipRect(posX, posY, width, height);
        if (maskMode == TextField.PASSWORD) {
            // The mask has one asterisk per character, so the length of the value is still
            // visible.
            char[] stars = new char[value.length()];
            for (int j = 0; j < stars.length; j++) {
                stars[j] = '*';
            }
            value = new String(stars);
        }
        // draw each newline-separated line until the block height is filled
        int y = posY;

        // The loop stores the next start as a negative number and Math.abs turns it back into the
        // index, which gives the same result as i = indexOf + 1. For "ab\ncd": "ab" is drawn, i
        // becomes -3 and then 3, and "cd" is drawn from index 3. A trailing newline leaves i equal
        // to the length, which ends the loop.
        for (int i = 0; i < value.length(); i = Math.abs(i)) {
            int indexOf = value.indexOf('\n', i);
            if (indexOf < 0) {
                g.drawSubstring(value, i, value.length() - i, posX + 1, y, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // For consecutive newlines nothing is drawn, but y still advances, so blank lines take
            // up space.
            if (indexOf - i > 0) {
                g.drawSubstring(value, i, indexOf - i,
                        posX + 1, y, Graphics.TOP | Graphics.LEFT);
            }

            y += font.getHeight();

            // The loop stops once the next row would start at or below the bottom edge; a row that
            // starts inside the box but overhangs is trimmed by the clip.
            if (y >= posY + this.height) {
                break;
            }

            i = -(indexOf + 1);
        }

        g.setClip(tx, ty, tw, th);
    }
}
