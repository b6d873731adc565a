/*
 * Exercises the 我的收藏 list and its folders through their commands. Bookmarks and folders are added,
 * edited, deleted and reordered, bookmarks are moved between the root and a folder, and refusals
 * come up as alerts. After each action the rows on screen are compared with the entries read
 * straight from the FAVORITE store. In that store a folder is an entry with an empty address, and
 * a bookmark carries its folder's name. Row 0 of the root list is the fixed 最近访问 item, so root
 * entries line up with rows from 1.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class FavoritesTest {

    private MainMenu menu;
    private javax.microedition.lcdui.List favorites;

    @Before
    public void openFavorites() throws Exception {
        menu = Phone.menu();
        Phone.choose(menu, "我的收藏");
        favorites = Phone.shown(javax.microedition.lcdui.List.class, "我的收藏");
    }

    /** Fills the form that the command opens (name, then address when shown) and saves it. */
    private void fill(javax.microedition.lcdui.List list, String command, String name, String url) throws Exception {
        Phone.press(list, command);
        Form form = Phone.shown(BookmarkForm.class);
        ((TextField) form.get(0)).setString(name);
        // Folder forms are filled with a null address, so only the name field is set for them.
        if (url != null) {
            ((TextField) form.get(1)).setString(url);
        }
        Phone.press(form, "保存");
    }

    /**
     * Reads the text of the alert that a refused save or delete puts up.
     */
    private String refusal() throws Exception {
        return Phone.shown(Alert.class).getString();
    }

    /** The store's entries as name|address|folder, in the order the lists show them. */
    private static List<String> stored() {
        // Opens a store handle of its own and closes it before returning; a null from loadEntries
        // gives an empty list.
        SettingsStore store = new SettingsStore("FAVORITE");
        MailEntry[] entries = store.loadEntries();
        store.closeStore();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; entries != null && i < entries.length; i++) {
            rows.add(entries[i].title + "|" + entries[i].url + "|" + entries[i].folder);
        }
        return rows;
    }

    @Test
    public void bookmarksAndFoldersAreAddedEditedAndDeleted() throws Exception {
        // A fresh list holds only 最近访问, and new bookmarks and folders are added after it in the
        // order they are made.
        assertEquals(Arrays.asList("最近访问"), Phone.rows(favorites));
        fill(favorites, "新增收藏", "新闻", "http://news.example/");
        fill(favorites, "新增目录", "工作", null);
        assertEquals(Arrays.asList("最近访问", "新闻", "工作"), Phone.rows(favorites));

        // Row 1 is the first stored entry, and renaming it keeps its address.
        favorites.setSelectedIndex(1, true);
        Phone.press(favorites, "编辑");
        Form edit = Phone.shown(BookmarkForm.class);
        assertEquals("http://news.example/", ((TextField) edit.get(1)).getString());
        ((TextField) edit.get(0)).setString("要闻");
        Phone.press(edit, "保存");
        assertEquals(Arrays.asList("要闻|http://news.example/|", "工作||"), stored());

        // Deleting a bookmark removes its row and its record.
        favorites.setSelectedIndex(1, true);
        Phone.press(favorites, "删除");
        assertEquals(Arrays.asList("最近访问", "工作"), Phone.rows(favorites));
        assertEquals(Arrays.asList("工作||"), stored());
    }

    @Test
    public void emptyNamesAndAddressesAndDuplicateFoldersAreRefused() throws Exception {
        fill(favorites, "新增目录", "工作", null);
        // A second folder of the same name is refused, and so are a name of spaces only, an empty
        // site name and an empty address. Only the first 工作 reaches the store.
        fill(favorites, "新增目录", "工作", null);
        assertEquals("已存在相同名称的目录,请更换目录名!", refusal());
        fill(favorites, "新增目录", " ", null);
        assertEquals("目录名称不能为空!", refusal());
        fill(favorites, "新增收藏", "", "http://a.example/");
        assertEquals("网站名称不能为空!", refusal());
        fill(favorites, "新增收藏", "甲", "");
        assertEquals("网站网址不能为空!", refusal());
        assertEquals(Arrays.asList("工作||"), stored());
    }

    @Test
    public void aSaveThatTheStoreRefusesIsReported() throws Exception {
        fill(favorites, "新增收藏", "新闻", "http://news.example/");
        favorites.setSelectedIndex(1, true);
        Phone.press(favorites, "编辑");
        Form edit = Phone.shown(BookmarkForm.class);
        SettingsStore store = new SettingsStore("FAVORITE");
        // The record behind the open edit form is deleted underneath it, so the save that follows
        // fails.
        store.deleteEntry(store.loadEntries()[0].recordId);
        store.closeStore();
        Phone.press(edit, "保存");
        assertEquals("保存失败", refusal());
    }

    @Test
    public void aFolderHoldsItsBookmarksAndIsKeptWhileNotEmpty() throws Exception {
        // Choosing a folder opens a list titled with its name. A bookmark added there is stored
        // with 工作 as its folder and is listed only inside it.
        fill(favorites, "新增目录", "工作", null);
        Phone.choose(favorites, "工作");
        javax.microedition.lcdui.List folder = Phone.shown(javax.microedition.lcdui.List.class, "工作");
        assertEquals("工作", folder.getTitle());

        fill(folder, "新增收藏", "邮箱", "http://mail.example/");
        assertEquals(Arrays.asList("邮箱"), Phone.rows(folder));
        assertEquals(Arrays.asList("工作||", "邮箱|http://mail.example/|工作"), stored());

        Phone.press(folder, "返回");
        favorites.setSelectedIndex(1, true);
        // A folder that still holds a bookmark can't be deleted, and it stays in the list.
        Phone.press(favorites, "删除");
        assertEquals("该目录下还存在记录,不能直接删除", refusal());
        assertEquals(Arrays.asList("最近访问", "工作"), Phone.rows(favorites));
    }

    @Test
    public void entriesMoveUpAndDownAndBetweenFolders() throws Exception {
        fill(favorites, "新增收藏", "甲", "http://a.example/");
        fill(favorites, "新增收藏", "乙", "http://b.example/");
        fill(favorites, "新增目录", "工作", null);

        // 乙 in row 2 moves up to row 1. A second 上移 leaves it there because row 0 is 最近访问. 下移
        // moves it back, the selection follows it to row 2, and the store order follows the rows.
        favorites.setSelectedIndex(2, true);
        Phone.press(favorites, "上移");
        assertEquals(Arrays.asList("最近访问", "乙", "甲", "工作"), Phone.rows(favorites));
        Phone.press(favorites, "上移");
        assertEquals("row 1 stays below the recent visits", "乙", favorites.getString(1));
        Phone.press(favorites, "下移");
        assertEquals(Arrays.asList("最近访问", "甲", "乙", "工作"), Phone.rows(favorites));
        assertEquals(2, favorites.getSelectedIndex());
        assertEquals(Arrays.asList("甲|http://a.example/|", "乙|http://b.example/|", "工作||"), stored());

        // The folder choice lists 根目录 and then each folder, and choosing 工作 takes the selected 乙
        // out of the root list.
        Phone.press(favorites, "移至目录");
        javax.microedition.lcdui.List dirs = Phone.shown(javax.microedition.lcdui.List.class, "请选择目录");
        assertEquals(Arrays.asList("根目录", "工作"), Phone.rows(dirs));
        Phone.choose(dirs, "工作");
        assertEquals(Arrays.asList("最近访问", "甲", "工作"), Phone.rows(favorites));

        // After 甲 is moved too, the folder lists both in store order, 甲 before 乙, even though 乙
        // was moved first.
        favorites.setSelectedIndex(1, true);
        Phone.press(favorites, "移至目录");
        Phone.choose(Phone.shown(javax.microedition.lcdui.List.class, "请选择目录"), "工作");
        Phone.choose(favorites, "工作");
        javax.microedition.lcdui.List folder = Phone.shown(javax.microedition.lcdui.List.class, "工作");
        assertEquals(Arrays.asList("甲", "乙"), Phone.rows(folder));

        // A folder has no 最近访问 row, so its row 0 can move; 下移 and 上移 swap the two bookmarks.
        folder.setSelectedIndex(0, true);
        Phone.press(folder, "下移");
        assertEquals(Arrays.asList("乙", "甲"), Phone.rows(folder));
        Phone.press(folder, "上移");
        assertEquals(Arrays.asList("甲", "乙"), Phone.rows(folder));

        // Inside a folder the command is labelled 移到目录. Moving 乙 to 根目录 clears its folder, and
        // back at the root it shows before 工作.
        folder.setSelectedIndex(1, true);
        Phone.press(folder, "移到目录");
        Phone.choose(Phone.shown(javax.microedition.lcdui.List.class, "请选择目录"), "根目录");
        assertEquals(Arrays.asList("甲"), Phone.rows(folder));
        Phone.press(folder, "返回");
        assertEquals(Arrays.asList("最近访问", "乙", "工作"), Phone.rows(favorites));
        assertEquals(Arrays.asList("甲|http://a.example/|工作", "乙|http://b.example/|", "工作||"), stored());
    }
}
