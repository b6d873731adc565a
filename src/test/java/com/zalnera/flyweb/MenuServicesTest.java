/*
 * Checks the menu entries that load pages through the test gateway by inspecting the request body
 * the gateway last received. A site or help row is chosen, or a query form is filled and sent.
 * Phone.request then waits until a new request arrives and the browser finishes loading. The
 * browser's back command must return to the very list it came from.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** 定制网站, Google, 我的文档 and 系统说明, loaded through the gateway. */
public class MenuServicesTest {

    private MainMenu menu;

    @Before
    public void start() throws Exception {
        menu = Phone.menu();
    }

    private BrowserCanvas load(List list, String row) throws Exception {
        // Captured before the choice because Phone.request waits for lastRequest to become a
        // different object.
        String before = Phone.gateway.lastRequest;
        Phone.choose(list, row);
        BrowserCanvas browser = Phone.shown(BrowserCanvas.class);
        Phone.request(browser, before);
        return browser;
    }

    /** Fills the query form's field and presses 查询. */
    private BrowserCanvas query(String title, int field, String text) throws Exception {
        Form query = Phone.shown(Form.class, title);
        ((TextField) query.get(field)).setString(text);
        // Read after the field is filled but before 查询, since only the press sends a request.
        String before = Phone.gateway.lastRequest;
        Phone.press(query, "查询");
        BrowserCanvas browser = Phone.shown(BrowserCanvas.class);
        Phone.request(browser, before);
        return browser;
    }

    @Test
    public void customSitesLoadThroughTheirCommandAndReturnToTheList() throws Exception {
        Phone.choose(menu, "定制网站");
        List sites = Phone.shown(List.class, "定制网站");
        // Google is left out because its row opens a query form instead of a page.
        String[][] expected = {{"新浪新闻", "news"}, {"天气预报", "weather"}, {"股市风云", "stock"}};
        for (String[] site : expected) {
            BrowserCanvas browser = load(sites, site[0]);
            // Custom sites send an empty uri and name their service in the COMMAND value.
            assertTrue(Phone.gateway.lastRequest, Phone.gateway.lastRequest.contains("<uri></uri>")
                && Phone.gateway.lastRequest.contains("<nv n=\"COMMAND\" v=\"" + site[1] + "\"/>"));
            assertEquals(site[0], browser.pageTitle);
            Phone.press(browser, "返回列表");
            assertSame(sites, Phone.current());
        }
    }

    @Test
    public void googleShowsTheSearchResultsForTheKeyword() throws Exception {
        Phone.choose(menu, "定制网站");
        Phone.choose(Phone.shown(List.class, "定制网站"), "Google");
        // Field 1 is the text field; field 0 of this form is the logo image.
        BrowserCanvas browser = query("Google", 1, "天气");
        String sent = Phone.gateway.lastRequest;
        // The keyword goes out as decimal character references, one per character.
        assertTrue(sent, sent.contains("<nv n=\"COMMAND\" v=\"google\"/><nv n=\"keyword\" v=\"&#22825;&#27668;\"/>"));
        assertEquals("Google", browser.pageTitle);
        assertTrue(Phone.text(browser.lines), Phone.text(browser.lines).contains("天气预报"));
        assertEquals(1, Phone.elements(browser).size());
        Phone.press(browser, "返回列表");
        assertEquals("定制网站", Phone.current().getTitle());
    }

    @Test
    public void myDocumentsSendsItsNumber() throws Exception {
        Phone.choose(menu, "我的文档");
        BrowserCanvas browser = query("我的文档", 0, "1001");
        String sent = Phone.gateway.lastRequest;
        assertTrue(sent, sent.contains("<nv n=\"COMMAND\" v=\"mydoc\"/><nv n=\"keyword\" v=\"1001\"/>"));
        assertEquals("文档 1001", browser.pageTitle);
    }

    @Test
    public void helpEntriesLoadTheHelpPages() throws Exception {
        Phone.choose(menu, "系统说明");
        List help = Phone.shown(List.class);
        String[][] expected = {{"使用帮助", "webhelp.htm"}, {"常见问题", "webfaq.htm"}, {"最新下载", "weblatest.htm"}};
        for (String[] entry : expected) {
            BrowserCanvas browser = load(help, entry[0]);
            // Help rows load fixed addresses rather than gateway commands.
            assertEquals("http://www.vendor.example/" + entry[1], browser.url);
            assertEquals(entry[0], browser.pageTitle);
            Phone.press(browser, "返回");
            assertSame(help, Phone.current());
        }
    }
}
