/*
 * Checks the records a gateway reply carries ahead of the page body, using a local HttpServer that
 * answers every POST with canned bytes built by records. A type 2 record sets the browser's
 * referrer, type 0 the address, and type 1 the client id, which is kept from the first reply and
 * saved in the clientID settings store. A type 3 record makes the browser send its request again
 * for the address it names. Each test loads a page and waits on Phone.loaded before asserting.
 */
package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The records before a page's body: address, client id, the secure session value and a new address. */
public class HeaderRecordsTest {

    private HttpServer server;
    /**
     * Reply for every request that first does not take; it is set before load so the handler sees
     * it.
     */
    private volatile byte[] answer;
    /** Sent once, before answer, when set. */
    private volatile byte[] first;
    private volatile String request;
    private BrowserCanvas browser;

    @Before
    public void server() throws Exception {
        // Stores are cleared first so the saved client id can only come from this test's reply.
        Phone.clearStores();
        // Port 0 lets the system pick a free port, and the gateway URL below is built from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // first is answered once and then cleared, so a two-reply exchange sends first and
            // then answer.
            byte[] reply = first != null ? first : answer;
            first = null;
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        browser = new BrowserCanvas(Phone.display());
        browser.setGatewayUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds one reply: records of a type byte and a UTF string, ended by -1, then the body
     * length, a zero int, the tag-stream body and a closing -1 int. The body's title is 页 and its
     * text is the client id, so the page shows which reply was drawn.
     */
    private static byte[] records(String clientId) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeUTF("S1");
        out.writeByte(0);
        out.writeUTF("http://h/p");
        out.writeByte(1);
        out.writeUTF(clientId);
        out.writeByte(-1);
        byte[] body = new TagStream().tag(2).text("页").tag(-2).text(clientId).body();
        out.writeInt(body.length);
        out.writeInt(0);
        out.write(body);
        out.writeInt(-1);
        return bytes.toByteArray();
    }

    private void load(String address) throws Exception {
        browser.load(address);
        Phone.loaded(browser);
    }

    @Test
    public void theRecordsSetTheAddressTheSessionValueAndTheFirstClientId() throws Exception {
        answer = records("ID1");
        // The fragment stays in browser.url even though the type 0 record names the address
        // without it.
        load("http://h/p#part");
        assertEquals("http://h/p#part", browser.url);
        assertEquals("S1", browser.referrer);
        assertEquals("ID1", browser.clientId);
        assertEquals("页", browser.pageTitle);

        answer = records("ID2");
        load("http://h/p");
        // The second reply's ID2 reaches the page text but does not replace the ID1 already held.
        assertEquals("ID1", browser.clientId);
        assertEquals("ID2 ", Phone.text(browser.lines));
        SettingsStore ids = new SettingsStore("clientID");
        assertEquals("ID1", ids.readText());
        ids.closeStore();
    }

    @Test
    public void aType3RecordSendsTheRequestAgainForItsAddress() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.writeUTF("http://h/dir/");
        out.writeByte(-1);
        first = bytes.toByteArray();
        answer = records("ID1");
        load("http://h/dir");
        // The handler keeps only the newest request body, so this shows the repeated request
        // carried the type 3 address.
        assertTrue(request, request.contains(">http://h/dir/</uri>"));
        assertEquals("页", browser.pageTitle);
        assertEquals("ID1 ", Phone.text(browser.lines));
    }
}
