/*
 * Draws a fixed-size image box on the page, looking its picture up by src in a shared cache every
 * time it paints. If the picture is there it is drawn at the block's position. Otherwise a small
 * text label is drawn inside the box, clipped to it. The block also reports its height as
 * thickness and its width as length. src is volatile, so a change made on another thread is seen
 * by the next paint.
 */
package com.zalnera.flyweb;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageBlock extends Indicator {

    volatile String    src;

    private int                   width;
    private int                   height;
    private Hashtable             imageCache;

    private static final Font placeholderFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    ImageBlock(Hashtable imageCache, String src, int x, int y, int width, int height){
        super(x,y);
        this.imageCache = imageCache;
        this.src = src;
        this.width = width;
        this.height = height;
    }

    int getThickness() {
        return height;
    }

    int getLength() {
        return width;
    }

    void paint(OffsetGraphics g, boolean indicating){
        // The lookup runs on every paint, so an image put into the cache later appears on the next
        // repaint without any change to this block.
        Image img = (Image) imageCache.get(this.src);

        if (img != null) {
            g.drawImage(img, posX, posY, Graphics.TOP | Graphics.LEFT);
        } else {
            // image not loaded yet: draw a framed placeholder label
            if (!indicating) {
                // The solid frame is drawn only when not indicating; otherwise the dotted frame at
                // the end takes its place instead of overlapping it.
                g.setStrokeStyle(Graphics.SOLID);
                g.drawRect(posX, posY, width - 1, height);
            }
            // The current clip is saved so that it can be restored after the label; without the
            // restore, later drawing would stay confined to this box.
            int tx = g.getClipLocalX();
            int ty = g.getClipLocalY();
            int tw = g.getClipWidth();
            int th = g.getClipHeight();
            // clipRect intersects with the existing clip, so a label wider than the box is cut off
            // at its edge.
            g.clipRect(posX, posY, width, height);
            g.setFont(placeholderFont);
            g.drawText("[图]", posX + 1, posY + 1, Graphics.TOP | Graphics.LEFT);
            g.setClip(tx, ty, tw, th);
        }

        if (indicating) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(posX, posY, width - 1, height);
        }
    }
}
