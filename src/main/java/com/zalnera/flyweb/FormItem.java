package com.zalnera.flyweb;

public class FormItem
{
	String name;
	private String defaultValue, value;
	boolean selected; //whether the item is submitted; also the checked state of check boxes and radio buttons
	
	FormItem(String name, String value, boolean selected)
	{
		this.name = name;
		defaultValue = value;
		this.value = value;
		this.selected = selected;
	}
			
	/**
	 * Only selected, named items are sent with the form.
	 */
	boolean isSubmittable()
	{
		return selected && (name != null);
	}
	
	public String getValue()
	{
		return value;
	}
	
	/**
	 * On an item created without a value, the first value set also becomes its reset value.
	 */
	public void setValue(String value)
	{
		if(value == null) throw new NullPointerException();
		if(defaultValue == null) defaultValue = value;
		this.value = value;
	}

	public void reset()
	{
		value = defaultValue;
	}
}
