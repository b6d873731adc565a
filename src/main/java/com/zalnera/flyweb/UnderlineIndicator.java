package com.zalnera.flyweb;

/* 下划线指示标记 */
public class UnderlineIndicator extends Indicator
{
	private int length, color;
	
	public UnderlineIndicator(int x, int y, int length, int color)
	{
		super(x, y);
		this.length = length;
		this.color = color;
	}
	
	int getLength()
	{
		return this.length;
	}
	
	/**
	 * The underline is always one pixel thick.
	 */
	int getThickness()
	{
		return 1;
	}

	void paint(OffsetGraphics g, boolean focused)
	{
		g.setColor(0x0000FF);
		// The stored color value is used as the stroke style; the line color is fixed at 0x0000FF.
		g.setStrokeStyle(color);
		// Drawn one pixel below posY, spanning length pixels.
		g.drawLine(posX, posY + 1, posX + length, posY + 1);
	}
}
