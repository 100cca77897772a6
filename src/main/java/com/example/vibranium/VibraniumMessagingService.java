/*
 * Firebase messaging service that renews the push subscription when the token changes and shows
 * each incoming message as a notification that opens MainActivity. Title and body come from the
 * notification payload when there is one, otherwise from the "title" and "body" data keys.
 */
package com.example.vibranium;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class VibraniumMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token){PushNotifications.subscribe();}

    @Override
    public void onMessageReceived(RemoteMessage message){
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant; without it the message
        // is dropped silently.
        if(Build.VERSION.SDK_INT>=33&&
                ContextCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)
                        !=PackageManager.PERMISSION_GRANTED)return;
        // A notification payload wins outright, so the data keys are read only for data-only
        // messages.
        String title=message.getNotification()==null
                ?message.getData().get("title")
                :message.getNotification().getTitle();
        String body=message.getNotification()==null
                ?message.getData().get("body")
                :message.getNotification().getBody();
        // A message with neither field produces no notification, but one with only a title or only
        // a body still shows.
        if(title==null&&body==null)return;
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        // Request code 0 with UPDATE_CURRENT makes all these notifications share and refresh one
        // PendingIntent, and FLAG_IMMUTABLE is required for apps targeting API 31 and later.
        PendingIntent pending=PendingIntent.getActivity(this,0,
                new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        |Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // A missing title falls back to "Vibranium"; a missing body stays null in both the short
        // text and the expanded text.
        Notification notification=new NotificationCompat.Builder(this,PushNotifications.CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFFFF8D28)
                .setContentTitle(title==null?"Vibranium":title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .build();
        // Using the clock as the ID keeps each notification from replacing the previous one; two
        // messages in the same millisecond share an ID, and the later one replaces the earlier.
        NotificationManagerCompat.from(this).notify((int)System.currentTimeMillis(),notification);
    }
}
