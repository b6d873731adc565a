/*
 * An image-map region linked to the others in a chain through next, with parent pointing at the
 * first area. Its shape is a rectangle, a circle, a polygon or the whole image. The Indicator at
 * index in the page elements gives the origin for the dotted outline drawn on focus. Activation in
 * screen space walks the chain from the first area and hands off to the first area that contains
 * the point, which then loads its href.
 */
package com.zalnera.flyweb;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class ImageArea extends Element
{
	private String href;
	private byte shape;
	private int[] coords;
	private int index;
	private ImageArea parent;
	ImageArea next;
	
	ImageArea(ImageArea parent, String href, byte shape, int[] coords)
	{
		next = null;
		this.parent = parent;
		this.href = href;
		this.shape = shape;
		this.coords = coords;
		// The index is -1 until setParam assigns the element position.
		this.index = -1;
	}
	
	//only draw if focus (selected)
	void draw(OffsetGraphics g, Vector elements, boolean focus)
	{
		if(focus) {
			g.setStrokeStyle(Graphics.DOTTED);
			try {
				Indicator mark = (Indicator)elements.elementAt(index);
				int x0 = mark.posX, y0 = mark.posY;
				switch(shape) {
				case 0: //rect
					// Rectangle coords are x1,y1,x2,y2: for 10,20,50,40 a 40x20 box is drawn at
					// origin plus (10,20).
					g.drawRect(x0 + coords[0], y0 + coords[1], coords[2] - coords[0], coords[3] - coords[1]);
					break;
				case 1: //circle
					// Circle coords are cx,cy,r; the arc's box starts at the centre minus r and is
					// 2r wide and high.
					g.drawArc(x0 + coords[0]-coords[2], y0 + coords[1]-coords[2], coords[2]*2, coords[2]*2, 0, 360);
					break;
				case 2: //polygon
					for(int i = 0; i + 3 < coords.length; i += 2)
						g.drawLine(x0 + coords[i], y0 + coords[i+1], x0 + coords[i+2], y0 + coords[i+3]);
					// the last point joins back to the first
					int last = coords.length / 2 * 2 - 2;
					if(last > 0)
						g.drawLine(x0 + coords[last], y0 + coords[last+1], x0 + coords[0], y0 + coords[1]);
					break;
				case 3: //default
					g.drawRect(x0 - 1, y0 - 1, mark.getLength() + 1, mark.getThickness() + 1);
					break;
				default:
					break;
				}
			} catch(ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}
	
	private int square(int k)
	{
		return k * k;
	}
	
	boolean contains(int x, int y)
	{
		switch(shape) {
		case 0:
			return x >= coords[0] && x <= coords[2] && y >= coords[1] && y <= coords[3];
		case 1:
			// Squared distances avoid a square root: centre (10,10), r 5, point (13,14) gives
			// 9+16=25<=25, so the point is inside.
			return square(coords[0] - x) + square(coords[1] - y) <= square(coords[2]);
		case 2: {
			boolean inside = false;
			// Even-odd crossing test: i trails j as the previous vertex, and each edge that spans
			// y and crosses it to the right of x toggles inside. The intercept uses integer
			// division.
			for(int j = 0, i = coords.length / 2 - 1; j < coords.length / 2; i = j++) {
				if(
				((coords[j*2+1] <= y && y < coords[i*2+1])
				|| (coords[i*2+1] <= y && y < coords[j*2+1]))
				&& x < (coords[i*2] - coords[j*2]) * (y- coords[j*2+1]) / (coords[i*2+1] - coords[j*2+1]) + coords[j*2])
					inside = !inside;
			}
			return inside;
		}
		case 3:
			return true;
		default:
			return false;
		}
	}
		
	void activate(BrowserCanvas screen, Display display, Displayable returnScreen, int x, int y, boolean screenSpace)
	{
		if(screenSpace) {
			ImageArea area = (parent != null) ? parent : this; //find the first image area to begin with
			while(area != null) {
				if(area.contains(x, y)) {
					// Passing false makes the matched area load its link instead of searching
					// again.
					area.activate(screen, display, returnScreen, x, y, false);
					return;
				}
				area = area.next;
			}
			return;
		}
		
		if(href != null) {
			screen.rememberUrl();
			screen.load(href);
		}
	}

	int getIndex()
	{
		return index;
	}
	
	int getCount()
	{
		return 1;
	}
	
	void setParam(int index)
	{
		this.index = index;
	}
}
