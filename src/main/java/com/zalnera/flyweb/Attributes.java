/*
 * Mutable holder of a name/value pair plus order, category, record and URL fields.
 */
package com.zalnera.flyweb;

public class Attributes {
	public String name;
	public String value;
	
	public int order;
	public int category;
	public int recordId;
	public String url;
}
