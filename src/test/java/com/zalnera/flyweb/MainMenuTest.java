package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * Runs a first start on an empty phone through Phone.menu and checks that the CUSTITEM store is
 * seeded with ten sites, the first holding the 自输网址 entry and the last the stock command. It also
 * checks that the main menu lists its six rows, each with an icon, and that the 退出 command ends
 * the MIDlet, leaving nemomail.instance null.
 */
public class MainMenuTest {

    @Test
    public void firstStartSeedsTheSitesAndListsTheMenuThenExitEnds() throws Exception {
        MainMenu menu = Phone.menu();

        SettingsStore store = new SettingsStore("CUSTITEM");
        Attributes[] sites = store.loadSummaries();
        store.closeStore();
        assertEquals(10, sites.length);
        assertEquals("自输网址", sites[0].value);
        assertEquals("stock", sites[9].url);

        assertEquals(Arrays.asList("自输网址", "定制网站", "我的收藏", "我的文档", "系统设置", "系统说明"), Phone.rows(menu));
        for (int i = 0; i < menu.size(); i++) {
            assertNotNull(menu.getString(i), menu.getImage(i));
        }

        // the display stops with the MIDlet, so the key is handed on without waiting for it
        menu.commandAction(Phone.command(menu, "退出"), menu);
        assertNull(nemomail.instance);
    }
}
