/*
 * A radio-button form item; selecting it makes the owning HtmlForm clear other buttons with the
 * same name, and reset reapplies the constructed state along that path.
 */
package com.zalnera.flyweb;

public class RadioButton extends FormItem
{
	private boolean defaultSelected;
	private HtmlForm form;
	
	RadioButton(HtmlForm form, String name, String value, boolean selected)
	{
		super(name, value, selected);
		this.form = form;
		defaultSelected = selected;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
		if(selected && form != null)
			form.deselectOtherRadios(this);
	}
	
	public void reset()
	{
		setSelected(defaultSelected);
	}
}
