/*
 * Feeds hand-built tag streams straight into PageLoader's private parseResponse and checks what it
 * leaves in the lines, elements and forms vectors. The tests cover how tag attributes fill known
 * slots and skip others, how font and list tags stack and unwind, how form fields are gathered,
 * and how long text wraps at the screen width. Each test builds its stream with TagStream, calls
 * parse, then reads private fields of the resulting items by reflection.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** The tag stream parse: attribute slots, fonts and lists, forms, line wrapping. */
public class PageParseTest {

    private BrowserCanvas canvas;
    /**
     * Output vectors the loader fills; a test that parses twice appends to the same vectors.
     */
    private Vector<Object> lines = new Vector<Object>();
    private Vector<Object> elements = new Vector<Object>();
    private Vector<Object> forms = new Vector<Object>();

    @Before
    public void canvas() throws Exception {
        Phone.start();
        canvas = new BrowserCanvas(Phone.display());
    }

    private void parse(TagStream page) throws Exception {
        byte[] body = page.body();
        PageLoader loader = new PageLoader(canvas, "http://x/", null, null, null, null, null, false,
            lines, elements, forms, new Hashtable<Object, Object>(), new Vector<Object>(), new Hashtable<Object, Object>());
        Method parse = PageLoader.class.getDeclaredMethod("parseResponse", CountingInputStream.class, HttpConnection.class, int.class);
        parse.setAccessible(true);
        try {
            // The length argument is the whole body, so the parser's declared size matches the
            // bytes given.
            parse.invoke(loader, new CountingInputStream(new ByteArrayInputStream(body), (byte) 0), null, body.length);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so tests catch the parser's own IOException.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Only the TextElement pieces of lines, in drawing order.
     */
    private List<TextElement> words() {
        List<TextElement> words = new ArrayList<TextElement>();
        for (Object o : lines) {
            if (o instanceof TextElement) {
                words.add((TextElement) o);
            }
        }
        return words;
    }

    private static String word(TextElement t) throws Exception {
        return (String) Phone.field(t, "text");
    }

    private static Font font(TextElement t) throws Exception {
        return (Font) Phone.field(t, "font");
    }

    @Test
    public void attributesFillTheirSlotsAndOthersAreReadPast() throws Exception {
        // Slot 0 is the link address. The other slots (a string, an int, a byte, a flag and an int
        // list) must be consumed without derailing the text after the tag. Byte slot 3 set to 1
        // gives the link's words style 1.
        parse(new TagStream().open(4).s(0, "http://x/a").s(5, "不用").i(7, 9).b(3, 1).flag(3).ints(1, 2).end()
            .text("链接").tag(-4).text("后"));
        TextItem link = (TextItem) elements.get(0);
        assertEquals("http://x/a", link.getLabel(canvas, 0, 0));
        TextElement text = words().get(0);
        assertEquals("链接", word(text));
        assertEquals(1, Phone.field(text, "style"));
        assertTrue(font(text).isUnderlined());
        // Text after the closing -4 tag is no longer underlined.
        assertFalse(font(words().get(1)).isUnderlined());

        try {
            // An attribute count of 100 exceeds what the short body holds, so the parse stops with
            // an IOException instead of reading past the end.
            parse(new TagStream().open(22).tag(0).tag(0).tag(0).tag(0).tag(100).end());
            fail("a count past the body's end is refused");
        } catch (IOException e) {
            assertEquals("Invalid attribute count: 100", e.getMessage());
        }
    }

    @Test
    public void fontsAndListsNestAndUnwind() throws Exception {
        // Bold (8) and italic (10) nest. -10 closes italic and leaves bold, -8 closes bold, and
        // the extra -10 with nothing open leaves the base font. Tag 11 makes a large heading, and
        // 9 opens a numbered list whose items (5) get 1. and 2., while the nested list 7 marks its
        // item with an indented asterisk.
        parse(new TagStream().tag(8).tag(10).text("粗斜").tag(-10).text("粗").tag(-8).tag(-10).text("平")
            .tag(11).text("标题").tag(-11).text("正文")
            .tag(9).tag(5).text("一").tag(7).tag(5).text("甲").tag(-7).tag(5).text("二").tag(-9));
        List<TextElement> w = words();
        assertTrue(font(w.get(0)).isBold() && font(w.get(0)).isItalic());
        assertTrue(font(w.get(1)).isBold() && !font(w.get(1)).isItalic());
        assertEquals(canvas.font, font(w.get(2)));
        assertEquals(Font.SIZE_LARGE, font(w.get(3)).getSize());
        assertEquals(canvas.font, font(w.get(4)));
        // Words 0 to 4 are the font checks, so the list markers start at index 5; numbering
        // resumes at 2 after the nested list closes.
        String[] expected = {"1.", "一", "\u00a0\u00a0*", "甲", "2.", "二"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], word(w.get(5 + i)));
        }
    }

    @Test
    public void formsGatherTheirFieldsAndSelectsTheirOptions() throws Exception {
        parse(new TagStream().open(3).s(0, "http://x/post").b(0, 1).end()
            .open(14).s(0, "city").end()
            .open(16).s(0, "bj").end().text("北京").tag(-16)
            .open(16).flag(0).end().text("上海").tag(-16).tag(-14)
            .open(18).s(0, "note").end().text("第一行").text("第二行").tag(-18)
            .open(12).b(1, 7).s(2, "from").s(3, "home").end()
            .open(12).b(1, 2).s(2, "tea").end()
            .tag(-3));
        HtmlForm form = (HtmlForm) forms.get(0);
        assertEquals("post", form.getMethod());
        assertTrue(elements.get(0) instanceof ChoiceScreen);
        ChoiceGroup2 city = (ChoiceGroup2) Phone.field(elements.get(0), "group");
        // The flagged option is selected; with no value string, its value is its text.
        assertEquals("上海", city.getValue());
        assertEquals("上海", city.getDisplayText());
        city.setSelectedIndex(0);
        assertEquals("bj", city.getValue());
        FormItem note = (FormItem) Phone.field(elements.get(1), "item");
        // The textarea's text runs are joined without a separator.
        assertEquals("第一行第二行", note.getValue());
        assertTrue(elements.get(2) instanceof ToggleMark);
        // The second input, with 2 in its byte slot 1, adds no element, so only three are listed.
        assertEquals(3, elements.size());
    }

    @Test
    public void longTextWrapsAtTheScreenWidth() throws Exception {
        // 80 characters, far wider than one line.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("长文");
        }
        parse(new TagStream().open(4).s(0, "http://x/").end().text(text.toString()).tag(-4));
        List<TextElement> w = words();
        assertTrue(w.size() > 2);
        StringBuilder joined = new StringBuilder();
        int y = -1;
        for (TextElement piece : w) {
            joined.append(word(piece));
            assertEquals(2, piece.posX);
            assertTrue(piece.posY > y);
            // Every piece starts at x 2, sits below the previous one and ends inside the screen.
            assertTrue(piece.posX + piece.getLength() < canvas.screenWidth);
            y = piece.posY;
        }
        TextElement first = w.get(0);
        // The first piece is as long as it can be: one more character would reach the screen edge.
        assertTrue(first.posX + font(first).stringWidth(word(first) + "长") >= canvas.screenWidth);
        assertEquals(text.toString(), joined.toString());
        // The link item holds one entry per wrapped piece.
        assertEquals(w.size(), ((TextItem) elements.get(0)).getCount());
    }
}
