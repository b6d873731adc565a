/*
 * Stand-in for the browser's gateway server, which can't be had here. It serves the pages of a
 * small local site (SITE_DIR/HOST/PATH for http://HOST/PATH) and turns each into the binary tag
 * stream that PageLoader reads. Only the HTML subset in the README is converted.
 *
 * Run: java stubs/gateway/Gateway.java PORT SITE_DIR
 */
package gateway;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Gateway {

    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*))?");
    private static final Pattern NV = Pattern.compile("<nv n=\"([^\"]*)\" v=\"([^\"]*)\"/>");
    private static final Pattern PICTURE = Pattern.compile("(?i).*\\.(png|gif|jpe?g)$");

    private final File site;
    /** The last request's XML and headers, for whoever started the stand-in to look at. */
    public volatile String lastRequest;
    public volatile com.sun.net.httpserver.Headers lastHeaders;

    public Gateway(File site) {
        this.site = site;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = new Gateway(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("gateway stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/web/servlet");
    }

    /** Listens on 127.0.0.1 (port 0 takes a free one) and answers the POST on any path. */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastRequest = request;
            lastHeaders = exchange.getRequestHeaders();
            byte[] answer = answer(request, exchange);
            if (answer == null) {
                send(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/xml", answer);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2);
            if (value == null) {
                value = "";
            } else if (value.startsWith("\"") || value.startsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            map.put(m.group(1).toLowerCase(), unescape(value));
        }
        return map;
    }

    private static Map<String, String> element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "\\b([^>]*?)/?>").matcher(xml);
        return m.find() ? attributes(m.group(1)) : new HashMap<>();
    }

    static String unescape(String text) {
        Matcher m = Pattern.compile("&(#?\\w+);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String c;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                c = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            } else if (e.startsWith("#")) {
                c = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            } else {
                c = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0").getOrDefault(e, m.group());
            }
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        m.appendTail(out);
        return out.toString();
    }

    private byte[] answer(String request, HttpExchange exchange) throws IOException {
        Matcher uri = Pattern.compile("<uri[^>]*>(.*?)</uri>", Pattern.DOTALL).matcher(request);
        String address = uri.find() ? unescape(uri.group(1)).trim() : "";
        Map<String, String> display = element(request, "display");
        int width = Integer.parseInt(display.getOrDefault("width", "176"));
        boolean images = !"false".equals(display.get("images"));
        List<String[]> fields = new ArrayList<>();
        Matcher nv = NV.matcher(request);
        while (nv.find()) {
            fields.add(new String[] {unescape(nv.group(1)), unescape(nv.group(2))});
        }
        String command = null;
        for (String[] f : fields) {
            if (f[0].equals("COMMAND")) {
                command = f[1];
            }
        }
        if (address.isEmpty() && command != null) {
            String keyword = "";
            for (String[] f : fields) {
                if (f[0].equals("keyword")) {
                    keyword = f[1];
                }
            }
            if (command.equals("google")) {
                address = "http://google/search?keyword=" + java.net.URLEncoder.encode(keyword, StandardCharsets.UTF_8);
            } else if (command.equals("mydoc")) {
                address = "http://mydoc/" + keyword + ".html";
            } else {
                address = "http://portal/" + command + ".html";
            }
        }

        String fileAddress = address.startsWith("fullsize:") ? address.substring(9) : address;
        URI base;
        try {
            base = new URI(fileAddress.replace(" ", "%20"));
        } catch (java.net.URISyntaxException e) {
            return null;
        }
        if (base.getHost() == null) {
            return null;
        }
        java.util.Set<String> lines = new java.util.LinkedHashSet<>();
        if (base.getRawQuery() != null) {
            for (String part : base.getRawQuery().split("&")) {
                lines.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
            }
        }
        for (String[] f : fields) {
            if (!f[0].equals("COMMAND")) {
                lines.add(f[0] + "=" + f[1]);
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String path = base.getRawPath() == null ? "" : base.getRawPath();
        if (!path.isEmpty() && !path.endsWith("/") && new File(new File(site, base.getHost()), base.getPath()).isDirectory()) {
            // a folder asked for without its closing slash: a type-3 record sends the browser to it
            out.writeByte(3);
            out.writeUTF(base.getScheme() + "://" + base.getRawAuthority() + path + "/" + (base.getRawQuery() == null ? "" : "?" + base.getRawQuery()));
            out.writeByte(-1);
            return bytes.toByteArray();
        }
        if (element(request, "req").get("sn") == null) {
            out.writeByte(1);
            out.writeUTF("C" + Long.toHexString(System.nanoTime()));
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains("JSESSIONID=")) {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        }

        String html;
        if (base.getHost().equals("google")) {
            String query = lines.isEmpty() ? "=" : lines.iterator().next();
            html = search(query.substring(query.indexOf('=') + 1));
        } else {
            File file = file(base);
            if (file == null) {
                return null;
            }
            if (PICTURE.matcher(file.getName()).matches()) {
                byte[] picture = Files.readAllBytes(file.toPath());
                out.writeByte(0);
                out.writeUTF(address);
                out.writeByte(-1);
                out.writeInt(0);
                out.writeInt(1);
                out.writeInt(picture.length);
                out.write(picture);
                out.writeInt(-1);
                return bytes.toByteArray();
            }
            html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        Converter page = new Converter(base, width, images);
        byte[] body = page.convert(html, lines);
        out.writeByte(0);
        out.writeUTF(address);
        out.writeByte(-1);
        out.writeInt(body.length);
        out.writeInt(page.pictures.size());
        out.write(body);
        for (Map.Entry<String, byte[]> picture : page.pictures.entrySet()) {
            out.writeInt(picture.getValue().length);
            out.writeUTF(picture.getKey());
            out.write(picture.getValue());
        }
        out.writeInt(-1);
        return bytes.toByteArray();
    }

    /** The site's file for an address, or null when there is none. */
    File file(URI address) {
        if (address.getHost() == null) {
            return null;
        }
        String path = address.getPath() == null ? "" : address.getPath();
        if (path.isEmpty() || path.endsWith("/")) {
            path += "index.html";
        }
        File file = new File(new File(site, address.getHost()), path);
        try {
            if (!file.getCanonicalPath().startsWith(site.getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file.isFile() ? file : null;
    }

    /** A page of links to the site's pages that hold the keyword, in any case. */
    private String search(String keyword) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><title>Google</title></head><body><ul>");
        List<File> pages = new ArrayList<>();
        collect(site, pages);
        String wanted = keyword.toLowerCase();
        String root = site.getCanonicalPath();
        for (File page : pages) {
            String text = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
            if (wanted.isEmpty() || !text.toLowerCase().contains(wanted)) {
                continue;
            }
            String address = "http://" + page.getCanonicalPath().substring(root.length() + 1).replace(File.separatorChar, '/');
            Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(text);
            html.append("<li><a href=\"").append(address).append("\">")
                .append(title.find() ? title.group(1) : address).append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static void collect(File dir, List<File> pages) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, pages);
            } else if (f.getName().matches("(?i).*\\.html?")) {
                pages.add(f);
            }
        }
    }

    /** Turns one page of HTML into the tag stream, collecting its pictures. */
    final class Converter {
        final Map<String, byte[]> pictures = new LinkedHashMap<>();
        private final URI base;
        private final int width;
        private final boolean images;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);
        private final Map<String, List<Map<String, String>>> maps = new HashMap<>();
        private boolean pre;
        private boolean option;
        private boolean raw;
        private boolean title;
        private boolean body;
        private String skip;

        Converter(URI base, int width, boolean images) {
            this.base = base;
            this.width = width;
            this.images = images;
        }

        byte[] convert(String html, java.util.Collection<String> lines) throws IOException {
            html = html.replaceAll("(?s)<!--.*?-->", "");
            Matcher maps = Pattern.compile("(?is)<map\\b([^>]*)>(.*?)</map>").matcher(html);
            while (maps.find()) {
                List<Map<String, String>> areas = new ArrayList<>();
                Matcher area = Pattern.compile("(?is)<area\\b([^>]*)>").matcher(maps.group(2));
                while (area.find()) {
                    areas.add(attributes(area.group(1)));
                }
                this.maps.put(attributes(maps.group(1)).get("name"), areas);
            }
            html = maps.replaceAll("");
            body = !html.toLowerCase().contains("<body");
            out.writeByte(26);
            Matcher token = Pattern.compile("(?s)<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|([^<]+|<)").matcher(html);
            while (token.find()) {
                if (token.group(4) != null) {
                    text(unescape(token.group(4)));
                } else if (token.group(1).isEmpty()) {
                    open(token.group(2).toLowerCase(), attributes(token.group(3).replaceAll("/\\s*$", "")));
                } else if (close(token.group(2).toLowerCase())) {
                    break;
                }
            }
            for (String line : lines) {
                out.writeByte(1);
                utf(0, line);
            }
            out.writeByte(-26);
            return bytes.toByteArray();
        }

        private void utf(int tag, String text) throws IOException {
            out.writeByte(tag);
            out.writeUTF(text);
        }

        private void text(String text) throws IOException {
            if (skip != null || !body && !title) {
                return;
            }
            if (pre) {
                String[] rows = text.split("\n", -1);
                for (int i = 0; i < rows.length; i++) {
                    if (i > 0) {
                        out.writeByte(1);
                    }
                    if (!rows[i].isEmpty()) {
                        utf(0, rows[i]);
                    }
                }
                return;
            }
            if (!raw) {
                text = text.replaceAll("\\s+", " ");
                if (option) {
                    text = text.trim();
                }
            }
            if (text.equals(" ")) {
                if (!option) {
                    out.writeByte(32);
                }
            } else if (!text.isEmpty()) {
                utf(0, text);
            }
        }

        private String absolute(String address) {
            if (address == null) {
                return null;
            }
            try {
                return base.resolve(address.trim().replace(" ", "%20")).toString();
            } catch (IllegalArgumentException e) {
                return address;
            }
        }

        /** A tag with attributes: tag+60, its slots, then -1. */
        private final class Tag {
            Tag(int tag) throws IOException {
                out.writeByte(tag + 60);
            }

            Tag s(int slot, String value) throws IOException {
                if (value != null) {
                    out.writeByte(80 + slot);
                    out.writeUTF(value);
                }
                return this;
            }

            Tag i(int slot, int value) throws IOException {
                out.writeByte(60 + slot);
                out.writeInt(value);
                return this;
            }

            Tag b(int slot, int value) throws IOException {
                out.writeByte(20 + slot);
                out.writeByte(value);
                return this;
            }

            Tag flag(int slot, boolean on) throws IOException {
                if (on) {
                    out.writeByte(40 + slot);
                }
                return this;
            }

            Tag ints(int[] values) throws IOException {
                out.writeByte(0);
                out.writeInt(values.length);
                for (int v : values) {
                    out.writeInt(v);
                }
                return this;
            }

            void end() throws IOException {
                out.writeByte(-1);
            }
        }

        private int number(String value) {
            try {
                return value == null ? 0 : Integer.parseInt(value.trim().replace("px", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private void open(String name, Map<String, String> a) throws IOException {
            if (skip != null) {
                return;
            }
            if (a.containsKey("id")) {
                new Tag(34).s(0, a.get("id")).end();
            }
            switch (name) {
                case "script": case "style": skip = name; break;
                case "body": body = true; break;
                case "title": out.writeByte(2); title = true; break;
                case "br": out.writeByte(1); break;
                case "p": case "div": out.writeByte(1); break;
                case "form":
                    new Tag(3).s(0, absolute(a.getOrDefault("action", base.toString())))
                        .b(0, "post".equalsIgnoreCase(a.get("method")) ? 1 : 0)
                        .s(1, a.get("enctype")).s(2, a.get("accept-charset")).end();
                    break;
                case "a": new Tag(4).s(0, absolute(a.get("href"))).s(1, a.get("name")).end(); break;
                case "li": out.writeByte(5); break;
                case "ul": out.writeByte(7); break;
                case "ol": out.writeByte(9); break;
                case "img": image(a, 6, 0); break;
                case "b": case "strong": out.writeByte(8); break;
                case "i": case "em": out.writeByte(10); break;
                case "tt": case "code": out.writeByte(20); break;
                case "s": case "strike": case "del": out.writeByte(30); break;
                case "h1": case "h2": out.writeByte(11); break;
                case "h3": case "h4": case "h5": case "h6": out.writeByte(13); break;
                case "pre": out.writeByte(15); pre = true; break;
                case "blockquote": out.writeByte(17); break;
                case "hr": out.writeByte(27); break;
                case "input": input(a); break;
                case "select":
                    new Tag(14).s(0, a.get("name")).flag(0, a.containsKey("multiple")).end();
                    break;
                case "option":
                    closeOption();
                    new Tag(16).s(0, a.get("value")).flag(0, a.containsKey("selected")).end();
                    option = true;
                    break;
                case "textarea":
                    new Tag(18).s(0, a.get("name")).i(0, number(a.get("rows"))).i(1, number(a.get("cols"))).end();
                    raw = true;
                    break;
                case "button":
                    new Tag(28).b(0, a.getOrDefault("type", "submit").equalsIgnoreCase("submit") ? 0 : 1)
                        .s(0, a.get("name")).s(1, a.get("value")).end();
                    break;
                case "meta":
                    meta(a);
                    break;
                case "link":
                    if ("command".equalsIgnoreCase(a.get("rel"))) {
                        utf(50, a.getOrDefault("title", ""));
                        utf(51, absolute(a.get("href")));
                    }
                    break;
                default:
                    break;
            }
        }

        private void closeOption() throws IOException {
            if (option) {
                out.writeByte(-16);
                option = false;
            }
        }

        /** Writes the close tag; true when the body ends. */
        private boolean close(String name) throws IOException {
            if (skip != null) {
                if (name.equals(skip)) {
                    skip = null;
                }
                return false;
            }
            switch (name) {
                case "body": return true;
                case "title": out.writeByte(-2); title = false; break;
                case "p": case "div": out.writeByte(-1); break;
                case "form": out.writeByte(-3); break;
                case "a": out.writeByte(-4); break;
                case "ul": out.writeByte(-7); break;
                case "ol": out.writeByte(-9); break;
                case "b": case "strong": out.writeByte(-8); break;
                case "i": case "em": out.writeByte(-10); break;
                case "tt": case "code": out.writeByte(-20); break;
                case "s": case "strike": case "del": out.writeByte(-30); break;
                case "h1": case "h2": out.writeByte(-11); break;
                case "h3": case "h4": case "h5": case "h6": out.writeByte(-13); break;
                case "pre": out.writeByte(-15); pre = false; break;
                case "blockquote": out.writeByte(-17); break;
                case "select": closeOption(); out.writeByte(-14); break;
                case "option": closeOption(); break;
                case "textarea": out.writeByte(-18); raw = false; break;
                case "button": out.writeByte(-28); break;
                default: break;
            }
            return false;
        }

        private void meta(Map<String, String> a) throws IOException {
            String name = a.getOrDefault("name", "").toLowerCase();
            if (!List.of("img", "citem", "ad_pic", "ad_text", "cver").contains(name)) {
                return;
            }
            String content = a.getOrDefault("content", "");
            if (name.equals("ad_pic") && !content.isEmpty()) {
                File file = file(URI.create(absolute(content)));
                content = file == null ? "" : Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
            }
            new Tag(19).s(0, a.get("name")).s(1, content).end();
        }

        private void input(Map<String, String> a) throws IOException {
            String type = a.getOrDefault("type", "text").toLowerCase();
            int code = List.of("text", "password", "checkbox", "radio", "submit", "reset", "", "hidden", "image", "button").indexOf(type);
            if (code < 0) {
                code = 0;
            }
            if (code == 8) {
                image(a, 12, 8);
                return;
            }
            Tag tag = new Tag(12).b(1, code).s(2, a.get("name")).s(3, a.get("value"));
            if (a.containsKey("size")) {
                tag.i(2, number(a.get("size")));
            }
            if (a.containsKey("maxlength")) {
                tag.i(3, number(a.get("maxlength")));
            }
            tag.flag(0, a.containsKey("checked")).end();
        }

        /** An img (tag 6) or an image input (tag 12, type 8), with its picture queued. */
        private void image(Map<String, String> a, int tag, int inputType) throws IOException {
            String alt = a.getOrDefault("alt", "");
            String src = absolute(a.get("src"));
            BufferedImage picture = null;
            File file = src == null ? null : file(URI.create(src));
            if (file != null && images) {
                picture = ImageIO.read(file);
            }
            // with pictures off, or none to send, a picture is its alt text
            if (picture == null && tag == 6) {
                if (!alt.isEmpty()) {
                    utf(0, alt);
                }
                return;
            }
            int w = a.containsKey("width") ? number(a.get("width")) : picture == null ? 0 : picture.getWidth();
            int h = a.containsKey("height") ? number(a.get("height")) : picture == null ? 0 : picture.getHeight();
            List<Map<String, String>> areas = null;
            String usemap = a.get("usemap");
            if (usemap != null && tag == 6) {
                areas = maps.get(usemap.startsWith("#") ? usemap.substring(1) : usemap);
            }
            if (areas != null) {
                for (Map<String, String> area : areas) {
                    String shape = area.getOrDefault("shape", "rect").toLowerCase();
                    int code = shape.startsWith("circ") ? 1 : shape.startsWith("poly") ? 2 : shape.equals("default") ? 3 : 0;
                    String[] parts = area.getOrDefault("coords", "").split("\\s*,\\s*");
                    List<Integer> coords = new ArrayList<>();
                    for (String p : parts) {
                        if (!p.trim().isEmpty()) {
                            coords.add(number(p));
                        }
                    }
                    new Tag(22).s(0, area.containsKey("nohref") ? null : absolute(area.get("href")))
                        .b(0, code).ints(coords.stream().mapToInt(Integer::intValue).toArray()).end();
                }
            }
            Tag t = new Tag(tag).s(0, src).s(1, alt).i(0, w).i(1, h);
            if (inputType != 0) {
                t.b(1, inputType).s(2, a.get("name"));
            } else {
                String align = a.getOrDefault("align", "").toLowerCase();
                t.b(0, align.equals("top") ? 1 : align.equals("middle") ? 2 : 0).flag(1, a.containsKey("ismap"));
            }
            t.end();
            if (areas != null) {
                out.writeByte(-24);
            }
            if (picture != null && w > 0 && h > 0) {
                int sw = w > width ? width : w;
                int sh = w > width ? Math.max(1, width * h / w) : h;
                BufferedImage scaled = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = scaled.createGraphics();
                g.drawImage(picture, 0, 0, sw, sh, null);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(scaled, "png", png);
                pictures.put(src + '#' + w + ',' + h, png.toByteArray());
            }
        }
    }
}
