/*
 * Checks what startApp shows on a phone whose stores are cleared after the midlet is created. With
 * no client id stored, a notice form comes first, then the main menu. Stored ad picture and text
 * appear on a splash BrowserCanvas before the menu. With a client id stored, the splash comes
 * alone, and it appears again after a pause and restart.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class StartTest {

    private nemomail midlet;

    @Before
    public void freshPhone() throws Exception {
        midlet = Phone.start();
        Phone.clearStores();
    }

    /**
     * Reads the bundled flymail.png resource into a byte array one byte at a time; a missing
     * resource makes getResourceAsStream return null and the first read throw.
     */
    static byte[] picture() throws Exception {
        InputStream in = StartTest.class.getResourceAsStream("/flymail.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void withoutClientIdTheNoticeLeadsToTheMainMenu() throws Exception {
        midlet.startApp();
        Phone.sync();
        Form notice = Phone.shown(Form.class);
        assertEquals("提醒", notice.getTitle());
        // The notice's first item is an image.
        assertTrue(notice.get(0) instanceof javax.microedition.lcdui.ImageItem);

        Phone.press(notice, "继续");
        Phone.shown(MainMenu.class);
    }

    @Test
    public void storedAdContentIsShownOnTheSplashBeforeTheMenu() throws Exception {
        SettingsStore pic = new SettingsStore("PIC");
        pic.saveBytes(picture());
        pic.closeStore();
        SettingsStore text = new SettingsStore("TEXT");
        text.storeText("今日新闻");
        text.closeStore();

        midlet.startApp();
        Phone.sync();
        Phone.press(Phone.shown(Form.class), "继续");
        BrowserCanvas splash = Phone.shown(BrowserCanvas.class);
        // The stored picture becomes the first line and the stored text follows, reading back with
        // a trailing space.
        assertTrue(splash.lines.elementAt(0) instanceof ImageBlock);
        assertEquals("今日新闻 ", Phone.text(splash.lines));
        // The drawn picture is taken from the block's private imageCache under the adImage key.
        Image drawn = (Image) ((java.util.Hashtable) Phone.field(splash.lines.elementAt(0), "imageCache")).get("adImage");
        assertEquals(16, drawn.getWidth());

        Phone.press(splash, "继续");
        Phone.shown(MainMenu.class);
    }

    @Test
    public void aStoredClientIdSkipsTheNotice() throws Exception {
        // A stored clientID record is what lets startApp skip the notice.
        SettingsStore id = new SettingsStore("clientID");
        id.saveText("C42");
        id.closeStore();
        SettingsStore text = new SettingsStore("TEXT");
        text.storeText("广告");
        text.closeStore();

        midlet.startApp();
        Phone.sync();
        BrowserCanvas splash = Phone.shown(BrowserCanvas.class);
        assertEquals("广告 ", Phone.text(splash.lines));

        // paused and resumed after the splash was left
        Phone.press(splash, "继续");
        Phone.shown(MainMenu.class);
        // Pausing and starting again shows the splash once more, not the menu.
        midlet.pauseApp();
        midlet.startApp();
        Phone.sync();
        assertEquals("广告 ", Phone.text(Phone.shown(BrowserCanvas.class).lines));
    }
}
