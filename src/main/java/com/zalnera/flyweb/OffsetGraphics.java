/*
 * Wraps a Graphics so callers can draw in local coordinates. Every position passed in has the
 * summed offset added before it reaches the Graphics, while widths, heights, angles and anchors
 * pass through unchanged. For example, after translate(5, 10), drawRect(2, 3, 4, 4) draws at (7,
 * 13).
 */
package com.zalnera.flyweb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//带坐标偏移的绘图封装
class OffsetGraphics
{
	private Graphics graphics;
	/**
	 * These are the sums of all translate calls and nothing resets them, so a caller undoes a
	 * shift by translating back with negated values.
	 */
	private int offsetX = 0, offsetY = 0;
	
	public OffsetGraphics(Graphics g)
	{
		graphics = g;
	}
	
	public void translate(int x, int y)
	{
		offsetX += x;
		offsetY += y;
	}
		
	public int getColor()
	{
		return graphics.getColor();
	}

	public void setColor(int color)
	{
		graphics.setColor(color);
	}
	
	public void setStrokeStyle(int style)
	{
		graphics.setStrokeStyle(style);
	}
	
	public void setFont(Font font)
	{
		graphics.setFont(font);
	}
	
	/**
	 * Subtracts the offset so the value is in the same local space that setClip and clipRect take.
	 * Reading the clip and passing it back to setClip restores the same clip.
	 */
	public int getClipLocalX()
	{
		return graphics.getClipX() - offsetX;
	}
	
	public int getClipLocalY()
	{
		return graphics.getClipY() - offsetY;
	}
	
	/**
	 * Sizes are not shifted, so they need no offset.
	 */
	public int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	public int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	public void clipRect(int x, int y, int width, int height)
	{
		graphics.clipRect(x + offsetX, y + offsetY, width, height);
	}
	
	public void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x + offsetX, y + offsetY, width, height);
	}
	
	public void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
	}
	
	public void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x + offsetX, y + offsetY, width, height);
	}
	
	public void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x + offsetX, y + offsetY, width, height);
	}
	
	public void fillArc(int x, int y, int width, int height, int start, int end)
	{
		graphics.fillArc(x + offsetX, y + offsetY, width, height, start, end);
	}
	
	public void drawArc(int x, int y, int width, int height, int start, int end)
	{
		graphics.drawArc(x + offsetX, y + offsetY, width, height, start, end);
	}
	
	public void drawText(String text, int x, int y, int anchor)
	{
		graphics.drawString(text, x + offsetX, y + offsetY, anchor);
	}
	
	public void drawSubstring(String text, int start, int length, int x, int y, int anchor)
	{
		graphics.drawSubstring(text, start, length, x + offsetX, y + offsetY, anchor);
	}
	
	public void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x + offsetX, y + offsetY, anchor);
	}
}
