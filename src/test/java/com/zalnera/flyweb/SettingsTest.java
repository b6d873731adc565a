/*
 * Drives the settings form from the main menu through the Phone harness; the setup chooses the
 * settings entry and takes the shown SettingsForm. Item 1 of that form holds the cache page count,
 * and items 2 and 3 hold the display and network choices. One test saves changed values, then
 * checks the store, the rebuilt browser and the reopened form. The other test checks that a page
 * count above five, or an empty one, is refused without saving.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest {

    private MainMenu menu;
    private SettingsForm form;

    @Before
    public void openSettings() throws Exception {
        menu = Phone.menu();
        Phone.choose(menu, "系统设置");
        form = Phone.shown(SettingsForm.class);
    }

    @Test
    public void savedSettingsAreStoredAndSetUpTheBrowser() throws Exception {
        TextField pages = (TextField) form.get(1);
        ChoiceGroup display = (ChoiceGroup) form.get(2);
        ChoiceGroup network = (ChoiceGroup) form.get(3);
        // A fresh form shows one cache page, with both display options and the first network
        // option on.
        assertEquals("1", pages.getString());
        assertTrue(display.isSelected(0) && display.isSelected(1) && network.isSelected(0));

        // This is kept to show that saving replaces the menu's browser rather than changing it.
        BrowserCanvas before = (BrowserCanvas) Phone.field(menu, "browser");
        pages.setString("4");
        display.setSelectedIndex(0, false);
        display.setSelectedIndex(1, false);
        network.setSelectedIndex(0, false);
        Phone.press(form, "确认");
        assertEquals("  保存成功!", Phone.shown(Alert.class).getString());

        SettingsStore store = new SettingsStore("SYSTEMSET");
        store.load();
        store.closeStore();
        assertEquals(4, store.cachePages);
        assertFalse(store.showImages || store.useSmallFont || store.useProxy);

        BrowserCanvas browser = (BrowserCanvas) Phone.field(menu, "browser");
        assertNotSame(before, browser);
        assertFalse(browser.showImages || browser.useProxy);
        assertEquals(4, Phone.field(browser, "maxHistory"));
        // With the small-font option off, the browser uses the default font.
        assertEquals(Font.getDefaultFont(), browser.font);
        // Waits until the menu is current again; an exception from Phone.current counts as not
        // yet.
        Phone.waitFor(() -> {
            try {
                return Phone.current() == menu;
            } catch (Exception e) {
                return false;
            }
        });

        Phone.choose(menu, "系统设置");
        SettingsForm again = Phone.shown(SettingsForm.class);
        // The reopened form shows the stored values.
        assertEquals("4", ((TextField) again.get(1)).getString());
        assertFalse(((ChoiceGroup) again.get(3)).isSelected(0));
    }

    @Test
    public void moreThanFiveOrNoCachePagesIsRefused() throws Exception {
        ((TextField) form.get(1)).setString("6");
        Phone.press(form, "确认");
        assertEquals(" Cache页数[页]不能大于5!", Phone.shown(Alert.class).getString());
        // The alert replaced the form, so the form is made current and synced before the next
        // edit.
        Phone.display().setCurrent(form);
        Phone.sync();
        ((TextField) form.get(1)).setString("");
        Phone.press(form, "确认");
        assertEquals(" Cache页数[页]不能为空!", Phone.shown(Alert.class).getString());
        SettingsStore store = new SettingsStore("SYSTEMSET");
        // Neither refused press wrote a settings record.
        assertEquals(0, store.getRecordCount());
        store.closeStore();
    }
}
