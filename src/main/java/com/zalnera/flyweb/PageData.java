package com.zalnera.flyweb;

import java.util.Hashtable;
import java.util.Vector;

public class PageData
{
	String title, url;
	Vector links, forms, images, textElements;
	Hashtable attributes, namedItems, anchors;
	int contentWidth, contentHeight, scrollX, scrollY, marginTop, currentIndex;
	boolean dirty;
	
	PageData()
	{
	}

	/**
	 * Drops only the per-page collections; title, url, sizes, scroll position and margin are kept.
	 */
	void clear()
	{
		textElements = null;
		images = null;
		forms = null;
		links = null;
		attributes = null;
		anchors = null;
		namedItems = null;
	}
};
