/*
 * Shows a choice group as a drop-down box on the page and lets the user pick from a full-screen
 * list. draw paints the box at the indicator found at index in the shared element vector. activate
 * fills a List from the group's options and shows it, and commandAction writes the picks back on
 * OK and restores the earlier screen. activate must run first, because it sets the list, display
 * and previous fields that commandAction uses and then clears.
 */
package com.zalnera.flyweb;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/* 选择框屏幕 */
class ChoiceScreen extends Element implements CommandListener
{
	private ChoiceGroup2 group;
	private int index;
	private Font font;
	private List list = null;
	private Displayable previous = null;
	private Display display = null;
	
	ChoiceScreen(ChoiceGroup2 group, int index, Font font)
	{
		this.group = group;
		this.index = index;
		this.font = font;
	}
	
	void draw(OffsetGraphics g, Vector elements, boolean focused)
	{
		try
		{
			if (focused)
				g.setStrokeStyle(Graphics.DOTTED);
			else
				g.setStrokeStyle(Graphics.SOLID);
			
			Indicator indicator = (Indicator)elements.elementAt(index);
			// 绘制一个类似于下拉的图标
			g.setFont(font);
			// The text box is length minus thickness wide. For example, posX 10, length 60 and
			// thickness 16 give a box from x 10 to 53, and a button from x 54 to 69 holding a
			// 12-pixel disc.
			g.drawRect(indicator.posX, indicator.posY, indicator.getLength() - indicator.getThickness() - 1, indicator.getThickness());
			String displayText = group.getDisplayText();
			if (displayText != null)
			{
				// Saved in local coordinates, so setClip below restores the clip after the text
				// has been cut to the box.
				int clipX = g.getClipLocalX(), clipY = g.getClipLocalY();
				int w = g.getClipWidth(), h = g.getClipHeight();
				g.clipRect(indicator.posX, indicator.posY, indicator.getLength() - indicator.getThickness(), indicator.getThickness());
				g.drawText(displayText, indicator.posX, indicator.posY, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, w, h);
			}
			g.drawRect(indicator.posX + indicator.getLength() - indicator.getThickness(), indicator.posY, indicator.getThickness() - 1, indicator.getThickness());
			g.fillArc(indicator.posX + indicator.getLength() - indicator.getThickness() + 2, indicator.posY + 2, indicator.getThickness() - 4, indicator.getThickness() - 4, 0, 360);
		}
		catch (ArrayIndexOutOfBoundsException ex){}
	}

	void activate(BrowserCanvas canvas, Display display, Displayable previous, int x, int y, boolean screenSpace)
	{
		if (group.multiple)
			list = new List(null, Choice.MULTIPLE);
		else
			list = new List(null, Choice.EXCLUSIVE);
		
		Enumeration e = group.options.elements();
		while (e.hasMoreElements())
			list.append(((ChoiceOption)e.nextElement()).getLabel(), null);
		if (group.multiple)
		{
			int i = 0;
			e = group.options.elements();
			while (e.hasMoreElements())
			{
				// List row i matches option i, because both loops walk the options in the same
				// order.
				list.setSelectedIndex(i, ((ChoiceOption)e.nextElement()).selected);
				i++;
			}
		}
		else
			list.setSelectedIndex(group.getSelectedIndex(), true);
		list.addCommand(new Command("确定", Command.OK, 1));
		list.addCommand(new Command("取消", Command.CANCEL, 69));
		list.setCommandListener(this);
		this.previous = previous;
		this.display = display;
		display.setCurrent(list);
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		// Only OK writes the choices back; any other command returns without changing the
		// group.
		if (command.getCommandType() == Command.OK)
		{
			if (group.multiple)
			{
				for (int i = 0; i < list.size(); i++)
				{
					// If no option exists at i, that row is skipped and the loop goes on.
					try {((ChoiceOption)group.options.elementAt(i)).setSelected(list.isSelected(i));} catch (ArrayIndexOutOfBoundsException ex) {}
				}
			}
			else
				group.setSelectedIndex(list.getSelectedIndex());
		}
		// Both OK and cancel end here, and the references stay null until the next activate.
		display.setCurrent(previous);
		previous = null;
		list = null;
		display = null;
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
