/*
 * Builds an HtmlForm directly, without a page, and activates its marks and buttons against Screen,
 * whose request override records the submit as one line of text instead of loading it. Each case
 * compares whole submits: which fields go out after edits, what a later plain submit sends, and
 * how an image button's point is scaled.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Which fields a form sends, and what reset restores. */
public class FormSubmitTest {

    /** Keeps the request that a submit makes instead of loading it. */
    static class Screen extends BrowserCanvas {
        String sent;

        /**
         * Phone.start runs first in the setup, since this constructor takes Phone.display().
         */
        Screen() {
            super(Phone.display());
        }

        /**
         * Writes the method, the url and then each name=value pair in order, separated by spaces;
         * enctype and charset are ignored.
         */
        public void request(String url, String method, String enctype, KeyValue[] pairs, String charset) {
            StringBuilder b = new StringBuilder(method + " " + url);
            for (KeyValue pair : pairs) {
                b.append(' ').append(pair.name).append('=').append(pair.value);
            }
            sent = b.toString();
        }
    }

    private Screen screen;
    private HtmlForm form;

    @Before
    public void form() throws Exception {
        Phone.start();
        screen = new Screen();
        form = new HtmlForm("http://x/go", false, null, null);
    }

    @Test
    public void onlySelectedNamedFieldsAreSentAndResetRestores() throws Exception {
        // The nameless field is never sent, and the go button is sent only by its own press.
        form.addItem(new FormItem(null, "nameless", true));
        FormItem text = new FormItem("q", "默认", true);
        form.addItem(text);
        CheckBox box = new CheckBox("tea", "on", false);
        form.addItem(box);
        RadioButton small = new RadioButton(form, "size", "s", true);
        RadioButton large = new RadioButton(form, "size", "l", false);
        form.addRadioButton(small);
        form.addRadioButton(large);
        ChoiceGroup2 fruit = new ChoiceGroup2("fruit", true);
        fruit.options.addElement(new ChoiceOption(fruit, "苹果", "a", true));
        fruit.options.addElement(new ChoiceOption(fruit, "香蕉", "b", false));
        form.addItem(fruit);
        FormItem go = new FormItem("go", "提交", false);
        form.addItem(go);

        // After q is edited, tea ticked, large picked and 香蕉 added, pressing go sends every named
        // field plus go=提交, with the multiple select giving one pair per chosen option.
        text.setValue("新值");
        new ToggleMark(box, 0).activate(screen, null, null, 0, 0, false);
        new ToggleMark(large, 0).activate(screen, null, null, 0, 0, false);
        ((ChoiceOption) fruit.options.elementAt(1)).setSelected(true);
        new SubmitButton(form, go, null).activate(screen, null, null, 0, 0, false);
        assertEquals("get http://x/go q=新值 tea=on size=l fruit=a fruit=b go=提交", screen.sent);
        // After the press, go is no longer submittable, so it stays out of later submits.
        assertFalse(go.isSubmittable());

        // After a button with no field is activated, a plain form.submit sends the starting values
        // again: q=默认, no tea, size s and only fruit=a.
        new SubmitButton(form, null, null).activate(screen, null, null, 0, 0, false);
        form.submit(screen);
        assertEquals("get http://x/go q=默认 size=s fruit=a", screen.sent);
    }

    @Test
    public void anImageButtonSendsItsPointScaledBackOnlyForItsOwnSubmit() throws Exception {
        FormItem x = new FormItem("pos.x", null, false);
        FormItem y = new FormItem("pos.y", null, false);
        form.addItem(x);
        form.addItem(y);
        SubmitButton button = new SubmitButton(form, x, y);
        // With parameter 50 the tapped point (10,21) goes out doubled, as (20,42).
        button.setParam(50);
        button.activate(screen, null, null, 10, 21, true);
        assertEquals("get http://x/go pos.x=20 pos.y=42", screen.sent);
        // A later plain submit sends neither coordinate, even though x still holds a value.
        form.submit(screen);
        assertEquals("get http://x/go", screen.sent);
        assertTrue(x.getValue() != null);
    }
}
