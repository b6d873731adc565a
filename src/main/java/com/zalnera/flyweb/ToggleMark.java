/*
 * A check box or radio button drawn over the Indicator at index. Its shown state comes from
 * isSubmittable, so an item with a null name always looks unchecked. Activation toggles a check
 * box or selects a radio button.
 */
package com.zalnera.flyweb;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class ToggleMark extends Element
{
	private FormItem item;
	private int index;
	
	ToggleMark(FormItem item, int index)
	{
		this.item = item;
		this.index = index;
	}
	
	void draw(OffsetGraphics g, Vector elements, boolean focus)
	{
		try {
		g.setStrokeStyle(Graphics.SOLID);
		Indicator mark = (Indicator)elements.elementAt(index);
		//draw radio button and check box imitation
		if((item instanceof CheckBox) && item.isSubmittable()) {
			// A checked box is crossed by its two diagonals.
			g.drawLine(mark.posX, mark.posY, mark.posX + mark.getLength(), mark.posY + mark.getThickness());
			g.drawLine(mark.posX, mark.posY + mark.getThickness(), mark.posX + mark.getLength(), mark.posY);
		} else if((item instanceof RadioButton) && item.isSubmittable())
			g.fillArc(mark.posX + 2, mark.posY + 2, mark.getLength() - 4, mark.getThickness() - 4, 0, 360);
		if(item instanceof RadioButton) //special for radio button - draw the circle
			g.drawArc(mark.posX, mark.posY, mark.getLength(), mark.getThickness(), 0, 360);
		if(focus) g.setStrokeStyle(Graphics.DOTTED);
		// Check boxes are always framed; focus makes the frame dotted and also frames a radio
		// button.
		if(focus || (item instanceof CheckBox))
			g.drawRect(mark.posX, mark.posY, mark.getLength(), mark.getThickness());
		} catch(ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
	}
	
	void activate(BrowserCanvas screen, Display display, Displayable returnScreen, int x, int y, boolean screenSpace)
	{
		// Toggling reads isSubmittable, so a check box with a null name is set selected on every
		// activation. A radio button is only ever selected here; another button clears it.
		if(item instanceof CheckBox)
			((CheckBox)item).setSelected(!item.isSubmittable());
		else
			((RadioButton)item).setSelected(true);
	}
	
	int getIndex()
	{
		return index;
	}
	
	int getCount()
	{
		return 1;
	}
}
