/*
 * One option of a ChoiceGroup2, holding a non-null label and value and its own default selection.
 * Selecting it in a single-choice group clears the group's other options. Reset reapplies the
 * default along the same path.
 */
package com.zalnera.flyweb;

public class ChoiceOption
{
	private ChoiceGroup2 group;
	private String label, value;
	private boolean defaultSelected;

	boolean selected;
	
	public ChoiceOption(ChoiceGroup2 group, String label, String value, boolean selected)
	{
		this.group = group;
		setLabel(label);
		setValue(value);
		defaultSelected = selected;
		setSelected(selected);
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
		// An option with no group, or in a multiple group, changes only itself.
		if(selected && group != null && !group.multiple)
			group.deselectOthers(this);
	}

	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String label)
	{
		if(label == null) throw new NullPointerException();
		this.label = label;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		if(value == null) throw new NullPointerException();
		this.value = value;
	}
	
	public void reset()
	{
		setSelected(defaultSelected);
	}
}
