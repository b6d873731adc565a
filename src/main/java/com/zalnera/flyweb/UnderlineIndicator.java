/*
 * Indicator one pixel thick, painted as a blue line one pixel below posY and length pixels long,
 * in its stroke style whether or not it is focused.
 */
package com.zalnera.flyweb;

/* 下划线指示标记 */
public class UnderlineIndicator extends Indicator
{
	private int length, strokeStyle;
	
	public UnderlineIndicator(int x, int y, int length, int strokeStyle)
	{
		super(x, y);
		this.length = length;
		this.strokeStyle = strokeStyle;
	}
	
	int getLength()
	{
		return this.length;
	}
	
	int getThickness()
	{
		return 1;
	}

	void paint(OffsetGraphics g, boolean focused)
	{
		g.setColor(0x0000FF);
		g.setStrokeStyle(strokeStyle);
		g.drawLine(posX, posY + 1, posX + length, posY + 1);
	}
}
