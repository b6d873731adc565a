/*
 * Checks the main menu's screens through the Phone helper. Before each test, Phone.menu() deletes
 * every record store, restarts the MIDlet and passes the notice form, so each test starts from a
 * first start. The first test opens four menu rows in turn, checks each screen's contents, and
 * presses its back, cancel or exit command, which must bring back the menu itself. The second test
 * fills the Google query with spaces, expects the refusal alert, and exits to the site list.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class MenuScreensTest {

    private MainMenu menu;

    @Before
    public void start() throws Exception {
        menu = Phone.menu();
    }

    @Test
    public void theMenuOpensItsScreensAndTheyReturn() throws Exception {
        Phone.choose(menu, "定制网站");
        List sites = Phone.shown(List.class, "定制网站");
        assertEquals(Arrays.asList("新浪新闻", "Google", "天气预报", "股市风云"), Phone.rows(sites));
        Phone.press(sites, "返回");
        assertEquals(menu, Phone.current());

        Phone.choose(menu, "自输网址");
        TextBox address = Phone.shown(TextBox.class);
        assertEquals("http://", address.getString());
        Phone.press(address, "取消");
        assertEquals(menu, Phone.current());

        Phone.choose(menu, "我的文档");
        Form docs = Phone.shown(Form.class, "我的文档");
        // The cast fails the test if the form's first item is anything other than a TextField.
        assertEquals(TextField.NUMERIC, ((TextField) docs.get(0)).getConstraints());
        Phone.press(docs, "退出");
        assertEquals(menu, Phone.current());

        Phone.choose(menu, "系统说明");
        // This list is found by the menu's own title, not by the row's label.
        List help = Phone.shown(List.class, menu.getTitle());
        assertEquals(Arrays.asList("使用帮助", "常见问题", "最新下载"), Phone.rows(help));
        Phone.press(help, "返回");
        assertEquals(menu, Phone.current());
    }

    @Test
    public void anEmptyQueryIsRefused() throws Exception {
        Phone.choose(menu, "定制网站");
        List sites = Phone.shown(List.class, "定制网站");
        Phone.choose(sites, "Google");
        Form query = Phone.shown(Form.class, "Google");
        assertTrue(query.get(0) instanceof ImageItem);
        ((TextField) query.get(1)).setString("  ");
        Phone.press(query, "查询");
        assertEquals("不能填空哟!", Phone.shown(Alert.class).getString());
        Phone.press(query, "退出");
        // Exit from the query form returns to the site list that opened it, not to the main menu.
        assertEquals(sites, Phone.current());
    }
}
