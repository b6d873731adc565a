/*
 * Fetches one page through a gateway server on a background thread and lays it out for
 * BrowserCanvas. run writes an XML request, reads a binary reply header, then hands the body to
 * parseResponse, which turns a stream of tag records into render items, interactive items, forms,
 * anchors, commands and variables in the collections given to the constructor, and then reads any
 * images into canvas.imageCache. Layout state (cursorX, lineY, lineHeight, alignment, the font
 * stack and styleFlags) is shared by the add and line helpers and only moves forward. cancel may
 * be called from another thread, and each yield point then checks it and stops. Progress reaches
 * the canvas and its listener through setStatus.
 */
package com.zalnera.flyweb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * One instance serves one load: run clears url, the form fields and several strings as it goes, so
 * a second call would start with url already null.
 */
class PageLoader implements Runnable {
    /**
     * Settings copied from the canvas in the constructor; run sets platformTag, locale, url,
     * formCharset and refUrl to null when it finishes or runs out of memory.
     */
    private String platformTag;
    private String locale;
    private boolean imagesEnabled;
    private int displayWidth;
    private int displayHeight;
    private BrowserCanvas canvas;
    private String url;
    /**
     * The part of the url after '#'. run strips it before sending, appends it to the final URL
     * from a type 0 record, and recordAnchor clears it once the matching anchor has been scrolled
     * to.
     */
    private String fragment;
    private String formMethod;
    private String formEnctype;
    private KeyValue[] formParams;
    private String formCharset;
    private String refUrl;
    private boolean noCache;
    /**
     * Written by cancel on another thread and read at each yield point; volatile so the loading
     * thread sees the change.
     */
    private volatile boolean cancelled = false;
    /**
     * Number of images announced in the reply header; parseResponse creates a fresh
     * canvas.imageCache only when it is above zero.
     */
    private int imageCount = 0;
    /**
     * Last progress value passed to the listener and last status code; setStatus uses them to skip
     * repeated reports, and run uses them to send a final 64 at 100 only if that was not the last
     * call.
     */
    private int lastProgress = 0;
    private int lastState = 1;
    /**
     * Text shown with each status report; run and setStatus replace it as the load moves through
     * its phases.
     */
    private String statusText = "\u6b63\u8fde\u63a5\u79fb\u52a8\u7f51\u7edc...";
    /**
     * Shared with the caller: renderItems holds positioned drawing blocks in layout order, and
     * interactiveItems holds focusable items that refer into renderItems by index.
     */
    private Vector renderItems;
    private Vector interactiveItems;
    private Vector forms;
    private Vector commands;
    private Hashtable variables;
    private Hashtable anchors;
    /**
     * Layout cursor: cursorX is the next free x on the current line and lineY is that line's top.
     * addText starts an empty line at x 2.
     */
    private int cursorX = 0;
    private int lineY = 0;
    private Stack fontStack;
    private Font currentFont;
    /**
     * Bit 1 is set inside a link, bit 2 inside tag 30, and bit 4 when tag 30 opens within a link;
     * each TextElement copies the flags current when it is made.
     */
    private int styleFlags = 0;
    /**
     * Height of the current line; newLine adds it to lineY, and ensureLineHeight only ever raises
     * it.
     */
    private int lineHeight;
    /**
     * Vertical placement on the current line used by alignedY: 1 is top, 2 is centred, any other
     * value is bottom. newLine resets it to 0.
     */
    private byte alignment = 0;
    /**
     * Set by findItemRecordId when it finds a matching summary, and read by addCustomItem right
     * after that call.
     */
    private int foundItemOrder;

    /**
     * Stores the request and the shared collections, and snapshots display, image and font
     * settings from the canvas. The line height starts as the canvas font height, so the first
     * line is one font high until something taller raises it.
     */
    PageLoader(BrowserCanvas canvas, String url, String method, String enctype, KeyValue[] params, String charset, String ref, boolean noCache, Vector renderItems, Vector interactiveItems, Vector forms, Hashtable anchors, Vector commands, Hashtable variables) {
        this.canvas = canvas;
        this.url = url;
        this.formMethod = method;
        this.formEnctype = enctype;
        this.formParams = params;
        this.formCharset = charset;
        this.refUrl = ref;
        this.noCache = noCache;
        this.renderItems = renderItems;
        this.interactiveItems = interactiveItems;
        this.variables = variables;
        this.commands = commands;
        this.forms = forms;
        this.anchors = anchors;
        platformTag = canvas.platformTag;
        locale = canvas.locale;
        imagesEnabled = canvas.showImages;
        displayWidth = canvas.screenWidth;
        displayHeight = canvas.screenHeight;
        currentFont = canvas.font;
        lineHeight = currentFont.getHeight();
    }

    /**
     * Only sets the flag. The loading thread sees it at its next yield check, closes its streams
     * and returns, and setStatus stops reporting from then on.
     */
    void cancel() {
        cancelled = true;
    }

    /**
     * Replaces each %XX whose two following characters parse as hex with that char, so a%20b
     * becomes "a b". A '%' with fewer than two characters after it, or with a pair such as zz, is
     * copied as is. Text with no '%' is returned unchanged without copying, and '+' is left alone.
     */
    static String urlDecode(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '%' && i + 2 < text.length()) {
                try {
                    ch = (char)Integer.parseInt(text.substring(i + 1, i + 3), 16);
                    i += 2;
                } catch (NumberFormatException ne) {
                }
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

    /**
     * Returns the text between JSESSIONID= and the next ';' or the end; 11 is the length of that
     * name with its '='. For "JSESSIONID=ab12; Path=/" the result is ab12. Returns null when the
     * name is absent.
     */
    private String extractSessionId(String header) {
        int start = header.indexOf("JSESSIONID=");
        if (start == -1) {
            return null;
        }
        int end = header.indexOf(';', start);
        if (end == -1) {
            return header.substring(start + 11);
        }
        return header.substring(start + 11, end);
    }

    private boolean isHttps(String address) {
        String lower = address.toLowerCase();
        if (lower.startsWith("ocr:")) {
            lower = lower.substring(4);
        }
        if (lower.startsWith("fullsize:")) {
            lower = lower.substring(9);
        }
        return lower.startsWith("https:");
    }

    /**
     * Each pass of the request loop opens a connection, posts the XML request and reads the reply
     * header. Every exit path closes whatever connection and streams are open. Failures report
     * status 1 with the error, except an unexpected non-IO exception while sending, which returns
     * with no report.
     */
    public void run() {
        HttpConnection conn = null;
        OutputStreamWriter os = null;
        InputStream in = null;
        // The fragment never goes to the server; it is kept to rebuild the final URL and to scroll
        // to the named anchor later.
        int hashIndex = this.url.indexOf('#');
        if (hashIndex >= 0) {
            this.fragment = this.url.substring(hashIndex + 1);
            this.url = this.url.substring(0, hashIndex);
        }
        // pageUrl starts as the requested url and is replaced by a type 0 record. It becomes null
        // once a text body is parsed, which switches image keys from pageUrl to keys read from the
        // stream.
        String pageUrl = this.url;
        int attempt = 0;
        // Each pass sends the request for url; a type 3 record starts the next pass.
        request: while (true) {
        // The connect status is shown only on the first pass, so a pass after a type 3 record does
        // not reset the progress display.
        if (attempt == 0) {
            this.setStatus(1, 0, null);
        }
        // HTTPS pages go to the server in canvas.secureGatewayUrl and all others to
        // canvas.gatewayUrl. The s attribute is sent only when the chosen server itself is HTTPS.
        String server = this.isHttps(this.url) ? this.canvas.secureGatewayUrl : this.canvas.gatewayUrl;
        boolean secure = server.toLowerCase().startsWith("https:");
        try {
            try {
                if (canvas.useProxy) {
                    // route through the WAP gateway proxy
                    String proxy = System.getProperty("flyweb.proxy");
                    // When the flyweb.proxy property is set it replaces the built-in proxy URL.
                    // The third argument asks for timeout exceptions, and X-Online-Host names the
                    // target host for the proxy.
                    conn = (HttpConnection)Connector.open(proxy != null ? proxy : "http://10.0.0.172:80/web/servlet", Connector.READ_WRITE, true);
                    conn.setRequestProperty("X-Online-Host", "server.example:8070");
                } else {
                    // Without the proxy the connection goes straight to the server chosen above.
                    conn = (HttpConnection)Connector.open(server);
                }
            } catch (ConnectionNotFoundException cnf) {
                // Reported like any other failure to reach the server.
                throw cnf;
            }
            conn.setRequestMethod("POST");
            // Only deviceType 1 asks for the connection to be closed after the reply.
            if (this.canvas.deviceType == 1) {
                conn.setRequestProperty("Connection", "close");
            }
            // canvas.sessionId is sent as a cookie. A Set-Cookie reply replaces it, or clears it to
            // null when the header has no JSESSIONID.
            String sessionId = this.canvas.sessionId;
            if (sessionId != null) {
                String cookie = "JSESSIONID=" + sessionId;
                conn.setRequestProperty("Cookie", cookie);
            }
            // The body is XML built by hand below, and only an application/xml reply is accepted
            // later.
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Accept", "application/xml");
            // Yield and check for cancel before any bytes are written; the same close-and-return
            // block recurs after each later yield.
            Thread.yield();
            if (this.cancelled) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                }
                return;
            }
            os = new OutputStreamWriter(conn.openOutputStream());
            // The root opens with the ver value left unclosed; each optional attribute below
            // starts with a quote that closes the value before it, and the later write of ">
            // closes the last one. SN, cver and s are written unescaped, u and l through
            // escapeXml.
            os.write("<req fly=\"215\" ver=\"" + new VersionInfo().getFullVersion());
            if (this.canvas.clientId != null) {
                os.write("\" SN=\"" + this.canvas.clientId);
            }
            if (this.canvas.custVer != null) {
                os.write("\" cver=\"" + this.canvas.custVer);
            }
            if (secure && this.canvas.referrer != null) {
                os.write("\" s=\"" + this.canvas.referrer);
            }
            if (this.platformTag != null) {
                os.write("\" u=\"" + this.escapeXml(this.platformTag, true));
            }
            if (this.locale != null) {
                os.write("\" l=\"" + this.escapeXml(this.locale, true));
            }
            os.write("\"><uri");
            // The uri element carries the optional referring page and no-cache flag as attributes,
            // and the page URL, escaped as element text, as its content.
            if (this.refUrl != null) {
                os.write(" ref=\"" + this.escapeXml(this.refUrl, true) + '\"');
            }
            if (this.noCache) {
                os.write(" noCache=\"1\"");
            }
            // The display element reports screen size, whether images are wanted,
            // canvas.layoutMode cast to short in the cookies attribute, colour depth and a font
            // sample label. Its last value is again left open for the optional attributes that
            // follow.
            os.write('>' + this.escapeXml(this.url, false) + "</uri>" + "<display width=\"" + this.displayWidth + "\" height=\"" + this.displayHeight + "\" images=\"" + this.imagesEnabled + "\" cookies=\"" + (short)this.canvas.layoutMode + "\" isColor=\"" + this.canvas.colorScreen + "\" numColors=\"" + this.canvas.numColors + "\" fontw=\"" + this.canvas.fontSampleLabel());
            // Clearing url marks that no new address is pending: a type 3 record sets it again,
            // and a non-null url at the end of the header means another pass.
            this.url = null;
            // maxSize is sent only when positive, and i only for rich colour with more than 16
            // colours.
            if (this.canvas.maxSize > 0) {
                os.write("\" l=\"" + this.canvas.maxSize);
            }
            if (this.canvas.richColor && this.canvas.numColors > 16) {
                os.write("\" i=\"j");
            }
            os.write("\"/>");
            // Form data goes out only on the first pass: method, enctype and params are cleared
            // after writing, so a pass after a type 3 record posts no form. charset is not cleared
            // but is only written inside this block.
            if (this.formParams != null) {
                os.write("<f");
                if (this.formMethod != null) {
                    os.write(" method=\"" + this.escapeXml(this.formMethod, true) + '\"');
                    this.formMethod = null;
                }
                if (this.formEnctype != null) {
                    os.write(" enctype=\"" + this.escapeXml(this.formEnctype, true) + '\"');
                    this.formEnctype = null;
                }
                if (this.formCharset != null) {
                    os.write(" charset=\"" + this.escapeXml(this.formCharset, true) + '\"');
                }
                os.write('>');
                // Each parameter becomes an nv element with escaped name and value, so names and
                // values must not be null.
                for (int i = 0; i < this.formParams.length; ++i) {
                    os.write("<nv n=\"");
                    os.write(this.escapeXml(this.formParams[i].name, true));
                    os.write("\" v=\"");
                    os.write(this.escapeXml(this.formParams[i].value, true));
                    os.write("\"/>");
                }
                this.formParams = null;
                os.write("</f>");
            }
            os.write("</req>");
            // Closing the writer completes the request body; os is nulled so the cleanup paths do
            // not close it again.
            os.close();
            os = null;
        } catch (OutOfMemoryError e) {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
            }
            this.canvas.clearHistory();
            this.platformTag = null;
            this.locale = null;
            this.url = null;
            this.formCharset = null;
            this.refUrl = null;
            Runtime.getRuntime().gc();
            this.setStatus(1, 0, e);
            return;
        } catch (IOException ex) {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (os != null) {
                    os.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException closeEx) {
            }
            this.setStatus(1, 0, ex);
            Runtime.getRuntime().gc();
            return;
        } catch (Exception ex) {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (os != null) {
                    os.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException closeEx) {
            }
            Runtime.getRuntime().gc();
            return;
        }
        // Cancel check between sending and reading; only conn is open at this point.
        Thread.yield();
        if (this.cancelled) {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (os != null) {
                    os.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
            Runtime.getRuntime().gc();
            return;
        }
        // First pass only: mark connecting as complete, then switch to the waiting status with its
        // own text.
        if (attempt == 0) {
            this.setStatus(1, 100, null);
            this.statusText = "\u8bf7\u7b49\u5f85!";
            this.setStatus(2, 0, null);
        }
        try {
            in = conn.openInputStream();
            // The session cookie is updated before the content type check, so it changes even when
            // the reply is then rejected.
            String setCookie = conn.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                this.canvas.sessionId = this.extractSessionId(setCookie);
            }
            // Any other content type becomes an IOException carrying the response code, message
            // and type; the catch below reports it as status 1.
            if (!"application/xml".equals(conn.getType())) {
                throw new IOException("\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25,\u6216\u662f\u6240\u8bbf\u95ee\u9875\u9762\u5927\u5c0f\u8d85\u8fc7\u624b\u673a\u9650\u5236!" + conn.getResponseCode() + ' ' + conn.getResponseMessage() + "; " + conn.getType());
            }
            DataInputStream dis;
            // Device types 3 to 6 read the header through a CountingInputStream built for that
            // device type; others read the raw stream.
            if (this.canvas.deviceType == 3 || this.canvas.deviceType == 4 || this.canvas.deviceType == 5 || this.canvas.deviceType == 6) {
                dis = new DataInputStream(new CountingInputStream(in, this.canvas.deviceType));
            } else {
                dis = new DataInputStream(in);
            }
            Thread.yield();
            if (this.cancelled) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                }
                return;
            }
            // header records until a negative marker, then the page body
            while (true) {
                // The header is a series of records, each a type byte and a payload. Type 0 is the
                // final page URL and type 1 is a client id. Type 2 is the value later sent as s on
                // secure requests, and type 3 sets url. Any negative byte ends the header. After a
                // type 3 record the request is sent again for that url; otherwise two ints follow.
                byte type = dis.readByte();
                // At the end marker, a null url means no type 3 record came, so the page follows
                // as a text length and an image count. Otherwise the request loop runs again for
                // the url the record set.
                if (type < 0) {
                    if (this.url == null) {
                        this.setStatus(2, 100, null);
                        int textLength = dis.readInt();
                        this.imageCount = dis.readInt();
                        // The size label counts whole kilobytes plus one: 3000 bytes shows 3K and
                        // 1024 shows 2K. A shorter label is used when the full one is at least the
                        // display width less 2.
                        if (textLength > 0) {
                            pageUrl = null;
                            this.statusText = "\u88c5\u8f7d\u6587\u5b57 - " + (textLength / 1024 + 1) + 'K';
                            if (BrowserCanvas.smallFont.stringWidth(this.statusText) >= this.displayWidth - 2) {
                                this.statusText = "\u6587\u5b57 - " + (textLength / 1024 + 1) + 'K';
                            }
                            // The body is read from the raw stream, not dis; DataInputStream keeps
                            // no read-ahead, so this continues right after the two ints. The new
                            // CountingInputStream counts from zero, which parseResponse compares
                            // with textLength for progress.
                            this.parseResponse(new CountingInputStream(in, this.canvas.deviceType), conn, textLength);
                        } else {
                            // With no text body nothing is parsed; horizontal scrolling is turned
                            // on only when the page URL has a fullsize: prefix.
                            this.statusText = "\u88c5\u8f7d\u6587\u5b57...";
                            this.setStatus(16, 100, null);
                            this.canvas.horizontalScroll = pageUrl != null && pageUrl.startsWith("fullsize:");
                        }
                        int loadedCount = 0;
                        Thread.yield();
                        if (this.cancelled) {
                            try {
                                if (conn != null) {
                                    conn.close();
                                }
                                if (os != null) {
                                    os.close();
                                }
                                if (in != null) {
                                    in.close();
                                }
                            } catch (IOException ex) {
                            }
                            return;
                        }
                        this.setStatus(64, 100, null);
                        // Images are read only when the canvas still has showImages on at this
                        // point; otherwise the rest of the reply is left unread.
                        if (this.canvas.showImages) {
                            String imageStatus = "\u88c5\u8f7d\u56fe\u7247...";
                            if (this.imageCount > 0) {
                                imageStatus = "\u88c5\u8f7d\u56fe\u7247 -" + this.imageCount + "\u5e45";
                                if (BrowserCanvas.smallFont.stringWidth(imageStatus) >= this.displayWidth - 2) {
                                    imageStatus = "\u56fe\u7247-" + this.imageCount + "\u5e45";
                                }
                            }
                            // Each image is an int size, then a UTF key when a text body was
                            // parsed, then size bytes; a size of -1 ends the list. Progress is the
                            // share already loaded, so with 4 images it shows 0, 25, 50 and 75.
                            while (this.imageCount > 0) {
                                this.statusText = imageStatus;
                                this.setStatus(64, loadedCount++ * 100 / this.imageCount, null);
                                int imageSize = dis.readInt();
                                if (imageSize == -1) break;
                                try {
                                    if (pageUrl != null) {
                                        this.loadImage(in, pageUrl, imageSize, true);
                                    } else {
                                        this.loadImage(in, dis.readUTF(), imageSize, true);
                                    }
                                } catch (OutOfMemoryError e) {
                                    this.canvas.clearHistory();
                                    break;
                                } catch (IOException e) {
                                    break;
                                }
                                if (loadedCount > this.imageCount) break;
                            }
                            this.setStatus(64, 100, null);
                        }
                        // The page is complete; leaving both loops leads to the shared cleanup and
                        // the final done status.
                        break;
                    }
                    // On the second pass the waiting status shows half way before the next request
                    // goes out.
                    if (attempt == 1) {
                        this.setStatus(2, 50, null);
                    }
                    // The old connection is closed and conn cleared so the next pass opens a fresh
                    // one.
                    in.close();
                    conn.close();
                    conn = null;
                    attempt++;
                    continue request;
                }
                // Type 0: the final page URL, with the saved fragment put back, is stored on the
                // canvas at once.
                if (type == 0) {
                    pageUrl = dis.readUTF();
                    if (this.fragment != null) {
                        pageUrl = pageUrl + '#' + this.fragment;
                    }
                    this.canvas.url = pageUrl;
                    continue;
                }
                // The new id is written as record 1 of the clientID store, or added as a record
                // when record 1 does not exist, and then becomes canvas.clientId. Storage errors
                // leave clientId unset. When an id is already known the value is read and dropped,
                // and the later type tests find no match.
                if (type == 1) {
                    String newClientId = dis.readUTF();
                    if (this.canvas.clientId == null) {
                        RecordStore rs = null;
                        try {
                            rs = RecordStore.openRecordStore("clientID", true);
                            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                            DataOutputStream dataOut = new DataOutputStream(byteOut);
                            dataOut.writeUTF(newClientId);
                            dataOut.flush();
                            byte[] data = byteOut.toByteArray();
                            try {
                                rs.setRecord(1, data, 0, data.length);
                            } catch (InvalidRecordIDException ie) {
                                rs.addRecord(data, 0, data.length);
                            }
                            this.canvas.clientId = newClientId;
                        } catch (Exception e) {
                            //ignore
                        } finally {
                            if (rs != null) {
                                try {
                                    rs.closeRecordStore();
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        }
                        continue;
                    }
                }
                if (type == 2) {
                    this.canvas.referrer = dis.readUTF();
                    continue;
                }
                // Type 3 only stores the URL; the new pass starts at the end marker. Unknown types
                // read no payload, so the next byte is read as a type.
                if (type == 3) {
                    this.url = dis.readUTF();
                }
            }
        } catch (IOException ex) {
            // Errors while reading the header, body or images are reported as status 1 and then
            // fall through to the shared cleanup.
            this.setStatus(1, 0, ex);
        } catch (Exception ex) {
            this.setStatus(1, 0, ex);
        } catch (OutOfMemoryError e) {
            // Out of memory while reading: drop strings and history, close everything, collect and
            // report, skipping the final done status.
            this.platformTag = null;
            this.locale = null;
            this.url = null;
            this.formCharset = null;
            this.refUrl = null;
            this.canvas.clearHistory();
            try {
                if (conn != null) {
                    conn.close();
                }
                if (os != null) {
                    os.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
            Runtime.getRuntime().gc();
            this.setStatus(1, 0, e);
            return;
        }
        break;
        }
        // Shared cleanup for a finished page or a reported read error.
        try {
            if (conn != null) {
                conn.close();
            }
            if (os != null) {
                os.close();
            }
            if (in != null) {
                in.close();
            }
        } catch (IOException ex) {
        }
        this.platformTag = null;
        this.locale = null;
        this.url = null;
        this.formCharset = null;
        this.refUrl = null;
        Runtime.getRuntime().gc();
        // Ensures the last call is 64 at 100, which also sets the done text, unless the last call
        // already was.
        if (this.lastState != 64 || this.lastProgress != 100) {
            this.setStatus(64, 100, null);
        }
    }

    /**
     * Shows the status on the canvas on every call, but notifies the listener only when progress
     * or code changed, an error is given, or the code is 1. lastProgress moves only on a listener
     * call, lastState on every call. A 64 at 100 replaces the text with the done message, and
     * after cancel nothing is shown.
     */
    private void setStatus(int statusCode, int progress, Throwable throwable) {
        if (this.cancelled) {
            return;
        }
        if (statusCode == 64 && progress == 100) {
            this.statusText = "Done loading";
        }
        this.canvas.showStatus(this.statusText, progress, throwable);
        ErrorCallback listener = this.canvas.getListener();
        if (listener != null && (progress != this.lastProgress || this.lastState != statusCode || throwable != null || statusCode == 1)) {
            listener.handleError(statusCode, progress, throwable);
            this.lastProgress = progress;
        }
        this.lastState = statusCode;
    }

    /**
     * Reads size bytes, yielding between reads, unless the stream ends or the load is cancelled;
     * the array is still size long then, with zeros past what arrived. Other device types read at
     * most 256 bytes per call, so 600 bytes take at least three reads: 256, 256 and 88.
     */
    private byte[] readChunk(InputStream in, int size, int limit) throws IOException {
        byte[] data = new byte[size];
        int offset = 0;
        while (offset < size) {
            int read;
            if (this.canvas.deviceType == 3) {
                // byte-wise reads, yielding every 128 bytes
                do {
                    read = in.read();
                    if (read == -1) {
                        break;
                    }
                    data[offset++] = (byte)read;
                } while (offset % 128 != 0 && offset < size);
                Thread.yield();
                // Continue only when neither cancelled nor at end of stream; when the do loop
                // stops at offset equal to size, the outer loop ends too.
                if (!this.cancelled && read != -1) {
                    continue;
                }
                return data;
            }
            if (size - offset < 256) {
                read = in.read(data, offset, size - offset);
            } else {
                read = in.read(data, offset, 256);
            }
            Thread.yield();
            if (this.cancelled || read == -1) break;
            offset += read;
        }
        return data;
    }

    /**
     * Reads tag records until tag 26 closes, laying out each element at the cursor. A record is a
     * type byte, an optional attribute block and a payload that depends on the type. Open elements
     * such as the link, form, field, select, button, map chain and list counters live in locals,
     * so each record acts on whatever is open when it arrives. Progress is the share of length
     * already counted by in.
     */
    private void parseResponse(CountingInputStream in, HttpConnection conn, int length) throws IOException {
        TextItem currentLink = null;
        SubmitButton currentButton = null;
        HtmlForm currentForm = null;
        FormItem currentField = null;
        ChoiceGroup2 currentSelect = null;
        ImageArea firstMapArea = null;
        ImageArea lastMapArea = null;
        int compactMode = 0;
        boolean inTitle = false;
        boolean optionSelected = false;
        int currentListCounter = -1;
        String commandLabel = null;
        Stack listStack = null;
        String pendingOptionValue = null;
        String pendingOptionText = null;
        int commandCounter = 1;
        // The image cache is replaced only when images will follow, so ImageBlocks made during
        // layout share the table that loadImage fills later.
        if (this.imageCount > 0) {
            this.canvas.imageCache = new Hashtable();
        }
        this.fontStack = new Stack();
        DataInputStream dis = new DataInputStream(in);
        while (true) {
            int nextType;
            Thread.yield();
            if (this.cancelled) {
                return;
            }
            // Text progress is bytes read over length; 512 of 2048 gives 25.
            this.setStatus(16, in.bytesRead * 100 / length, null);
            // Attribute slots are fresh for every record, so unset slots read as null, 0 or false.
            String[] stringVals = new String[4];
            int[] intVals = new int[4];
            byte[] byteVals = new byte[2];
            boolean[] boolVals = new boolean[2];
            int[] additionalInts = null;
            // With 10000 bytes free or fewer, history is dropped once; if that is not enough, the
            // streams are closed and an OutOfMemoryError ends the load.
            if (Runtime.getRuntime().freeMemory() <= 10000L) {
                this.canvas.clearHistory();
                Runtime.getRuntime().gc();
                if (Runtime.getRuntime().freeMemory() <= 10000L) {
                    if (in != null) {
                        in.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                    throw new OutOfMemoryError();
                }
            }
            // tags of 60 and above carry an attribute block ending with -1
            if ((nextType = dis.readByte()) >= 60) {
                // A closing tag is negative and so below 60, so closing records never carry
                // attributes.
                nextType -= 60;
                while (true) {
                    int optionType;
                    if ((optionType = dis.readByte()) == -1) break;
                    // Attribute codes: 80 and up a string for slot code less 80, 60 and up an int,
                    // 40 and up a flag with no payload, 20 and up a byte, below 20 an int array.
                    // Any payload is always read, but a slot outside range (4 strings or ints, 2
                    // flags or bytes) is dropped, so code 85 reads a string and discards it.
                    if (optionType >= 80) {
                        optionType = (byte)(optionType - 80);
                        String stringValue = dis.readUTF();
                        if (optionType < 0 || optionType >= 4) continue;
                        stringVals[optionType] = stringValue;
                        continue;
                    }
                    if (optionType >= 60) {
                        optionType = (byte)(optionType - 60);
                        int intValue = dis.readInt();
                        if (optionType < 0 || optionType >= 4) continue;
                        intVals[optionType] = intValue;
                        continue;
                    }
                    if (optionType >= 40) {
                        optionType = (byte)(optionType - 40);
                        if (optionType < 0 || optionType >= 2) continue;
                        boolVals[optionType] = true;
                        continue;
                    }
                    if (optionType >= 20) {
                        optionType = (byte)(optionType - 20);
                        byte byteValue = dis.readByte();
                        if (optionType < 0 || optionType >= 2) continue;
                        byteVals[optionType] = byteValue;
                        continue;
                    }
                    // The array count is checked against the bytes left: with length 1000 and 900
                    // read, at most 25 ints are allowed. Only the last array in a block is kept.
                    int count = dis.readInt();
                    if (count < 0 || count > (length - in.bytesRead) / 4) {
                        throw new IOException("Invalid attribute count: " + count);
                    }
                    additionalInts = new int[count];
                    for (int i = 0; i < additionalInts.length; ++i) {
                        additionalInts[i] = dis.readInt();
                    }
                }
            }
            if (nextType == 0) {
                // While tag 2 is open, text sets canvas.pageTitle. Inside a select, the last text
                // becomes the option label. Inside a field opened by tag 18, text is appended to
                // its value. Only after these checks is text laid out.
                String text = dis.readUTF();
                if (inTitle) {
                    this.canvas.pageTitle = text;
                    continue;
                }
                if (currentSelect != null) {
                    pendingOptionText = text;
                    continue;
                }
                if (currentField != null) {
                    String previous = currentField.getValue();
                    if (previous != null) {
                        currentField.setValue(previous + text);
                        continue;
                    }
                    currentField.setValue(text);
                    continue;
                }
                // At line start and outside tag 15, leading spaces and control characters are
                // dropped.
                if (this.cursorX <= 0 && compactMode == 0) {
                    int leadIdx = 0;
                    while (leadIdx < text.length() && text.charAt(leadIdx) <= ' ') {
                        ++leadIdx;
                    }
                    if (leadIdx > 0) {
                        text = text.substring(leadIdx);
                    }
                }
                // Text inside a link joins the link, otherwise the open button, or nothing when
                // neither is open.
                if (currentLink != null) {
                    this.addText(text, currentLink);
                    continue;
                }
                this.addText(text, currentButton);
                continue;
            }
            // Tag 32 is a space, added only when something is already on the line.
            if (nextType == 32) {
                if (this.cursorX <= 0) continue;
                this.cursorX += this.currentFont.charWidth(' ');
                continue;
            }
            // a negative tag closes the element
            boolean addMode = nextType >= 0;
            if (!addMode) {
                nextType *= -1;
            }
            // Tags 50 and 51 carry a string payload whether opening or closing. 50 adds a command
            // to the canvas with a rising priority; 51 stores its text under the most recent
            // command label. Being odd, 51 also takes the block break below.
            if (nextType >= 50 && nextType < 52) {
                String commandText = dis.readUTF();
                if (nextType == 50 && addMode) {
                    commandLabel = commandText;
                    Command cmd = new Command(commandLabel, Command.HELP, commandCounter++);
                    this.canvas.addCommand(cmd);
                    this.commands.addElement(cmd);
                } else if (nextType == 51 && addMode) {
                    this.variables.put(commandLabel, commandText);
                }
            }
            // odd tags are block elements
            if ((nextType & 1) != 0) {
                // Opening a block ends a line that has content, or any line in tag 15 mode, and
                // adds a gap of a third of the font height except for tag 1.
                if (addMode && (this.cursorX > 0 || compactMode != 0)) {
                    if (nextType != 1) {
                        this.lineY += this.currentFont.getHeight() / 3;
                    }
                    this.newLine(this.currentFont.getHeight());
                }
                switch (nextType) {
                    case 3: {
                        if (!addMode) break;
                        // A form stays current until another tag 3 opens one; its close does
                        // nothing, so fields after it still join it.
                        currentForm = new HtmlForm(stringVals[0], byteVals[0] != 0, stringVals[1], stringVals[2]);
                        if (this.forms == null) break;
                        this.forms.addElement(currentForm);
                        break;
                    }
                    case 7:
                    case 9: {
                        // Lists nest through listStack: opening inside a list pushes the outer
                        // counter, then tag 9 numbers from 1 and tag 7 uses 0 for bullets. A tag 9
                        // inside a tag 7 leaves [0] on the stack and counts 1, 2 and so on.
                        // Closing pops the outer counter, or sets -1 when none was saved.
                        if (addMode) {
                            if (currentListCounter >= 0) {
                                if (listStack == null) {
                                    listStack = new Stack();
                                }
                                listStack.push(new Integer(currentListCounter));
                            }
                            currentListCounter = nextType == 9 ? 1 : 0;
                            break;
                        }
                        // listStack is dropped once empty, so the next top-level list starts
                        // without a stack.
                        if (listStack != null) {
                            try {
                                currentListCounter = ((Integer)listStack.pop()).intValue();
                            } catch (EmptyStackException ne) {
                                // ignore
                            }
                            if (!listStack.empty()) break;
                            listStack = null;
                            break;
                        }
                        currentListCounter = -1;
                        break;
                    }
                    case 5: {
                        // Each item is indented two no-break spaces per saved outer list, up to
                        // four levels, then gets its number and a dot, or '*' for bullet lists and
                        // items outside any list. The third item of a top-level numbered list
                        // reads "3.".
                        if (!addMode) break;
                        StringBuffer lb = new StringBuffer(2);
                        if (listStack != null) {
                            for (int level = 0; level < listStack.size() && level < 4; ++level) {
                                lb.append('\u00a0').append('\u00a0');
                            }
                        }
                        if (currentListCounter > 0) {
                            lb.append(String.valueOf(currentListCounter++));
                            lb.append('.');
                        } else {
                            lb.append('*');
                        }
                        this.addText(lb.toString(), null);
                        this.cursorX += this.currentFont.charWidth(' ');
                        break;
                    }
                    case 27: {
                        if (!addMode) break;
                        // Places an UnderlineIndicator across the whole display width one pixel
                        // above the current line top, then repaints the screen.
                        this.renderItems.addElement(new UnderlineIndicator(0, this.lineY - 1, this.displayWidth, 0));
                        this.canvas.repaint(0, 0, this.displayWidth, this.displayHeight);
                        break;
                    }
                    case 15: {
                        // Tag 15 switches to monospace and turns on compact mode, which keeps
                        // leading spaces and breaks the line at every block open. Compact mode
                        // does not nest: any close turns it off.
                        compactMode = addMode ? 1 : 0;
                        if (addMode) {
                            this.pushFixedFont();
                            break;
                        }
                        this.popFont();
                        break;
                    }
                    case 11:
                    case 13: {
                        if (addMode) {
                            // Tag 11 is large and tag 13 medium. Closing goes back to the canvas
                            // font, not the font stack.
                            this.currentFont = Font.getFont(this.currentFont.getFace(), Font.STYLE_PLAIN, nextType == 11 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
                            break;
                        }
                        this.currentFont = this.canvas.font;
                        break;
                    }
                    case 19: {
                        if (!addMode) break;
                        // Tag 19 hands its name and value strings to handleTag; its close adds no
                        // line break.
                        this.handleTag(stringVals[0], stringVals[1]);
                        break;
                    }
                    case 17: {
                        if (addMode) {
                            this.pushItalicFont();
                            break;
                        }
                        this.popFont();
                        break;
                    }
                }
                // Closing a block ends a line with content, with the same third-height gap except
                // for tag 1; tag 19 never does.
                if (!addMode && this.cursorX > 0 && nextType != 19) {
                    if (nextType != 1) {
                        this.lineY += this.currentFont.getHeight() / 3;
                    }
                    this.newLine(this.currentFont.getHeight());
                }
                continue;
            }
            switch (nextType) {
                case 2: {
                    // Tag 2 only marks title state; the title itself arrives as tag 0 records.
                    inTitle = addMode;
                    break;
                }
                case 4: {
                    if (addMode) {
                        // A link needs an href, and a second href before the close ends the first
                        // link. The link font adds underline to the current one and is popped by
                        // endLink. A name records an anchor at the current line whether or not
                        // there is an href.
                        String href = stringVals[0];
                        String anchorName = stringVals[1];
                        if (href != null) {
                            if (currentLink != null) {
                                this.endLink(currentLink);
                            }
                            currentLink = new TextItem(href);
                            this.fontStack.push(this.currentFont);
                            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | Font.STYLE_UNDERLINED, this.currentFont.getSize());
                            this.styleFlags |= 1;
                        }
                        if (anchorName == null || this.anchors == null) break;
                        this.recordAnchor(anchorName);
                        break;
                    }
                    if (currentLink != null) {
                        this.endLink(currentLink);
                        currentLink = null;
                    }
                    break;
                }
                case 18: {
                    if (addMode) {
                        // Tag 18 makes a field sized by int slots 0 and 1 as rows and columns,
                        // with no maximum length; its content comes from the text records that
                        // follow until it closes. A close with no text gives an empty value.
                        currentField = this.createInput(stringVals[0], null, intVals[0], intVals[1], -1, 0, currentForm);
                        break;
                    }
                    if (currentField == null) break;
                    if (currentField.getValue() == null) {
                        currentField.setValue("");
                    }
                    currentField = null;
                    break;
                }
                // Tag 34 records a named anchor at the current line.
                case 34: {
                    if (!addMode || stringVals[0] == null) break;
                    this.recordAnchor(stringVals[0]);
                    break;
                }
                case 8: {
                    if (addMode) {
                        // Bold adds to the current style and is undone by popping the pushed font.
                        this.fontStack.push(this.currentFont);
                        this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | Font.STYLE_BOLD, this.currentFont.getSize());
                        break;
                    }
                    this.popFont();
                    break;
                }
                case 30: {
                    if (addMode) {
                        // Closing clears both bit 2 and bit 4, through the masks -3 and -5.
                        this.styleFlags |= 2;
                        if ((styleFlags & 1) == 0) break;
                        this.styleFlags |= 4;
                        break;
                    }
                    this.styleFlags &= -3;
                    this.styleFlags &= -5;
                    break;
                }
                case 6: {
                    if (!addMode) break;
                    // An image inside a link joins the link, otherwise the open button if any.
                    if (currentLink != null) {
                        this.addImageTag(stringVals, intVals, byteVals, boolVals, currentLink);
                        break;
                    }
                    this.addImageTag(stringVals, intVals, byteVals, boolVals, currentButton);
                    break;
                }
                case 22: {
                    if (!addMode) break;
                    String areaHref = stringVals[0];
                    // Areas of one map form a chain: each new area gets the first area and is
                    // linked after the last one. Its param is the index the next render item will
                    // take. Only areas with an href become interactive.
                    ImageArea area = new ImageArea(firstMapArea, areaHref, byteVals[0], additionalInts);
                    if (firstMapArea == null) {
                        firstMapArea = area;
                    }
                    if (lastMapArea != null) {
                        lastMapArea.next = area;
                    }
                    lastMapArea = area;
                    area.setParam(this.renderItems.size());
                    if (areaHref == null) break;
                    this.interactiveItems.addElement(area);
                    break;
                }
                case 10: {
                    if (addMode) {
                        this.pushItalicFont();
                        break;
                    }
                    this.popFont();
                    break;
                }
                case 20: {
                    if (addMode) {
                        this.pushFixedFont();
                        break;
                    }
                    this.popFont();
                    break;
                }
                case 16: {
                    if (addMode) {
                        pendingOptionValue = stringVals[0];
                        optionSelected = boolVals[0];
                        break;
                    }
                    // Closing an option adds it only inside a select; the label defaults to empty
                    // and the value to the label. The pending values are reset in every case.
                    if (currentSelect != null) {
                        if (pendingOptionText == null) {
                            pendingOptionText = "";
                        }
                        currentSelect.options.addElement(new ChoiceOption(currentSelect, pendingOptionText, pendingOptionValue != null ? pendingOptionValue : pendingOptionText, optionSelected));
                    }
                    pendingOptionValue = null;
                    pendingOptionText = null;
                    break;
                }
                case 14: {
                    if (addMode) {
                        currentSelect = new ChoiceGroup2(stringVals[0], boolVals[0]);
                        break;
                    }
                    // Closing a select adds it to the form and makes it interactive at the index
                    // of the block added below. The block is the widest label plus one font
                    // height, capped at the display width: with width 176, font 16 and labels 50
                    // and 80 wide it is 96, and a 200-wide label gives 176.
                    currentSelect.options.trimToSize();
                    if (currentForm != null) {
                        currentForm.addItem(currentSelect);
                    }
                    this.interactiveItems.addElement(new ChoiceScreen(currentSelect, this.renderItems.size(), this.currentFont));
                    int selectWidth = 0;
                    Enumeration e = currentSelect.options.elements();
                    while (e.hasMoreElements()) {
                        int labelWidth = this.currentFont.stringWidth(((ChoiceOption)e.nextElement()).getLabel());
                        if (labelWidth <= selectWidth) continue;
                        selectWidth = labelWidth;
                        if (selectWidth <= this.displayWidth - this.currentFont.getHeight()) continue;
                        selectWidth = this.displayWidth - this.currentFont.getHeight();
                        break;
                    }
                    selectWidth += this.currentFont.getHeight();
                    // A select that does not fit the rest of the line moves to a new line two
                    // pixels taller than the font.
                    if (selectWidth > this.displayWidth - this.cursorX) {
                        this.newLine(this.currentFont.getHeight() + 2);
                    } else {
                        this.ensureLineHeight(this.currentFont.getHeight() + 2);
                    }
                    this.renderItems.addElement(new TextInputBlock(currentSelect, this.cursorX, this.alignY(this.currentFont.getHeight()), selectWidth, this.currentFont.getHeight(), 0, null));
                    this.cursorX += selectWidth + 1;
                    currentSelect = null;
                    break;
                }
                case 28: {
                    if (addMode) {
                        // Tag 28 opens a button that collects the text and images that follow.
                        // Type 0 adds a FormItem from string slots 0 and 1 with an empty default
                        // value; other types add none. On close the button becomes interactive
                        // only if something joined it.
                        byte buttonType = byteVals[0];
                        FormItem buttonItem = null;
                        if (buttonType == 0) {
                            String buttonValue = stringVals[1];
                            if (buttonValue == null) {
                                buttonValue = "";
                            }
                            buttonItem = new FormItem(stringVals[0], buttonValue, false);
                            if (currentForm != null) {
                                currentForm.addItem(buttonItem);
                            }
                        }
                        currentButton = new SubmitButton(currentForm, buttonItem, null);
                        if (this.cursorX > 0) {
                            this.newLine(this.currentFont.getHeight() + 1);
                        }
                        break;
                    }
                    if (currentButton == null) break;
                    if (currentButton.getCount() > 0) {
                        this.interactiveItems.addElement(currentButton);
                    }
                    currentButton = null;
                    if (this.cursorX > 0) {
                        this.newLine(this.currentFont.getHeight());
                    }
                    break;
                }
                case 24: {
                    // Closing tag 24 ends the current map chain when images are enabled, so later
                    // areas start a new chain.
                    if (addMode || !this.imagesEnabled) break;
                    firstMapArea = null;
                    lastMapArea = null;
                    break;
                }
                case 12: {
                    if (!addMode) break;
                    // Tag 12 is an input: byte slot 1 gives its kind, string slots 2 and 3 its
                    // name and value, and int slots 2 and 3 its columns and maximum length.
                    byte inputType = byteVals[1];
                    String name = stringVals[2];
                    String str = stringVals[3];
                    if (inputType == 0 || inputType == 1) {
                        if (str == null) {
                            str = "";
                        }
                        if (inputType == 1) {
                            // Types 0 and 1 are single-row fields; type 1 is a password.
                            this.createInput(name, str, 1, intVals[2], intVals[3], TextField.PASSWORD, currentForm);
                            break;
                        }
                        this.createInput(name, str, 1, intVals[2], intVals[3], 0, currentForm);
                        break;
                    }
                    if (inputType == 2) {
                        if (str == null) {
                            str = "on";
                        }
                        CheckBox checkBox = new CheckBox(name, str, boolVals[0]);
                        if (currentForm != null) {
                            currentForm.addItem(checkBox);
                        }
                        this.interactiveItems.addElement(new ToggleMark(checkBox, this.renderItems.size()));
                        // Check boxes are two pixels smaller than the font height, radio buttons
                        // below are a full font height. Each moves to a new line when it does not
                        // fit, and its interactive item holds the index of the block added right
                        // after it.
                        int boxSize = this.currentFont.getHeight() - 2;
                        if (boxSize > this.displayWidth - this.cursorX) {
                            this.newLine(boxSize + 2);
                        } else {
                            this.ensureLineHeight(boxSize + 2);
                        }
                        this.renderItems.addElement(new TextInputBlock(checkBox, this.cursorX, this.alignY(boxSize), boxSize, boxSize, 0, null));
                        this.cursorX += boxSize + 1;
                        break;
                    }
                    if (inputType == 3) {
                        if (str == null) {
                            str = "on";
                        }
                        RadioButton radioButton = new RadioButton(currentForm, name, str, boolVals[0]);
                        if (currentForm != null) {
                            currentForm.addRadioButton(radioButton);
                        }
                        this.interactiveItems.addElement(new ToggleMark(radioButton, this.renderItems.size()));
                        int boxSize = this.currentFont.getHeight();
                        if (boxSize > this.displayWidth - this.cursorX) {
                            this.newLine(boxSize + 2);
                        } else {
                            this.ensureLineHeight(boxSize + 2);
                        }
                        this.renderItems.addElement(new TextInputBlock(radioButton, this.cursorX, this.alignY(boxSize), boxSize, boxSize, 0, null));
                        this.cursorX += boxSize + 1;
                        break;
                    }
                    // Types 4 and 5 draw a text button between no-break spaces, with a default
                    // label when the value is empty. Only type 4 adds a FormItem to the form. The
                    // label moves to a new line only when it does not fit and the line already has
                    // content.
                    if (inputType == 4 || inputType == 5) {
                        FormItem submitItem = null;
                        if (inputType == 5) {
                            if (str == null || str.length() == 0) {
                                str = "Reset";
                            }
                        } else {
                            if (str == null || str.length() == 0) {
                                str = "Submit";
                            }
                            submitItem = new FormItem(name, str, false);
                            if (currentForm != null) {
                                currentForm.addItem(submitItem);
                            }
                        }
                        String label = '\u00a0' + str + '\u00a0';
                        SubmitButton button = new SubmitButton(currentForm, submitItem, null);
                        if (this.currentFont.stringWidth(label) >= this.displayWidth - this.cursorX && this.cursorX > 0) {
                            this.newLine(this.currentFont.getHeight() + 1);
                        }
                        // addText returns the x after the label, and one pixel of space follows
                        // it.
                        this.cursorX = this.addText(label, button) + 1;
                        this.interactiveItems.addElement(button);
                        // Clears any tag 28 button still open, so its later close finds none.
                        currentButton = null;
                        break;
                    }
                    // Type 7 is added to the form only, with nothing drawn, and only when both a
                    // form and a name exist.
                    if (inputType == 7) {
                        if (currentForm == null || name == null) break;
                        if (str == null) {
                            str = "";
                        }
                        currentForm.addItem(new FormItem(name, str, true));
                        break;
                    }
                    // Type 8 adds items named name.x and name.y, or x and y without a name, and
                    // draws the image, or with images off the text in string slot 1, as the
                    // button.
                    if (inputType == 8) {
                        if (name == null) {
                            name = "";
                        }
                        if (name.length() > 0) {
                            name = name + '.';
                        }
                        FormItem xItem = new FormItem(name + 'x', null, false);
                        FormItem yItem = new FormItem(name + 'y', null, false);
                        if (currentForm != null) {
                            currentForm.addItem(xItem);
                            currentForm.addItem(yItem);
                        }
                        SubmitButton sb = new SubmitButton(currentForm, xItem, yItem);
                        if (this.imagesEnabled) {
                            this.addImageTag(stringVals, intVals, byteVals, boolVals, sb);
                        } else {
                            String altText = stringVals[1];
                            this.cursorX = this.addText(altText, sb) + 1;
                        }
                        this.interactiveItems.addElement(sb);
                        currentButton = null;
                        break;
                    }
                    // Type 9 draws a button labelled with the value slot and carrying no FormItem;
                    // other types are ignored.
                    if (inputType != 9) break;
                    String label = '\u00a0' + stringVals[3] + '\u00a0';
                    SubmitButton button = new SubmitButton(currentForm, null, null);
                    if (this.currentFont.stringWidth(label) >= this.displayWidth - this.cursorX && this.cursorX > 0) {
                        this.newLine(this.currentFont.getHeight() + 1);
                    }
                    this.cursorX = this.addText(label, button) + 1;
                    this.interactiveItems.addElement(button);
                    currentButton = null;
                    break;
                }
                case 26: {
                    // Closing tag 26 ends the document: text progress goes to 100, the shared
                    // vectors are trimmed and parsing returns, leaving the images that follow for
                    // run to read.
                    if (addMode) break;
                    this.setStatus(16, 100, null);
                    if (this.commands != null) {
                        this.commands.trimToSize();
                    }
                    this.interactiveItems.trimToSize();
                    this.renderItems.trimToSize();
                    return;
                }
            }
        }
    }

    /**
     * Maps the anchor name to the current line top. When it equals the URL-decoded fragment, the
     * canvas scrolls there and the fragment is cleared, so a later anchor with that name does not
     * scroll again. Nothing is recorded when anchors is null.
     */
    private void recordAnchor(String name) {
        if (this.anchors != null) {
            this.anchors.put(name, new Integer(this.lineY));
            if (this.fragment != null && urlDecode(this.fragment).equals(name)) {
                this.canvas.scrollToAnchorName(name);
                this.fragment = null;
            }
        }
    }

    /**
     * Pushes the current font and switches to monospace with the same style and size; popFont
     * undoes it.
     */
    private void pushFixedFont() {
        this.fontStack.push(this.currentFont);
        // On deviceType 1, when "sex" measures 3 pixels or less, the text is drawn once into a
        // throwaway 1x1 image.
        this.currentFont = Font.getFont(Font.FACE_MONOSPACE, this.currentFont.getStyle(), this.currentFont.getSize());
        if (this.canvas.deviceType == 1 && this.currentFont.stringWidth("sex") <= 3) {
            Image img = Image.createImage(1, 1);
            Graphics g = img.getGraphics();
            g.setFont(this.currentFont);
            g.drawString("sex", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Pushes the current font and adds italic to its style; popFont undoes it.
     */
    private void pushItalicFont() {
        this.fontStack.push(this.currentFont);
        this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | Font.STYLE_ITALIC, this.currentFont.getSize());
    }

    /**
     * Adds the link to the interactive items only if some text or image joined it, clears bit 1,
     * and pops the underlined font pushed when the link opened.
     */
    private void endLink(TextItem item) {
        if (item.getCount() > 0) {
            this.interactiveItems.addElement(item);
        }
        this.styleFlags &= -2;
        this.popFont();
    }

    /**
     * Lays out an image block from string slot 0 with int slots 0 and 1 as size; without a source
     * or a positive size nothing is added. The cache key keeps the original size, and an image
     * wider than the display is scaled to fit: 352 by 100 on a 176 display gives key src#352,100,
     * scale 50 and a 176 by 50 block.
     */
    private void addImageTag(String[] strings, int[] ints, byte[] bytes, boolean[] bools, Element element) throws IOException {
        String src = strings[0];
        int width = ints[0];
        int height = ints[1];
        if (src != null && width > 0 && height > 0) {
            String key = src + '#' + width + ',' + height;
            int scaleFactor = 100;
            if (width > this.displayWidth) {
                scaleFactor = 100 * this.displayWidth / width;
                height = this.displayWidth * height / width;
                width = this.displayWidth;
                if (height == 0) {
                    height = 1;
                }
            }
            // The image moves to a new line when it does not fit the rest of this one, else it
            // raises the line height. Alignment from byte slot 0 is applied after the height is
            // settled.
            if (width > this.displayWidth - this.cursorX) {
                this.newLine(height + 2);
            } else {
                this.ensureLineHeight(height + 2);
            }
            this.setAlignment(bytes[0]);
            // The element records the scale and the index of the block added below; flag slot 1
            // marks a link as paged.
            if (element != null) {
                if (bools[1] && element instanceof TextItem) {
                    ((TextItem)element).paged = true;
                }
                element.setParam(scaleFactor);
                element.addIndex(this.renderItems.size());
            }
            ImageBlock indicator = new ImageBlock(this.canvas.imageCache, key, this.cursorX, this.alignY(height), width, height);
            this.renderItems.addElement(indicator);
            this.cursorX += width + 2;
        }
    }

    /**
     * Adds a text field, starting a new line unless the cursor is at line start. Rows default to
     * 3, columns to 20, and a maximum of 0 becomes -1. Width is columns times a space width,
     * capped at the display: 20 columns of 4-pixel spaces give 80. The interactive item holds the
     * index its block takes, and the field joins form when one is open.
     */
    private FormItem createInput(String name, String value, int rows, int cols, int maxSize, int flags, HtmlForm form) {
        FormItem item;
        if (rows <= 0) {
            rows = 3;
        }
        if (cols <= 0) {
            cols = 20;
        }
        if (maxSize == 0) {
            maxSize = -1;
        }
        if (this.cursorX > 0) {
            this.newLine(rows * this.currentFont.getHeight() + 2);
        } else {
            this.ensureLineHeight(rows * this.currentFont.getHeight() + 2);
        }
        int width = cols * this.currentFont.charWidth(' ');
        if (width >= this.displayWidth) {
            width = this.displayWidth;
        }
        this.interactiveItems.addElement(new TextInputElement(item = new FormItem(name, value, true), this.renderItems.size(), maxSize, flags));
        this.renderItems.addElement(new TextInputBlock(item, this.cursorX, this.lineY + 1, width, rows * this.currentFont.getHeight(), flags, this.currentFont));
        if (form != null) {
            form.addItem(item);
        }
        this.cursorX += width + 1;
        if (this.canvas.atBottom) {
            this.canvas.repaint(0, 0, this.displayWidth, this.displayHeight);
        }
        return item;
    }

    /**
     * Lays text out from the cursor, starting an empty line at x 2, and returns the x after the
     * last piece. Text that fits goes into one TextElement. Longer text grows a piece one char at
     * a time until it reaches the space left, emits all but the last char, and continues on a new
     * line; each piece is registered with element. Empty text adds nothing but still moves an
     * empty line's cursor to 2.
     */
    private int addText(String text, Element element) {
        int blockWidth;
        if (this.cursorX == 0) {
            this.cursorX = 2;
        }
        int pos = this.cursorX;
        int textLen = text.length();
        int start = 0;
        int width = this.currentFont.stringWidth(text);
        if (textLen > 0) {
            if (width >= this.displayWidth - this.cursorX) {
                // wrap the text over several lines
                blockWidth = 0;
                while (true) {
                    if (this.cursorX == 0) {
                        this.cursorX = 2;
                    }
                    // With 100 pixels free and 10-pixel chars the width reaches 100 at 10 chars,
                    // so 9 go on this line.
                    if (this.currentFont.substringWidth(text, start, ++blockWidth) >= this.displayWidth - this.cursorX) {
                        if (element != null) {
                            element.addIndex(this.renderItems.size());
                        }
                        this.ensureLineHeight(this.currentFont.getHeight());
                        String substring = text.substring(start, start + blockWidth - 1);
                        this.renderItems.addElement(new TextElement(substring, this.cursorX, this.alignedY(this.currentFont.getHeight(), true), this.currentFont, this.styleFlags));
                        start = start + blockWidth - 1;
                        blockWidth = 0;
                        this.newLine(this.currentFont.getHeight());
                        continue;
                    }
                    // Keep growing until the piece reaches the end of the text, which becomes the
                    // final piece.
                    if (start + blockWidth != textLen) continue;
                    if (element != null) {
                        element.addIndex(this.renderItems.size());
                    }
                    String substring = text.substring(start, textLen);
                    width = this.currentFont.stringWidth(substring);
                    this.ensureLineHeight(this.currentFont.getHeight());
                    this.renderItems.addElement(new TextElement(substring, this.cursorX, this.alignedY(this.currentFont.getHeight(), true), this.currentFont, this.styleFlags));
                    this.cursorX = width + this.cursorX;
                    pos = this.cursorX;
                    break;
                }
            } else {
                if (element != null) {
                    element.addIndex(this.renderItems.size());
                }
                this.ensureLineHeight(this.currentFont.getHeight());
                this.renderItems.addElement(new TextElement(text, this.cursorX, this.alignedY(this.currentFont.getHeight(), true), this.currentFont, this.styleFlags));
                this.cursorX += width;
                pos = this.cursorX;
            }
        }
        // Repaints the whole screen while canvas.atBottom is set.
        if (this.canvas.atBottom) {
            this.canvas.repaint(0, 0, this.displayWidth, this.displayHeight);
        }
        return pos;
    }

    /**
     * The first image decoded while canvas.imageCache is null becomes the whole page: a block at 0,0
     * that sets the content size. Later images are only stored under their key. An undecodable
     * image is skipped, except in that first case, where the error is thrown on.
     */
    private void loadImage(InputStream in, String key, int length, boolean trimAlpha) throws IOException, OutOfMemoryError {
        if (length <= 0) {
            return;
        }
        // A length at or above free memory plus 10000 bytes gets one history clear and collection
        // before it is refused with OutOfMemoryError.
        if (length >= Runtime.getRuntime().freeMemory() + 10000L) {
            this.canvas.clearHistory();
            Runtime.getRuntime().gc();
            if (length >= Runtime.getRuntime().freeMemory() + 10000L) {
                throw new OutOfMemoryError();
            }
        }
        byte[] data = this.readChunk(in, length, trimAlpha ? 64 : -1);
        if (data != null && data.length > 0) {
            // A cancel after reading or after decoding returns without storing the image.
            Thread.yield();
            if (this.cancelled) {
                return;
            }
            Image image = null;
            try {
                image = Image.createImage(data, 0, data.length);
                data = null;
                Thread.yield();
                if (this.cancelled) {
                    return;
                }
                if (this.canvas.imageCache == null) {
                    this.canvas.imageCache = new Hashtable();
                    this.canvas.contentHeight = image.getHeight();
                    this.canvas.contentWidth = image.getWidth();
                    ImageBlock block = new ImageBlock(this.canvas.imageCache, key, 0, 0, image.getWidth(), image.getHeight());
                    this.renderItems.addElement(block);
                }
                // Each decoded image is stored under its key, replacing any earlier one, and the
                // whole screen repaints.
                this.canvas.imageCache.put(key, image);
                this.canvas.repaint(0, 0, this.displayWidth, this.displayHeight);
            } catch (IllegalArgumentException e) {
                if (this.canvas.imageCache == null) {
                    throw e;
                }
                return;
            }
        }
    }

    /**
     * Quotes are escaped only in attributes; in element text a quote falls through to default and
     * is copied. Characters above 127 become decimal references, for example é (0xE9) becomes
     * "&#233;".
     */
    private final String escapeXml(String text, boolean attribute) {
        int length = text.length();
        StringBuffer buf = new StringBuffer(length);
        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '<': {
                    buf.append("&lt;");
                    break;
                }
                case '>': {
                    buf.append("&gt;");
                    break;
                }
                case '&': {
                    buf.append("&amp;");
                    break;
                }
                case '\"': {
                    if (attribute) {
                        buf.append("&quot;");
                        break;
                    }
                }
                default: {
                    if (c > '\u007f') {
                        // Each char over 127 is written on its own, so a surrogate pair becomes
                        // two references.
                        buf.append("&#").append((int)c).append(';');
                        continue;
                    }
                    buf.append(c);
                    continue;
                }
            }
        }
        return buf.toString();
    }

    /**
     * An empty stack, as when a close has no matching open, leaves the font unchanged.
     */
    private void popFont() {
        try {
            this.currentFont = (Font)this.fontStack.pop();
        }
        catch (EmptyStackException n) {
            return;
        }
    }

    /**
     * Moves lineY down by the finished line's height and starts a line of nextHeight with the
     * cursor at 0 and default alignment; content height tracks the new line's bottom. With lineY
     * 40 and height 16 the next line starts at 56.
     */
    private void newLine(int nextHeight) {
        this.cursorX = 0;
        this.lineY += this.lineHeight;
        this.lineHeight = nextHeight;
        this.alignment = 0;
        this.canvas.contentHeight = this.lineY + this.lineHeight;
    }

    /**
     * Placement for non-text items, which sit one pixel in from the line edge.
     */
    private int alignY(int itemHeight) {
        return this.alignedY(itemHeight, false);
    }

    /**
     * With lineY 100, line height 20 and an item 12 high: alignment 1 gives 100 for text and 101
     * otherwise, 2 gives 104, and any other value gives 108 for text and 107 otherwise.
     */
    private int alignedY(int itemHeight, boolean textItem) {
        switch (this.alignment) {
            case 1: {
                return this.lineY + (textItem ? 0 : 1);
            }
            case 2: {
                return this.lineY + this.lineHeight / 2 - itemHeight / 2;
            }
        }
        return this.lineY + this.lineHeight - itemHeight - (textItem ? 0 : 1);
    }

    /**
     * Raising the height re-places items already on the line, since bottom and centred placement
     * depend on it; an empty line has none to move.
     */
    private void ensureLineHeight(int minHeight) {
        if (minHeight > this.lineHeight) {
            this.lineHeight = minHeight;
            this.canvas.contentHeight = this.lineY + this.lineHeight;
            if (this.cursorX > 0) {
                this.relayoutItems();
            }
        }
    }

    /**
     * Changing alignment re-places the items already on the current line.
     */
    private void setAlignment(byte value) {
        if (this.alignment != value) {
            this.alignment = value;
            this.relayoutItems();
        }
    }

    /**
     * Walks back from the newest render item and stops at the first one above the current line
     * top, so only this line's items move, each using its thickness as its height.
     */
    private void relayoutItems() {
        for (int i = this.renderItems.size() - 1; i >= 0; --i) {
            Indicator item = (Indicator)this.renderItems.elementAt(i);
            if (item.posY < this.lineY) break;
            boolean isText = item instanceof TextElement;
            item.posY = this.alignedY(item.getThickness(), isText);
        }
    }

    /**
     * Tag names match without regard to case, and unknown names are ignored. cver is saved in the
     * CustVer store and set on the canvas, which sends it as cver in the next request.
     */
    private void handleTag(String tagName, String value) {
        if (tagName.toLowerCase().equals("img")) {
            this.addInlineImage(value);
        } else if (tagName.toLowerCase().equals("citem")) {
            this.addCustomItem(value);
        } else if (tagName.toLowerCase().equals("ad_pic")) {
            this.addAdPicture(value);
        } else if (tagName.toLowerCase().equals("ad_text")) {
            this.addAdText(value);
        } else if (tagName.toLowerCase().equals("cver")) {
            SettingsStore store = new SettingsStore("CustVer");
            store.saveText(value);
            this.canvas.custVer = value;
            store.closeStore();
        }
    }

    /**
     * A value without '|' deletes the item stored under that trimmed key, and an empty value
     * deletes nothing. Otherwise the four fields are split at the first three bars, each trimmed,
     * and saved as a summary in the CUSTITEM store.
     */
    private void addCustomItem(String str) {
        int termIndex;
        SettingsStore store = new SettingsStore("CUSTITEM");
        if (str.indexOf("|") < 0) {
            if (str.length() > 0) {
                store.deleteByKey(str.trim());
            }
            store.closeStore();
        } else {
            // key|label|url|priority
            termIndex = str.indexOf("|");
            String key = str.substring(0, termIndex).trim();
            String rest = str.substring(termIndex + 1, str.length());
            termIndex = rest.indexOf("|");
            String label = rest.substring(0, termIndex).trim();
            String tail = rest.substring(termIndex + 1, rest.length());
            termIndex = tail.indexOf("|");
            String url = tail.substring(0, termIndex).trim();
            int priority = Integer.parseInt(tail.substring(termIndex + 1, tail.length()).trim());
            Attributes[] all = store.loadSummaries();
            int recordId = this.findItemRecordId(key, all);
            int order = 0;
            int firstOrder = 0;
            int lastOrder = 20;
            // A new key with priority above 99 goes one below the first summary's order, and any
            // other goes one above the last. With orders 3 to 7, that is 2 or 8. With an empty
            // store it is 0 or 20. An existing key keeps its order.
            if (recordId == -1) {
                if (all != null) {
                    firstOrder = all[0].order - 1;
                    lastOrder = all[all.length - 1].order + 1;
                }
                order = priority > 99 ? firstOrder : lastOrder;
            } else {
                order = this.foundItemOrder;
            }
            // Storage failures from saveSummary are ignored and the store is still closed.
            try {
                store.saveSummary(recordId, label, url, key, order, 2);
            } catch (RecordStoreNotOpenException ne) {
                // ignore
            } catch (InvalidRecordIDException ie) {
                // ignore
            } catch (RecordStoreException re) {
                // ignore
            } catch (IOException ie) {
                // ignore
            }
            store.closeStore();
        }
    }

    /**
     * The key is matched against the url field of each summary, and its recordId is returned.
     * This sets foundItemOrder as a side effect, which addCustomItem reads right after.
     */
    private int findItemRecordId(String key, Attributes[] attrs) {
        if (attrs == null) {
            return -1;
        }
        // The first match wins; null attrs or no match gives -1, which addCustomItem treats as a
        // new item.
        for (int i = 0; i < attrs.length; ++i) {
            if (!attrs[i].url.equals(key)) continue;
            this.foundItemOrder = attrs[i].order;
            return attrs[i].recordId;
        }
        return -1;
    }

    /**
     * Keeps at most one picture in the PIC store: a null or empty value only clears it, any other
     * value clears it and saves the bytes ImageDecoder.decode returns. An IOException there leaves
     * the store empty.
     */
    private void addAdPicture(String data) {
        SettingsStore store = new SettingsStore("PIC");
        if (data == null) {
            data = "";
        }
        if (data.equals("")) {
            store.clearAll();
        } else {
            try {
                store.clearAll();
                store.saveBytes(ImageDecoder.decode(data));
            } catch (IOException ie) {
                // ignore
            }
        }
        store.closeStore();
    }

    /**
     * Same pattern for the TEXT store: a null or empty value clears it, anything else replaces its
     * text.
     */
    private void addAdText(String text) {
        SettingsStore store = new SettingsStore("TEXT");
        if (text == null) {
            text = "";
        }
        if (text.equals("")) {
            store.clearAll();
        } else {
            store.clearAll();
            store.storeText(text);
        }
        store.closeStore();
    }

    /**
     * Loads an image by the name canvas.imagePath gives and places it at x 0 one pixel below the
     * line top, in a table of its own rather than the page cache, then moves the cursor past it.
     * The line height is not raised. Any failure, such as an unknown name, adds nothing.
     */
    private void addInlineImage(String src) {
        Image image = null;
        String key = this.canvas.imagePath(src);
        try {
            image = Image.createImage(key);
            Hashtable table = new Hashtable();
            table.put(key, image);
            ImageBlock indicator = new ImageBlock(table, key, 0, this.lineY + 1, image.getWidth(), image.getHeight());
            this.renderItems.addElement(indicator);
            this.cursorX = image.getWidth() + 2;
            this.canvas.repaint();
            table = null;
            image = null;
        } catch (Exception e) {
            //ignore
        }
    }

}
