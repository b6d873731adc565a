package com.zalnera.flyweb;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The records before a page's body: address, client id and the secure session value. */
public class HeaderRecordsTest {

    private HttpServer server;
    private volatile byte[] answer;
    private BrowserCanvas browser;

    @Before
    public void server() throws Exception {
        Phone.clearStores();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        browser = new BrowserCanvas(Phone.display());
        browser.setCharset("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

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
        load("http://h/p#part");
        assertEquals("http://h/p#part", browser.url);
        assertEquals("S1", browser.referrer);
        assertEquals("ID1", browser.clientId);
        assertEquals("页", browser.baseUrl);

        answer = records("ID2");
        load("http://h/p");
        assertEquals("ID1", browser.clientId);
        assertEquals("ID2 ", Phone.text(browser.lines));
        SettingsStore ids = new SettingsStore("clientID");
        assertEquals("ID1", ids.readText());
        ids.closeStore();
    }
}
