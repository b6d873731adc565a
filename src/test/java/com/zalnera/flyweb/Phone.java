package com.zalnera.flyweb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Test helper: runs the MIDlet on MicroEmulator headless and works its screens as a user would. */
final class Phone {

    private static nemomail midlet;
    static gateway.Gateway gateway;
    /** A copy of the stand-in's site that tests may add pages to. */
    static java.io.File site;

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM, with every record store deleted first. */
    static synchronized nemomail start() throws Exception {
        if (midlet == null) {
            site = java.nio.file.Files.createTempDirectory("site").toFile();
            copy(new java.io.File("stubs/gateway/site"), site);
            gateway = new gateway.Gateway(site);
            int port = gateway.start(0).getAddress().getPort();
            System.setProperty("flyweb.gateway", "http://127.0.0.1:" + port + "/web/servlet");
            System.setProperty("flyweb.proxy", "http://127.0.0.1:" + port + "/proxy");
            Headless.main(new String[] {"--appclassloader", "system", "com.zalnera.flyweb.nemomail"});
            waitFor(() -> nemomail.instance != null && nemomail.instance.display.getCurrent() != null);
            midlet = nemomail.instance;
        }
        return midlet;
    }

    private static void copy(java.io.File from, java.io.File to) throws java.io.IOException {
        to.mkdirs();
        for (java.io.File f : from.listFiles()) {
            if (f.isDirectory()) {
                copy(f, new java.io.File(to, f.getName()));
            } else {
                java.nio.file.Files.copy(f.toPath(), new java.io.File(to, f.getName()).toPath());
            }
        }
    }

    /** Adds a page to the site that the stand-in serves. */
    static void page(String path, String html) throws Exception {
        start();
        java.io.File file = new java.io.File(site, path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), html.getBytes("UTF-8"));
    }

    /** Waits until the browser has finished loading its page. */
    static void loaded(BrowserCanvas browser) throws Exception {
        waitFor(() -> {
            try {
                return "Done loading".equals(field(browser, "status"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sync();
    }

    /** Types the address into 自输网址 and waits for the page. */
    static BrowserCanvas open(MainMenu menu, String address) throws Exception {
        choose(menu, "自输网址");
        javax.microedition.lcdui.TextBox box = shown(javax.microedition.lcdui.TextBox.class);
        box.setString(address);
        press(box, "确认");
        BrowserCanvas browser = shown(BrowserCanvas.class);
        loaded(browser);
        return browser;
    }

    /** Presses a key of the game action on the browser, as the keypad hands it on. */
    static void key(BrowserCanvas browser, int gameAction) throws Exception {
        browser.keyPressed(browser.getKeyCode(gameAction));
        sync();
    }

    /** Moves the focus with the down key until the element at this index of the page holds it. */
    static void focus(BrowserCanvas browser, int element) throws Exception {
        for (int i = 0; i < 60 && (Integer) field(browser, "segmentIndex") != element; i++) {
            boolean down = (Integer) field(browser, "segmentIndex") < element;
            key(browser, down ? javax.microedition.lcdui.Canvas.DOWN : javax.microedition.lcdui.Canvas.UP);
            browser.paint(javax.microedition.lcdui.Image.createImage(browser.getWidth(), browser.getHeight()).getGraphics());
        }
        org.junit.Assert.assertEquals(element, field(browser, "segmentIndex"));
    }

    /** The page's elements (links, fields, buttons) in focus order. */
    static Vector<?> elements(BrowserCanvas browser) throws Exception {
        return (Vector<?>) field(browser, "segments");
    }

    /** Taps the screen at this point inside a drawn item and waits for the load it starts. */
    static String tap(BrowserCanvas browser, Indicator item, int x, int y) throws Exception {
        String before = gateway.lastRequest;
        browser.pointerPressed(item.posX + x, item.posY + y - (Integer) field(browser, "scrollY"));
        return request(browser, before);
    }

    /** Waits for the load that the last action started, and for what the gateway got. */
    static String request(BrowserCanvas browser, String before) throws Exception {
        waitFor(() -> gateway.lastRequest != before);
        loaded(browser);
        return gateway.lastRequest;
    }

    /** A first start on an empty phone, through the notice form, to the main menu. */
    static MainMenu menu() throws Exception {
        nemomail m = start();
        clearStores();
        m.startApp();
        sync();
        press(shown(javax.microedition.lcdui.Form.class), "继续");
        return shown(MainMenu.class);
    }

    static Display display() {
        try {
            return start().display;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void clearStores() throws Exception {
        start();
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            // screens may leave a store open: close it as often as it was opened
            RecordStore store = RecordStore.openRecordStore(names[i], false);
            while (true) {
                try {
                    store.closeRecordStore();
                } catch (javax.microedition.rms.RecordStoreNotOpenException closed) {
                    break;
                }
            }
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    /** Waits until the screen changes asked for so far have been carried out. */
    static void sync() throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().callSerially(done::countDown);
        if (!done.await(15, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("display events stalled");
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Displayable current() throws Exception {
        return display().getCurrent();
    }

    /** Waits until the display shows a screen of the given class and returns it. */
    static <T> T shown(Class<T> type) throws Exception {
        Display d = display();
        waitFor(() -> type.isInstance(d.getCurrent()));
        return type.cast(d.getCurrent());
    }

    /** Waits until the display shows a screen of the given class with this title. */
    static <T extends Displayable> T shown(Class<T> type, String title) throws Exception {
        Display d = display();
        waitFor(() -> type.isInstance(d.getCurrent()) && title.equals(d.getCurrent().getTitle()));
        return type.cast(d.getCurrent());
    }

    @SuppressWarnings("unchecked")
    static List<Command> commands(Displayable screen) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return new ArrayList<Command>((Vector<Command>) m.invoke(screen));
    }

    static Command command(Displayable screen, String label) throws Exception {
        for (Command c : commands(screen)) {
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Presses the soft key with this label on the screen, as the device hands it to the listener. */
    static void press(Displayable screen, String label) throws Exception {
        Command c = command(screen, label);
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(screen)).commandAction(c, screen);
        sync();
    }

    /** Selects the row with this text on an implicit list and presses select. */
    static void choose(javax.microedition.lcdui.List list, String row) throws Exception {
        list.setSelectedIndex(indexOf(list, row), true);
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(list)).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        sync();
    }

    static int indexOf(javax.microedition.lcdui.List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                return i;
            }
        }
        throw new AssertionError("no row " + row);
    }

    static List<String> rows(javax.microedition.lcdui.List list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        return rows;
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** The words a page's text items draw, in order. */
    static String text(Vector<?> items) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object o : items) {
            if (o instanceof TextElement) {
                b.append(field(o, "text")).append(' ');
            }
        }
        return b.toString();
    }
}
