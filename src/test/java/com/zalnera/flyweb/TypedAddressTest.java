/*
 * Types addresses into the box shown from the menu's typed-address entry, then checks the title,
 * url and text of the BrowserCanvas that loads them.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class TypedAddressTest {

    @Test
    public void aTypedAddressLoadsThePageFromTheGateway() throws Exception {
        // Sets up the HTML for this host and path before the address is typed.
        Phone.page("www.example.org/hello.html",
            "<html><head><title>问候</title></head><body><p>你好 世界</p></body></html>");
        MainMenu menu = Phone.menu();
        Phone.choose(menu, "自输网址");
        TextBox address = Phone.shown(TextBox.class);
        address.setString("http://www.example.org/hello.html");
        Phone.press(address, "确认");

        BrowserCanvas browser = Phone.shown(BrowserCanvas.class);
        Phone.loaded(browser);
        assertEquals("问候", browser.pageTitle);
        assertEquals("http://www.example.org/hello.html", browser.url);
        // The whole page text is the failure message, so a miss shows what loaded.
        assertTrue(Phone.text(browser.lines), Phone.text(browser.lines).contains("你好 世界"));
    }

    @Test
    public void anHttpsAddressGoesThroughTheSameGateway() throws Exception {
        // The https scheme survives into browser.url unchanged.
        BrowserCanvas browser = Phone.open(Phone.menu(), "https://www.flyweb.example/news.html");
        assertEquals("今日新闻", browser.pageTitle);
        assertEquals("https://www.flyweb.example/news.html", browser.url);
    }
}
