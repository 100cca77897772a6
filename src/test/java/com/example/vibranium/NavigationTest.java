/*
 * Robolectric tests of moving around the app: bottom tabs and re-taps, back presses, the contact
 * popup, the top bar's exam-centre button and learning menu, and the routing of tapped links. Taps
 * go through RunningApp. The page each tab was asked to load is read from the WebView stub's
 * record, and started activities are read from the activity's shadow.
 */
package com.example.vibranium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.vibranium.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final RunningApp app = new RunningApp();

    @Test
    public void tabsLoadTheirRootsAndAReTapSendsATabBackToItsRoot() {
        // The first tap on the courses tab asks tab 1 for ROOTS[1] and moves the selection mark to
        // that tab.
        app.tap("الدورات");
        assertEquals(WebsiteConfig.ROOTS[1], app.asked(1));
        assertTrue(app.find("الدورات").isSelected());
        assertFalse(app.find("الرئيسية").isSelected());
        // The page finishes and a course link is followed, so the tab has left its root before the
        // re-tap.
        AndroidHost.pageLoaded(app.tabs.get(1));
        AndroidHost.linkTapped(app.tabs.get(1), "https://academy.example/courses/math/");

        // A tap on the tab that is already selected asks for its root again and keeps that tab
        // shown.
        app.tap("الدورات");
        assertEquals(WebsiteConfig.ROOTS[1], app.asked(1));
        assertTrue(app.tabs.get(1).isShown());
    }

    @Test
    public void backLeavesANonHomeTabThenClosesTheApp() {
        app.tap("حسابي");
        AndroidHost.pageLoaded(app.tabs.get(2));
        // From a non-home tab, back returns to tab 0 without finishing; a second back on home
        // finishes the activity.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(app.tabs.get(0).isShown());
        assertFalse(app.activity.isFinishing());
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void contactPopupOpensEmailOutsideTheApp() {
        // Opening the popup marks the contact icon selected; choosing email starts a mailto view,
        // closes the popup and clears the mark.
        app.tap("تواصل معنا");
        assertTrue(app.find("تواصل معنا").isSelected());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RunningApp.find(popup.getContentView(), "البريد الإلكتروني").performClick();
        Intent mail = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@academy.example", mail.getDataString());
        assertFalse(popup.isShowing());
        assertFalse(app.find("تواصل معنا").isSelected());
    }

    @Test
    public void topBarOpensExamCentreAndLearningMenuLinks() throws Exception {
        app.tap("مركز الاختبارات");
        assertEquals("https://academy.example/exam-center/", app.asked(0));

        // The student name is set first, and the menu's first item then greets by that name.
        app.post(0, "atomStudentName", "سارة", "https://academy.example", true);
        app.tap("مركز التعلم ▾");
        ListView menu = (ListView) RunningApp.first(shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView(), view -> view instanceof ListView);
        assertEquals("مرحباً، سارة", ((MenuItem) menu.getItemAtPosition(0)).getTitle().toString());
        assertEquals("الدورات المسجلة", ((MenuItem) menu.getItemAtPosition(2)).getTitle().toString());
        // Item 2 loads the enrolled-courses page in tab 2 and shows that tab.
        menu.performItemClick(null, 2, 0);
        assertEquals("https://academy.example/user-account/enrolled-courses/", app.asked(2));
        assertTrue(app.tabs.get(2).isShown());
    }

    @Test
    public void tappedLinksAreRoutedByKind() {
        // A vsp_viewer link opens FileViewerActivity with its url rewritten to vsp_pdf and the
        // embedded parameter dropped; linkTapped returns true for each link it handles.
        assertTrue(AndroidHost.linkTapped(app.tabs.get(0), "https://academy.example/lessons/view/?vsp_viewer=lesson.pdf&embedded=1"));
        Intent viewer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://academy.example/lessons/view/?vsp_pdf=lesson.pdf", viewer.getStringExtra("url"));

        // A mailto link is handed to an external app.
        assertTrue(AndroidHost.linkTapped(app.tabs.get(0), "mailto:info@academy.example"));
        assertEquals("mailto:info@academy.example", shadowOf(app.activity).getNextStartedActivity().getDataString());

        // An external https link is also taken, yet no started activity is recorded for it.
        assertTrue(AndroidHost.linkTapped(app.tabs.get(0), "https://elsewhere.example/page"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // An internal page returns false, leaving the WebView to load it in the tab.
        assertFalse("an internal page loads in the tab", AndroidHost.linkTapped(app.tabs.get(0), "https://academy.example/courses/math/12"));
    }
}
