/*
 * Stand-in for the website (https://academy.example), a server that can't be had here. An https
 * server on this machine that works on the data and files it ships in stubs/site:
 *   GET  /wp-json/vibranium/v1/search?q=&limit=  entries of search.json whose title holds q
 *   POST /wp-json/atom/v1/social-login           a login URL for a provider and a non-empty
 *                                                id_token (no signature is checked), else 400
 *   GET  /wp-content/uploads/<file>              files/<file>; a non-PDF as an attachment
 *   GET  any path ?vsp_pdf=<file>                the PDF stream behind the site's PDF viewer
 *   GET  /download/<file>                        a redirect to /wp-content/uploads/<file>
 * and 404 for anything else. The host is pointed at this machine by the JVM's settings (pom.xml:
 * jdk.net.hosts.file = stubs/hosts, javax.net.ssl.keyStore / trustStore = the certificate that
 * build/prepare.sh makes); it listens on the host's address, port 443.
 */
package com.example.vibranium.stubs;

import com.example.vibranium.WebsiteConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteStandIn {
    private static HttpsServer server;

    private SiteStandIn() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(WebsiteConfig.HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", SiteStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/wp-json/vibranium/v1/search")) {
                search(exchange, query);
            } else if (path.equals("/wp-json/atom/v1/social-login")
                    && exchange.getRequestMethod().equals("POST")) {
                socialLogin(exchange);
            } else if (query.containsKey("vsp_pdf")) {
                file(exchange, query.get("vsp_pdf"));
            } else if (path.startsWith("/download/")) {
                exchange.getResponseHeaders().set("Location",
                        "/wp-content/uploads/" + path.substring("/download/".length()));
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/wp-content/uploads/")) {
                file(exchange, path.substring("/wp-content/uploads/".length()));
            } else {
                notFound(exchange);
            }
        } catch (JSONException error) {
            send(exchange, 500, "text/plain", error.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void search(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        JSONArray data = new JSONArray(new String(read("search.json"), StandardCharsets.UTF_8));
        JSONArray found = new JSONArray();
        for (int index = 0; index < data.length() && found.length() < limit; index++) {
            JSONObject entry = data.getJSONObject(index);
            if (entry.getString("title").toLowerCase(Locale.ROOT).contains(words)) found.put(entry);
        }
        json(exchange, 200, found.toString());
    }

    private static void socialLogin(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException malformed) {
            body = new JSONObject();
        }
        String provider = body.optString("provider");
        if (provider.isEmpty() || body.optString("id_token").isEmpty()) {
            json(exchange, 400, new JSONObject().put("success", false)
                    .put("message", "بيانات تسجيل الدخول غير مكتملة.").toString());
            return;
        }
        json(exchange, 200, new JSONObject().put("success", true).put("login_url",
                WebsiteConfig.BASE + "user-account/?atom_login=" + provider).toString());
    }

    private static void file(HttpExchange exchange, String name) throws IOException {
        byte[] data = name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".") ? read("files/" + name) : null;
        if (data == null) {
            notFound(exchange);
            return;
        }
        boolean pdf = name.endsWith(".pdf");
        if (!pdf) exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        send(exchange, 200, pdf ? "application/pdf" : "text/plain; charset=utf-8", data);
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A file the stand-in ships (stubs/site, on the class path as site/), or null. */
    private static byte[] read(String name) throws IOException {
        try (InputStream in = SiteStandIn.class.getResourceAsStream("/site/" + name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
