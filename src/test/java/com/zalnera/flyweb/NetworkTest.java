/*
 * Checks how the settings form changes requests and what the browser shows when a load fails.
 * Settings are switched off through the 系统设置 form and saved. A page is then opened from the
 * address box, and the gateway's last request and headers are examined. Failures are forced with a
 * missing page, a proxy port nothing listens on, and a gateway URL whose scheme cannot be opened.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Before;
import org.junit.Test;

/** The proxy and picture settings, and what a failed load shows. */
public class NetworkTest {

    private MainMenu menu;

    @Before
    public void start() throws Exception {
        menu = Phone.menu();
    }

    /** Turns the settings' proxy (network 0) or pictures (display 0) off and saves. */
    private void turnOff(int item) throws Exception {
        Phone.choose(menu, "系统设置");
        SettingsForm form = Phone.shown(SettingsForm.class);
        ((ChoiceGroup) form.get(item)).setSelectedIndex(0, false);
        Phone.press(form, "确认");
        Phone.waitFor(() -> Phone.display().getCurrent() == menu);
    }

    @Test
    public void theProxySettingChoosesTheRoute() throws Exception {
        Phone.open(menu, "http://www.flyweb.example/news.html");
        // With the proxy on, requests carry an X-Online-Host header naming the gateway's host and
        // port.
        assertEquals("server.example:8070", Phone.gateway.lastHeaders.getFirst("X-Online-Host"));
        Phone.press(Phone.current(), "回主菜单");

        turnOff(3);
        Phone.open(menu, "http://www.flyweb.example/news.html");
        assertNull(Phone.gateway.lastHeaders.getFirst("X-Online-Host"));
    }

    @Test
    public void withPicturesOffNoneIsAskedFor() throws Exception {
        turnOff(2);
        BrowserCanvas browser = Phone.open(menu, "http://www.flyweb.example/");
        // The request tells the gateway not to send pictures, and the picture's text shows in its
        // place.
        assertTrue(Phone.gateway.lastRequest.contains("images=\"false\""));
        assertTrue(Phone.text(browser.lines).contains("标志"));
        for (Object o : browser.lines) {
            assertFalse(o instanceof ImageBlock);
        }
    }

    @Test
    public void aMissingPageOrAnUnreachableGatewayShowsTheErrorAlert() throws Exception {
        // The link is followed from a page on screen: an error that comes before the browser is
        // shown is handed to showNotify, and MicroEmulator makes the canvas current after that.
        Phone.page("www.example.org/broken.html", "<html><head><title>断</title></head><body>"
            + "<a href=\"http://www.example.org/none.html\">无</a></body></html>");
        BrowserCanvas browser = Phone.open(menu, "http://www.example.org/broken.html");
        Phone.key(browser, Canvas.FIRE);
        Alert alert = Phone.shown(Alert.class);
        assertEquals("错误:", alert.getTitle());
        String missing = alert.getString();

        String proxy = System.getProperty("flyweb.proxy");
        // Binding port 0 and then closing the socket leaves a local port that refuses connections.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("flyweb.proxy", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        closed.close();
        try {
            Phone.display().setCurrent(browser);
            Phone.waitFor(() -> Phone.display().getCurrent() == browser);
            Phone.press(browser, "后退");
            Phone.key(browser, Canvas.FIRE);
            // Passes only when the same alert is back on screen with a message unlike the
            // missing-page one.
            Phone.waitFor(() -> Phone.display().getCurrent() == alert && !missing.equals(alert.getString()));
        } finally {
            // Restored because Phone.start sets flyweb.proxy once per JVM and later tests share
            // it.
            System.setProperty("flyweb.proxy", proxy);
        }
    }

    @Test
    public void aGatewayAddressThatCanNotBeOpenedIsReported() throws Exception {
        BrowserCanvas browser = new BrowserCanvas(Phone.display());
        browser.setGatewayUrl("nothing://127.0.0.1/");
        browser.load("http://www.flyweb.example/");
        Phone.loaded(browser);
        // The failure is kept in pendingError, and the load still reaches the Done loading status
        // that Phone.loaded waits for.
        assertNotNull(Phone.field(browser, "pendingError"));
    }
}
