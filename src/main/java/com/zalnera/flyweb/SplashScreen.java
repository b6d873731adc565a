/*
 * A startup screen that shows a stored picture and text on a BrowserCanvas before the main menu.
 * loadContent reads both from the PIC and TEXT settings stores and reports whether either exists.
 * show then lays out the image and the wrapped text as canvas lines and displays the canvas, so
 * content must be loaded first. The continue command drops the content and replaces the screen
 * with a new MainMenu.
 */
package com.zalnera.flyweb;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class SplashScreen implements CommandListener
{
	private Display display;
	private String text = null;
	private Image image = null;
	private BrowserCanvas canvas = null;
	private Command continueCommand = new Command("继续", Command.OK ,1);
	
	
	public SplashScreen(Display display)
	{
		this.display = display;
		canvas = new BrowserCanvas(display);
		canvas.lines = new Vector();
		canvas.addCommand(continueCommand);
		canvas.setCommandListener(this);
	}
	
	public void show()
	{
		int topSpace = 0, 
		bottomSpace = 0,
		imageHeight = 0,
		contentHeight = 0,
		width = canvas.screenWidth,
		height = canvas.screenHeight;
			
		if(image != null)
			contentHeight = image.getHeight(); 
		if(text != null)
			contentHeight += Font.getDefaultFont().getHeight();
		
		// Content that nearly fills the screen gets fixed margins of 1 and 2. Otherwise 20% of the
		// spare height goes above and 10% below: height 200 and content 100 give 20 and 10.
		if(contentHeight + 5 > height) {
			topSpace = 1;
			bottomSpace = 2;
		} else{
			topSpace = (height - contentHeight) * 2 / 10;
			bottomSpace = (height - contentHeight) * 1 / 10;
		}
		
		if(image != null) {
			imageHeight = image.getHeight(); 
			drawImage(image, (width - image.getWidth())/2, topSpace);
		}
		if(text != null) drawText(text, imageHeight, bottomSpace, topSpace);

		display.setCurrent(canvas);
	}
	
	public boolean loadContent()
	{
		boolean loaded = false;
		
		SettingsStore pictureStore = new SettingsStore("PIC");
		SettingsStore textStore = new SettingsStore("TEXT");
		text = textStore.readText();
		byte[] buf = pictureStore.readBytes();
		
		if(buf != null) {
			try {
				// A buffer that does not decode as an image is ignored, leaving image null.
				image = Image.createImage(buf, 0, buf.length);
			} catch(Exception e) {}
		}
	
		if(text != null || image != null) loaded = true;
		
		buf = null;
		pictureStore.closeStore();
		textStore.closeStore();
		
		return loaded;
	}
	
	 public void commandAction(Command c, Displayable d) {
	 	canvas = null;
	 	image = null;
	 	text = null;
	 	MainMenu main = new MainMenu(display);
	 	display.setCurrent(main); 
	 }

	// draw advertisement text, wrapped to the screen width
	private void drawText(String advText, int imageHeight, int bottomSpace, int topSpace)
	{
		TextElement line;
		
		int length = advText.length();
		int textWidth = Font.getDefaultFont().stringWidth(advText);
		
		Font font = null;
		
		int yOffset = 0;
		
		int width = 0; 
		int i = 0;
		int start = 0; 
		String s;
		
		// Text starts below the top margin, the image and the bottom margin: 20+80+10 gives 110.
		yOffset = imageHeight + bottomSpace + topSpace;
		width = canvas.screenWidth;
		font = canvas.font;
		if(length > 0) {
			// The fit test uses the default font, but the wrapping uses the canvas font.
			if(textWidth >= width) {
				while(true){
					i++;
					// The substring grows one character at a time. When it reaches the width,
					// every character before the overflowing one becomes a line and the next line
					// starts at that character: if 12 characters reach the width, 11 are emitted
					// and start advances by 11.
					if(font.substringWidth(advText, start, i) >= width) {
						s = advText.substring(start, start + i - 1);
						line = new TextElement(s, 1, yOffset + 1, font, 1);
						canvas.lines.addElement(line);
						start = start + i - 1;
						i = 0;
						yOffset = font.getHeight() + yOffset;
					} else {
						// The remaining tail that fits becomes the last line, and the method
						// returns after repainting.
						if(start + i == length) {
							s = advText.substring(start, length);
							line = new TextElement(s, 1, yOffset + 1, font, 1);
							canvas.lines.addElement(line);
							canvas.repaint();
							return;
						}
					}
				}
			} else {
				// Text narrower than the screen is a single centred line.
				line = new TextElement(advText,(width - font.stringWidth(advText))/2, yOffset + 1, font, 1);
				canvas.lines.addElement(line);
			}
		}
		
		canvas.repaint();
	}
	
	private void drawImage(Image adv, int indent, int top) 
	{
		try {
			ImageBlock ib = null;
			
			Hashtable attrs = new Hashtable();
			String src = "adImage";
			attrs.put(src, adv);
			
			// The image is stored in attrs under the "adImage" key that is passed to ImageBlock as
			// its source.
			ib = new ImageBlock(attrs, src, indent, top, adv.getWidth(), image.getHeight());
			canvas.lines.addElement(ib);
            adv = null;
            attrs = null;
		} catch (Exception e) {
		}
		
		canvas.repaint();		
	}

}
