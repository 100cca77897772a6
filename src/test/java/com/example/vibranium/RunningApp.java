package com.example.vibranium;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.vibranium.stubs.AndroidHost;
import com.example.vibranium.stubs.WebViewProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity started online as the launcher does, tab 0's home loaded and the splash gone. */
final class RunningApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<WebView> tabs;

    RunningApp() {
        AndroidHost.setOnline(true);
        controller = AndroidHost.launch();
        activity = controller.get();
        tabs = AndroidHost.webViews(activity.getWindow().getDecorView());
        AndroidHost.pageLoaded(tabs.get(0));
        AndroidHost.display(activity, 7_000);
    }

    /** The shown view whose text or description is label (the clickable one, if several). */
    static View find(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !view.isShown());
        for (View view : found) if (view.isClickable()) return view;
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first view under root, depth first, that matches. */
    static View first(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int index = 0; root instanceof ViewGroup && index < ((ViewGroup) root).getChildCount(); index++) {
            View found = first(((ViewGroup) root).getChildAt(index), match);
            if (found != null) return found;
        }
        return null;
    }

    View find(String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    /** Taps the view labelled label, or the row that holds it. */
    void tap(String label) {
        View view = find(label);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until done holds, while the app's background work goes on. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /** The last page the app asked tab to load, or null. */
    String asked(int tab) {
        List<String> asked = WebViewProvider.asked(tabs.get(tab));
        return asked.isEmpty() ? null : asked.get(asked.size() - 1);
    }

    /** The page posts {name, value} to AtomNative from a frame of origin. */
    boolean post(int tab, String name, Object value, String origin, boolean mainFrame) throws Exception {
        String message = new JSONObject().put("name", name).put("value", value == null ? JSONObject.NULL : value).toString();
        boolean delivered = WebViewProvider.post(tabs.get(tab), "AtomNative", message, origin, mainFrame);
        ShadowLooper.idleMainLooper();
        return delivered;
    }

    String lastScript(int tab) {
        return shadowOf(tabs.get(tab)).getLastEvaluatedJavascript();
    }

    void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
