/*
 * Robolectric tests that VibraniumMessagingService turns a data message into a notification when
 * notification permission is granted, and posts nothing when it is denied.
 */
package com.example.vibranium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A data-only message carrying title and body keys; the notification is expected on the
     * lessons channel with this title.
     */
    private final RemoteMessage message = new RemoteMessage.Builder("lessons@app")
            .addData("title", "درس جديد").addData("body", "تمت إضافة درس الكسور").build();
    private final NotificationManager notifications =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Test
    public void messageBecomesANotificationThatOpensTheApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The service is created by Robolectric and the message is handed to onMessageReceived
        // directly.
        Robolectric.setupService(VibraniumMessagingService.class).onMessageReceived(message);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("lessons", notification.getChannelId());
        assertEquals("درس جديد", shadowOf(notification).getContentTitle().toString());
        // Tapping the notification has to open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionNothingIsPosted() {
        // With the permission denied, the manager ends up with no notifications.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupService(VibraniumMessagingService.class).onMessageReceived(message);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
