/*
 * A check box form item whose checked state is the inherited selected flag; reset restores the
 * state given at construction.
 */
package com.zalnera.flyweb;

public class CheckBox extends FormItem
{
	private boolean defaultSelected;
	
	CheckBox(String name, String value, boolean selected)
	{
		super(name, value, selected);
		defaultSelected = selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	public void reset()
	{
		setSelected(defaultSelected);
	}
}
