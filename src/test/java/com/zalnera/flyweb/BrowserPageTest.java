/*
 * Loads pages through the 自输网址 path, most of them registered on the test gateway with Phone.page,
 * and inspects what the browser lays out. It looks at the items in browser.lines with their fonts,
 * styles and positions, at picture blocks and their placeholders, and at how keys, taps and
 * anchors move the focus and the scroll. Values that the browser keeps private are read by name
 * through Phone.field. Pictures finish loading after the page, so checks on them wait on the image
 * cache first.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** 自输网址: what a page shows, and moving about it. */
public class BrowserPageTest {

    private MainMenu menu;

    @Before
    public void start() throws Exception {
        menu = Phone.menu();
    }

    /**
     * Returns the first laid-out text item whose text equals the argument exactly, trailing space
     * included, which is why plain text is looked up as "普通 ". A miss is an assertion failure, so
     * calls such as word(lines, "1.") check that a marker is present.
     */
    private static TextElement word(Vector<?> lines, String text) throws Exception {
        for (Object o : lines) {
            if (o instanceof TextElement && Phone.field(o, "text").equals(text)) {
                return (TextElement) o;
            }
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Counts only ImageBlock items, returning the one at the given position among pictures; n++
     * runs only once instanceof has matched, so other items never advance the count.
     */
    private static ImageBlock picture(Vector<?> lines, int index) {
        int n = 0;
        for (Object o : lines) {
            if (o instanceof ImageBlock && n++ == index) {
                return (ImageBlock) o;
            }
        }
        throw new AssertionError("no picture " + index);
    }

    @Test
    public void aPageShowsItsTitleTextStylesListsHeadingsRuleAndPictures() throws Exception {
        // One page covers a heading, bold, italic, monospace and strike text, an ordered and an
        // unordered list, a rule and a picture with alt text.
        Phone.page("www.example.org/styles.html", "<html><head><title>样式</title></head><body>"
            + "<h1>大标题</h1><p>普通 <b>粗体</b> <i>斜体</i> <tt>等宽</tt> <s>删除</s></p>"
            + "<ol><li>一</li><li>二</li></ol><ul><li>甲</li></ul><hr>"
            + "<img src=\"http://www.flyweb.example/wide.png\" alt=\"横幅\"></body></html>");
        BrowserCanvas browser = Phone.open(menu, "http://www.example.org/styles.html");
        Vector<?> lines = browser.lines;

        assertEquals("样式", browser.pageTitle);
        // h1 maps to the large font size, and b, i and tt map to bold, italic and monospace fonts;
        // s is kept as style 2 on the item rather than in its font.
        assertEquals(Font.SIZE_LARGE, ((Font) Phone.field(word(lines, "大标题"), "font")).getSize());
        assertTrue(((Font) Phone.field(word(lines, "粗体"), "font")).isBold());
        assertTrue(((Font) Phone.field(word(lines, "斜体"), "font")).isItalic());
        assertEquals(Font.FACE_MONOSPACE, ((Font) Phone.field(word(lines, "等宽"), "font")).getFace());
        assertEquals(2, Phone.field(word(lines, "删除"), "style"));
        // The plain run before the bold one keeps a non-bold font.
        assertFalse(((Font) Phone.field(word(lines, "普通 "), "font")).isBold());
        // Ordered items are numbered 1. and 2., the unordered item gets a * marker, and hr shows
        // up as an UnderlineIndicator somewhere in the lines.
        word(lines, "1.");
        word(lines, "2.");
        word(lines, "*");
        boolean rule = false;
        for (Object o : lines) {
            rule |= o instanceof UnderlineIndicator;
        }
        assertTrue(rule);

        // The picture is stretched to the screen width and its thickness is scaled as
        // 60*width/300, so a 240-wide screen gives 48 and a 176-wide one gives 10560/300, which is
        // 35.
        ImageBlock wide = picture(lines, 0);
        assertEquals(browser.getWidth(), wide.getLength());
        assertEquals(60 * browser.getWidth() / 300, wide.getThickness());
        // "Done loading" shows before the pictures that follow the text have arrived.
        Phone.waitFor(() -> browser.imageCache.get(wide.src) != null);
        // The image later put in the cache has that same screen width.
        Image drawn = (Image) browser.imageCache.get(wide.src);
        assertEquals(browser.getWidth(), drawn.getWidth());
    }

    @Test
    public void aPictureShowsItsPlaceholderUntilItArrives() throws Exception {
        // The start page's first picture is cached once the page is loaded, so a paint gives
        // 0x2060c0 two pixels inside the block's corner; the mask drops the alpha byte.
        BrowserCanvas browser = Phone.open(menu, "http://www.flyweb.example/");
        ImageBlock logo = picture(browser.lines, 0);
        Image screen = Image.createImage(browser.getWidth(), browser.getHeight());
        int[] pixel = new int[1];

        browser.paint(screen.getGraphics());
        screen.getRGB(pixel, 0, 1, logo.posX + 2, logo.posY + 2, 1, 1);
        assertEquals(0x2060c0, pixel[0] & 0xffffff);

        // Without its cache entry the block is drawn as its placeholder, and the pixel at its left
        // edge is black.
        browser.imageCache.remove(logo.src);
        screen = Image.createImage(browser.getWidth(), browser.getHeight());
        browser.paint(screen.getGraphics());
        screen.getRGB(pixel, 0, 1, logo.posX, logo.posY + 2, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);
    }

    @Test
    public void theKeysMoveTheFocusAndFireFollowsALink() throws Exception {
        // Two UP presses from focus index 2 bring the focus to 0, the news link, which FIRE then
        // follows.
        BrowserCanvas browser = Phone.open(menu, "http://www.flyweb.example/");
        String before = Phone.gateway.lastRequest;
        Phone.focus(browser, 2);
        Phone.key(browser, Canvas.UP);
        Phone.key(browser, Canvas.UP);
        assertEquals(0, Phone.field(browser, "segmentIndex"));
        Phone.key(browser, Canvas.FIRE);
        Phone.request(browser, before);
        assertEquals("http://www.flyweb.example/news.html", browser.url);
        assertEquals("今日新闻", browser.pageTitle);
    }

    @Test
    public void aLinkToAnAnchorScrollsToIt() throws Exception {
        // Forty paragraphs push the anchor below the first screen, and the page's first link
        // points at #end.
        StringBuilder html = new StringBuilder("<html><head><title>长页</title></head><body><a href=\"#end\">到底部</a>");
        for (int i = 0; i < 40; i++) {
            html.append("<p>第").append(i).append("行</p>");
        }
        Phone.page("www.example.org/long.html", html.append("<a name=\"end\">底部</a></body></html>").toString());
        BrowserCanvas browser = Phone.open(menu, "http://www.example.org/long.html");
        // The page opens scrolled to the top.
        assertEquals(0, Phone.field(browser, "scrollY"));
        String before = Phone.gateway.lastRequest;
        Phone.key(browser, Canvas.FIRE);
        Phone.request(browser, before);
        // Following #end makes a request for the same page with the fragment kept in the address.
        assertEquals("http://www.example.org/long.html#end", browser.url);
        int y = word(browser.lines, "底部").posY;
        assertTrue(y > browser.getHeight());
        // The view is then scrolled so that the anchor sits one pixel from the top, give or take 5
        // pixels; anchorOffsets is printed if this fails.
        assertEquals(Phone.field(browser, "anchorOffsets").toString(), y - 1, (int) (Integer) Phone.field(browser, "scrollY"), 5);
    }

    @Test
    public void anImageMapFollowsTheAreaClicked() throws Exception {
        // The map holds the square 0..19 and a circle of radius 8 around (30,10). The point (31,9)
        // is outside the square and about 1.4 from the circle's centre, so right.html opens.
        Phone.page("www.example.org/map.html", "<html><head><title>地图</title></head><body>"
            + "<map name=\"m\"><area shape=\"rect\" coords=\"0,0,19,19\" href=\"left.html\">"
            + "<area shape=\"circle\" coords=\"30,10,8\" href=\"right.html\"></map>"
            + "<img src=\"http://www.flyweb.example/logo.png\" usemap=\"#m\"></body></html>");
        Phone.page("www.example.org/right.html", "<html><head><title>右边</title></head><body>右</body></html>");
        BrowserCanvas browser = Phone.open(menu, "http://www.example.org/map.html");
        Phone.tap(browser, picture(browser.lines, 0), 31, 9);
        assertEquals("右边", browser.pageTitle);
    }

    @Test
    public void anIsmapPictureInALinkSendsThePointClicked() throws Exception {
        // An ismap picture inside a link adds the tap point as a query, so (12,7) on news.html
        // loads news.html?12,7, and that page echoes it.
        Phone.page("www.example.org/ismap.html", "<html><head><title>点图</title></head><body>"
            + "<a href=\"http://www.flyweb.example/news.html\"><img src=\"http://www.flyweb.example/logo.png\" ismap></a>"
            + "</body></html>");
        BrowserCanvas browser = Phone.open(menu, "http://www.example.org/ismap.html");
        Phone.tap(browser, picture(browser.lines, 0), 12, 7);
        assertEquals("http://www.flyweb.example/news.html?12,7", browser.url);
        assertTrue(Phone.text(browser.lines).contains("12,7"));
    }

    @Test
    public void aFullsizePictureShowsAloneAndScrollsSideways() throws Exception {
        // A fullsize: link loads the picture alone as the page's only line, at its own width of
        // 300, and caches it under the prefixed address.
        Phone.page("www.example.org/full.html", "<html><head><title>大图</title></head><body>"
            + "<a href=\"fullsize:http://www.flyweb.example/wide.png\">看大图</a></body></html>");
        BrowserCanvas browser = Phone.open(menu, "http://www.example.org/full.html");
        String before = Phone.gateway.lastRequest;
        Phone.key(browser, Canvas.FIRE);
        Phone.request(browser, before);
        // The picture arrives after the page, so the cache is polled until it holds an entry.
        Phone.waitFor(() -> browser.imageCache != null && !browser.imageCache.isEmpty());
        assertEquals(1, browser.lines.size());
        assertEquals(300, ((ImageBlock) browser.lines.elementAt(0)).getLength());
        assertNotNull(browser.imageCache.get("fullsize:http://www.flyweb.example/wide.png"));
        // 300 is wider than the screen, so sideways scrolling is on. RIGHT goes to the far edge,
        // 300 minus the screen width, and LEFT goes back to 0.
        assertTrue(browser.horizontalScroll);
        Phone.key(browser, Canvas.RIGHT);
        assertEquals(300 - browser.getWidth(), Phone.field(browser, "scrollX"));
        Phone.key(browser, Canvas.LEFT);
        assertEquals(0, Phone.field(browser, "scrollX"));
    }
}
