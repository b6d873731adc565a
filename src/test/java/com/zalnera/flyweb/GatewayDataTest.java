/*
 * Checks what the browser keeps from gateway replies and sends back. A client id and a cver are
 * saved in the clientID and CustVer stores, and the session travels as a cookie. A page's citem
 * meta edits the custom sites list, and a stored ad is shown by the splash at the next start.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** What the gateway hands on: client id, session, cver, custom sites and the splash's ad. */
public class GatewayDataTest {

    private MainMenu menu;

    @Before
    public void start() throws Exception {
        menu = Phone.menu();
    }

    @Test
    public void theClientIdSessionAndCverAreKeptAndSentBack() throws Exception {
        // The first request carries no SN and no Cookie, and its reply leaves an id and the
        // version 7 in the stores.
        BrowserCanvas browser = Phone.open(menu, "http://www.flyweb.example/");
        String first = Phone.gateway.lastRequest;
        assertFalse(first, first.contains(" SN="));
        assertEquals(null, Phone.gateway.lastHeaders.getFirst("Cookie"));

        SettingsStore ids = new SettingsStore("clientID");
        String id = ids.readText();
        ids.closeStore();
        assertNotNull(id);
        SettingsStore versions = new SettingsStore("CustVer");
        assertEquals("7", versions.readText());
        versions.closeStore();

        // The next request, made by FIRE on the first link, carries SN with the stored id, cver 7
        // and a JSESSIONID cookie made of word characters.
        Phone.key(browser, Canvas.FIRE);
        String second = Phone.request(browser, first);
        assertTrue(second, second.contains(" SN=\"" + id + "\" cver=\"7\""));
        assertTrue(Phone.gateway.lastHeaders.getFirst("Cookie").matches("JSESSIONID=\\w+"));
    }

    @Test
    public void citemAddsAndRemovesCustomSites() throws Exception {
        BrowserCanvas browser = Phone.open(menu, "http://www.flyweb.example/");
        Phone.press(browser, "回主菜单");
        Phone.choose(menu, "定制网站");
        List sites = Phone.shown(List.class, "定制网站");
        assertEquals(Arrays.asList("新浪新闻", "Google", "天气预报", "股市风云", "音乐频道"), Phone.rows(sites));
        // The first and the last site share one icon image.
        assertEquals(sites.getImage(0), sites.getImage(4));

        // A page whose citem meta is music removes 音乐频道, the last of the five sites, from the
        // list.
        Phone.page("www.example.org/drop.html", "<html><head><title>删</title><meta name=\"citem\" content=\"music\"></head><body>x</body></html>");
        Phone.press(sites, "返回");
        browser = Phone.open(menu, "http://www.example.org/drop.html");
        Phone.press(browser, "回主菜单");
        Phone.choose(menu, "定制网站");
        sites = Phone.shown(List.class, "定制网站");
        assertEquals(Arrays.asList("新浪新闻", "Google", "天气预报", "股市风云"), Phone.rows(sites));
    }

    @Test
    public void theAdIsStoredAndShownByTheSplashAtTheNextStart() throws Exception {
        // Opening a page stores the ad. The restarted midlet then shows a splash whose first line
        // is a picture 40 wide, followed by the text, and 继续 leads to the main menu.
        Phone.open(menu, "http://www.flyweb.example/");
        nemomail midlet = Phone.start();
        midlet.startApp();
        Phone.sync();
        BrowserCanvas splash = Phone.shown(BrowserCanvas.class);
        assertTrue(splash.lines.elementAt(0) instanceof ImageBlock);
        assertEquals(40, ((ImageBlock) splash.lines.elementAt(0)).getLength());
        assertEquals("FlyWeb 手机上网 ", Phone.text(splash.lines));
        Phone.press(splash, "继续");
        Phone.shown(MainMenu.class);
    }
}
