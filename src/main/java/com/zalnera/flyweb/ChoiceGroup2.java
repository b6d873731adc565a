/*
 * A select-list form item that keeps its ChoiceOption entries in a Vector, as either single or
 * multiple choice. Single-choice exclusivity is kept by the options themselves, which call
 * deselectOthers when they are selected. The value and the label come from the first selected
 * option.
 */
package com.zalnera.flyweb;

import java.util.Enumeration;
import java.util.Vector;

public class ChoiceGroup2 extends FormItem
{
	boolean multiple;
	Vector options;
	
	ChoiceGroup2(String name, boolean multiple)
	{
		// Selected is true so the group counts as submittable whenever it has a name.
		super(name, null, true);
		this.multiple = multiple;
		options = new Vector();
	}

	public String getValue()
	{
		int ind = getSelectedIndex();
		if(ind < 0) return null;
		ChoiceOption co = (ChoiceOption)options.elementAt(ind);
		return co.getValue();
	}
	
	public String getDisplayText()
	{
		if(options.isEmpty()) return null;
		if(multiple) return "(multiple)";
		// For a single list getSelectedIndex falls back to 0, so a list with no selection shows
		// its first label.
		ChoiceOption co = (ChoiceOption)options.elementAt(getSelectedIndex());
		return co.getLabel();
	}
	
	void deselectOthers(ChoiceOption ch)
	{
		Enumeration e = options.elements();
		while(e.hasMoreElements()) {
			ChoiceOption co = (ChoiceOption)e.nextElement();
			if(co != ch) co.setSelected(false);
		}
	}
	
	/**
	 * Scans in order and returns the first selected position. With none selected, a non-empty
	 * single list reports 0, and an empty or multiple list reports -1.
	 */
	public int getSelectedIndex()
	{
		int ind = 0;
		Enumeration e = options.elements();
		while(e.hasMoreElements()) {
			ChoiceOption co = (ChoiceOption)e.nextElement();
			if(co.selected) return ind;
			ind++;
		}
		if(multiple == false && options.isEmpty() == false) return 0;
		return -1;
	}
	
	public void setSelectedIndex(int k)
	{
		// No option equals null, so -1 clears every option.
		if(k == -1) deselectOthers(null);
		else ((ChoiceOption)options.elementAt(k)).setSelected(true);
	}
	
	public void reset()
	{
		Enumeration e = options.elements();
		while(e.hasMoreElements()) {
			ChoiceOption co = (ChoiceOption)e.nextElement();
			co.reset();
		}		
	}
}
