/*
 * Forwards each posted notification that has both a title and a text to the app's receiver, as one
 * broadcast string of package name, title and text joined by a fixed separator. Notifications
 * lacking either one are dropped.
 */
package com.cyvarix.singer;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationListenerLinusService extends NotificationListenerService {
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) == null) {
            return;
        }
        if(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) == null) {
            return;
        }
        Intent intent = new Intent("com.cyvarix.singer");
        // Limits delivery to this app, so the broadcast reaches the receiver registered as not
        // exported.
        intent.setPackage(getPackageName());
        intent.putExtra("Notification Data", sbn.getPackageName() + "###!!!###"
                + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                + "###!!!###"
                + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        sendBroadcast(intent);
    }
}
