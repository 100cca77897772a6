/*
 * The device's part under Robolectric, the app's host here: the network's state, the launcher's
 * start of the app, the display's frames (Robolectric draws no window by itself), and the
 * WebView's page events, since Robolectric's WebView loads nothing and reports no page events.
 * pageLoaded() plays a page's start and finish for the URL the app asked the WebView to load;
 * linkTapped() asks the app about a link tapped in the page, as the WebView does, and plays the
 * page's load only when the app leaves it to the WebView.
 */
package com.example.vibranium.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.example.vibranium.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class AndroidHost {
    private AndroidHost() {}

    /** Online is a validated network with internet; offline is a network without them. */
    public static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Starts the app as the launcher does, up to resumed. */
    public static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Shows the activity's window for millis as the clock runs: a frame is drawn every 16 ms. */
    public static void display(Activity activity, long millis) {
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            window.draw(new Canvas(screen));
        }
    }

    /** The app's WebViews in the order they were added: the tabs 0, 1 and 2. */
    public static List<WebView> webViews(View root) {
        List<WebView> found = new ArrayList<>();
        if (root instanceof WebView) found.add((WebView) root);
        else if (root instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++)
                found.addAll(webViews(((ViewGroup) root).getChildAt(index)));
        return found;
    }

    /** The page the app last asked view to load starts and finishes, and enters its history. */
    public static void pageLoaded(WebView view) {
        load(view, shadowOf(view).getLastLoadedUrl());
    }

    private static void load(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** A link to url tapped in view's main frame; returns whether the app took it over. */
    public static boolean linkTapped(WebView view, String url) {
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        if (!handled) {
            WebViewProvider.navigated(view, url);
            load(view, url);
        }
        return handled;
    }
}
