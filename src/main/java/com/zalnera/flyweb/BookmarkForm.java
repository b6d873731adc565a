/*
 * A form for adding or editing a bookmark entry or a bookmark folder. The constructor chooses
 * folder mode when both the folder name and the preset address are empty, and entry mode
 * otherwise. It then appends the name field, plus the address field for source 0. On save,
 * commandAction validates the input for the chosen mode and passes name, address, folder, record
 * id and source to SettingsStore.saveEntry on the FAVORITE store. Save and back both return to the
 * given canvas, or else to the main menu's favorite list or folder list.
 */
package com.zalnera.flyweb;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class BookmarkForm extends Form implements CommandListener
{
	private TextField name, url;
	private Command back = new Command("返回", Command.EXIT ,1);
	private Command save = new Command("保存", Command.OK ,1);

	private Display display;
	private String oneName;
	private String oneUrl;
	private String folderName;
	/**
	 * The record id, passed unchanged to saveEntry.
	 */
	private int rsid;
	private MainMenu mainmenu;
	private int mode; //folder mode(1); addfavorite/folder_or_url mode(0)
	private String title;
	
	private BrowserCanvas returnScreen;
	/**
	 * 0 means the form was opened from the menu and shows the address field; the value is also
	 * passed to saveEntry.
	 */
	private int source = 0;
	
	public BookmarkForm(Display display, String title, String oneName, String oneUrl, String folderName, int rsid, MainMenu mainMenu, BrowserCanvas returnScreen, int source)
	{
		super(title);
		this.name = new TextField("网站名称", "", 100, TextField.ANY);
		this.url = new TextField("网站网址", "", 1024, TextField.URL);
		this.title = title;
		this.display = display;
		this.returnScreen = returnScreen;
		this.source = source;
		
		// A null name becomes empty, so setString and the later trim always have a string.
		if(oneName == null) oneName = "";
		
		this.oneName = oneName;
		// A null address is normalized before the mode test, but folderName must not be null
		// because equals is called on it.
		if(oneUrl == null) oneUrl = "";
			
		// Example: folder "" and address "" gives folder mode with the field relabelled; folder
		// "news" or any address gives entry mode.
		if(folderName.equals("") && oneUrl.equals("")) {
			mode = 1;
			this.name.setLabel("目录名称");
		} else mode = 0;
		
		this.oneUrl = oneUrl;
		this.folderName = folderName;
		this.mainmenu = mainMenu;
		this.rsid = rsid;
			
		this.append(this.name);
		this.name.setString(oneName);				
		
		// Adding always presets the address; editing does so only for an entry that has one. Only
		// source 0, the menu, shows the address field; from a page (1) a preset address is still saved
		// unchanged.
		if(title.equals("增加收藏")) {
			if(source == 0) this.append(this.url);	 
			this.url.setString(oneUrl);
		}
		
		// Editing an entry with no address, which is a folder, shows only the name field.
		if(title.equals("编辑收藏")) {
			if(!oneUrl.equals("")) {
				if(source == 0) this.append(this.url);
				this.url.setString(oneUrl);
			}
		}
		
		this.addCommand( save );
		this.addCommand( back );
		this.setCommandListener( this );
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if(c == back) { 
			if(returnScreen != null) {
				display.setCurrent(returnScreen);
			} else {
				// With no return canvas, an entry outside any folder goes back to the favorite
				// list and one inside a folder goes to the folder list.
				if (folderName.equals(""))
					display.setCurrent(mainmenu.favoriteList);		  		
		  		else	
		  			display.setCurrent(mainmenu.folderList);		  		
			}
		} else if (c == save) { 
			SettingsStore ss = new SettingsStore("FAVORITE");
		  	
		  	// Both values are trimmed, so input made only of spaces counts as empty. The address
		  	// field is read even when it was not appended, giving the preset address or "".
		  	oneName = name.getString().trim();
		  	oneUrl = url.getString().trim();
		  	// Folder mode needs a non-empty name not already used by mainmenu.hasFolder; entry
		  	// mode needs both a name and an address. Each failed check shows a warning and returns
		  	// without saving.
		  	if(mode == 1) {
		  		if(oneName.equals("")) { 
					new VersionInfo().showAlert(display, title, "目录名称不能为空!", AlertType.WARNING, 1000, this, null);
			  		return;
		 		}
		  		if(mainmenu.hasFolder(oneName)) {
					new VersionInfo().showAlert(display, title, "已存在相同名称的目录,请更换目录名!", AlertType.WARNING, 1000, this, null);
			  		return;
		  		}
			} else {
		  		if(oneName.equals("")) {
					new VersionInfo().showAlert(display, title, "网站名称不能为空!", AlertType.WARNING, 1000, this, null);
			  		return;
		  		}
		  		if(oneUrl.equals("")) { 
					new VersionInfo().showAlert(display, title, "网站网址不能为空!", AlertType.WARNING, 1000, this, null);
					return;
				}
			}

		  	try {
		  		
		  		ss.saveEntry(rsid, oneName, oneUrl, folderName, source);
	
				if(returnScreen != null) { 
					display.setCurrent(returnScreen);
				}else {
			  		// Favorites are reloaded before a list is shown so the saved entry appears; a
			  		// folder's list is also refilled for that folder.
			  		mainmenu.loadFavorites();
			  		if (folderName.equals("")) { 
			  			display.setCurrent(mainmenu.favoriteList);
			  		} else {
			  			mainmenu.fillFolderList(folderName);
			  			display.setCurrent(mainmenu.folderList);
			  		}
		  		}
		  		
			} catch (RecordStoreNotOpenException ex) {
				new VersionInfo().showAlert(display, title, "保存失败", AlertType.ERROR, 1000, this, null);
			} catch (InvalidRecordIDException ex) {
				new VersionInfo().showAlert(display, title, "保存失败", AlertType.ERROR, 1000, this, null);
			} catch (RecordStoreException ex) {
				new VersionInfo().showAlert(display, title, "保存失败", AlertType.ERROR, 1000, this, null);
			} catch (IOException ex) {
				new VersionInfo().showAlert(display, title, "保存失败", AlertType.ERROR, 1000, this, null);
			}
				
		}
	}
	

}
