/*
 * Robolectric tests of MainActivity's start, driven through AndroidHost for the network, the
 * launch, drawn frames and page events. The first test launches online and checks several things:
 * a splash is shown, five labels are found, a "lessons" notification channel exists, and tab 0
 * asks for ROOTS[0]. It then times when the splash goes after tab 0's page loads. The second test
 * moves tab 1 to a course page, saves state into a Bundle and rebuilds the activity from it. It
 * checks what each tab asks to load, that tab 1 is shown and that no splash appears.
 */
package com.example.vibranium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.example.vibranium.stubs.AndroidHost;
import com.example.vibranium.stubs.WebViewProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsSplashAndBarsThenDocksWhenHomeHasLoaded() {
        AndroidHost.setOnline(true);
        MainActivity activity = AndroidHost.launch().get();
        View window = activity.getWindow().getDecorView();
        List<WebView> tabs = AndroidHost.webViews(window);
        assertTrue(splashShown(window));
        for (String label : new String[]{"مركز الاختبارات", "مركز التعلم ▾", "الدورات", "حسابي", "تواصل معنا"})
            assertNotNull(label, RunningApp.find(window, label));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("lessons"));
        // Before any page event, tab 0 has been asked for exactly one URL, the first root.
        assertEquals(List.of(WebsiteConfig.ROOTS[0]), WebViewProvider.asked(tabs.get(0)));

        AndroidHost.pageLoaded(tabs.get(0));
        // After the page loads, 4,000 ms of 16 ms frames keep the splash, and 2,500 ms more (6,500
        // ms in all) remove it.
        AndroidHost.display(activity, 4_000);
        assertTrue("the splash stays its minimum time", splashShown(window));
        AndroidHost.display(activity, 2_500);
        assertFalse(splashShown(window));
        // A delta of 0 demands an alpha of exactly 1 once the splash is gone.
        assertEquals(1f, RunningApp.find(window, "الرئيسية").getAlpha(), 0f);
    }

    @Test
    public void recreatedActivityRestoresItsTabs() {
        RunningApp app = new RunningApp();
        app.tap("الدورات");
        AndroidHost.pageLoaded(app.tabs.get(1));
        // The app must leave this link to the WebView, so that tab 1's last requested URL becomes
        // the course page that the recreated activity is expected to ask for.
        AndroidHost.linkTapped(app.tabs.get(1), "https://academy.example/courses/math/");
        Bundle state = new Bundle();
        // The state must be saved before destroy(), because the same Bundle is handed to
        // setup(state) below.
        app.controller.saveInstanceState(state).pause().stop().destroy();

        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup(state);
        List<WebView> tabs = AndroidHost.webViews(again.get().getWindow().getDecorView());
        assertEquals(List.of("https://academy.example/courses/math/"), WebViewProvider.asked(tabs.get(1)));
        assertEquals(List.of(WebsiteConfig.ROOTS[0]), WebViewProvider.asked(tabs.get(0)));
        assertTrue(tabs.get(1).isShown());
        assertFalse(splashShown(again.get().getWindow().getDecorView()));
    }

    private static boolean splashShown(View window) {
        // A SplashLogoView that exists but is not shown counts as no splash.
        return RunningApp.first(window, view -> view instanceof SplashLogoView && view.isShown()) != null;
    }
}
