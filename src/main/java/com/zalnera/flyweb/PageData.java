package com.zalnera.flyweb;

import java.util.Hashtable;
import java.util.Vector;

public class PageData
{
	String url, pageTitle;
	Vector lines, segments, images, pageCommands;
	Hashtable pageMeta, imageCache, anchorOffsets;
	int scrollY, contentHeight, topIndex, segmentIndex, scrollX, contentWidth;
	boolean horizontalScroll;
	
	PageData()
	{
	}

	/**
	 * Drops only the per-page collections; url, page title, sizes and scroll positions are kept.
	 */
	void clear()
	{
		pageCommands = null;
		images = null;
		segments = null;
		lines = null;
		pageMeta = null;
		anchorOffsets = null;
		imageCache = null;
	}
};
