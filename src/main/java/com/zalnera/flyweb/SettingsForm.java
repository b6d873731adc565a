/*
 * Settings screen for the browser, kept in a SettingsStore named "SYSTEMSET" that is shared by
 * loading and saving. The constructor sets defaults and turns the proxy off when the platform
 * string starts with "Nokia". It then overwrites those defaults with stored values when loading
 * succeeds, and builds the UI from the resulting fields. commandAction returns to the main screen
 * on EXIT. On OK it validates the page count, copies the widget states into the store, saves, and
 * calls initBrowser on the main menu. Load and build failures are swallowed, so the form opens
 * with whatever values were set by then.
 */
package com.zalnera.flyweb;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Browser settings
 *
 */

public class SettingsForm extends Form implements CommandListener {
    private Display display;
    private String title;

    private TextField pageCountField;
    private ChoiceGroup displayOptions;
    private ChoiceGroup networkOptions;

    /**
     * Shown on EXIT and passed to the success alert after a save.
     */
    private MainMenu returnScreen; //main
    /**
     * Starts at -1 until load supplies a stored id; handed back to the store unchanged on save.
     */
    private int recordId;
    private SettingsStore store;
    /**
     * Defaults to 2; saving rejects any value above 5.
     */
    private int cachePages;
    private boolean showImages;
    private boolean useSmallFont;
    private boolean useProxy;

    public SettingsForm(Display display, MainMenu returnScreen) {
        super("系统设置");

        this.title = new String("接收设置");
        this.pageCountField = new TextField("Cache页数[页]", null ,5, TextField.NUMERIC);
        this.displayOptions = new ChoiceGroup("显示设置", ChoiceGroup.MULTIPLE);
        this.networkOptions = new ChoiceGroup("网络设置", ChoiceGroup.MULTIPLE);

        this.recordId = -1;
        this.store = null;
        this.cachePages = 2;
        this.showImages = true;
        this.useSmallFont = true;
        this.useProxy = true;

        this.display = display;
        this.returnScreen = returnScreen;

        if (store == null) {
          store = new SettingsStore("SYSTEMSET");
        }

        // This check runs before loading, so a successfully loaded useProxy overrides the platform
        // default. A null property makes startsWith throw NullPointerException, which the catch
        // absorbs, leaving useProxy true.
        try {
            String prop = System.getProperty("microedition.platform");
            if (prop.startsWith("Nokia")) {
                useProxy = false;
            }
        } catch (Exception ex) {
            //  Not important
        }

        try {
            // Every field is copied only after load returns, so a failure leaves all defaults in
            // place.
            store.load();
            cachePages = store.cachePages;
            showImages = store.showImages;
            useSmallFont = store.useSmallFont;
            recordId = store.recordId;
            useProxy = store.useProxy;
        } catch (IOException ioe) {
        }
        catch (InvalidRecordIDException ire) {
        }
        catch (RecordStoreNotOpenException rnoe) {
        }
        catch (RecordStoreException rse) {
        }

        // Any failure here is ignored, so the form may be shown partly built.
        try {
            buildForm();
        } catch (Exception e) {
        }
    }

    /**
     * Appends the title string, the page-count field prefilled with cachePages, and two choice
     * groups whose checks mirror the loaded flags, then adds the EXIT and OK commands. It is
     * called once, from the constructor; a second call would append duplicate items.
     */
    private void buildForm() throws Exception {

        // setCommandListener and add commands
        this.setCommandListener(this);

        this.append(title);
        this.append(pageCountField);
        pageCountField.setString(String.valueOf(cachePages));
        networkOptions.append("使用代理服务", null);
        displayOptions.append("允许显示图片", null);
        displayOptions.append("使用小字体", null);
        // The options must be appended before their states are set, since setSelectedIndex throws
        // for an index outside the group.
        displayOptions.setSelectedIndex(0, showImages);
        displayOptions.setSelectedIndex(1, useSmallFont);
        networkOptions.setSelectedIndex(0, useProxy);
        this.append(displayOptions);
        this.append(networkOptions);
        this.addCommand(new Command("返回", Command.EXIT, 1));
        this.addCommand(new Command("确认", Command.OK, 1));
    }

    /**
     * Commands are told apart by type, not by object identity, so any EXIT or OK command added to
     * this form is handled here.
     */
    public void commandAction(Command c, Displayable s) {
        if (c.getCommandType() ==  Command.EXIT) {  // back to the main screen
           display.setCurrent(returnScreen);
        } else if (c.getCommandType() == Command.OK) { // save the settings
            VersionInfo info = new VersionInfo();
            String title = "保存设置";
            String error = "  保存失败";
            int pages;
            try {
                // An empty or non-numeric entry makes parseInt throw, giving the "empty" alert and
                // leaving the store untouched. For example, " 3 " trims to 3 and passes.
                pages = Integer.parseInt(this.pageCountField.getString().trim());
            } catch (NumberFormatException nfe) {
                info.showAlert(display, title, " Cache页数[页]不能为空!", AlertType.ERROR,
                        1000, null, null);
                return ;
            }
            // 5 is accepted, while 6 shows the error and returns before anything is written.
            if (pages > 5) {
                info.showAlert(display, title, " Cache页数[页]不能大于5!", AlertType.ERROR,
                        1000, null, null);
                return ;
            }
            try {
                // The store is updated in memory before saving, so if save throws it still holds
                // the new values. This form's own cached fields are not changed here.
                store.cachePages = pages;
                // recordId is never edited on this form; the loaded value is written back
                // unchanged.
                store.recordId = recordId;
                store.showImages = displayOptions.isSelected(0);
                store.useSmallFont = displayOptions.isSelected(1);
                store.useProxy = networkOptions.isSelected(0);
                store.save();
                // initBrowser is reached only after save returns, so the browser is reinitialised
                // only when the settings were persisted.
                returnScreen.initBrowser();
                info.showAlert(display, title, "  保存成功!", AlertType.INFO,
                        1000, null, returnScreen);
            } catch (RecordStoreNotOpenException rnoe) {
                // RecordStoreNotOpenException and InvalidRecordIDException are subclasses of
                // RecordStoreException, so they must be caught before it. Every failure shows the
                // same message with the exception text appended.
                info.showAlert(display, title, error + rnoe.getMessage(), AlertType.ERROR,
                        1000, null, null);
            } catch (InvalidRecordIDException ire) {
                info.showAlert(display, title, error + ire.getMessage(), AlertType.ERROR,
                        1000, null, null);
            } catch (RecordStoreException rse) {
                info.showAlert(display, title, error + rse.getMessage(), AlertType.ERROR,
                        1000, null, null);
            } catch (IOException ioe) {
                info.showAlert(display, title, error + ioe.getMessage(), AlertType.ERROR,
                        1000, null, null);
            }
        }
    }
}
