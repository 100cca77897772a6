/*
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=AppStart). Brings up
 * the website's stand-in, starts MainActivity as the launcher does on a device that is online,
 * plays the WebView's part for the page tab 0 was asked to load, and prints what the app shows
 * before and after that page has loaded.
 */
package com.example.vibranium.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.vibranium.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        SiteStandIn.start();
        try {
            AndroidHost.setOnline(true);
            ActivityController<MainActivity> app = AndroidHost.launch();
            MainActivity activity = app.get();
            System.out.println("MainActivity " + activity.getLifecycle().getCurrentState());
            for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels())
                System.out.println("notification channel: " + channel.getId() + " (" + channel.getName() + ")");
            print("shown at start", activity);
            AndroidHost.pageLoaded(AndroidHost.webViews(activity.getWindow().getDecorView()).get(0));
            AndroidHost.display(activity, 7_000);
            print("shown after tab 0's page has loaded", activity);
        } finally {
            SiteStandIn.stop();
        }
    }

    private static void print(String title, MainActivity activity) {
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView(), "");
    }

    /** Each shown view with its text, description or loaded page, indented by depth. */
    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText().toString().replace('\n', ' ')).append('"');
        if (view instanceof TextView && ((TextView) view).getHint() != null)
            line.append(" hint \"").append(((TextView) view).getHint()).append('"');
        if (view.getContentDescription() != null) line.append(" [").append(view.getContentDescription()).append(']');
        if (view instanceof WebView) line.append(" loading ").append(shadowOf((WebView) view).getLastLoadedUrl());
        System.out.println(line);
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                print(((ViewGroup) view).getChildAt(index), indent + "  ");
    }
}
