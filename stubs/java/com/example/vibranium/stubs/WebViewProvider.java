/*
 * Stand-in for the WebView provider (the WebView APK), a host part that Robolectric lacks. These
 * Robolectric shadows (named in src/test/resources/robolectric.properties) take the androidx.webkit
 * calls that MainActivity makes and record what the app hands in: its message listeners, with
 * their allowed origins, its document-start scripts and each page it asks a WebView to load. post()
 * delivers a page message through the listener the app registered, as the provider does for a
 * frame of an allowed origin; navigated() moves a WebView to a page it went to by itself.
 */
package com.example.vibranium.stubs;

import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewProvider {
    private static final Map<WebView, Map<String, Registration>> listeners = new WeakHashMap<>();
    private static final Map<WebView, List<String>> scripts = new WeakHashMap<>();

    private WebViewProvider() {}

    private static final class Registration {
        final Set<String> origins;
        final WebViewCompat.WebMessageListener listener;

        Registration(Set<String> origins, WebViewCompat.WebMessageListener listener) {
            this.origins = origins;
            this.listener = listener;
        }
    }

    /** The provider supports every feature the app asks about. */
    @Implements(WebViewFeature.class)
    public static final class Feature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return true;
        }
    }

    @Implements(WebSettingsCompat.class)
    public static final class Settings {
        /** Nothing to darken: this provider draws no page. */
        @Implementation
        protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        }
    }

    @Implements(WebViewCompat.class)
    public static final class Compat {
        @Implementation
        protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            listeners.computeIfAbsent(view, key -> new HashMap<>()).put(name, new Registration(origins, listener));
        }

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
            List<String> list = scripts.computeIfAbsent(view, key -> new ArrayList<>());
            list.add(script);
            return () -> list.remove(script);
        }
    }

    /** Robolectric's WebView, which also keeps the pages the app asked for and the page shown. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        private final List<String> asked = new ArrayList<>();
        private String shown;

        @Implementation
        protected void loadUrl(String url) {
            asked.add(url);
            shown = url;
            super.loadUrl(url);
        }

        @Implementation
        protected String getUrl() {
            return shown != null ? shown : super.getUrl();
        }
    }

    /** Each page the app asked view to load, in order. */
    public static List<String> asked(WebView view) {
        return ((Web) Shadow.extract(view)).asked;
    }

    /** The page view went to by itself (a link in the page) is the one it shows. */
    public static void navigated(WebView view, String url) {
        ((Web) Shadow.extract(view)).shown = url;
    }

    /** The document-start scripts the app added to view, in order. */
    public static List<String> documentStartScripts(WebView view) {
        return scripts.getOrDefault(view, new ArrayList<>());
    }

    /**
     * Posts data to the object the app named (e.g. AtomNative) from a frame of origin; dropped,
     * as by the provider, when no listener is registered or the origin matches none of its rules.
     * Returns whether it was delivered.
     */
    public static boolean post(WebView view, String name, String data, String origin, boolean mainFrame) {
        Registration registration = listeners.getOrDefault(view, new HashMap<>()).get(name);
        Uri source = Uri.parse(origin);
        if (registration == null || !allowed(registration.origins, source)) return false;
        registration.listener.onPostMessage(view, new WebMessageCompat(data), source, mainFrame, null);
        return true;
    }

    /** Rules are "*", "scheme://host" or "scheme://*.host" (any subdomain of host). */
    private static boolean allowed(Set<String> rules, Uri origin) {
        for (String rule : rules) {
            if (rule.equals("*")) return true;
            Uri pattern = Uri.parse(rule);
            String host = pattern.getHost() == null ? "" : pattern.getHost();
            String sourceHost = origin.getHost() == null ? "" : origin.getHost();
            if (!String.valueOf(pattern.getScheme()).equals(origin.getScheme())) continue;
            if (host.startsWith("*.") ? sourceHost.endsWith(host.substring(1)) : host.equals(sourceHost))
                return true;
        }
        return false;
    }
}
