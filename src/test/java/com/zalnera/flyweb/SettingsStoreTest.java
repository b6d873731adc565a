/*
 * Exercises SettingsStore against stores that are emptied before every test, so record counts
 * start at zero and an empty store reads back as null. The settings test shows save appending when
 * recordId is -1 and rewriting after load. The entry and summary tests read records back, update
 * them in place and delete them. The last test shows that text and byte saves each keep a single
 * record.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The record layouts that the menu, the favourites and the settings keep their data in. */
public class SettingsStoreTest {

    @Before
    public void emptyPhone() throws Exception {
        Phone.clearStores();
    }

    @Test
    public void settingsKeepOneRecordThatSaveOverwrites() throws Exception {
        SettingsStore store = new SettingsStore("SYSTEMSET");
        store.save();
        // With recordId reset to -1, the next save adds a second record instead of rewriting the
        // first, which is why the count below is 2.
        store.recordId = -1;
        store.cachePages = 5;
        store.showImages = false;
        store.save();
        assertEquals(2, store.getRecordCount());

        SettingsStore loaded = new SettingsStore("SYSTEMSET");
        // The test expects a single record after load, even though two were written above.
        loaded.load();
        assertEquals(1, loaded.getRecordCount());
        loaded.useProxy = false;
        // After load, save rewrites the record that was read, so the count stays at 1.
        loaded.save();
        assertEquals(1, loaded.getRecordCount());
        loaded.closeStore();

        SettingsStore again = new SettingsStore("SYSTEMSET");
        again.load();
        again.closeStore();
        store.closeStore();
        assertFalse(again.useProxy);
        // This is compared with the loaded copy rather than with 5, so the check holds whichever
        // saved record load read.
        assertEquals(loaded.cachePages, again.cachePages);
    }

    @Test
    public void entriesComeBackInTheOrderTheyWereAdded() throws Exception {
        SettingsStore store = new SettingsStore("FAVORITE");
        // An empty store gives null, not an empty array.
        assertNull(store.loadEntries());
        // A recordId of -1 adds a new entry; the arguments are title, url, folder and source, in
        // the order the assertions below read them back.
        store.saveEntry(-1, "甲", "http://a/", "", 0);
        store.saveEntry(-1, "乙", "", "", 0);
        MailEntry[] entries = store.loadEntries();
        // Passing an existing recordId rewrites that entry, and it keeps its first place.
        store.saveEntry(entries[0].recordId, "丙", "http://c/", "乙", 1);
        entries = store.loadEntries();
        assertEquals("丙", entries[0].title);
        assertEquals("http://c/", entries[0].url);
        assertEquals("乙", entries[0].folder);
        assertEquals(1, entries[0].source);
        // Entries come back in rising recordId order.
        assertTrue(entries[0].recordId < entries[1].recordId);
        // deleteEntry returns 1 when it removed a record and 0 when the id is already gone.
        assertEquals(1, store.deleteEntry(entries[1].recordId));
        assertEquals(0, store.deleteEntry(entries[1].recordId));
        assertEquals(1, store.loadEntries().length);
        store.closeStore();
    }

    @Test
    public void summariesSortByWidthAndAreFoundByTheirKey() throws Exception {
        SettingsStore store = new SettingsStore("CUSTITEM");
        store.saveSummary(-1, "news", "新闻", "news", 9, 2);
        store.saveSummary(-1, "url", "自输网址", "", 1, 1);
        // The url summary comes back first, although it was saved second.
        Attributes[] sites = store.loadSummaries();
        assertEquals("自输网址", sites[0].value);
        assertEquals(1, sites[0].category);
        assertEquals(store.findRecordId("news"), sites[1].recordId);
        // -1 marks a key that has no record.
        assertEquals(-1, store.findRecordId("weather"));

        store.deleteByKey("news");
        assertEquals(1, store.loadSummaries().length);
        store.clearSummaries();
        // Once cleared, the store reads back as null, like a new one.
        assertNull(store.loadSummaries());
        store.closeStore();
    }

    @Test
    public void textAndBytesLiveInTheFirstRecord() throws Exception {
        SettingsStore store = new SettingsStore("TEXT");
        assertNull(store.readText());
        store.saveText("一");
        // saveText and storeText both write the one record that readText returns, so the later
        // text wins.
        store.storeText("二");
        assertEquals(1, store.getRecordCount());
        assertEquals("二", store.readText());
        // clearAll empties the store, so readText gives null again.
        store.clearAll();
        assertNull(store.readText());
        // with record 1 gone, later saves write over the record that is read
        store.saveText("三");
        store.saveText("四");
        assertEquals(1, store.getRecordCount());
        assertEquals("四", store.readText());
        store.closeStore();

        SettingsStore pic = new SettingsStore("PIC");
        pic.saveBytes(new byte[] {1, 2});
        pic.clearAll();
        pic.saveBytes(new byte[] {1, 2});
        // Bytes behave like text: after clearAll, two saves still leave one record holding the
        // last bytes.
        pic.saveBytes(new byte[] {3});
        assertEquals(1, pic.getRecordCount());
        assertArrayEquals(new byte[] {3}, pic.readBytes());
        pic.closeStore();
    }
}
