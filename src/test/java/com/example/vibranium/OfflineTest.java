/*
 * Robolectric tests of what the user sees when the network is down or a page never finishes
 * loading, and of the tap that retries. Time is moved forward with the main looper to check each
 * delay.
 */
package com.example.vibranium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.example.vibranium.stubs.AndroidHost;
import com.example.vibranium.stubs.WebViewProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private static final String OFFLINE = "لا يوجد اتصال بالإنترنت\nاضغط لإعادة المحاولة";
    private final RunningApp app = new RunningApp();

    @Test
    public void offlineOverlayAfterADelayAndATapOnceOnlineLoadsTheTabAgain() {
        // While offline a tab tap loads nothing; the overlay is still absent at 1000 ms and shown
        // by 1600 ms.
        AndroidHost.setOnline(false);
        app.tap("الدورات");
        assertEquals(null, app.asked(1));
        app.idle(1_000);
        assertNull("brief drops do not flash the overlay", app.find(OFFLINE));
        app.idle(600);
        assertTrue(app.find(OFFLINE).isShown());

        // A tap while still offline keeps the overlay; once online a tap reloads tab 0, which then
        // has two recorded loads, and removes the overlay.
        app.tap(OFFLINE);
        assertTrue("still offline", app.find(OFFLINE).isShown());
        AndroidHost.setOnline(true);
        app.tap(OFFLINE);
        assertEquals(2, WebViewProvider.asked(app.tabs.get(0)).size());
        assertNull(app.find(OFFLINE));
    }

    @Test
    public void aPageThatNeverFinishesFailsAfterThirtySecondsAndATapRetries() {
        WebView home = app.tabs.get(0);
        // The page starts and never finishes: the loading banner is still up at 29 s, and the
        // error is shown by 30.5 s.
        shadowOf(home).getWebViewClient().onPageStarted(home, WebsiteConfig.ROOTS[0], null);
        app.idle(29_000);
        assertTrue("the loading banner is up", app.find("جاري تحميل الصفحة…").isShown());
        app.idle(1_500);
        View error = app.find("تعذر تحميل الصفحة\nاضغط لإعادة المحاولة");
        assertTrue(error.isShown());

        // Tapping the error reloads home, which then has two recorded loads, and hides the error.
        app.tap("تعذر تحميل الصفحة\nاضغط لإعادة المحاولة");
        assertEquals(2, WebViewProvider.asked(home).size());
        assertFalse(error.isShown());
    }
}
