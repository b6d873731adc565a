/*
 * The abstract base of interactive page elements. Subclasses supply activation and their index and
 * count in the page's element vector, while the parameter, index registration and drawing default
 * to doing nothing.
 */
package com.zalnera.flyweb;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

//base of the interactive elements shown on a page
abstract class Element
{
	void setParam(int param) {}
	abstract void activate(BrowserCanvas screen, Display display, Displayable returnScreen, int x, int y, boolean screenSpace);
	abstract int  getIndex();
	abstract int  getCount();
	
	void addIndex(int index) {}
	
	void draw(OffsetGraphics g, Vector elements, boolean focus) {}
}
