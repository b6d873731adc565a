package com.zalnera.flyweb;

/**
 * Public holder; unset fields stay null or zero.
 */
public class Attributes {
	public String name;
	public String value;
	
	public int width;
	public int height;
	public int depth;
	public String url;
}
