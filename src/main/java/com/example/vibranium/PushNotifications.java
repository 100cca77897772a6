/*
 * initialize() creates the notification channel on API 26+ and returns early when
 * FirebaseApp.initializeApp yields null. On API 33+, when notification permission is missing and
 * the stored flag is unset, it shows a primer dialog once. It then calls subscribe(), whose two
 * static flags keep one topic request in flight at a time and prevent resubscribing after success.
 */
package com.example.vibranium;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/** Optional FCM setup: the notification channel, a one-time permission primer and the
 * topic subscription. Skipped when Firebase cannot be initialized. */
final class PushNotifications {
    /**
     * These flags are static, so they are shared by every caller in the process. They change only
     * when a subscribe request starts or completes.
     */
    static final String CHANNEL = "lessons"; private static boolean subscribed, subscribing;
    private PushNotifications() {}

    static void initialize(Activity activity) {
        // Creating a channel with an existing id again does not add a duplicate, so calling this
        // on every initialize is harmless.
        if (Build.VERSION.SDK_INT >= 26) activity.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL, "الدروس والتنبيهات",
                        NotificationManager.IMPORTANCE_HIGH));
        // A null app means Firebase could not be set up, so the primer and subscription are both
        // skipped.
        if (FirebaseApp.initializeApp(activity) == null) return;
        if (Build.VERSION.SDK_INT >= 33
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("notificationPrimerSeen", false)) {
            // The flag is written before the dialog shows, so dismissing or leaving it still
            // counts as seen. It is stored in this activity's preferences.
            activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("notificationPrimerSeen", true).apply();
            new AlertDialog.Builder(activity).setTitle("تفعيل الإشعارات")
                    .setMessage("اسمح لنا بإرسال إشعارات الدروس والتنبيهات المهمة حتى يصلك كل جديد في وقته.")
                    .setNegativeButton("ليس الآن", null)
                    .setPositiveButton("السماح", (dialog, which) -> ActivityCompat.requestPermissions(
                            activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101)).show();
        }
        // Subscription proceeds whether or not permission is granted or the dialog is still open.
        subscribe();
    }

    static void subscribe() {
        if (subscribed || subscribing) return;
        // getInstance throws IllegalStateException when no default app exists, which lets
        // subscribe be called even if initialize never set Firebase up.
        try { FirebaseApp.getInstance(); } catch (IllegalStateException ignored) { return; }
        subscribing = true;
        FirebaseMessaging.getInstance().subscribeToTopic("all_users").addOnCompleteListener(task -> {
        // A failed task leaves subscribed false, so a later call retries.
        subscribing = false; subscribed = task.isSuccessful(); });
}
}
