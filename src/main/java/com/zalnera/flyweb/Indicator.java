/*
 * Base for a placed marker whose subclasses give its thickness, length and painting from posX,
 * posY.
 */
package com.zalnera.flyweb;

/* 界面元素的指示标记基类 */
abstract class Indicator
{
	protected int posX;
	protected int posY;
	Indicator(int x, int y)
	{
		posX = x;
		posY = y;
	}
	abstract int getThickness(); // 粗细
	abstract int getLength(); // 长度
	abstract void paint(OffsetGraphics g, boolean focused);	
}
