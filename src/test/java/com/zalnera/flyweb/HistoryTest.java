/*
 * Checks the browser's back stack against its cache limit, using four small pages added to the
 * local gateway's site. Each visit pushes the page being left onto pageStack, and only the newest
 * historyCount entries keep their parsed lines. Going back to a cached entry sends no request,
 * while an older entry is fetched again.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** History push and pop with the cache limit. */
public class HistoryTest {

    private BrowserCanvas browser;

    @Before
    public void browser() throws Exception {
        Phone.start();
        for (String page : new String[] {"a", "b", "c", "d"}) {
            Phone.page("www.example.org/" + page + ".html", "<html><head><title>" + page + "</title></head><body>" + page + "</body></html>");
        }
        browser = new BrowserCanvas(Phone.display());
        browser.setGatewayUrl(System.getProperty("flyweb.gateway"));
        // A stack of three entries, unless a test resizes it.
        browser.resizeHistory(3);
        browser.setExtraCommand(new javax.microedition.lcdui.Command("后退", javax.microedition.lcdui.Command.BACK, 1));
    }

    private void visit(String page) throws Exception {
        String before = Phone.gateway.lastRequest;
        browser.load("http://www.example.org/" + page + ".html");
        Phone.request(browser, before);
    }

    private void back(String title, boolean fetched) throws Exception {
        String before = Phone.gateway.lastRequest;
        browser.navigateHistory(-1);
        if (fetched) {
            Phone.request(browser, before);
        } else {
            // assertSame passes only if no new request replaced lastRequest, which shows the page
            // came from the cache.
            assertSame(before, Phone.gateway.lastRequest);
        }
        assertEquals(title, browser.pageTitle);
    }

    @Test
    public void onlyTheNewestPagesUpToTheLimitAreCached() throws Exception {
        browser.setHistoryLimit(2);
        visit("a");
        visit("b");
        visit("c");
        visit("d");
        // After a, b, c, d the stack holds a, b, c with d on screen; with a limit of two only c
        // and b keep their lines.
        PageData[] stack = (PageData[]) Phone.field(browser, "pageStack");
        assertNull(stack[0].lines);
        assertEquals(2, Phone.field(browser, "historyCount"));

        back("c", false);
        back("b", false);
        assertEquals(1, Phone.field(browser, "stackTop"));
        back("a", true);
        assertEquals(0, Phone.field(browser, "stackTop"));
    }

    @Test
    public void aSmallerStackKeepsTheEntriesBelowItsTop() throws Exception {
        browser.setHistoryLimit(2);
        visit("a");
        visit("b");
        visit("c");
        // Shrinking to two still holds a and b, the entries below the top, so both come back from
        // the cache.
        browser.resizeHistory(2);
        back("b", false);
        back("a", false);
    }

    @Test
    public void aFullStackDropsItsOldestAndALowerLimitEmptiesTheCache() throws Exception {
        browser.resizeHistory(10);
        browser.setHistoryLimit(3);
        String[] pages = {"a", "b", "c", "d"};
        for (int i = 0; i < 12; i++) {
            visit(pages[i % 4]);
        }
        // Twelve visits push eleven pages into ten slots, so the first a is dropped and slot 0
        // holds b. Slots 7 to 9 (a, b, c) are the three cached, and slot 6 is not.
        PageData[] stack = (PageData[]) Phone.field(browser, "pageStack");
        assertEquals("http://www.example.org/b.html", stack[0].url);
        assertEquals(10, Phone.field(browser, "stackTop"));
        assertEquals(3, Phone.field(browser, "historyCount"));
        assertNull(stack[6].lines);
        Object cached = stack[9].lines;

        // Lowering the limit to one frees the lines of every entry but the top one, slot 9.
        browser.setHistoryLimit(1);
        assertNull(stack[7].lines);
        assertNull(stack[8].lines);
        back("c", false);
        assertSame(cached, browser.lines);
        back("b", true);
        assertNotSame(cached, browser.lines);
    }
}
