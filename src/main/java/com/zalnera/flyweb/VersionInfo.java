/*
 * Holds version strings and shows alerts.
 */
package com.zalnera.flyweb;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class VersionInfo {

	private String version="2.3.1";
	private String vendor="ucweb";
	private String channel="2";

	/**
	 * Shows the alert followed by form when form is set, otherwise by list. With neither, the
	 * alert returns to the screen that was current.
	 */
	public void showAlert(Display display, String title, String alertText, AlertType alertType, int alertTime, Form form, List list) {

		Alert alert = null;
		Image img = null;
		alert = new Alert(title,alertText,img,alertType);
		alert.setTimeout(alertTime);

		if(form == null && list == null)
		   display.setCurrent(alert);
		else if(form!= null)
		   display.setCurrent(alert, form);
		else if(list != null)
		   display.setCurrent(alert, list);
	}
	
	/**
	 * Version and channel joined by a dot.
	 */
	public String getFullVersion() {
		return version+"."+channel;
	}
	
	/**
	 * Vendor and version joined with no separator.
	 */
	public String getUserAgent() {
		return vendor+version;
	}
}
