/*
 * Drives the start page's form with the browser's own keys. Focus is moved to an element by its
 * focus index, and FIRE either opens an editor, toggles a mark or submits. An editor's 确定 or 取消
 * command returns to the browser. The page is opened again before each case, and a submit is
 * checked as the gateway's request text, where each pair is an nv element and non-ASCII values
 * appear as numeric character references.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The start page's form: its fields, as the keys reach them. */
public class BrowserFormTest {

    // the start page's elements in focus order
    private static final int NAME = 2, PASSWORD = 3, TEA = 4, SMALL = 5, LARGE = 6, CITY = 7, NOTE = 8, SUBMIT = 9, RESET = 10, IMAGE = 11;

    private BrowserCanvas browser;

    @Before
    public void openThePage() throws Exception {
        browser = Phone.open(Phone.menu(), "http://www.flyweb.example/");
    }

    /**
     * Focuses a field and fires it, then returns the text editor that opens; callers change its
     * string and close it with 确定 or 取消.
     */
    private TextBox edit(int field) throws Exception {
        Phone.focus(browser, field);
        Phone.key(browser, Canvas.FIRE);
        return Phone.shown(TextBox.class);
    }

    /**
     * Reads the gateway's last request before the press and hands it to Phone.request, whose
     * returned text the callers check.
     */
    private String submit(int button) throws Exception {
        String before = Phone.gateway.lastRequest;
        Phone.focus(browser, button);
        Phone.key(browser, Canvas.FIRE);
        return Phone.request(browser, before);
    }

    @Test
    public void fieldsAreEditedToggledChosenAndSubmitted() throws Exception {
        // The name field opens holding its default 小明, and 确定 writes the new value back and
        // returns to the browser.
        TextBox name = edit(NAME);
        assertEquals("小明", name.getString());
        name.setString("小红");
        Phone.press(name, "确定");
        assertEquals(browser, Phone.current());

        TextBox password = edit(PASSWORD);
        // Masking with PASSWORD checks that one constraint bit whatever other constraint flags are
        // set.
        assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
        password.setString("secret");
        Phone.press(password, "确定");

        // 取消 leaves the note at its default 备注, which is still sent.
        TextBox note = edit(NOTE);
        assertEquals("备注", note.getString());
        Phone.press(note, "取消");

        // The reset case shows tea sent as on by default, so this toggle drops the tea pair from
        // the submit; FIRE on LARGE makes size go out as l.
        Phone.focus(browser, TEA);
        Phone.key(browser, Canvas.FIRE);
        Phone.focus(browser, LARGE);
        Phone.key(browser, Canvas.FIRE);

        // The city list opens with index 1 chosen, and the reset case shows it sends sh; choosing
        // index 0 makes it send bj.
        Phone.focus(browser, CITY);
        Phone.key(browser, Canvas.FIRE);
        List city = Phone.shown(List.class);
        assertEquals(1, city.getSelectedIndex());
        city.setSelectedIndex(0, true);
        Phone.press(city, "确定");

        // The pairs follow element order: 小红 as &#23567;&#32418;, the password, size l, city bj,
        // the untouched note, from=home, which no key here sets, and finally the pressed button's
        // name go with its label 提交.
        String sent = submit(SUBMIT);
        assertTrue(sent, sent.contains("<f method=\"post\">"));
        assertTrue(sent, sent.contains("<nv n=\"who\" v=\"&#23567;&#32418;\"/><nv n=\"pw\" v=\"secret\"/>"
            + "<nv n=\"size\" v=\"l\"/><nv n=\"city\" v=\"bj\"/><nv n=\"note\" v=\"&#22791;&#27880;\"/>"
            + "<nv n=\"from\" v=\"home\"/><nv n=\"go\" v=\"&#25552;&#20132;\"/></f>"));
        // The reply to the post replaces the page, so the address becomes the form's target and
        // the new page echoes the submitted name.
        assertEquals("http://www.flyweb.example/search.html", browser.url);
        assertTrue(Phone.text(browser.lines).contains("who=小红"));
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        // The name is changed and tea unticked before RESET, so the submit after it must carry the
        // defaults 小明, an empty pw, tea on, size s and city sh.
        TextBox name = edit(NAME);
        name.setString("小红");
        Phone.press(name, "确定");
        Phone.focus(browser, TEA);
        Phone.key(browser, Canvas.FIRE);
        Phone.focus(browser, RESET);
        Phone.key(browser, Canvas.FIRE);

        String sent = submit(SUBMIT);
        assertTrue(sent, sent.contains("<nv n=\"who\" v=\"&#23567;&#26126;\"/><nv n=\"pw\" v=\"\"/><nv n=\"tea\" v=\"on\"/><nv n=\"size\" v=\"s\"/><nv n=\"city\" v=\"sh\"/>"));
    }

    @Test
    public void anImageButtonSendsThePointClicked() throws Exception {
        // The element at the image button's focus index gives, through getIndex, the position of
        // its picture in the browser's laid-out lines.
        Element button = (Element) Phone.elements(browser).elementAt(IMAGE);
        Indicator image = (Indicator) browser.lines.elementAt(button.getIndex());
        // low in the picture, level with the row's text, which the tap search passes by
        String sent = Phone.tap(browser, image, 9, 14);
        // The point (9,14) inside the picture comes last as pos.x and pos.y, and no go pair is
        // sent because the submit button was not the one used.
        assertTrue(sent, sent.contains("<nv n=\"pos.x\" v=\"9\"/><nv n=\"pos.y\" v=\"14\"/></f>"));
        assertFalse(sent, sent.contains("n=\"go\""));
    }

    @Test
    public void aMultipleSelectSendsEveryChosenOption() throws Exception {
        // The form has no method, so its submit goes out as get; its select is multiple, with 香蕉
        // chosen from the start.
        Phone.page("www.example.org/multi.html", "<html><head><title>多选</title></head><body>"
            + "<form action=\"http://www.flyweb.example/search.html\"><select name=\"fruit\" multiple>"
            + "<option value=\"a\">苹果<option value=\"b\" selected>香蕉<option value=\"c\">橙子</select>"
            + "<input type=\"submit\"></form></body></html>");
        browser = Phone.open(Phone.menu(), "http://www.example.org/multi.html");
        // The select is the page's first focusable element, so FIRE opens it without moving the
        // focus.
        Phone.key(browser, Canvas.FIRE);
        List fruit = Phone.shown(List.class);
        assertTrue(fruit.isSelected(1));
        // Choosing index 2 adds 橙子 rather than replacing 香蕉, and each chosen option is sent as its
        // own fruit pair, in option order.
        fruit.setSelectedIndex(2, true);
        Phone.press(fruit, "确定");
        // Element 1 is the submit button that follows the select.
        String sent = submit(1);
        assertTrue(sent, sent.contains("<f method=\"get\"><nv n=\"fruit\" v=\"b\"/><nv n=\"fruit\" v=\"c\"/></f>"));
    }
}
