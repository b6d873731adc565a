/*
 * A text indicator drawn at its position with its font and style bits; its size is the font height
 * and the string width. When hovered it draws white text on a black box.
 */
package com.zalnera.flyweb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextElement extends Indicator
{
	private String text;
	private Font font;
	private int style;
		
	TextElement(String text, int x, int y, Font font, int style)
	{
		super(x, y);
		this.text = text;
		this.font = font;
		this.style = style;
	}
	
	int getThickness()
	{
		return font.getHeight();
	}
	
	int getLength()
	{
		return font.stringWidth(text);
	}
	
	//style bit 1 draws blue text, bit 2 a line through the middle of the text
	void paint(OffsetGraphics g, boolean mouseOver)
	{
		int oldColor = g.getColor();
		g.setFont(font);
		if(mouseOver) {
			g.setColor(0);
			g.fillRect(posX - 1, posY - 1, getLength() + 1, getThickness() + 1);
			g.setColor(0xffffff);
		} else if((style & 1) != 0) {
			g.setColor(0xff);
		} else {
			g.setColor(0);
		}
			
		g.drawText(text, posX, posY, Graphics.TOP|Graphics.LEFT);
		
		if((style & 2) != 0) {
			// For blue text that is not hovered, the line is black unless bit 4 keeps it blue.
			if((style & 1) != 0 && (style & 4) == 0 && !mouseOver) g.setColor(0);
			int k = posY + font.getHeight() / 2;
			g.drawLine(posX, k, posX + getLength(), k);
		}
		
		// The caller's colour is restored after drawing.
		g.setColor(oldColor);
	}	
}
