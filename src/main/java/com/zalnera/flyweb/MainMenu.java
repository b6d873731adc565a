/*
 * Runs the main menu of a small browser app as an implicit list whose rows come from a stored site
 * table, and builds the other screens: custom sites, a URL box, query forms, help, and a two-level
 * favorites manager of bookmarks and folders. Every command from these screens and from the shared
 * browser canvas arrives at one commandAction, which matches the command instance and switches the
 * Display. Shown rows and the arrays behind them are linked by position only: siteIndexOf mirrors
 * the filter in fillList over sites, and findFavoriteIndex mirrors loadFavorites and
 * fillFolderList over favorites. Some state is written by one command and read by a later one,
 * such as pendingIndex and folderIndex from a move-to-folder command, used when the move command
 * arrives.
 */
package com.zalnera.flyweb;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Acts as the command listener for itself and for every screen it creates. It is also the
 * browser's progress listener through handleError, registered in initBrowser.
 */
public class MainMenu extends List implements CommandListener, ErrorCallback {
	
	/**
	 * The single Display on which every screen of this class is shown; each screen switch goes
	 * through it.
	 */
	private Display display;
    //系统命令
    private Command exitCommand = new Command("退出",Command.EXIT,1);
    /**
     * Returned by resolveCommand while the browser is on screen; it matches no branch in
     * commandAction, so a select press there does nothing here.
     */
    private Command emptyCommand = new Command("",Command.EXIT,1);
    
    private Command confirmCommand = new Command("确认",Command.OK,1);
    
    //----主菜单----
    String customSiteTitle="定制网站";
    String myDocTitle = "我的文档";
    String googleTitle = "Google";
    /**
     * loadSites rewrites all the default site rows when the store holds fewer records than this.
     */
    private int expectedCount = 7 ;    
    
    //----查询框----
    private Form queryForm=null;
    private TextField inputField = null;
    /**
     * Set by showQueryForm: 1 when the query form was opened from this menu, 2 from any other
     * screen. queryExitCommand reads it to pick the screen to go back to.
     */
    private int inputSource=0;
    private Command queryCommand = new Command("查询",Command.OK,1);
    private Command queryExitCommand = new Command("退出",Command.EXIT,1);
    
    //----输入链接----
    private TextBox urlBox = null;
    /**
     * Created together with urlBox the first time the URL box opens, and set to null again on
     * cancel.
     */
    private Command urlOkCommand = null;
    private Command urlCancelCommand = null;
    
    // 浏览器窗口
    private BrowserCanvas browser;
    /**
     * Added to the browser once in initBrowser, so it is offered on every page.
     */
    private Command homeCommand = new Command("回主菜单",Command.EXIT,99);
    private Command stopCommand = new Command("停止",Command.STOP,1);
    private Command backCommand = new Command("后退",Command.BACK,1);
    
    /**
     * Entries of the "FAVORITE" store. An empty url marks a folder; folder holds the name of
     * the folder an entry sits in, empty for root.
     */
    private MailEntry[] favorites;
    
    /**
     * Folder picker for moving a bookmark: row 0 is the root label, then one row per folder.
     */
    private List dirList=null;
    private Command moveCommand = null;
    private Command cancelMoveCommand = null;
    //1 为目录内收藏，2 为根目录收藏
    private int sourceMode;
    
    //----我的收藏----
    public List favoriteList=null;
    private Command addFavoriteCommand = null;
    private Command addFolderCommand=null;
    private Command editFavoriteCommand = null;
    private Command deleteFavoriteCommand = null;
    private Command openFolderCommand = null;
    private Command visitFavoriteCommand = null;
    private Command moveUpCommand = null;
    private Command moveDownCommand=null;
    private Command moveToFolderCommand = null;
    private Command backFavoriteCommand = null;
    
    /**
     * Its title is set to the name of the open folder, and every in-folder command reads that
     * title back as the folder to search.
     */
    public List folderList=null;
    private Command addInFolderCommand = null;
    private Command editInFolderCommand = null;
    private Command deleteInFolderCommand = null;
    private Command visitInFolderCommand = null;
    private Command moveUpInFolderCommand = null;
    private Command moveDownInFolderCommand = null;
    private Command moveToDirCommand=null;
    private Command backFolderCommand = null;
    private Command backToListCommand = new Command("返回列表",Command.EXIT,1);
    
    //当前记录,移动位置所用
    private int pendingIndex=-1;
    private int folderIndex=-1;
    
    private List customSiteList=null;
    private Command customOkCommand = null;
    private Command customBackCommand = null;
    /**
     * Put on the browser only when a page was opened from the custom site list, so the user can go
     * back to that list.
     */
    private Command returnToListCommand = new Command("返回列表",Command.EXIT,1);//从定制网站转到浏览器
    private Command addBookmarkCommand = new Command("加入收藏",Command.EXIT,100);
    
    /**
     * Rows of the "CUSTITEM" store, replaced on each loadSites call; fillList and siteIndexOf both
     * filter them by category.
     */
    private Attributes[] sites;
    
    private Command helpOkCommand = new Command("确认",Command.OK,22);
    private Command helpBackCommand = new Command("返回",Command.EXIT,22);
    private Command helpReturnCommand = new Command("返回",Command.EXIT,1);
    private List helpList;

    /**
     * The list title is the user agent string. Any exception from setup, loadSites or fillList is
     * swallowed, which can leave the menu empty.
     */
    public MainMenu(Display d){
    	super(new VersionInfo().getUserAgent(),List.IMPLICIT);
        display = d;
        try{
            // setup has to run first, because fillList asks the browser for icon paths.
            setup();
            loadSites();
            fillList(this,1);
            System.gc();
        } catch(Exception ex){}
    }

    /**
     * Makes this list its own command listener and creates the shared browser on first use.
     */
    private void setup() throws Exception {
        setCommandListener(this);  
        if (browser == null ) initBrowser();
        this.addCommand(confirmCommand);
        this.addCommand(exitCommand);
    }

    /**
     * Reads the site table from the "CUSTITEM" store into sites, first writing the default rows
     * when too few records are stored.
     */
    private void loadSites() {
    	
        SettingsStore store = new SettingsStore("CUSTITEM");
        
        // With fewer than expectedCount records, every stored row is cleared and all ten defaults
        // are written again, so an interrupted write is redone on the next call.
        if (store.getRecordCount() < expectedCount ) {
        	store.clearSummaries();
        	try {
				// The last argument is the category fillList filters on: category 1 rows show in
				// this menu and category 2 rows in the custom site list. A store exception stops
				// the writes part way and is ignored.
				store.saveSummary(-1,"flymail",customSiteTitle,"",2,1);
	        	store.saveSummary(-1,"favorite","我的收藏","",3,1);				
				store.saveSummary(-1, "url","自输网址", "", 1,1);
				
	        	// The "mydoc" url is the key that fillList uses to pick up this row's shown title
	        	// into myDocTitle.
	        	store.saveSummary(-1, "mydoc",myDocTitle, "mydoc", 4, 1);
        		store.saveSummary(-1, "list", "系统设置", "", 5,1);
        		store.saveSummary(-1, "list", "系统说明", "", 6,1);
	        	
				store.saveSummary(-1, "news",  "新浪新闻", "news", 7,2);
				// The "google" url is the key that fillList uses to pick up this row's shown title
				// into googleTitle.
				store.saveSummary(-1, "google",googleTitle,"google",8,2);
				
				store.saveSummary(-1, "weather", "天气预报", "weather", 9,2);
				store.saveSummary(-1, "stock", "股市风云", "stock", 10,2);
				
			} catch (RecordStoreNotOpenException e) {
				
			} catch (InvalidRecordIDException e) {
				
			} catch (RecordStoreException e) {
				
			} catch (IOException e) {
				
			}
        }


        // The store is read again even right after the defaults are written, so sites always
        // reflects what is stored.
        sites = store.loadSummaries();
        store.closeStore();
    }

    /**
     * Refills list with the sites of category cate (1 for this menu, 2 for the custom list) plus
     * those of category 3, which appear in both. Icons are cached per call by site name and fall
     * back to the "list" icon when missing or unreadable. googleTitle and myDocTitle are taken
     * from the stored titles of the "google" and "mydoc" entries, because later code recognises
     * those items by their shown text.
     */
    private void fillList(List list,int cate)
    {
        // Empties the target list first, so the refill does not add duplicate rows.
        clearList(list);
        Image img = null;
        //--img cache
        Hashtable imgCache = new Hashtable();
    	try {
			// The shared fallback icon. If it cannot be read, rows without their own icon are
			// appended with no image.
			img = Image.createImage(browser.imagePath("list"));
			imgCache.put("list",img);
		} catch (IOException e) {
			
		}

        if (sites != null) {
	        for (int i = 0; i < sites.length; i++) {
	        	if ( sites[i].category == cate 
	        		|| sites[i].category == 3	)
	        	{
        			try {
        				//缓存图标
        				if (imgCache.get(sites[i].name) == null) {
        					// When this throws, nothing is cached for the name, so the next row
        					// with that name tries again.
        					img = Image.createImage(browser.imagePath(sites[i].name));
        					imgCache.put(sites[i].name, img);    					
        				}     			
					} catch (Exception e) {
						img = null;
					}
					
					// The image is always read back from the cache, so a failed load falls through
					// to the fallback below.
					img = (Image) imgCache.get(sites[i].name);
			        if (img == null) img = (Image) imgCache.get("list");
			        
		        	list.append(sites[i].value,img);
		        	
		        	// The shown titles of the query sites are kept, because openSite and
		        	// openMenuItem match rows by their text.
		        	if (sites[i].url.equals("google"))
		        		googleTitle = sites[i].value;
		        	if (sites[i].url.equals("mydoc"))
		        		myDocTitle = sites[i].value;
	        	}        		
	        }
        }
    }

    /**
     * 响应按键事件
     */

    public void commandAction(Command command, Displayable displayable) {
        // Commands of type HELP are not fields of this class. Their label is a key into
        // browser.pageMeta, and the value found is loaded with the URL-encoded link from
        // resolveLink appended.
        int commandType = command.getCommandType();
        if (commandType == Command.HELP) {
        	stopBrowser();
        	browser.load(
        		(String) browser.pageMeta.get(command.getLabel())
        		+BrowserCanvas.urlEncode(browser.resolveLink()));
        	return;
        } else if (commandType == Command.SCREEN) {
            // A select press on an implicit list arrives as the list's SCREEN-type select command;
            // resolveCommand maps it to the command that the current screen stands for.
            commandAction(resolveCommand(),displayable);
            return;
        }
 
        // Each branch either returns or breaks out of this block, so at most one branch handles a
        // command.
        This_Loop:
        {
            // --主菜单
            if (command == exitCommand) {
            	nemomail.exitApp();
            	return;
            } else if (command == confirmCommand) {
            	openMenuItem();
            } 
            //-----系统说明-----
            else if (command == helpOkCommand){                
            	// The selection is read from helpList, so the command is ignored unless that list
            	// is on screen.
            	if (display.getCurrent() != helpList) return;
                String item = helpList.getString(helpList.getSelectedIndex());
                String url;
                // Matching is on the row text; the first row, or any other text, loads the default
                // help page.
                if (item.equals("常见问题") ) {
                	url = "http://www.vendor.example/webfaq.htm";
                } else if (item.equals("最新下载") ) {
                	url = "http://www.vendor.example/weblatest.htm";
                } else {
                	url = "http://www.vendor.example/webhelp.htm";
                }
                // Clears history and url first, so back navigation and saveLastAccess do not reach
                // the page that was shown before.
                clearBrowserUrl();
                // Removed and then added, so the browser holds the help return command exactly
                // once whatever it had before.
                browser.removeCommand(helpReturnCommand);
            	browser.addCommand(helpReturnCommand);
                browser.load(url);
                display.setCurrent(browser);                
                return;
            } else if (command == helpBackCommand){                	
            	 // Records the current page as the last visit before leaving the help area.
            	 saveLastAccess();
                 display.setCurrent(this);
                 return;
            } else if (command == helpReturnCommand) {
            	display.setCurrent(helpList);
            	return;
            }
            
            // Ends the current load, drops the stop command and keeps the browser on screen.
            if (command == stopCommand) {
            	stopBrowser();
				display.setCurrent(browser);
				return;
			} else if (command == backCommand) {
				// Moves one step back in the browser history.
				browser.navigateHistory(-1);
				return;
            //--浏览器顶级命令
            } else if (command == homeCommand) {
            	// saveLastAccess must run before clearBrowserUrl, because clearBrowserUrl sets url
            	// to null and saveLastAccess skips a null url.
            	saveLastAccess();
            	stopBrowser();
            	clearBrowserUrl();
            	System.gc();
            	// Rebuilds the menu from the store, so changes to stored titles show up on return.
            	loadSites();
            	fillList(this,1);
                display.setCurrent(this);       
                break This_Loop;
            //--输入网址--
            } else if (command == urlCancelCommand) {
                display.setCurrent(this);
	            // Drops the URL box and its commands; openMenuItem creates them again on the next
	            // open.
	            urlBox = null;urlOkCommand = null;urlCancelCommand = null;
	            break This_Loop;
            } else if (command == urlOkCommand) {
            	clearBrowserUrl();
                // Leading and trailing spaces are trimmed before loading the typed address.
                browser.load(urlBox.getString().trim());
                display.setCurrent(browser);
                break This_Loop;
            //--定制网站返回
            } else if (command == customBackCommand) {
            	saveLastAccess();
            	// Frees the custom site list; openMenuItem rebuilds it when it is opened again.
            	clearLists();
            	System.gc();
            	display.setCurrent(this);
            	break This_Loop;
            } 
            
            // 定制网站及收藏命令
            
            else if (command == returnToListCommand) {
            	// Reloads the table and refills both lists so that they agree with the stored rows
            	// before the custom list is shown.
            	loadSites();
            	fillList(this,1);
            	fillList(customSiteList,2);
            	display.setCurrent(customSiteList);
            	break This_Loop;
            } else if (command == backToListCommand) {
        		// sourceMode 1 means the page was opened from a folder, whose name is still the
        		// title of folderList.
        		if (sourceMode == 1) {
        			fillFolderList(folderList.getTitle());    	        
            		display.setCurrent(folderList);
            	} else {
            		// Rereads the store, so entries edited through the bookmark form show up.
            		loadFavorites();
            		display.setCurrent(favoriteList);
            	}
        		break This_Loop;
            //新增空目录
            } else if (command == addFolderCommand) {
            	// Opens the bookmark form with an empty url field and record id -1.
            	display.setCurrent(new BookmarkForm(display,"增加目录","","","",-1,this,null,0));
            	break This_Loop;
            } else if ((command == backFavoriteCommand)) {
             	saveLastAccess();
            	// Drops every favorites screen and command; initFavoriteUi rebuilds them all on
            	// the next open, since favoriteList is then null.
            	clearFavoriteCommands();
            	System.gc();
                display.setCurrent(this);
                break This_Loop;
             //---我的收藏----
            } else if (command == addFavoriteCommand){
            	display.setCurrent(new BookmarkForm(display,"增加收藏","","http://","",-1,this,null,0));
            	break This_Loop;
            } else if (command == editFavoriteCommand){
            	// Root rows are mapped with folder "", so row 0 (recent visit) maps to -1 and no
            	// form opens.
            	int index = findFavoriteIndex(favoriteList.getSelectedIndex(),"");
            	if (index != -1) {
	            	display.setCurrent(new BookmarkForm(display,"编辑收藏",
	            			favorites[index].title,
	            			favorites[index].url,
	            			favorites[index].folder,
	            			favorites[index].recordId,this,null,
	            			favorites[index].source));
            	}
            	break This_Loop;
            } else if (command == visitFavoriteCommand
            	|| command == visitInFolderCommand)
            {
            	if (command == visitFavoriteCommand) {
            		// sourceMode 2 makes backToListCommand reload the root favorites list.
            		sourceMode = 2;
            		int pos = favoriteList.getSelectedIndex();
	                // Row 0 is the recent-visit entry: its address is the text that saveLastAccess
	                // stored under "LastAc".
	                if (pos == 0) {        	
	                	clearBrowserUrl();
	                	//--访问最近    	
	                	SettingsStore store = new SettingsStore("LastAc");
	                	String c = store.readText();
	                	if (c == null) c = "";
	                	// With nothing stored, the favorites list stays on screen and no page
	                	// loads.
	                	if (!c.equals("")) {
        					// 显示返回列表
        					browser.removeCommand(backToListCommand);
        					browser.addCommand(backToListCommand);
        					browser.load(c);
        					display.setCurrent(browser);
	                	}
	                	store.closeStore();
	                	break This_Loop;
	                } else {
	                	int index = findFavoriteIndex(pos,"");
	                	// Folders have an empty url and are not visited from here.
	                	if (index == -1 || favorites[index].url.equals("")) break This_Loop;
	                	clearBrowserUrl();
        				// 显示返回列表
    					browser.removeCommand(backToListCommand);
    					browser.addCommand(backToListCommand);	        	
        				browser.load(favorites[index].url);
        				display.setCurrent(browser);
        				break This_Loop;
	                }
            	} else {
            		// The folder name is read from the list title, so lookups only count bookmarks
            		// in that folder.
            		int index = findFavoriteIndex(folderList.getSelectedIndex(),
            				folderList.getTitle());
            		sourceMode = 1;
            		if (index != -1) {
            			clearBrowserUrl();
            			// 显示返回列表
        				browser.removeCommand(backToListCommand);
        				browser.addCommand(backToListCommand);
        				browser.load(favorites[index].url);
        				display.setCurrent(browser);
        			}
            		break This_Loop;
            	}
            } else if (command == openFolderCommand){
            	int index = findFavoriteIndex(favoriteList.getSelectedIndex(),"");
            	
            	// Only rows that map to a folder (empty url) open; bookmarks and row 0 are
            	// ignored.
            	if (index == -1) break This_Loop;
            	if (!favorites[index].url.equals("")) break This_Loop;
            	// The title set here is what every in-folder command later reads as the folder
            	// name.
            	folderList.setTitle(favorites[index].title);
            	fillFolderList(favorites[index].title);
            	display.setCurrent(folderList);
            	break This_Loop;
            	
            } else if (command == deleteFavoriteCommand) {
            	 int pos = favoriteList.getSelectedIndex();
        		 // pos 0 is the recent-visit row, which cannot be deleted.
        		 if (pos > 0){
	        		int	index = findFavoriteIndex(pos,"");
	            	if (index != -1)
	            		deleteFavorite(index,favoriteList);
        		 }
            	 break This_Loop;
            } else if (command == moveUpCommand) {
            	int pos = favoriteList.getSelectedIndex();
                // Row 1 cannot move up, since row 0 is the fixed recent-visit entry. For example,
                // pos 3 swaps with row 2, and the selection then follows to row 2.
                if (pos > 1) {
                	// swapItems needs each row paired with its own favorites index: row pos with
                	// the first index, row pos-1 with the second.
                	swapItems(pos,pos-1,findFavoriteIndex(pos,""),findFavoriteIndex(pos-1,""),favoriteList,1);
                }
                break This_Loop;
            } else if (command == moveDownCommand) {
                int pos = favoriteList.getSelectedIndex();
                // The last row cannot move down and row 0 is fixed. For example, pos 2 in a
                // four-row list swaps with row 3, and the selection moves to row 3.
                if (pos < favoriteList.size() - 1 && pos > 0){
                	int index = findFavoriteIndex(pos,"");
                	swapItems(pos+1 , pos
                		, findFavoriteIndex(pos+1,"")
                		, index
                		,favoriteList,0);
                }                    
                break This_Loop;      
            } else if (command == moveToFolderCommand){
            	// Remembers the row to delete later in moveFavoriteTo; row 0 (recent visit) cannot
            	// be moved.
            	folderIndex = favoriteList.getSelectedIndex(); 
            	if (folderIndex == 0) break This_Loop;
            	pendingIndex = findFavoriteIndex(folderIndex,"");
            	// Only bookmarks are moved; folders cannot be placed inside other folders.
            	if (favorites[pendingIndex].url.equals("")) break This_Loop;
            	// The picker is built from the favorites in memory, so it lists the folders as
            	// they are now.
            	loadDirList();
            	display.setCurrent(dirList);
            	break This_Loop;
            //---我的收藏2级列表---
            } else if (command == backFolderCommand){
            	// Leaving a folder rereads the store and rebuilds the root list.
            	loadFavorites();
                display.setCurrent(favoriteList);
                break This_Loop;    
            } else if (command == addInFolderCommand){
            	// Pre-fills the form with the open folder's name, so the new bookmark is placed in
            	// it.
            	display.setCurrent(new BookmarkForm(display,"增加收藏","","http://",
            			folderList.getTitle(),
            			-1,this,null,0));
            	break This_Loop;
            } else if (command == editInFolderCommand){
            	int index = findFavoriteIndex(folderList.getSelectedIndex(),
            			folderList.getTitle());
            	if (index != -1) {
	            	display.setCurrent(new BookmarkForm(display,"编辑收藏",
	            			favorites[index].title,
	            			favorites[index].url,
	            			favorites[index].folder,
	            			favorites[index].recordId,this,null,
	            			favorites[index].source));
            	}
            	break This_Loop;
            } else if (command == deleteInFolderCommand){
            	int index = findFavoriteIndex(folderList.getSelectedIndex(),
            			folderList.getTitle());
            	if (index != -1)
            		deleteFavorite(index,folderList);                    
                break This_Loop;
            } else if (command == moveUpInFolderCommand){
            	
            	int pos = folderList.getSelectedIndex();
                // Folder lists have no recent-visit row, so any row above 0 can move up.
                if (pos > 0) {
                	swapItems(pos,pos-1,
                			findFavoriteIndex(pos,folderList.getTitle()),
	                		findFavoriteIndex(pos-1, folderList.getTitle()),
	                		folderList,1);
                }
                break This_Loop;
            } else if (command == moveDownInFolderCommand){
            	int pos = folderList.getSelectedIndex();
               // Any row but the last can move down; pos >= 0 rules out an empty list, where there
               // is no selection.
               if (pos < folderList.size() - 1 && pos >= 0) {
               	
	                int index = findFavoriteIndex(pos,folderList.getTitle());
	            	
	            	swapItems(pos+1 , pos
	                		, findFavoriteIndex(pos+1,folderList.getTitle())
	                		, index
	                		,folderList,0);
	            }
               break This_Loop; 
            } else if (command == moveToDirCommand) {
            	// In a folder the row number is used as it is, since there is no recent-visit row
            	// to skip.
            	folderIndex = folderList.getSelectedIndex();
            	pendingIndex = findFavoriteIndex(folderIndex,folderList.getTitle());
            	
            	// Ignores a row that maps to nothing or to a folder.
            	if (pendingIndex == -1 || favorites[pendingIndex].url.equals("")) break This_Loop;
            	loadDirList();
            	display.setCurrent(dirList);
            	break This_Loop;
            } else if (command == moveCommand) {            	
            	List previous = null;
            	// The pending entry's folder is its current folder (empty for root), which tells
            	// which list it came from.
            	if (favorites[pendingIndex].folder.equals("")){
            		previous = favoriteList;
            	} else {
            		previous = folderList;
            	}
            	// The text of the chosen picker row is the destination folder; moveFavoriteTo maps
            	// the root label to "".
            	moveFavoriteTo(previous,dirList.getString(dirList.getSelectedIndex()));
            	display.setCurrent(previous);
            	break This_Loop;            	
            } else if (command == cancelMoveCommand) {
            	// Returns to the list the pending entry was picked from, judged by its stored
            	// folder.
            	if (favorites[pendingIndex].folder.equals("")){
            		display.setCurrent(favoriteList);
            	} else {
            		display.setCurrent(folderList);
            	}
            	break This_Loop;
            	
            } else if (command == customOkCommand) {
            	openSite(customSiteList);
            } else if (command == addBookmarkCommand) {
            	// With no loaded page there is nothing to bookmark.
            	if (browser.url == null ) break This_Loop;
            	display.setCurrent(
                	new BookmarkForm(display,"增加收藏",browser.pageTitle
                		,browser.url,"",-1,this,browser,1));
                break This_Loop;
            	
            } else if (command == queryCommand) {
            	// A blank or all-space query shows an error alert for one second and keeps the
            	// form.
            	if ((inputField.getString().trim()).equals("") ) {
            		showAlert(display, queryForm.getTitle(), "不能填空哟!", AlertType.ERROR, 1000);
            		break This_Loop;
            	} else {            		
            		clearBrowserUrl();
            		// The string passed to submitForm is the site key that matches the url field
            		// of the site rows.
            		String url="google";            	
            		if ((queryForm.getTitle()).equals(myDocTitle) ) {
            			url="mydoc";            		        			
            		} else if(customSiteList != null) {
	            		browser.removeCommand(returnToListCommand);
	                	browser.addCommand(returnToListCommand);
            		}
            		browser.submitForm(url,inputField.getString().trim());
            		display.setCurrent(browser);
                	break This_Loop;
            	}
                
            } else if (command == queryExitCommand) {
            	// inputSource 2 means the form was opened from the custom list, so that list is
            	// shown again.
            	if (inputSource == 2) {
            		display.setCurrent(customSiteList);
            	}
            	else {
	            	saveLastAccess();
	            	display.setCurrent(this);
            	}
            	break This_Loop;
            }
        }        
    }
    
    /**
     * Stores the current page as the recent visit under "LastAc"; it does nothing while url is
     * null.
     */
    private void saveLastAccess(){
    	//--保存访问记录
		if (browser.url != null ) {
			SettingsStore store = new SettingsStore("LastAc");
	        store.saveText(browser.url);
	    	store.closeStore();				       	    		
    	}
    }
    
    /**
     * Ends any running load and removes the stop command that handleError adds when a load starts.
     */
    private void stopBrowser() {
    	if ( browser != null) {
    		browser.finishLoading();
        	browser.removeCommand(stopCommand);
    	}
    }
    
    /**
     * The google row opens a query form instead of loading a page. Any other row is submitted by
     * its site key with no query text.
     */
    private void openSite(List list){
    	String item=list.getString(list.getSelectedIndex());
        // Needs sites to be in the order the list was filled from, or the row points at another
        // site.
        int index=siteIndexOf(list,list.getSelectedIndex());
        
        if (item.equals(googleTitle)){
        	showQueryForm(googleTitle);
        	display.setCurrent(queryForm);
        } else {	        	
        	browser.removeCommand(returnToListCommand);
        	// The return-to-list command is removed first and then added back only for the custom
        	// list, so a page opened from the main menu does not show it.
        	if(list == customSiteList) {
        		browser.addCommand(returnToListCommand);
        	}
        	clearBrowserUrl();
        	
        	browser.submitForm(sites[index].url,null);
        	display.setCurrent(browser);
        }
    }
    
    /**
     * Mirrors the filter in fillList: row i of the main list (t=1) or the custom list (t=2) is the
     * i-th site whose category is t or 3. Returns -1 when no site matches. Any change to the filter
     * in fillList must be made here too.
     */
    private int siteIndexOf(List list,int i) {
    	int index=-1,ix=0;
    	// The filter and category numbers have to match the fillList call that built this list.
    	int t=1;
    	if (list == customSiteList) t=2;
    	
    	for (int j=0;j < sites.length;j++){
    		if ( 
    				(sites[j].category == t || sites[j].category == 3)   	    		
    		) {
    			// Example: with categories [1, 1, 2, 3, 2] and the custom list (t=2), rows 0, 1
    			// and 2 map to sites 2, 3 and 4, so i=1 returns 3.
    			if ( i == ix) return j;
    			ix++;
    		}
    	}
    	return index;
    }
    
    /**
     * Drops the custom list and its commands so they can be freed; openMenuItem builds them again.
     */
    private void clearLists() {
    	customSiteList=null;customOkCommand = null;customBackCommand = null;
    	System.gc();
    }
    
    /**
     * Handles the confirm command on this menu by matching the shown text of the selected row
     * against the known menu titles.
     */
    private void openMenuItem() {
    	String item=null;
        // The row is only read while this menu is on screen; on any other screen item stays null
        // and nothing happens.
        if ( display.getCurrent() == this) {
	           item=this.getString(this.getSelectedIndex());
               // Clears every return command from the browser, so a page opened from the main menu
               // starts with none of them.
               browser.removeCommand(returnToListCommand);
			   browser.removeCommand(backToListCommand);
			   browser.removeCommand(helpReturnCommand);
        }
        if(item!= null){
            if (item.equals(customSiteTitle) ) {                
            	// The custom list is created once and kept until clearLists drops it; it is
            	// refilled on every open.
            	if (customSiteList == null ) {
            		customSiteList = new List(customSiteTitle,List.IMPLICIT);
            		customOkCommand = new Command("确认",Command.OK,1);
	           		customBackCommand = new Command("返回",Command.EXIT,1);
	           		customSiteList.addCommand(customOkCommand);
	           		customSiteList.addCommand(customBackCommand);
	           		customSiteList.setCommandListener(this);                		
            	}
            	fillList(customSiteList,2);
            	display.setCurrent(customSiteList);
            	return;
            } else if (item.equals("我的收藏")){
            	initFavoriteUi();
            	loadFavorites();
                display.setCurrent(this.favoriteList);     
                return;
            } else if (item.equals("自输网址") ) {
	            if (urlBox == null) {
	            	urlBox =  new TextBox("请输入网址:","http://",1024,TextField.URL);
		            urlOkCommand = new Command("确认",Command.OK,1);
		            urlCancelCommand = new Command("取消",Command.EXIT,1);
		            urlBox.addCommand(urlOkCommand);
		            urlBox.addCommand(urlCancelCommand);
		            urlBox.setCommandListener(this);
	            }
	            // The box is reset to the address prefix each time it opens.
	            urlBox.setString("http://");
            	display.setCurrent(urlBox);
            	return;
            } else if (item.equals("系统设置")) {  
            	display.setCurrent(new SettingsForm(display,this));
            	return;
            } else if (item.equals("系统说明") ) {   
                // The help list is built once and kept for the rest of the run.
                if (helpList == null) {
                	helpList = new List(new VersionInfo().getUserAgent(),List.IMPLICIT);                		
                    helpList.append("使用帮助",null);
                    helpList.append("常见问题",null);
                    helpList.append("最新下载",null);
                    helpList.addCommand(helpOkCommand);
                    helpList.addCommand(helpBackCommand);
                    helpList.setCommandListener(this);
                }
                display.setCurrent(helpList);
                return;
            }else if (item.equals(myDocTitle)) {
            	showQueryForm(myDocTitle);
            	display.setCurrent(queryForm);
            	return;
            }         
            // Any row that is not a built-in screen is opened as a site through openSite.
            openSite(this);
        }
    }
    
    /**
     * Builds a new query form titled site each time and records in inputSource which screen opened
     * it.
     */
    private void showQueryForm(String site) {
    	Image search=null;
        if (display.getCurrent() == this) {
        	inputSource=1;
        } else {
        	inputSource=2;
        }
        
        // The doc query takes digits only, up to 18 of them, labelled with the site title; the
        // google query takes any text up to 50 characters.
        if (site.equals(myDocTitle))
        	inputField = new TextField(site,"",18,TextField.NUMERIC);
        else if (site.equals(googleTitle)){
        	inputField = new TextField("","",50,TextField.ANY);
        	try {
	    		// The search image is optional; when it cannot be read, the form shows only the
	    		// text field.
	    		search = Image.createImage("/gg.png");
			} catch (IOException e) {}
        }
        queryForm = new Form(site);
        
        // The image is appended before the field so that it appears above it.
        if (search != null) queryForm.append(search);
        
        queryForm.addCommand(queryCommand);
        queryForm.addCommand(queryExitCommand);
        queryForm.append(inputField);
        queryForm.setCommandListener(this);    	
    }
    
    /**
     * Clears the browser history and sets url to null, so later back steps and saveLastAccess
     * cannot reach the previous page.
     */
    private void clearBrowserUrl() {
    	if (browser != null){
    		browser.clearHistory();
            browser.url=null;
    	}
    }
    
    /**
     * Shows the stop command when state is 1 and progress is 0. Hides it on any exception, or
     * when state is 64 with a progress of 100 or more. If both apply in one call, it ends hidden.
     */
    public void handleError (int state, int progress, Throwable anyExcept) {
    	// 1 with progress 0 is taken as the start of a load, and the stop command is shown then.
    	if ( state == 1 && progress == 0) {
		   	//显示停止按钮
			browser.addCommand(this.stopCommand);
    	}
		if ( anyExcept != null 
				|| ( progress >= 100 && state == 64 )
				) {
			//隐藏停止按钮
			browser.removeCommand(this.stopCommand);
		}
    }

    /**
     * Creates the shared browser and applies the "SYSTEMSET" settings. Load errors are ignored,
     * and the store's fields are read either way.
     */
    public void initBrowser() {       
        browser = new BrowserCanvas(display);
        SettingsStore store = new SettingsStore("SYSTEMSET");
        try {
			store.load();
		} catch (IOException e) {
		} catch (InvalidRecordIDException e) {
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
        // The small system font is set only when that setting is on; otherwise the browser keeps
        // its own font.
        if (store.useSmallFont) browser.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        browser.setShowImages(store.showImages);
        // The gateway's address comes from the flyweb.gateway property where one is set; https
        // pages go through the same gateway.
        String gateway = System.getProperty("flyweb.gateway");
        // A built-in gateway address is used when the property is not set.
        if (gateway == null) gateway = "http://gateway.vendor.example:8070/web/servlet";
        browser.setGatewayUrl(gateway);
        browser.secureGatewayUrl = gateway;
        browser.useProxy=store.useProxy;
        // The history limit comes from the stored cache setting.
        browser.setHistoryLimit(store.cachePages);
        browser.resizeHistory(10);
        browser.addCommand(homeCommand);
        browser.setCommandListener(this);
        browser.setExtraCommand(backCommand);
        browser.addCommand(addBookmarkCommand);
        // Routes load progress and errors to handleError, which shows and hides the stop command.
        browser.setListener(this);
        store.closeStore();
        
    }    
    
    //--------我的收藏-------
    public void loadFavorites() {
    	Image img=null;
    	clearList(favoriteList);
    	try {
    		img = Image.createImage("/list.png");
		} catch (IOException e) {}
		
		// Row 0 is always the recent-visit entry, which shifts every root entry down by one row.
		favoriteList.append("最近访问",img);

        SettingsStore store = new SettingsStore("FAVORITE");
        favorites = store.loadEntries();
        if (favorites != null) {
	        for (int i = 0; i < favorites.length; i++) {
	        	// Entries inside a folder are left out of the root list.
	        	if (!favorites[i].folder.equals("")) continue;
	        	// Folders get the list icon and bookmarks get none, which tells them apart on
	        	// screen.
	        	if (favorites[i].url.equals("")) {
	        		favoriteList.append(favorites[i].title,img);
	        	} else 
    				favoriteList.append(favorites[i].title,null);
	        }
        }
        store.closeStore();
    }
    /**
     * Lists the bookmarks whose folder equals the given one, from the in-memory favorites without
     * rereading the store; folders never appear inside a folder.
     */
    public void fillFolderList(String folder){
    	// Lists whatever favorites holds now, including changes not yet reread from the store.
    	clearList(folderList);
    	if (favorites != null) {
            for (int i = 0; i < favorites.length; i++) {
            	if (favorites[i].url.equals("") 
            			|| !favorites[i].folder.equals(folder)) continue;
            	else 
            		folderList.append(favorites[i].title,null);
            }
    	}
    }
    
    /**
     * Maps a row position to an index into favorites, or -1 when there is none. With folder "" the
     * rows are the root list, whose row 0 is the recent-visit entry. So row 3 means the third
     * root-level entry (i becomes 2), and folders and bookmarks both count there. With a folder
     * name, only bookmarks (non-empty url) whose folder equals that name count, matching
     * fillFolderList.
     */
    private int findFavoriteIndex(int i, String folder) {
    	// Row 0 becomes -1, which no counter value matches, so the recent-visit row always yields
    	// -1.
    	if (folder.equals("")){
    		//根目录下第0项为最近访问，所以要减1 
    		i--;  
    	}    	
    	int index=-1,ix=0;
    	if (favorites != null) {
	    	for (int j=0;j < favorites.length;j++) {
	    		if (folder.equals("")) {
	    			if (favorites[j].folder.equals("") ) {
	    				if ( i == ix) {
	    					index = j;
	    					break;
	    				}
	    				ix++;
	    			}
	    				
	    		} else if (!favorites[j].url.equals("") && favorites[j].folder.equals(folder)){
	    			if ( i == ix) {
    					index = j;
    					break;
    				}
    				ix++;
	    		}
	
	    	}
    	}
    	return index;
    }

     /**
      * Shows a timed alert in place of the current screen.
      */
     private void showAlert(Display d,String title,String error,AlertType type,int time) {
          //创建alert
          Alert al = new Alert(title,error,null,type);
          //设置alert持续时间
          al.setTimeout(time);
          //显示alert
          d.setCurrent(al);
      }
    

	/**
	 * Folders (empty url) that still hold bookmarks are refused. The row is removed and
	 * favorites shrunk only when deleteEntry returns 1. index must be the favorites index of the
	 * row selected in list.
	 */
	private void deleteFavorite(int index,List list) {
		SettingsStore store = new SettingsStore("FAVORITE");
		//目录下有记录，不能直接删除
		if (favorites[index].url.equals("") 
				&& hasItemsIn(favorites[index].title)) {
			// The alert goes back to the root list, the only list in which folders appear.
			new VersionInfo().showAlert(display, "", "该目录下还存在记录,不能直接删除", AlertType.WARNING, 1000, null, favoriteList);
			store.closeStore();
			return;
		}
		
		// The entry is removed from the list and from favorites only after the store reports
		// success, so the screen never drops a row that is still stored.
		if (store.deleteEntry(favorites[index].recordId) == 1) {
			list.delete(list.getSelectedIndex());
			// Shrinking favorites keeps later row-to-index lookups in step with the shortened
			// list.
			favorites = removeFavoriteAt(index);

		} else {
			new VersionInfo().showAlert(display, "删除记录", "删除失败", AlertType.ERROR, 1000, null, list);
		}
		store.closeStore();
	}
	
    /**
     * Returns a copy of favorites one shorter that leaves out index. For example, length 4 and
     * index 1 keep the old entries 0, 2 and 3. An empty favorites gives null.
     */
    private MailEntry[] removeFavoriteAt(int index) {
    	int k=0;
    	MailEntry[] entries=null;
    	if (favorites.length > 0) {
    		entries = new MailEntry[favorites.length-1];
    		for (int i=0;i<favorites.length ;i++){
    			if (i != index) {
    				entries[k] = favorites[i];
    				k++;
    			}
    		}
    	}
    	return entries;
    }
    
    /**
     * Deletes the selected row until the list reports no selection, which happens once it is
     * empty; an empty list exits at once.
     */
    private void clearList(List list) {
    	int selectedIndex=0;
		while ( (selectedIndex = list.getSelectedIndex()) != -1){
			try {
		    	list.delete(selectedIndex);
				if (list.size() > 0 ){
					// The selection is set back to row 0 after each delete so the loop always has
					// a row to delete.
					list.setSelectedIndex(0,true);
				}
			} catch (Exception e) {
				
			}
			
		}
    }

    /**
     * A folder is an entry with an empty url, matched here by title.
     */
    public boolean hasFolder(String dir) {
    	boolean has = false;
    	if (favorites != null) {
    		for (int i=0;i < favorites.length ; i++) {
    			if (!favorites[i].url.equals("") || !favorites[i].title.equals(dir)) continue;
    			has = true;
    			return true;
    		}
    	}
    	return has;
	}
    
	/**
	 * True when any bookmark (non-empty url) lies in folder dir; an empty folder gives false.
	 */
	private boolean hasItemsIn(String dir) {
		boolean has = false;
    	if (favorites != null) {
    		for (int i=0;i < favorites.length ; i++) {
    			if (favorites[i].url.equals("") || !favorites[i].folder.equals(dir)) continue;
    			has = true;
    			return true;
    		}
    	}
    	return has;
	}
 
	//交换两条收藏的存储内容及列表显示
    private void swapItems(int p,int c,int j,int k,List list,int mode) {
    	int[] ids = new int[2];
		String[] titles = new String[2];
		String[] urls = new String[2];
		String[] folders = new String[2];
		int[] sources=new int[2];
		Image[] images=new Image[2];
		
		ids[0]=ids[1]=-1;
		
		SettingsStore store = new SettingsStore("FAVORITE");
		
        titles[0] = favorites[k].title;
        // Images are taken from the rows, so each icon moves along with its title.
        images[0] = list.getImage(c);
        sources[0] = favorites[k].source;
        urls[0] = favorites[k].url;
        folders[0] = favorites[k].folder;
        ids[0] = favorites[k].recordId;
        
        titles[1] = favorites[j].title;
        images[1] = list.getImage(p);
        sources[1] = favorites[j].source;
        urls[1] = favorites[j].url;
        folders[1] = favorites[j].folder;
        ids[1] = favorites[j].recordId;
		
        try {
        	// Record ids stay with their array slots, and only the contents are swapped. j's
        	// record receives k's content and k's record receives j's content, which matches the
        	// in-memory swap below.
        	store.saveEntry(ids[1], titles[0], urls[0], folders[0], sources[0]);
        	store.saveEntry(ids[0], titles[1], urls[1], folders[1], sources[1]);
        	
        	// Memory and screen are only changed after both writes succeed; a store exception
        	// skips them.
        	favorites[k].title = titles[1];
    		favorites[k].url = urls[1];
    		favorites[k].folder = folders[1];
    		favorites[k].source = sources[1];
    		
    		favorites[j].title = titles[0];
    		favorites[j].url = urls[0];
    		favorites[j].folder = folders[0];
    		favorites[j].source = sources[0];
    		
	        // Each row receives the other entry's title and icon.
	        list.set(c, titles[1], images[1]);
	        list.set(p, titles[0], images[0]);
	        list.setSelectedIndex(mode == 0 ? p : c, true);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
		store.closeStore();
	}
    
	/**
	 * Rebuilds the folder picker from favorites in memory: the root label first, then every folder
	 * in stored order.
	 */
	private void loadDirList(){
		clearList(dirList);
		
		Image img=null;
    	try {
    		img = Image.createImage(browser.imagePath("list"));
		} catch (IOException e) {}
		
		dirList.append("根目录",img);

        if (favorites != null) {
	        for (int i = 0; i < favorites.length; i++) {
	        	if (favorites[i].url.equals("")) dirList.append(favorites[i].title,img);
	        	else continue;
	        }
        }
    }
	
    /**
     * Writes the pending entry back with folder as its new place; the dir list's root label maps
     * to "" (root). The row at folderIndex is removed from list only when the folder really
     * changes. On a store error neither the row nor the entry changes.
     */
    private void moveFavoriteTo(List list,String folder) {    	
    	// The picker's root label stands for the root, which is stored as an empty folder.
    	if (folder.equals("根目录")) folder = "";
    	
		SettingsStore store = new SettingsStore("FAVORITE");
		try {
			store.saveEntry(
					favorites[pendingIndex].recordId, 
					favorites[pendingIndex].title, 
					favorites[pendingIndex].url, 
					folder, 
					favorites[pendingIndex].source);
        	//---目录变化时从当前列表中移除
        	if (!favorites[pendingIndex].folder.equals(folder) ){
        		list.delete(folderIndex);
        	}
        	
        	favorites[pendingIndex].folder = folder;

		} catch (RecordStoreNotOpenException e) {
			
		} catch (InvalidRecordIDException e) {
			
		} catch (RecordStoreException e) {
			
		}  catch (IOException e) {
		
		} 
		
		store.closeStore();
	}
    
    /**
     * Picks the command a select press stands for on the current screen. In the favorites list,
     * row 0 (recent visit) and bookmarks are visited and folders (empty url) are opened.
     * Returns null for any screen not listed here.
     */
    private Command resolveCommand() {
    	Command c=null;
    	Displayable cr = display.getCurrent();
    	if (cr == this){
    		c = confirmCommand;
    	} else if (cr == dirList) {
    		c = moveCommand;
    	} else if (cr == favoriteList) {
    		// Row 0 is the recent-visit entry and is always visited.
    		int pos = favoriteList.getSelectedIndex();
            if (pos == 0) c =visitFavoriteCommand;
            else {
            	int index = findFavoriteIndex(pos,"");
            	// An empty url marks a folder, which is opened rather than visited.
            	if(favorites[index].url.equals("")) {
            		c =  openFolderCommand;
            	} else {
	                c =  visitFavoriteCommand;
            	}
            }
    	//显示在二级目录下
    	} else if (cr == folderList) {
    		// Folder lists hold bookmarks only, so a select press there always visits.
    		c =  visitInFolderCommand;
    	} else if (cr == customSiteList) {
    		c =  customOkCommand;
    	} else if (cr == browser) c=emptyCommand;
    	else if (cr == helpList) c= helpOkCommand;
    	else if (cr == queryForm) c= queryCommand;
    	
        return c;
    }
    
    /**
     * Sets every favorites screen and command to null. Since favoriteList becomes null, the next
     * initFavoriteUi builds everything again.
     */
    private void clearFavoriteCommands() {
		addInFolderCommand = null;
		editInFolderCommand = null;
		deleteInFolderCommand = null;
		visitInFolderCommand = null;
		moveUpInFolderCommand = null;
		moveDownInFolderCommand = null;
		moveToDirCommand = null;
		backFolderCommand = null;
		addFavoriteCommand = null;
	    addFolderCommand = null;
		editFavoriteCommand = null;
		deleteFavoriteCommand = null;
		openFolderCommand = null;
		visitFavoriteCommand = null;
		moveUpCommand = null;
		moveDownCommand = null;
		moveToFolderCommand = null;
		backFavoriteCommand = null;
		favoriteList = null;
		folderList = null;
		cancelMoveCommand = null;
		moveCommand = null;
		dirList=null;
		System.gc();		
	}
    
    //---我的收藏相关
    private void initFavoriteUi(){      	
    	// Builds the favorites, folder and picker screens only when favoriteList is null, so
    	// repeated opens reuse them until clearFavoriteCommands drops them.
    	if (favoriteList == null) {
	           //------我的收藏----
	           addInFolderCommand = new Command("新增收藏",Command.OK,2);
	           editInFolderCommand =new Command("编辑",Command.OK,6);
	           deleteInFolderCommand = new Command("删除",Command.OK,7);
	           visitInFolderCommand = new Command("访问收藏",Command.OK,1);
	           moveUpInFolderCommand = new Command("上移",Command.OK,3);
	           moveDownInFolderCommand = new Command("下移",Command.OK,5);
	           moveToDirCommand = new Command("移到目录",Command.OK,8);
	           backFolderCommand = new Command("返回",Command.EXIT,1);
	           addFavoriteCommand = new Command("新增收藏",Command.OK,2);
	           addFolderCommand = new Command("新增目录",Command.OK,3);
	           editFavoriteCommand = new Command("编辑",Command.OK,8);
	           deleteFavoriteCommand = new Command("删除",Command.OK,9);
	           openFolderCommand = new Command("打开目录",Command.OK,10);
	           visitFavoriteCommand = new Command("访问收藏",Command.OK,1);
	           moveUpCommand = new Command("上移",Command.OK,6);
	           moveDownCommand = new Command("下移",Command.OK,7);
	           moveToFolderCommand = new Command("移至目录",Command.OK,5);
	           backFavoriteCommand = new Command("返回",Command.EXIT,1);
	           favoriteList = new List("我的收藏",List.IMPLICIT);
	           // Starts without a title; openFolderCommand sets it to the folder being opened.
	           folderList = new List("",List.IMPLICIT);
	           
	           //----移动目录列表----
	           cancelMoveCommand = new Command("取消",Command.EXIT,1);
	           moveCommand = new Command("移动",Command.OK,1);
	           dirList = new List("请选择目录",List.IMPLICIT);
	           
	           
	           favoriteList.setCommandListener(this);
	           
	           favoriteList.addCommand(addFavoriteCommand);
	           favoriteList.addCommand(addFolderCommand);
	           favoriteList.addCommand(editFavoriteCommand);
	           favoriteList.addCommand(backFavoriteCommand);
	           favoriteList.addCommand(openFolderCommand);
	           favoriteList.addCommand(visitFavoriteCommand);
	           favoriteList.addCommand(deleteFavoriteCommand);
	           favoriteList.addCommand(moveUpCommand);
	           favoriteList.addCommand(moveDownCommand);
	           favoriteList.addCommand(moveToFolderCommand);
	           
	           folderList.addCommand(addInFolderCommand);
	           folderList.addCommand(editInFolderCommand);
	           folderList.addCommand(backFolderCommand);
	           folderList.addCommand(visitInFolderCommand);
	           folderList.addCommand(deleteInFolderCommand);
	           folderList.addCommand(moveUpInFolderCommand);
	           folderList.addCommand(moveDownInFolderCommand);
	           folderList.addCommand(moveToDirCommand);
	           folderList.setCommandListener(this);
	   
	           
	           dirList.addCommand(moveCommand);
	           dirList.addCommand(cancelMoveCommand);
	           dirList.setCommandListener(this);
    	}
    }
}
