/*
 * Every hop of open() is checked with WebsiteConfig.isInternal and sent with the WebView cookies
 * for that URL, and open() returns only a connection that answered with a 2xx status. json()
 * builds on open() and reads the body through copy() under a 2 MiB cap, then decodes it as UTF-8.
 * copy() is the shared bounded pump, and it also stops when the calling thread is interrupted.
 */
package com.example.vibranium;

import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** HTTP client restricted to internal hosts. Redirects are followed manually so every
 * hop is checked again and carries the WebView's cookies for that URL. */
final class NetworkClient {
    private NetworkClient() {}

/** Opens a validated connection after resolving a bounded set of redirects. */
    static HttpURLConnection open(String src) throws IOException {
        String next = src;
        // Six passes allow the first request plus at most five redirects. If the sixth response is
        // also a 3xx, the loop ends and "Too many redirects" is thrown.
        for (int i = 0; i < 6; i++) {
            // This check runs before every connection, including each redirect target, so no
            // request reaches a host that isInternal rejects.
            if (!WebsiteConfig.isInternal(Uri.parse(next)))
                throw new IOException("Unsupported file host");
            HttpURLConnection c = (HttpURLConnection) new URL(next).openConnection();
            c.setConnectTimeout(15_000); c.setReadTimeout(30_000);
            // With automatic redirects on, HttpURLConnection could follow a hop to a host this
            // loop never checked.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Android vibraniumapp-v8");
            // Cookies are looked up for the current hop's URL, so a redirect to another internal
            // host sends that host's cookies.
            String cookie = CookieManager.getInstance().getCookie(next);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null) throw new IOException("Missing redirect");
                // Location may be relative, so it is resolved against the current URL. For
                // example, "../b" resolves against the current path.
                next = new URL(new URL(next), location).toString(); continue;
            }
            // Any other status outside 2xx, such as 1xx, 4xx or 5xx, disconnects and throws. A 404
            // gets its own message.
            if (code < 200 || code >= 300) {
                c.disconnect();
                throw new IOException(code == 404 ? "خدمة البحث غير مفعلة على الموقع"
                        : "تعذر تحميل المحتوى (" + code + ")");
            }
            // The caller owns this connection and must disconnect it, as json() does in its
            // finally block.
            return c;
        }
        throw new IOException("Too many redirects");
    }

    static String json(String src) throws IOException {
        HttpURLConnection c = open(src); try (InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 2_097_152 = 2 × 1024 × 1024. The whole body is buffered within that cap before it is
            // decoded.
            copy(in, out, 2_097_152); return out.toString(StandardCharsets.UTF_8.name()); }
        finally { c.disconnect(); }
    }

    /**
     * Reads in 8 KiB chunks and checks the running total before writing. With limit 10000, chunks
     * of 8192 and 8192 bring the total to 16384, so the second chunk throws and only the first is
     * written.
     */
    static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] b = new byte[8192]; long total = 0; int n;
        while ((n = in.read(b)) != -1) {
            // This check runs only after a read returns, so it stops the copy between chunks, not
            // during a blocked read.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
            total += n; if (total > limit) throw new IOException("الملف أكبر من الحجم المسموح");
            out.write(b, 0, n); } }
}
