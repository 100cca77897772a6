/*
 * Robolectric tests that post page messages through RunningApp and check what MainActivity does
 * with them: hiding the bottom bar during a quiz, showing and removing a loading label, starting
 * Apple sign-in, filling a saved login back into the page and saving a quiz image. The origin and
 * frame flags are varied to show which senders get ignored. Results meant for the page are read
 * from the tab's last evaluated script.
 */
package com.example.vibranium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The expected outcomes show SITE being treated as the app's internal origin and PLAYER as an
     * embed player's origin when passed to post.
     */
    private static final String SITE = "https://academy.example", PLAYER = "https://www.youtube.com";
    /** A 1x1 PNG. */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==";
    /**
     * Each test gets a fresh activity, launched online with tab 0 loaded and the splash gone.
     */
    private final RunningApp app = new RunningApp();

    @Test
    public void pageMessagesDriveTheChrome() throws Exception {
        // The bottom bar is the parent of the row found by a tab label.
        View bottomBar = (View) app.find("الدورات").getParent();
        // post returns true because the origin is allowed; a running quiz hides the bottom bar and
        // a finished one shows it again.
        assertTrue(app.post(0, "atomQuiz", true, SITE, true));
        assertFalse(bottomBar.isShown());
        app.post(0, "atomQuiz", false, SITE, true);
        assertTrue(bottomBar.isShown());

        app.post(0, "vibLoadingState", new JSONObject().put("loading", true).put("label", "جاري حفظ الإجابة"), SITE, true);
        // The looper is advanced before each check, 200 ms for the label to show and 1000 ms for
        // it to go; the assertions are made only after these waits.
        app.idle(200);
        assertTrue(app.find("جاري حفظ الإجابة").isShown());
        app.post(0, "vibLoadingState", new JSONObject().put("loading", false), SITE, true);
        app.idle(1_000);
        assertNull(app.find("جاري حفظ الإجابة"));

        // Apple sign-in leaves the app through an ACTION_VIEW intent to Apple's authorize path.
        app.post(0, "atomAuth", new JSONObject().put("action", "social").put("provider", "apple"), SITE, true);
        Intent apple = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apple.getAction());
        assertEquals("appleid.apple.com", apple.getData().getHost());
        assertEquals("/auth/authorize", apple.getData().getPath());
    }

    @Test
    public void embedPlayersReachOnlyTapAndVideoFullscreen() throws Exception {
        View bottomBar = (View) app.find("الدورات").getParent();
        app.post(0, "atomQuiz", true, PLAYER, false);
        app.post(0, "atomAuth", new JSONObject().put("action", "social").put("provider", "apple"), PLAYER, false);
        assertTrue(bottomBar.isShown());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // For an origin outside the allowed set, post reports false and the message is not
        // delivered at all.
        assertFalse("an origin the app did not allow", app.post(0, "tapFeedback", true, "https://evil.example", true));

        app.post(0, "vibVideoFullscreen", true, PLAYER, false);
        // After a player reports fullscreen video, the exam-centre label in the top bar is no
        // longer shown.
        assertNull("a fullscreen video hides the top bar", app.find("مركز الاختبارات"));
    }

    @Test
    public void savedLoginIsFilledBackOnRequestUntilCleared() throws Exception {
        // The password contains a double quote, and the expected fill script shows it escaped
        // inside a JSON string literal.
        app.post(0, "atomAuth", new JSONObject().put("action", "save").put("username", "sara").put("password", "p\"w"), SITE, true);
        app.post(0, "atomAuth", new JSONObject().put("action", "request"), SITE, true);
        assertEquals("if(window.atomFillCredentials){window.atomFillCredentials(\"sara\",\"p\\\"w\");}", app.lastScript(0));

        app.post(0, "atomAuth", new JSONObject().put("action", "clear"), SITE, true);
        // After clear, a request evaluates no new script, so the last script stays the same.
        String before = app.lastScript(0);
        app.post(0, "atomAuth", new JSONObject().put("action", "request"), SITE, true);
        assertEquals(before, app.lastScript(0));
    }

    @Test
    public void quizImageIsSavedOnceAndTheResultGoesBackToThePage() throws Exception {
        // The first save reports saved and inserts under Pictures/ATOM EDU as quiz.png; the same
        // image under a new id reports duplicate, and data that is not a PNG reports invalidPNG.
        assertEquals("saved", saveResult("q1", PNG).getString("status"));
        ContentValues saved = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/ATOM EDU", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("quiz.png", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("duplicate", saveResult("q2", PNG).getString("status"));
        assertEquals("invalidPNG", saveResult("q3", "data:image/png;base64,R0lGODlhAQABAAAAACw=").getString("status"));
    }

    /**
     * Posts a save request, runs the looper until the tab evaluates a new script while the app's
     * background work goes on, then parses the detail object out of the dispatched event.
     */
    private JSONObject saveResult(String id, String dataUrl) throws Exception {
        String before = app.lastScript(0);
        app.post(0, "atomSaveQuizImage", new JSONObject().put("requestId", id).put("dataUrl", dataUrl).put("fileName", "quiz"), SITE, true);
        RunningApp.await(() -> !app.lastScript(0).equals(before));
        String script = app.lastScript(0);
        assertTrue(script.startsWith("window.dispatchEvent(new CustomEvent('atomQuizImageSaveResult',{detail:"));
        // The offset 8 is the length of {detail:, so the substring is the JSON between it and the
        // closing }));.
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}));")));
    }
}
