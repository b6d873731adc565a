/*
 * Link element that loads its target through the canvas when activated. A paged link appends the
 * activation point scaled by 100/scale, so scale 50 with x 30 and y 40 gives text?60,80.
 */
package com.zalnera.flyweb;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/* 链接单元，激活时加载其目标 */
public class TextItem extends Element
{	
	private String text;
	private int firstIndex = -1;
	private int count = 0;
	private int scale = 100;
	boolean paged = false;

	TextItem(String text)
	{
		this.text = text;
	}
	
	void setParam(int scale)
	{
		this.scale = scale;
	}

	void activate(BrowserCanvas canvas, Display display, Displayable previous, int x, int y, boolean screenSpace)
	{
		canvas.rememberUrl();
		if (paged)
		{
			canvas.load(text + '?' + (x * 100 / scale) + ',' + (y * 100 / scale));
		}
		else		
			canvas.load(text);
	}
	
	String getLabel(BrowserCanvas canvas, int x, int y)
	{
		canvas.rememberUrl();
		if (paged)
		{
			return text + '?' + (x * 100 / scale) + ',' + (y * 100 / scale);
		}
		else
			return text;
	}
	
	int getIndex()
	{
		return firstIndex;
	}
	
	int getCount()
	{
		return count;
	}
	
	/**
	 * Only the first index given is kept, while count grows with each call.
	 */
	void addIndex(int index)
	{
		if (count++ == 0)
			firstIndex = index;
	}
}
