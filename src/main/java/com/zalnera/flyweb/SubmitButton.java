/*
 * A form button covering count consecutive Indicators from startIndex in the page elements,
 * registered one by one through addIndex. Drawing frames their bounding box. Activation submits
 * the form with item selected only for that call, adding scaled click coordinates when yItem
 * exists.
 */
package com.zalnera.flyweb;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class SubmitButton extends Element
{
	private HtmlForm form;
	private FormItem item, yItem;
	private int startIndex, count, total;
	
	SubmitButton(HtmlForm form, FormItem item, FormItem yItem)
	{
		startIndex = -1;
		count = 0;
		// With the default total of 100, coordinates pass through unscaled unless setParam changes
		// it.
		total = 100;
		
		this.form = form;
		this.item = item;
		this.yItem = yItem;
	}
	
	void setParam(int total)
	{
		this.total = total;	
	}

	void draw(OffsetGraphics g, Vector elements, boolean focus)
	{
		if(count > 0) {
			int x0 = -1, y0 = -1, width = 0, height = 0;
			Indicator previous = null;
			try {
				for(int i = 0; i < count; i++) {
					Indicator mark = (Indicator)elements.elementAt(startIndex + i);
					if(i == 0) { x0 = mark.posX; y0 = mark.posY; }
					else if(mark.posY < y0) y0 = mark.posY;
					
					// On moving to a new row, the right edge of the previous row can widen the
					// box.
					if(i != 0 && mark.posY > previous.posY)
					{
						int cx = previous.posX + previous.getLength() - x0;
						if(cx > width) width = cx;
						height = mark.posY + mark.getThickness() - y0;
					}
					if(i == count -1)
					{
						int cx = mark.posX + mark.getLength() - x0;
						if(cx > width) width = cx;
					}

					// The height tracks the lowest bottom edge seen.
					int cy = mark.posY + mark.getThickness() - y0;
					if(cy > height) height = cy;
					
					previous = mark;
				}
				g.setStrokeStyle(Graphics.SOLID);
				// Only a button without a y item gets the frame and shadow.
				if(yItem == null) {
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
		// With no item the button resets the form instead of submitting it.
		if(item != null) {
			item.selected = true;
			if(yItem != null) {
				// Coordinates are scaled as percentages of total: with total 200 and x 50 the
				// value is "25".
				item.setValue("" + (x * 100 / total));
				yItem.setValue("" + (y * 100 / total));
				yItem.selected = true;
			}

			form.submit(screen);
			// Deselecting after submitting keeps the button's own pair out of later submissions.
			item.selected = false;
			if(yItem != null) yItem.selected = false;
		} else form.reset();
	}
	
	int getIndex()
	{
		return startIndex;
	}
	
	void addIndex(int k)
	{
		// Only the first call sets startIndex; later calls only extend count.
		if(count++ == 0) startIndex = k;
	}

	int getCount()
	{
		return count;
	}
}
