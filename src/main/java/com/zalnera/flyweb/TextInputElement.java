/*
 * A form text field that edits its FormItem's value in a full-screen TextBox. activate opens the
 * box with the current value and keeps the screen to return to. commandAction writes the text back
 * on OK, and on any command returns to that screen and drops the references.
 */
package com.zalnera.flyweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

class TextInputElement extends Element implements CommandListener
{
	private FormItem item;
	private int index, maxSize, constraints;
	private TextBox textBox;
	private Displayable returnDisplayable;
	private Display display;

	TextInputElement(FormItem item, int index, int maxSize, int constraints)
	{
		textBox = null;
		returnDisplayable = null;
		display = null;
		this.item = item;
		this.index = index;
		this.maxSize = maxSize;
		this.constraints = constraints;
	}
	
	void activate(final BrowserCanvas screen, final Display display,
	final Displayable returnDisplayable, int contentX, int contentY, boolean screenSpace)
	{
		String s = item.getValue();
		
		int max = maxSize;
		// The requested size must be 1 to 1024; zero, a negative value or a larger value becomes
		// 1024.
		if(max <= 0 || max > 1024) max = 1024;
		
		textBox = new TextBox(null, null, max, constraints);
		int maxSizeTmp = textBox.getMaxSize();
		// The device may grant a smaller maximum than requested, and TextBox.setString rejects
		// longer text, so the value is cut to fit.
		if(maxSizeTmp < s.length()) {
			s = s.substring(0, maxSizeTmp);
		}
		textBox.setString(s);

		textBox.addCommand(new Command("确定", Command.OK, 1));
		textBox.addCommand(new Command("取消", Command.CANCEL, 69));
		textBox.setCommandListener(this);
		this.returnDisplayable = returnDisplayable;
		this.display = display;
		display.setCurrent(textBox);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Cancel keeps the item's old value.
		if(command.getCommandType() == Command.OK) {
			item.setValue(textBox.getString());
		}
		display.setCurrent(returnDisplayable);
		returnDisplayable = null;
		textBox = null;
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
