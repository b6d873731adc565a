/*
 * MIDlet entry point that checks on each start whether the browser canvas has a client id. Without
 * one it shows a notice form whose continue command leads on; with one it goes straight to the
 * splash screen. The splash either shows loaded content or, when loadContent fails, is driven
 * through commandAction with null arguments, the same path the continue command takes.
 */
package com.zalnera.flyweb;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class nemomail extends MIDlet implements CommandListener
{
  /**
   * Set by the constructor and used by exitApp, then cleared after notifyDestroyed.
   */
  static nemomail instance;  //this MIDlet
  Display display = Display.getDisplay(this);  //the device's display

  SplashScreen controller;  // made by each startApp
  
  Form noticeForm=new Form("提醒");
  Command continueCommand=new Command("继续",Command.OK, 1);
  private String noticeText="本应用支持cmwap和cmnet联网方式,如使用中网络无法连接,请在系统设置中进行配置.";
  public nemomail() {
    instance=this;
  }
  public void startApp() {
   BrowserCanvas browser=new BrowserCanvas(Display.getDisplay(this));
   // A resumed start needs a new splash: continuing past the last one dropped its canvas.
   controller=new SplashScreen(display);
   if(browser.clientId==null){
   noticeForm.setCommandListener(this);
   noticeForm.addCommand(continueCommand);
   // Cleared first so a repeated start does not append the image and text twice.
   noticeForm.deleteAll();
   Image image=null;
   try{
   image=Image.createImage("/flymail.png");
   }
  catch (IOException ex){}	
    if(image!=null){
     noticeForm.append(image);
   }
   noticeForm.append(noticeText);
    Display.getDisplay(this).setCurrent(noticeForm);
   }else if (controller.loadContent()){
	 controller.show();
   }else{
	controller.commandAction(null, null);
   }
   browser=null;
 }
public void pauseApp() {
  }
public void destroyApp(boolean b) {
  }
  public static void exitApp() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance=null;
  }
  public void commandAction(Command c,Displayable d){
    if(c==continueCommand){
   if (controller.loadContent()){
	 controller.show();
   }else{
	controller.commandAction(null, null);
   }
    }
  }
}
