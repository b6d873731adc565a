/*
 * Holds an HTML form's target address, method, id and name, and its items in insertion order.
 * Radio buttons are also kept in a second list so that buttons sharing a name stay exclusive.
 * submit turns the submittable items into KeyValue pairs and hands them to the canvas request;
 * reset restores every item.
 */
package com.zalnera.flyweb;

import java.util.Enumeration;
import java.util.Vector;

public class HtmlForm
{
	private String url, id, name;
	private boolean post;
	private Vector items;
	private Vector radioButtons;
	
	HtmlForm(String url, boolean post, String id, String name)
	{
		this.url = url;
		this.post = post;
		this.id = id;
		this.name = name;
		items = new Vector();
		radioButtons = new Vector();
	}
	
	public String getMethod()
	{
		if(post) return "post";
		return "get";
	}

	void deselectOtherRadios(RadioButton rb)
	{
		Enumeration e = radioButtons.elements();
		while(e.hasMoreElements()) {
			RadioButton r = (RadioButton)e.nextElement();
			// Buttons are matched by name, so each stored radio button needs a non-null name.
			if(r != rb && r.name.equals(rb.name)) r.setSelected(false);
		}
	}
	
	void addRadioButton(RadioButton rb)
	{
		radioButtons.addElement(rb);
		addItem(rb);
	}
	
	void addItem(FormItem item)
	{
		items.addElement(item);
	}
	
	public void submit(BrowserCanvas screen)
	{
		Vector v = new Vector(items.size());
		Enumeration e = items.elements();
		while(e.hasMoreElements()) {
			FormItem item = (FormItem)e.nextElement();
			if(item.isSubmittable() == false) continue;
			// A multiple-choice group yields one pair per selected option under the group name.
			// Example: options a and c selected in group n give (n,a) and (n,c). Other items give
			// one pair.
			if((item instanceof ChoiceGroup2) && (((ChoiceGroup2)item).multiple)) {
				Enumeration e2 = ((ChoiceGroup2)item).options.elements();
				while(e2.hasMoreElements()) {
					ChoiceOption co = (ChoiceOption)e2.nextElement();
					if(!co.selected) continue;
					v.addElement(new KeyValue(item.name, co.getValue()));
				}
			}
			else v.addElement(new KeyValue(item.name, item.getValue()));
		}
		KeyValue[] pairs = new KeyValue[v.size()];
		v.copyInto(pairs);
		v = null;

		// The current address is remembered before the request replaces the page.
		screen.rememberUrl();
		screen.request(url, getMethod(), id, pairs, name);
	}
	
	public void reset()
	{
		Enumeration e = items.elements();
		while(e.hasMoreElements()) {
			FormItem item = (FormItem)e.nextElement();
			item.reset();
		}
	}
}
