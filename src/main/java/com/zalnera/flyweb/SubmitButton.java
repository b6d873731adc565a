package com.zalnera.flyweb;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class SubmitButton extends Element
{
	private HtmlForm form;
	private FormItem progressItem, secondaryItem;
	private int startIndex, count, total;
	
	SubmitButton(HtmlForm form, FormItem item0, FormItem item1)
	{
		startIndex = -1;
		count = 0;
		total = 100;
		
		this.form = form;
		progressItem = item0;
		secondaryItem = item1;
	}
	
	void setParam(int total)
	{
		this.total = total;	
	}

	void draw(OffsetGraphics g, Vector elements, boolean focus)
	{
		if(count > 0) {
			// The frame spans all of this button's indicators, which may wrap over several rows.
			int x0 = -1, y0 = -1, width = 0, height = 0;
			Indicator l = null;
			try {
				for(int i = 0; i < count; i++) {
					Indicator k = (Indicator)elements.elementAt(startIndex + i);
					if(i == 0) { x0 = k.posX; y0 = k.posY; }
					else if(k.posY < y0) y0 = k.posY;
					
					// A lower indicator means the previous row ended: its right edge may widen the
					// box, and the height grows to cover the new row.
					if(i != 0 && k.posY > l.posY)
					{
						int cx = l.posX + l.getLength() - x0;
						if(cx > width) width = cx;
						height = k.posY + k.getThickness() - y0;
					}
					if(i == count -1)
					{
						int cx = k.posX + k.getLength() - x0;
						if(cx > width) width = cx;
					}

					int cy = k.posY + k.getThickness() - y0;
					if(cy > height) height = cy;
					
					l = k;
				}
				g.setStrokeStyle(Graphics.SOLID);
				// Only a button without a secondary item gets the frame and shadow.
				if(secondaryItem == null) {
					g.drawRect(x0, y0, width, height);
					
					//shadow on the right and bottom edges
					g.drawLine(x0+width-1, y0, x0+width-1, y0+height-1);
					g.drawLine(x0, y0+height-1, x0+width-1, y0+height-1);
				}
			} catch(ArrayIndexOutOfBoundsException ex) {
				//ignore
			}
		}
	}
	
	void activate(BrowserCanvas screen, Display display, Displayable returnScreen, int x, int y, boolean screenSpace)
	{
		if(form == null) return;
		// With no progress item the button resets the form instead of submitting it.
		if(progressItem != null) {
			progressItem.selected = true;
			if(secondaryItem != null) {
				// The position is scaled to a percentage of total; with total 200 and x 50, the
				// value sent is 25.
				progressItem.setValue("" + (x * 100 / total));
				secondaryItem.setValue("" + (y * 100 / total));
				secondaryItem.selected = true;
			}

			form.submit(screen);
			// The coordinate items are selected only for this submit, so other submissions leave
			// them out.
			progressItem.selected = false;
			if(secondaryItem != null) secondaryItem.selected = false;
		} else form.reset();
	}
	
	int getIndex()
	{
		return startIndex;
	}
	
	void addIndex(int k)
	{
		// The first index added marks where this button's indicators start; later calls only grow
		// the count, so they must be consecutive.
		if(count++ == 0) startIndex = k;
	}

	int getCount()
	{
		return count;
	}
}
