/*
 * Checks the browser's navigation commands on a start page that is opened before each case. 后退
 * walks the page stack, 停止 ends a load that never gets an answer, and 回主菜单 leaves a recent-visit
 * entry. 加入收藏 writes to the FAVORITE store, and a page-defined command carries the focused link's
 * address. Commands are pressed by their labels. Results are read from the browser's fields, from
 * the gateway's last request and from the stored records.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** 后退, 停止, 回主菜单, 加入收藏 and page commands on the browser. */
public class BrowserNavigationTest {

    private MainMenu menu;
    private BrowserCanvas browser;

    @Before
    public void openTheStartPage() throws Exception {
        menu = Phone.menu();
        browser = Phone.open(menu, "http://www.flyweb.example/");
    }

    /**
     * Focuses a link and fires it, then calls Phone.request with the request seen before the
     * press.
     */
    private void follow(int link) throws Exception {
        String before = Phone.gateway.lastRequest;
        Phone.focus(browser, link);
        Phone.key(browser, Canvas.FIRE);
        Phone.request(browser, before);
    }

    @Test
    public void backShowsCachedPagesWithoutANewRequest() throws Exception {
        // Link 0 of the start page leads to news, and link 0 of news leads back home, so two
        // earlier pages sit on the stack.
        follow(0);
        assertEquals("今日新闻", browser.pageTitle);
        follow(0);
        assertEquals("FlyWeb 首页", browser.pageTitle);
        PageData[] stack = (PageData[]) Phone.field(browser, "pageStack");
        // stack[0] holds the start page as first seen and stack[1] holds news; only the newer
        // entry keeps its laid-out lines.
        assertNull("one cache page by default: the oldest is emptied", stack[0].lines);
        assertNotNull(stack[1].lines);

        // The gateway's last request is compared by identity after 后退, which shows that the news
        // page came back from its cached lines without a new request.
        String before = Phone.gateway.lastRequest;
        Phone.press(browser, "后退");
        assertEquals("今日新闻", browser.pageTitle);
        assertEquals("http://www.flyweb.example/news.html", browser.url);
        assertTrue(Phone.text(browser.lines).contains("手机上网用户"));
        assertSame(before, Phone.gateway.lastRequest);
    }

    @Test
    public void stopEndsALoadThatHangs() throws Exception {
        // The server socket takes a free loopback port with a backlog of 1 and never replies, and
        // flyweb.proxy is pointed at it so the next load hangs.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            String proxy = System.getProperty("flyweb.proxy");
            System.setProperty("flyweb.proxy", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            try {
                // Leaving for the menu and typing the address by hand starts a fresh load through
                // that proxy.
                Phone.press(browser, "回主菜单");
                menu.initBrowser();
                Phone.choose(menu, "自输网址");
                javax.microedition.lcdui.TextBox box = Phone.shown(javax.microedition.lcdui.TextBox.class);
                box.setString("http://www.flyweb.example/");
                Phone.press(box, "确认");
                browser = Phone.shown(BrowserCanvas.class);
                // accept blocks until the browser has connected, so 停止 is pressed while the load
                // is still under way.
                Socket hanging = silent.accept();
                Phone.press(browser, "停止");
                // Stopping sets the status to Done loading, clears the loader and takes the 停止
                // command away.
                assertEquals("Done loading", Phone.field(browser, "status"));
                assertNull(Phone.field(browser, "loader"));
                assertTrue(Phone.commands(browser).stream().noneMatch(c -> c.getLabel().equals("停止")));
                hanging.close();
            } finally {
                // Puts the earlier proxy back so that later cases reach the test gateway again.
                System.setProperty("flyweb.proxy", proxy);
            }
        }
    }

    @Test
    public void homeRecordsThePageThatRecentVisitsOpens() throws Exception {
        // After a visit to news and a return home, 最近访问 reloads news, and 返回列表 then goes back to
        // the favourites list rather than to the menu.
        follow(0);
        Phone.press(browser, "回主菜单");
        assertSame(menu, Phone.current());
        Phone.choose(menu, "我的收藏");
        List favorites = Phone.shown(List.class, "我的收藏");
        String before = Phone.gateway.lastRequest;
        Phone.choose(favorites, "最近访问");
        Phone.request(browser, before);
        assertEquals("http://www.flyweb.example/news.html", browser.url);
        Phone.press(browser, "返回列表");
        assertSame(favorites, Phone.current());
    }

    @Test
    public void theShownPageIsSavedAsABookmark() throws Exception {
        // The bookmark form is filled from the shown page; saving it returns to the browser and
        // stores a root-level entry with an empty folder.
        Phone.press(browser, "加入收藏");
        BookmarkForm form = Phone.shown(BookmarkForm.class);
        Phone.press(form, "保存");
        assertSame(browser, Phone.current());
        SettingsStore store = new SettingsStore("FAVORITE");
        MailEntry[] saved = store.loadEntries();
        store.closeStore();
        assertEquals("FlyWeb 首页", saved[0].title);
        assertEquals("http://www.flyweb.example/", saved[0].url);
        assertEquals("", saved[0].folder);
    }

    @Test
    public void aPageCommandLoadsItsAddressWithTheFocusedLink() throws Exception {
        // The page command 翻译 requests translate.html with the focused news link percent-encoded,
        // in lowercase hex, as u, and the returned page shows that address decoded.
        String before = Phone.gateway.lastRequest;
        Phone.press(browser, "翻译");
        String sent = Phone.request(browser, before);
        assertTrue(sent, sent.contains(">http://www.flyweb.example/translate.html?u=http%3a%2f%2fwww.flyweb.example%2fnews.html</uri>"));
        assertTrue(Phone.text(browser.lines).replace(" ", "").contains("u=http://www.flyweb.example/news.html"));
    }
}
