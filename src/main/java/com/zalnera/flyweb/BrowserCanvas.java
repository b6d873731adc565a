/*
 * Displays a page as a vector of positioned lines grouped into focusable element ranges, moves
 * focus and scroll position from keys and pointer, keeps a stack of page snapshots for going back,
 * and draws a progress bar while a page loads. Each request goes through startRequest. It may push
 * a snapshot of the current page, then resets the page and creates fresh line, element, image,
 * anchor, command and metadata containers. These are stored in fields and also passed to a
 * PageLoader, which runs on its own thread. paintContent reads those same containers and, on every
 * paint, recomputes topIndex and atBottom, which the scrolling methods then rely on. showStatus
 * updates the bar and turns a throwable into an alert; if the canvas is hidden, the alert waits
 * until showNotify.
 */
package com.zalnera.flyweb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are volatile because the loader thread started in startRequest gets this canvas.
 * Volatile makes each write visible to the event and paint threads.
 */
public class BrowserCanvas extends Canvas {

    public static String loadingText = "装载文本...";
    /**
     * Current page URL, used to rebuild fragment links and to reload or snapshot the page.
     */
    volatile String url = null;
    volatile String gatewayUrl = null;
    volatile String secureGatewayUrl = null;
    volatile boolean colorScreen;
    volatile int numColors;
    volatile String platformTag;
    volatile String locale;
    volatile String pageTitle = null;
    volatile Hashtable imageCache = null;
    volatile boolean showImages = true;
    volatile byte layoutMode = 1;
    volatile String sessionId = null;
    volatile String referrer = null;
    volatile int screenWidth;
    /**
     * Bottom edge of the content area. While loading it is the screen height minus the bar and
     * bottomPad. paintContent widens it to the full screen height once the status is "Done
     * loading".
     */
    volatile int contentBottom;
    volatile int screenHeight;
    volatile String clientId = null;
    volatile String custVer;
    /**
     * Set by each paint. When true, the last line already fits in the view, so forward page
     * scrolling stops.
     */
    volatile boolean atBottom = true;
    volatile Font font = Font.getDefaultFont();
    volatile boolean horizontalScroll = false;
    volatile int contentWidth = 0;
    volatile int contentHeight = 0;
    volatile byte deviceType = 0;
    volatile boolean richColor = false;
    volatile boolean useProxy;
    /**
     * Limit chosen by setCacheLimit. showStatus also reads it to decide whether an IOException
     * after partial progress is reported.
     */
    volatile int maxSize = 0;
    /**
     * Set by the constructor for a few screen and platform combinations, otherwise 0.
     * setCacheLimit falls back to it.
     */
    private int defaultCache = 0;
    private Display display;
    /**
     * URL saved by rememberUrl. It is handed to the next PageLoader and then cleared, and a
     * fragment link also clears it.
     */
    private String pendingUrl = null;
    private int scrollY = 0;
    private int scrollX = 0;
    /**
     * Index in lines of the first visible line. It is kept between paints as the starting point
     * for the next search, and paint leaves it just past the last line it examined.
     */
    private int topIndex = 0;
    /**
     * Index in segments of the focused element.
     */
    private int segmentIndex = 0;
    /**
     * Indicator objects with posX, posY, thickness and length in content coordinates; elements
     * refer to them by index.
     */
    public Vector lines = null;
    /**
     * Element objects, each covering lines getIndex() to getIndex()+getCount()-1.
     */
    private Vector segments = null;
    private Vector images = null;
    Vector pageCommands;
    Hashtable pageMeta;
    /**
     * Maps an anchor name to an Integer vertical offset, read by scrollToAnchorName.
     */
    private Hashtable anchorOffsets = null;
    /**
     * Tells the next paint to move focus to the element that holds the top visible line.
     */
    private boolean needRedraw = false;
    /**
     * One-shot flag that makes the next paint's line search move only forward from topIndex.
     */
    private boolean scrollToAnchor = false;
    private PageLoader loader = null;
    private ErrorCallback listener = null;
    /**
     * Extra space below the progress bar on some screens; 0 unless the constructor sets it.
     */
    private int bottomPad;
    /**
     * Last pointer position, so pointerDragged can scroll by the movement since the previous
     * event.
     */
    private int pointerY;
    private int pointerX;
    private Alert errorAlert = new Alert("错误:", null, null, AlertType.ERROR);
    /**
     * Error text held until showNotify because the canvas was not visible when the error came.
     */
    private String pendingError = null;
    static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Small font height plus 2, leaving room for the bar's one-pixel border.
     */
    private static final int barHeight = smallFont.getHeight() + 2;
    private volatile int progress;
    private volatile String status;
    /**
     * History snapshots. stackTop is the next free slot, so pageStack[stackTop-1] is the most
     * recent entry.
     */
    private PageData[] pageStack;
    private int stackTop;
    /**
     * Limit on how many history entries may keep cached page content. historyCount counts the
     * entries that currently do.
     */
    private int maxHistory;
    private int historyCount;
    private Command extraCommand;
    /**
     * Offscreen buffer, created only when the constructor decides the platform needs it. paint
     * draws through it when it is non-null.
     */
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    public Command backCommand = new Command("返回", Command.OK, 2);

    private void loadClientId() {
        SettingsStore store = new SettingsStore("clientID");
        clientId = store.readText();
        store.closeStore();
    }

    public void loadCustVer() {
        SettingsStore store = new SettingsStore("CustVer");
        custVer = store.readText();
        store.closeStore();
    }

    /**
     * The canvas starts with no page and no history stack. resizeHistory must be called before
     * anything is pushed.
     */
    public BrowserCanvas(Display display) {
        errorAlert.setTimeout(Alert.FOREVER);
        this.display = display;
        colorScreen = display.isColor();
        numColors = display.numColors();
        String platform = System.getProperty("microedition.platform");
        platformTag = "LY";
        locale = System.getProperty("microedition.locale");
        // A five-character locale is widened into a weighted list. For example "zh-CN" becomes
        // "zh-CN, zh;q=0.5".
        if (locale != null && locale.length() == 5) {
            locale = new StringBuffer().append(locale).append(", ").append(locale.substring(0, 2)).append(";q=0.5").toString();
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        // per-device layout tweaks chosen from screen size, colours and platform
        if (platform != null) {
            if ((screenWidth == 128 && screenHeight == 96) && platform.startsWith("Nokia")) {
                deviceType = 5;
                defaultCache = 30000;
            } else if (screenWidth == 96 && (screenHeight == 54 || screenHeight == 55 || screenHeight == 52) && (display.numColors() == 2 && platform.equals("j2me") || platform.startsWith("Nokia"))) {
                deviceType = 6;
                defaultCache = 30000;
            } else if ((screenWidth == 132 && screenHeight == 144 && numColors == 65536 || screenWidth == 120 && screenHeight == 96 && display.numColors() == 4096) && platform.equals("j2me")) {
                defaultCache = 80000;
            } else if (screenWidth == 160 && screenHeight == 142 && platform.equals("j2me")) {
                deviceType = 4;
            }
            // Only this branch sets maxSize. On the other branches maxSize stays 0 until
            // setCacheLimit is called.
            setCacheLimit(defaultCache);
        } else if (screenWidth == 111 && screenHeight == 100 && numColors == 4 || (screenWidth == 120 && screenHeight == 160 && display.numColors() == 256 && colorScreen) || (screenWidth == 130 && screenHeight == 130 && numColors == 65536 && colorScreen) || (screenWidth == 208 && screenHeight == 218 && numColors == 65536 && colorScreen) || (screenWidth == 119 && screenHeight == 64 && numColors == 2)) {
            bottomPad = 10;
            if (screenWidth == 130) {
                bottomPad = 14;
            } else if (screenWidth == 208) {
                bottomPad = 5;
            }
            deviceType = 1;
        } else if ((screenHeight == 238) && (screenWidth == 240)) {
            deviceType = 2;
        } else if (!((screenWidth == 208) && (numColors == 4096)) && !((screenWidth == 128) && (screenHeight == 127))) {
            deviceType = 3;
        }
        contentBottom = screenHeight - barHeight - bottomPad;
        // richColor is set only if this image creation returns without throwing. Any Throwable
        // leaves it false.
        if (numColors > 16) {
            try {
                Image.createImage(0, 290);
                richColor = true;
            } catch (Throwable _ex) {
            }
        }
        // Content is painted into offscreenImage when the canvas does not double-buffer itself,
        // and also for one specific screen configuration.
        if (!isDoubleBuffered() || screenHeight == 238 && screenWidth == 240 && numColors == 4) {
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        loadClientId();
        loadCustVer();
    }

    /**
     * Zero or a negative size means the per-device default. For example, setCacheLimit(0) on a
     * device with a default of 30000 gives 30000.
     */
    public void setCacheLimit(int size) {
        if (size <= 0) {
            maxSize = defaultCache;
        } else {
            maxSize = size;
        }
    }

    public void setGatewayUrl(String gatewayUrl) {
        this.gatewayUrl = gatewayUrl;
    }

    public void setListener(ErrorCallback callback) {
        listener = callback;
    }

    ErrorCallback getListener() {
        return listener;
    }

    /**
     * A null font is replaced by the default font, so font.getHeight() in the scrolling code
     * always has an object.
     */
    public void setFont(Font font) {
        if (font == null) {
            font = Font.getDefaultFont();
        }
        this.font = font;
    }

    /**
     * Growing keeps entries at the same index. Shrinking keeps the newest size entries below
     * stackTop: for example, stackTop 5 resized to 3 keeps old slots 2..4 and stackTop becomes 3.
     * A size of 0 or less drops all history.
     */
    public synchronized void resizeHistory(int size) {
        if (size <= 0) {
            pageStack = null;
            stackTop = 0;
            // With no history left there is nothing to go back to, so the extra command is
            // withdrawn.
            if (extraCommand != null) {
                removeCommand(extraCommand);
            }
        } else if (pageStack == null) {
            pageStack = new PageData[size];
        } else if (size != pageStack.length) {
            PageData[] resized = new PageData[size];
            if (size > pageStack.length) {
                System.arraycopy(pageStack, 0, resized, 0, pageStack.length);
            } else {
                int from = Math.max(0, stackTop - size);
                System.arraycopy(pageStack, from, resized, 0, size);
                // from slots were dropped off the bottom. For example, stackTop 5 with size 3
                // gives from 2, so stackTop becomes 3.
                stackTop -= from;
            }
            pageStack = resized;
        }
    }

    /**
     * If more entries hold cached content than the new limit allows, content is cleared from the
     * lowest slots first. The entries themselves stay in place. For example, historyCount 4 with a
     * limit of 2 clears the first two cached entries and leaves historyCount at 2.
     */
    public synchronized void setHistoryLimit(int limit) {
        maxHistory = limit;
        if (historyCount > maxHistory && pageStack != null) {
            for (int i = 0; i < pageStack.length; i++) {
                if (pageStack[i] != null && pageStack[i].lines != null) {
                    pageStack[i].clear();
                    if (--historyCount <= maxHistory) {
                        return;
                    }
                }
            }

        }
    }

    /**
     * Calls clear on every entry but leaves the entries and stackTop in place. navigateHistory
     * then finds no cached lines and fetches the page again.
     */
    public synchronized void clearHistory() {
        if (pageStack != null) {
            for (int i = pageStack.length - 1; i >= 0; i--) {
                if (pageStack[i] != null) {
                    pageStack[i].clear();
                }
            }

            historyCount = 0;
        }
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
    }

    /**
     * Moves focus one element up or down and scrolls a page when the next element is not in view.
     * ArrayIndexOutOfBoundsException is caught and ignored, leaving any state changed so far.
     */
    public void pageMove(boolean forward) {
        try {
            if (forward) {
                // With no elements, or focus on the last one, DOWN only scrolls, and does so only
                // while atBottom is false.
                if (segments == null || segmentIndex >= segments.size() - 1) {
                    if (!atBottom) {
                        scrollForward();
                        repaint(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    Element element = (Element) segments.elementAt(segmentIndex);
                    Indicator indicator = (Indicator) lines.elementAt((element.getIndex() + element.getCount()) - 1);
                    // The focused element ends more than one font height above the view bottom, so
                    // focus advances. If the new element's first line starts below the view, the
                    // page also scrolls.
                    if (indicator.posY + indicator.getThickness() < (scrollY + contentBottom) - font.getHeight()) {
                        segmentIndex++;
                        if (((Indicator) lines.elementAt(((Element) segments.elementAt(segmentIndex)).getIndex())).posY >= scrollY + contentBottom && !atBottom) {
                            scrollForward();
                        }
                        repaint(0, 0, screenWidth, screenHeight);
                    } else if (((Indicator) lines.elementAt(((Element) segments.elementAt(segmentIndex + 1)).getIndex())).posY < scrollY + contentBottom) {
                        segmentIndex++;
                        repaint(0, 0, screenWidth, screenHeight);
                    } else if (!atBottom) {
                        scrollForward();
                        repaint(0, 0, screenWidth, screenHeight);
                    }
                }
            } else if (segments == null || segmentIndex <= 0 || segmentIndex >= segments.size()) {
                if (scrollY > 0) {
                    scrollBack();
                    repaint(0, 0, screenWidth, screenHeight);
                }
            } else {
                // The focused element starts above the view top, so it scrolls back a page and
                // keeps the focus.
                if (((Indicator) lines.elementAt(((Element) segments.elementAt(segmentIndex)).getIndex())).posY < scrollY) {
                    scrollBack();
                } else {
                    // Focus moves to the previous element. If that element lies wholly above the
                    // view, the page scrolls back. If it is still above after one page, focus
                    // returns to the element it came from.
                    Element element = (Element) segments.elementAt(--segmentIndex);
                    Indicator indicator = (Indicator) lines.elementAt((element.getIndex() + element.getCount()) - 1);
                    if (indicator.posY + indicator.getThickness() <= scrollY && scrollY > 0) {
                        scrollBack();
                        if (indicator.posY + indicator.getThickness() <= scrollY) {
                            segmentIndex++;
                        }
                    }
                }
                repaint(0, 0, screenWidth, screenHeight);
            }
        } catch (ArrayIndexOutOfBoundsException _ex) {
        }
    }

    /**
     * needRedraw makes the next paint move focus to the element at the new top.
     */
    public void scrollToTop() {
        if (scrollY != 0) {
            scrollY = 0;
            needRedraw = true;
            repaint(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Positions the view so the last contentBottom pixels of content are shown, and refocuses on
     * the next paint.
     */
    public void scrollToBottom() {
        scrollY = contentHeight - contentBottom;
        needRedraw = true;
        repaint(0, 0, screenWidth, screenHeight);
    }

    /**
     * Clamps the offset to the range 0 to contentHeight and repaints only when the offset changes.
     * For example, scrollY 10 with dy -15 gives 0.
     */
    public void scrollBy(int dy) {
        if (scrollY + dy <= 0) {
            if (scrollY != 0) {
                scrollY = 0;
                repaint(0, 0, screenWidth, screenHeight);
            }
        } else if (scrollY + dy >= contentHeight) {
            if (scrollY != contentHeight) {
                scrollY = contentHeight;
                repaint(0, 0, screenWidth, screenHeight);
            }
        } else if (dy != 0) {
            scrollY += dy;
            repaint(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Scrolls by one page without changing focus. needRedraw then lets the next paint refocus on
     * the top element.
     */
    public void jumpPage(boolean forward) {
        if (forward) {
            if (!atBottom) {
                scrollForward();
                needRedraw = true;
                repaint(0, 0, screenWidth, screenHeight);
            }
        } else if (scrollY > 0) {
            scrollBack();
            needRedraw = true;
            repaint(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Has no effect unless horizontalScroll is set. The offset is clamped to 0 to
     * contentWidth-screenWidth. For example, with contentWidth 300, a 128-pixel screen, scrollX
     * 150 and dx 40, the result is 172. While contentWidth is 0 there is no upper bound.
     */
    public void scrollHorizontal(int dx) {
        if (horizontalScroll) {
            if (scrollX + dx <= 0) {
                scrollX = 0;
            } else if (contentWidth > 0 && scrollX + dx >= contentWidth - screenWidth) {
                if (contentWidth > screenWidth) {
                    scrollX = contentWidth - screenWidth;
                }
            } else {
                scrollX += dx;
            }
            repaint(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Activates the focused element with zero offsets and false, whereas pointerPressed passes the
     * tap offset within the line and true.
     */
    public void activateLink() {
        try {
            if (segments != null && segmentIndex >= 0 && segmentIndex < segments.size()) {
                ((Element) segments.elementAt(segmentIndex)).activate(this, display, this, 0, 0, false);
                repaint(0, 0, screenWidth, screenHeight);
            }
        } catch (ArrayIndexOutOfBoundsException _ex) {
        }
    }

    protected void keyPressed(int key) {
        try {
            switch (getGameAction(key)) {
                case UP:
                    pageMove(false);
                    break;
                case DOWN:
                    pageMove(true);
                    break;
                case LEFT:
                    if (horizontalScroll) {
                        // Horizontal mode pans by a screen width minus 8 pixels, so 8 pixels of
                        // the old view stay visible.
                        scrollHorizontal(8 - screenWidth);
                    } else {
                        jumpPage(false);
                    }
                    break;
                case RIGHT:
                    if (horizontalScroll) {
                        scrollHorizontal(screenWidth - 8);
                    } else {
                        jumpPage(true);
                    }
                    break;
                case FIRE:
                    activateLink();
                    break;
                case GAME_A:
                    if (horizontalScroll) {
                        scrollHorizontal(1);
                    } else {
                        scrollToTop();
                    }
                    break;
                case GAME_B:
                    if (horizontalScroll) {
                        scrollHorizontal(-1);
                    } else {
                        scrollToBottom();
                    }
                    break;
                case GAME_C:
                    // GAME_C and GAME_D scroll by a single pixel.
                    scrollBy(1);
                    break;
                case GAME_D:
                    scrollBy(-1);
                    break;
                default:
                    // Keys without a game action use raw codes: 10 activates, 116 or 84 (the
                    // character codes of t and T) goes to the top, and 98 or 66 (b and B) goes to
                    // the bottom.
                    if (key == 10) {
                        activateLink();
                    } else if (key == 116 || key == 84) {
                        scrollToTop();
                    } else if (key == 98 || key == 66) {
                        scrollToBottom();
                    }
                    break;
            }
        } catch (OutOfMemoryError _ex) {
        }
    }

    /**
     * Holding a key repeats the same action as a press.
     */
    protected void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * An unknown name, or a page with no anchors, leaves the view unchanged. A match sets
     * scrollToAnchor so the next paint searches forward from the current topIndex.
     */
    void scrollToAnchorName(String name) {
        if (anchorOffsets != null && !anchorOffsets.isEmpty()) {
            Integer offset = (Integer) anchorOffsets.get(name);
            if (offset != null) {
                scrollY = offset;
                scrollToAnchor = true;
                needRedraw = true;
                repaint(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Saves the current URL so the next startRequest passes it to its PageLoader.
     */
    void rememberUrl() {
        pendingUrl = url;
    }

    /**
     * Cancels and drops any running loader. The status is set to the same literal that
     * paintContent and showStatus compare by reference; string literals are interned, so those
     * comparisons match.
     */
    public void finishLoading() {
        if (loader != null) {
            loader.cancel();
            loader = null;
            System.gc();
        }
        status = "Done loading";
        repaint(0, 0, screenWidth, screenHeight);
    }

    /**
     * Drops all content of the current page and removes its commands. Restoring contentBottom
     * leaves room for the bar again because the status now reads as still loading.
     */
    public synchronized void reset() {
        finishLoading();
        lines = null;
        segments = null;
        images = null;
        removeCommands(pageCommands);
        pageCommands = null;
        pageMeta = null;
        anchorOffsets = null;
        imageCache = null;
        pageTitle = null;
        atBottom = true;
        contentHeight = 0;
        horizontalScroll = false;
        status = "正在连接服务器...";
        progress = 0;
        contentBottom = screenHeight - barHeight - bottomPad;
        System.gc();
    }

    public void load(String url) {
        loadUrl(url, false);
    }

    /**
     * A link starting with '#' only replaces or appends the fragment of url, with no request and
     * no scrolling here. For example, "page#a" with "#b" becomes "page#b". Any other link,
     * including an empty one, starts a request that is pushed onto history.
     */
    public void loadUrl(String link, boolean noCache) {
        if (link.length() > 0 && link.charAt(0) == '#') {
            pendingUrl = null;
            int i = url.indexOf('#');
            if (i != -1) {
                url = new StringBuffer().append(url.substring(0, i)).append(link).toString();
            } else {
                url = new StringBuffer().append(url).append(link).toString();
            }
        } else {
            startRequest(link, null, null, null, null, noCache, true);
        }
    }

    /**
     * Returns the focused element's label, with a fragment label expanded against url as in
     * loadUrl. It returns null when nothing is focused, and returns url if the element is not a
     * TextItem or getLabel throws.
     */
    public String resolveLink() {
        String link = null;
        if (segments != null && segmentIndex >= 0 && segmentIndex < segments.size()) {
            try {
                link = ((TextItem) segments.elementAt(segmentIndex)).getLabel(this, 0, 0);
                if (link.length() > 0 && link.charAt(0) == '#') {
                    pendingUrl = null;
                    int i = url.indexOf('#');
                    if (i != -1) {
                        link = new StringBuffer().append(url.substring(0, i)).append(link).toString();
                    } else {
                        link = new StringBuffer().append(url).append(link).toString();
                    }
                }
            } catch (Exception _ex) {
                link = url;
            }
        }
        return link;
    }

    /**
     * Zero reloads the current URL, bypassing the cache and without pushing history. A negative
     * value goes back that many entries. Positive values, and steps deeper than stackTop, do
     * nothing beyond stopping any running load.
     */
    public synchronized void navigateHistory(int steps) {
        finishLoading();
        if (steps == 0) {
            if (url != null) {
                startRequest(url, null, null, null, null, true, false);
            }
        } else if (steps < 0 && stackTop + steps >= 0) {
            // Take the target snapshot before popping. For example, stackTop 3 with steps -1
            // restores slot 2, clears it, and leaves stackTop at 2.
            PageData pagedata = pageStack[stackTop + steps];
            for (int j = 0; j > steps; j--) {
                if (pageStack[--stackTop] != null) {
                    if (pageStack[stackTop].lines != null) {
                        historyCount--;
                    }
                    pageStack[stackTop] = null;
                }
            }

            // After popping, the extra command stays only if an entry remains at stackTop+steps
            // and that entry still has cached lines.
            if (stackTop <= 0) {
                if (extraCommand != null) {
                    removeCommand(extraCommand);
                }
            } else if (pageStack[stackTop + steps] != null) {
                if (pageStack[stackTop + steps].lines == null) {
                    removeCommand(extraCommand);
                }
            } else {
                removeCommand(extraCommand);
            }
            url = pagedata.url;
            lines = pagedata.lines;
            // This snapshot's content was not cached or was cleared, so the page is fetched again
            // without pushing a new history entry.
            if (lines == null) {
                startRequest(url, null, null, null, null, false, false);
            } else {
                segments = pagedata.segments;
                pageTitle = pagedata.pageTitle;
                scrollY = pagedata.scrollY;
                anchorOffsets = pagedata.anchorOffsets;
                imageCache = pagedata.imageCache;
                contentHeight = pagedata.contentHeight;
                scrollX = pagedata.scrollX;
                horizontalScroll = pagedata.horizontalScroll;
                contentWidth = pagedata.contentWidth;
                topIndex = pagedata.topIndex;
                segmentIndex = pagedata.segmentIndex;
                images = pagedata.images;
                status = "Done loading";
                // The current page's commands come off before the restored page's commands go on.
                removeCommands(pageCommands);
                pageCommands = pagedata.pageCommands;
                pageMeta = pagedata.pageMeta;
                addCommands(pageCommands);
                repaint(0, 0, screenWidth, screenHeight);
            }
        }
    }

    public void request(String url, String method, String enctype, KeyValue[] params, String charset) {
        request(url, method, enctype, params, charset, false);
    }

    /**
     * Posts COMMAND, plus keyword when one is given, to the empty URL. For example, keyword null
     * sends a single parameter.
     */
    public void submitForm(String command, String keyword) {
        int count = 1;
        if (keyword != null) {
            count++;
        }
        KeyValue[] params = new KeyValue[count];
        params[0] = new KeyValue("COMMAND", command);
        if (keyword != null) {
            params[1] = new KeyValue("keyword", keyword);
        }
        request("", "POST", null, params, null, false);
    }

    /**
     * A null url or params throws NullPointerException before any state changes.
     */
    public void request(String url, String method, String enctype, KeyValue[] params, String charset, boolean noCache) {
        if (url == null || params == null) {
            throw new NullPointerException();
        } else {
            startRequest(url, method, enctype, params, charset, noCache, true);
            return;
        }
    }

    /**
     * When pushHistory is true and a page is showing, the current page is pushed first. Its
     * content is cached only when maxHistory > 0; otherwise only url and pageTitle are kept.
     * historyCount counts only the entries that hold cached content.
     */
    private synchronized void startRequest(String target, String method, String enctype, KeyValue[] params, String charset, boolean noCache, boolean pushHistory) {
        if (pushHistory && url != null && pageStack != null) {
            // At the limit, content is cleared from the entry maxHistory slots below stackTop, the
            // oldest cached one. For example, maxHistory 2 and stackTop 5 clear slot 3.
            if (historyCount >= maxHistory && historyCount > 0) {
                int i = stackTop - maxHistory;
                if (i >= 0) {
                    pageStack[i].clear();
                }
                historyCount--;
            }
            PageData pagedata = new PageData();
            pagedata.url = url;
            pagedata.pageTitle = pageTitle;
            if (maxHistory > 0) {
                pagedata.lines = lines;
                pagedata.segments = segments;
                pagedata.scrollY = scrollY;
                pagedata.scrollX = scrollX;
                pagedata.horizontalScroll = horizontalScroll;
                pagedata.contentWidth = contentWidth;
                pagedata.topIndex = topIndex;
                pagedata.segmentIndex = segmentIndex;
                pagedata.images = images;
                pagedata.anchorOffsets = anchorOffsets;
                pagedata.imageCache = imageCache;
                pagedata.contentHeight = contentHeight;
                pagedata.pageCommands = pageCommands;
                pagedata.pageMeta = pageMeta;
                if (extraCommand != null) {
                    addCommand(extraCommand);
                }
            } else {
                removeCommand(extraCommand);
            }
            // When the stack is full, everything shifts down one slot, dropping slot 0. For
            // example, with length 3 and stackTop 3, the new entry lands in slot 2.
            if (stackTop >= pageStack.length) {
                PageData[] shifted = new PageData[pageStack.length];
                System.arraycopy(pageStack, 1, shifted, 0, pageStack.length - 1);
                pageStack = shifted;
                stackTop = pageStack.length - 1;
            }
            pageStack[stackTop++] = pagedata;
            if (maxHistory > 0) {
                historyCount++;
            }
        } else if (extraCommand != null) {
            removeCommand(extraCommand);
        }
        // The fresh containers are both stored in fields and passed to the loader, so paint reads
        // the same objects the loader receives.
        reset();
        scrollY = 0;
        scrollX = 0;
        topIndex = 0;
        segmentIndex = 0;
        lines = new Vector();
        segments = new Vector();
        images = new Vector();
        anchorOffsets = new Hashtable();
        removeCommands(pageCommands);
        pageCommands = new Vector();
        pageMeta = new Hashtable();
        loader = new PageLoader(this, target, method, enctype, params, charset, pendingUrl, noCache, lines, segments, images, anchorOffsets, pageCommands, pageMeta);
        // pendingUrl is used once: only the first request after rememberUrl gets it.
        pendingUrl = null;
        // Loading runs on a new thread, so this method returns before any content arrives.
        new Thread(loader).start();
    }

    /**
     * Advances by the content height less one font height, keeping one line of overlap. For
     * example, contentBottom 150, bottomPad 0 and a 15-pixel font give 135. There is no upper
     * clamp; callers check atBottom first.
     */
    private void scrollForward() {
        scrollY += (contentBottom - bottomPad) - font.getHeight();
    }

    private void scrollBack() {
        scrollY -= (contentBottom - bottomPad) - font.getHeight();
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * Hit-tests the tap starting from the focused element. The first miss fixes the search
     * direction: backward for points above or left of a line, forward for points below or right. A
     * later miss in the opposite direction means the tap fell between items, so nothing is
     * activated.
     */
    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (segments != null) {
            try {
                y = scrollY + y;
                Element element = null;
                boolean forward = true;
                boolean directionFixed = false;
                for (int i = segmentIndex; i >= 0 && i < segments.size();) {
                    element = (Element) segments.elementAt(i);
                    int j = element.getIndex();
                    if (directionFixed && !forward) {
                        // Searching backward starts from the element's last line.
                        j = j + element.getCount() - 1;
                    }
                    while (j >= element.getIndex() && j < element.getIndex() + element.getCount()) {
                        Indicator indicator = (Indicator) lines.elementAt(j);
                        if (y < indicator.posY) {
                            if (!directionFixed) {
                                directionFixed = true;
                                forward = false;
                            } else if (forward) {
                                return;
                            }
                            j--;
                        } else if (y > indicator.posY + indicator.getThickness()) {
                            if (!directionFixed) {
                                directionFixed = true;
                                forward = true;
                            } else if (!forward) {
                                return;
                            }
                            j++;
                        } else if (x < indicator.posX) {
                            if (!directionFixed) {
                                directionFixed = true;
                                forward = false;
                            } else if (forward) {
                                return;
                            }
                            j--;
                        } else if (x <= indicator.posX + indicator.getLength()) {
                            // The offsets passed are the tap position relative to the hit line's
                            // top-left corner, in content coordinates.
                            element.activate(this, display, this, x - indicator.posX, y - indicator.posY, true);
                            repaint(0, 0, screenWidth, screenHeight);
                            return;
                        } else {
                            if (!directionFixed) {
                                directionFixed = true;
                                forward = true;
                            } else if (!forward) {
                                return;
                            }
                            j++;
                        }
                    }

                    if (forward) {
                        i++;
                    } else {
                        i--;
                    }
                }

            } catch (OutOfMemoryError _ex) {
                return;
            } catch (ArrayIndexOutOfBoundsException _ex) {
            }
        }
    }

    /**
     * Scrolls vertically and horizontally by the pointer movement since the last press or drag
     * event.
     */
    protected void pointerDragged(int x, int y) {
        if (y != pointerY) {
            scrollBy(y - pointerY);
            pointerY = y;
        }
        if (x != pointerX) {
            scrollHorizontal(x - pointerX);
            pointerX = x;
        }
    }

    private void paintContent(Graphics g) {
        // Once loading is done, the bar is no longer drawn and the content area takes the full
        // screen.
        if (status == "Done loading") {
            contentBottom = screenHeight;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, contentBottom);
        g.setColor(0);
        // Content is skipped when the clip starts at or below contentBottom, as in the bar-only
        // repaint from showStatus, or when there are no lines.
        if (g.getClipY() < contentBottom && lines != null && !lines.isEmpty()) {
            OffsetGraphics offsetg = new OffsetGraphics(g);
            if (scrollY > 0 || scrollX > 0) {
                offsetg.translate(-scrollX, -scrollY);
            }
            boolean reachedTop = false;
            boolean forward = false;
            boolean forwardOnly = false;
            if (topIndex >= lines.size()) {
                topIndex = lines.size() - 1;
            }
            // find the first line visible at the current scroll offset
            do {
                if (topIndex < 0 || topIndex >= lines.size()) {
                    break;
                }
                Indicator indicator = (Indicator) lines.elementAt(topIndex);
                if (forward) {
                    if (indicator.posY + indicator.getThickness() > scrollY) {
                        break;
                    }
                } else if (indicator.posY <= scrollY && indicator.posY + indicator.getThickness() > scrollY) {
                    reachedTop = true;
                } else if (reachedTop) {
                    if (indicator.posX == 0) {
                        forward = true;
                        continue;
                    }
                } else if (indicator.posY + indicator.getThickness() <= scrollY) {
                    if (scrollToAnchor) {
                        forwardOnly = true;
                        topIndex++;
                        continue;
                    }
                    reachedTop = true;
                    if (indicator.posX == 0) {
                        forward = true;
                        continue;
                    }
                }
                if (forward) {
                    topIndex++;
                } else {
                    if (forwardOnly) {
                        break;
                    }
                    topIndex--;
                }
            } while (true);
            scrollToAnchor = false;
            if (topIndex < 0) {
                topIndex = 0;
            } else if (topIndex >= lines.size()) {
                topIndex = lines.size() - 1;
            }
            // Finds the element holding the top line; after a jump that set needRedraw, focus
            // moves to it.
            int i = currentSegmentIndex();
            if (needRedraw) {
                segmentIndex = i;
                needRedraw = false;
            }
            Element drawn = null;
            Element focused = null;
            if (segments != null && segments.size() > 0) {
                focused = (Element) segments.elementAt(segmentIndex);
                drawn = (Element) segments.elementAt(i);
            }
            Indicator last = null;
            boolean belowView = false;
            // Paints every line that starts above the view bottom, highlighted when it lies in the
            // focused element, and draws each element whose range covers it. The loop stops at the
            // second line below the view that starts at x 0, or at the end of lines.
            do {
                if (topIndex >= lines.size()) {
                    break;
                }
                last = (Indicator) lines.elementAt(topIndex);
                if (last.posY < scrollY + contentBottom) {
                    last.paint(offsetg, focused != null && focused.getIndex() <= topIndex && topIndex < focused.getIndex() + focused.getCount());
                    for (; drawn != null && drawn.getIndex() <= topIndex && topIndex < drawn.getIndex() + drawn.getCount(); ) {
                        drawn.draw(offsetg, lines, segmentIndex == i);
                        if (i < segments.size() - 1) {
                            drawn = (Element) segments.elementAt(++i);
                        } else {
                            drawn = null;
                        }
                    }

                } else {
                    if (belowView && last.posX == 0) {
                        break;
                    }
                    belowView = true;
                }
                topIndex++;
            } while (true);
            // True when there are no lines, or when painting ran past the last line and that line
            // ends above the view bottom minus bottomPad.
            atBottom = last == null || topIndex >= lines.size() && last.posY + last.getThickness() <= (scrollY + contentBottom) - bottomPad;
            if (scrollY > 0 || scrollX > 0) {
                offsetg.translate(scrollX, scrollY);
            }
        }
        // While loading, the bar fills in proportion to progress. For example, width 128 at 50
        // percent fills (50*126)/100 = 63 pixels. The text is drawn twice under two clips: white
        // over the filled part and red over the rest.
        if (status != "Done loading") {
            g.setColor(0xffffff);
            g.fillRect(0, (screenHeight - barHeight) - bottomPad, screenWidth, barHeight + bottomPad);
            if (status != null) {
                g.setColor(0);
                g.setStrokeStyle(0);
                g.drawRect(0, (screenHeight - barHeight) - bottomPad, screenWidth - 1, barHeight - 1);
                g.setColor(0xff0000);
                g.setFont(smallFont);
                int percent = progress;
                String text = status;
                int filled = (percent * (screenWidth - 2)) / 100;
                g.fillRect(1, (screenHeight - barHeight - bottomPad) + 1, filled, barHeight - 2);
                if (percent > 0) {
                    g.setColor(0xffffff);
                    g.setClip(1, (screenHeight - barHeight - bottomPad) + 1, filled, barHeight - 2);
                    g.drawString(text, 2, (screenHeight - barHeight - bottomPad) + 1, Graphics.TOP | Graphics.LEFT);
                }
                if (percent < 100) {
                    g.setColor(0xff0000);
                    g.setClip(1 + filled, (screenHeight - barHeight - bottomPad) + 1, (screenWidth - 2) - filled, barHeight - 2);
                    g.drawString(text, 2, (screenHeight - barHeight - bottomPad) + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * With a buffer, the canvas clip is copied so only the requested region is repainted, then the
     * whole buffer is drawn. Any Throwable while painting is dropped.
     */
    protected void paint(Graphics g) {
        try {
            if (offscreenGraphics == null) {
                paintContent(g);
            } else {
                offscreenGraphics.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                paintContent(offscreenGraphics);
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Throwable _ex) {
        }
    }

    private int currentSegmentIndex() {
        int i = segmentIndex;
        if (segments != null && segments.size() > 0 && topIndex < lines.size()) {
            try {
                boolean forward = ((Element) segments.elementAt(i)).getIndex() < topIndex;
                do {
                    Element element = (Element) segments.elementAt(i);
                    int j = element.getIndex();
                    if (j == topIndex) {
                        break;
                    }
                    if (j < topIndex) {
                        for (int k = 1; k < element.getCount(); k++) {
                            if (++j == topIndex) {
                                return i;
                            }
                        }

                        if (forward) {
                            if (i >= segments.size() - 1) {
                                return i;
                            }
                            i++;
                        } else {
                            if (i < segments.size() - 1) {
                                i++;
                            }
                            return i;
                        }
                        continue;
                    }
                    if (!forward && i > 0) {
                        i--;
                        continue;
                    }
                    break;
                } while (true);
                return i;
            } catch (Exception _ex) {
                return i;
            }
        }
        return i;
    }

    void showStatus(String message, int percent, Throwable throwable) {
        errorAlert.setImage(null);
        // A call with the same percent, the same message reference and no throwable changes
        // nothing.
        if (progress != percent || status != message || throwable != null) {
            progress = percent;
            if (throwable != null) {
                message = throwable.getMessage();
                if (message == null) {
                    if (throwable instanceof OutOfMemoryError) {
                        message = "内存不足,页面将进行减化!";
                    } else if (throwable instanceof IOException) {
                        // An IOException with no message is not reported when progress is non-zero
                        // and maxSize is set, but loading still ends.
                        if (percent != 0 && maxSize != 0) {
                            message = null;
                        } else {
                            message = "连接服务器失败,或是所访问页面大小超过手机限制!";
                        }
                    } else {
                        message = throwable.toString();
                    }
                }
                if (message != null) {
                    Image image = null;
                    try {
                        // If the image resource cannot be read, the alert shows no image.
                        image = Image.createImage("/flymail.png");
                    } catch (IOException _ex) {
                    }
                    errorAlert.setImage(image);
                    if (isShown()) {
                        errorAlert.setString(message);
                        display.setCurrent(errorAlert, this);
                    } else {
                        pendingError = message;
                    }
                }
                // Any throwable ends the progress display, whether or not an alert is shown.
                status = "Done loading";
            } else {
                status = message;
            }
            // Repaints only the bar strip, which starts at contentBottom while loading.
            repaint(0, contentBottom, screenWidth, barHeight);
        }
    }

    /**
     * Shows the error saved by showStatus once the canvas becomes visible, and shows it only once.
     */
    protected void showNotify() {
        if (pendingError != null) {
            errorAlert.setString(pendingError);
            pendingError = null;
            display.setCurrent(errorAlert, this);
        }
    }

    /**
     * The history code adds or removes this command depending on whether an earlier page has
     * cached content.
     */
    public void setExtraCommand(Command command) {
        extraCommand = command;
    }

    /**
     * Encodes the UTF-8 bytes of text, falling back to the default charset. A space becomes '+',
     * and digits, letters and . - _ * stay as they are. A byte 10 becomes %0D%0A, and every other
     * byte becomes % plus two lowercase hex digits. For example, é gives "%c3%a9". Null gives "".
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        byte bytes[] = null;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException _ex) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == 32) {
                buffer.append('+');
            } else if (b >= 48 && b <= 57 || b >= 65 && b <= 90 || b >= 97 && b <= 122 || b == 46 || b == 45 || b == 95 || b == 42) {
                buffer.append((char) b);
            } else {
                if (b == 10) {
                    buffer.append("%0D%0A");
                    continue;
                }
                buffer.append('%');
                // A negative byte produces eight hex digits here, of which the last two are kept.
                // A single digit gets a leading 0, so byte 13 becomes "0d".
                String hex = Integer.toHexString(b);
                if (hex.length() < 2) {
                    buffer.append('0');
                } else if (hex.length() > 2) {
                    hex = hex.substring(hex.length() - 2);
                }
                buffer.append(hex);
            }
        }

        return buffer.toString();
    }

    /**
     * Gives the current font's width of a wide character and of "A" as "wide:narrow", for example
     * "12:7".
     */
    public String fontSampleLabel() {
        return new StringBuffer().append(font.stringWidth("\u7E41")).append(":").append(font.stringWidth("A")).toString();
    }

    /**
     * Builds a root resource path, for example "logo" becomes "/logo.png".
     */
    public String imagePath(String name) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("/").append(name).append(".png");
        return buffer.toString();
    }

    public void removeCommands(Vector vector) {
        if (vector != null) {
            for (int i = 0; i < vector.size(); i++) {
                removeCommand((Command) vector.elementAt(i));
            }

        }
    }

    /**
     * Adds the commands in reverse order, from the last element of the vector to the first.
     */
    public void addCommands(Vector vector) {
        if (vector != null) {
            for (int i = vector.size(); i > 0; i--) {
                addCommand((Command) vector.elementAt(i - 1));
            }

        }
    }
}
