/*
 * Robolectric tests of features that talk to the website, run against SiteStandIn, which is
 * started before each test and stopped after it: search results and chips, the file viewer for a
 * PDF and for a download, a PDF page that fails to render, the Apple sign-in callback and the
 * Google sign-in error. Background work is waited for with RunningApp.await, which runs the main
 * looper until a condition holds or ten seconds pass.
 */
package com.example.vibranium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.vibranium.stubs.AndroidHost;
import com.example.vibranium.stubs.SiteStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that talk to the website, against its stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    private RunningApp app;

    @Before
    public void start() throws Exception {
        // Started before RunningApp, because the activity is launched in RunningApp's constructor.
        SiteStandIn.start();
        app = new RunningApp();
    }

    @After
    public void stop() {
        SiteStandIn.stop();
    }

    @Test
    public void searchShowsTypeAndSubjectChipsAndOpensAResultInItsTab() throws Exception {
        EditText search = (EditText) RunningApp.first(app.activity.getWindow().getDecorView(), view -> view instanceof EditText);
        // Results arrive asynchronously; the type chip with its count is awaited, and tapping it
        // shows subject chips.
        search.setText("سؤال");
        RunningApp.await(() -> app.find("أسئلة (3)") != null);
        app.tap("أسئلة (3)");
        assertNotNull(app.find("الرياضيات"));
        assertTrue(app.find("الفيزياء").isClickable());

        search.setText("الحركة");
        RunningApp.await(() -> app.find("مراجعة اختبار الحركة") != null);
        // Tapping a result loads its page in tab 2 and clears the search field.
        app.tap("مراجعة اختبار الحركة");
        assertEquals("https://academy.example/user-account/quiz-review/motion/", app.asked(2));
        assertEquals("", search.getText().toString());

        search.setText("زرافة");
        RunningApp.await(() -> app.find("لا توجد نتائج") != null);
        // With the site stopped, the next query ends in the search-service error text.
        SiteStandIn.stop();
        search.setText("الكسور");
        RunningApp.await(() -> app.find("تعذر الاتصال بخدمة البحث") != null);
    }

    @Test
    public void fileViewerShowsAPdfAndOffersToSaveOrShareAnotherFile() throws Exception {
        AndroidHost.linkTapped(app.tabs.get(0), "https://academy.example/lessons/view/?vsp_viewer=lesson.pdf");
        // The intent the link started is used to build FileViewerActivity directly.
        FileViewerActivity pdf = Robolectric.buildActivity(FileViewerActivity.class,
                shadowOf(app.activity).getNextStartedActivity()).setup().get();
        // Waits until the opening label is gone, then finds the page view by its class simple
        // name.
        RunningApp.await(() -> RunningApp.find(pdf.getWindow().getDecorView(), "جاري فتح الملف...") == null);
        View pages = RunningApp.first(pdf.getWindow().getDecorView(),
                view -> view.getClass().getSimpleName().equals("PdfSurface"));
        assertNotNull(pages);

        // A text download from tab 0 starts FileViewerActivity, which for this file offers save
        // and share.
        shadowOf(app.tabs.get(0)).getDownloadListener().onDownloadStart("https://academy.example/download/notes.txt",
                "", "attachment; filename=notes.txt", "text/plain", 157);
        Intent download = shadowOf(app.activity).getNextStartedActivity();
        FileViewerActivity file = Robolectric.buildActivity(FileViewerActivity.class, download).setup().get();
        View window = file.getWindow().getDecorView();
        RunningApp.await(() -> RunningApp.find(window, "مشاركة الملف") != null);
        assertNotNull(RunningApp.find(window, "حفظ الملف"));
        RunningApp.find(window, "مشاركة الملف").performClick();
        Intent chooser = shadowOf(file).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share sends a chooser whose wrapped intent streams a content uri from the app's file
        // provider authority.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.example.vibranium.files", shared.getAuthority());
    }

    /** A PDF page that opens but fails to render, as a damaged one does. */
    @Implements(PdfRenderer.Page.class)
    public static final class DamagedPage {
        /**
         * Counts render calls over the whole test; it is static so the test can read it without
         * reaching a shadow instance.
         */
        static final AtomicInteger renders = new AtomicInteger();
        @Implementation protected void __constructor__(PdfRenderer renderer, int index) {}
        /**
         * Every page reports 595 by 842.
         */
        @Implementation protected int getWidth() { return 595; }
        @Implementation protected int getHeight() { return 842; }
        @Implementation protected void close() {}
        /**
         * Each call is counted and then throws, so no page ever renders.
         */
        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            renders.incrementAndGet();
            throw new IllegalStateException("damaged page");
        }
    }

    @Test
    @Config(shadows = DamagedPage.class)
    public void aPdfPageThatFailsToRenderShowsItsErrorAndIsNotAskedForAgain() throws Exception {
        AndroidHost.linkTapped(app.tabs.get(0), "https://academy.example/lessons/view/?vsp_viewer=lesson.pdf");
        FileViewerActivity pdf = Robolectric.buildActivity(FileViewerActivity.class,
                shadowOf(app.activity).getNextStartedActivity()).setup().get();
        RunningApp.await(() -> RunningApp.find(pdf.getWindow().getDecorView(), "جاري فتح الملف...") == null);
        // Frames are drawn until the first render attempt is counted.
        RunningApp.await(() -> {
            AndroidHost.display(pdf, 16);
            return DamagedPage.renders.get() > 0;
        });
        // Twenty frames let any retry run; the count is then taken, and twenty further frames must
        // not raise it, so a failed page is not rendered again.
        for (int frame = 0; frame < 20; frame++, Thread.sleep(10)) AndroidHost.display(pdf, 16);
        int renders = DamagedPage.renders.get();
        for (int frame = 0; frame < 20; frame++, Thread.sleep(10)) AndroidHost.display(pdf, 16);
        assertEquals(renders, DamagedPage.renders.get());

        // A Canvas that records drawText calls shows that page 1's error text is drawn.
        List<String> drawn = new ArrayList<>();
        RunningApp.first(pdf.getWindow().getDecorView(), view -> view.getClass().getSimpleName().equals("PdfSurface"))
                .draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
                    @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
                });
        assertTrue(drawn.toString(), drawn.contains("تعذر عرض الصفحة 1"));
    }

    @Test
    public void appleCallbackLoadsTheLoginUrlTheSiteReturned() throws Exception {
        app.post(0, "atomAuth", new JSONObject().put("action", "social").put("provider", "apple"), "https://academy.example", true);
        Uri authorize = shadowOf(app.activity).getNextStartedActivity().getData();
        // Claims for the callback: Apple's issuer, the services id as audience, an expiry ten
        // minutes ahead and the nonce read from the authorize url.
        String claims = new JSONObject().put("iss", "https://appleid.apple.com").put("aud", SocialConfig.APPLE_SERVICES_ID)
                .put("exp", System.currentTimeMillis() / 1000 + 600).put("nonce", authorize.getQueryParameter("nonce")).toString();
        // The first and last parts are fixed; the claims fill the middle part as unpadded URL-safe
        // base64.
        String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
        // The callback comes as a new intent with the matching state and the token, and ends with
        // tab 0 asked for the login url with atom_login=apple.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("atomacademy://apple-callback").buildUpon()
                .appendQueryParameter("state", authorize.getQueryParameter("state")).appendQueryParameter("id_token", token).build()));
        RunningApp.await(() -> "https://academy.example/user-account/?atom_login=apple".equals(app.asked(0)));
    }

    @Test
    public void googleSignInWithoutAProviderEndsInItsErrorMessage() throws Exception {
        // In this test run, Google sign-in ends in a dialog whose message is the sign-in error
        // text.
        app.post(0, "atomAuth", new JSONObject().put("action", "social").put("provider", "google"), "https://academy.example", true);
        RunningApp.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("تعذر تسجيل الدخول. حاول مرة أخرى.", message.getText().toString());
    }
}
