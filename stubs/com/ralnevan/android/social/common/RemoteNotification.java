/*
 * Stand-in for the Ralnevan platform SDK's remote notification (push) API. It keeps the app's
 * listener, the app's client and the enabled flag (SharedPreferences "ralnevan_remote_notification",
 * on until the app turns it off), builds payloads from a push intent's extras and posts
 * status-bar notifications through NotificationManager (channel on Android 8+, the app's
 * "notification_icon" drawable or else its launcher icon; tapping opens the app's launcher
 * activity with the push extras).
 * Every push path (C2DM receiver, GCM com.ralnevan.android.gcm.a.a, FCM MessageListenerService)
 * ends in dispatchMessage: the client's handleMessage first; if it does not handle the message,
 * the listener gets it; with no listener set the platform itself posts the status-bar
 * notification while notifications are enabled. Registration ids and tokens end in
 * dispatchRegistration, which asks the client's handleRegistration.
 */
package com.ralnevan.android.social.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;

import java.util.HashMap;
import java.util.Map;

public final class RemoteNotification {
    private static final String TAG = "RemoteNotification";
    private static final String PREFERENCES = "ralnevan_remote_notification";
    private static final String ENABLED = "enabled";
    private static final String CHANNEL_ID = "ralnevan_remote_notification";

    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_COLLAPSE_KEY = "collapse_key";
    private static final String EXTRA_STYLE = "style";
    private static final String EXTRA_ICON_URL = "iconUrl";
    private static final String EXTRA_FROM = "from";

    /** Receives push messages the client did not handle. */
    public interface RemoteNotificationListener {
        void handleReceive(Context context, Intent intent);
    }

    /** Sees registrations and messages before the platform does; true means handled. */
    public abstract static class RemoteNotificationClient {
        public abstract boolean handleRegistration(Context context, String uid);

        public abstract boolean handleMessage(Context context, Intent intent);

        public abstract void tweakNotification(Notification notification, Context context, Intent intent);
    }

    /** Result of setRemoteNotificationsEnabled. */
    public interface OnSetRemoteNotificationsEnabledComplete {
        void onSuccess();

        void onError(Error error);
    }

    private static RemoteNotificationListener sListener;
    private static RemoteNotificationClient sClient;
    private static int sNextNotificationId = 1;

    private RemoteNotification() {
    }

    public static void setListener(RemoteNotificationListener listener) {
        sListener = listener;
    }

    public static void setRemoteNotificationClient(RemoteNotificationClient client) {
        sClient = client;
    }

    public static void setRemoteNotificationsEnabled(boolean enabled, OnSetRemoteNotificationsEnabledComplete onComplete) {
        Context context = Ralnevan.getActivity();
        if (context == null) {
            onComplete.onError(new Error("setRemoteNotificationsEnabled: the platform is not initialized"));
            return;
        }
        context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(ENABLED, enabled).apply();
        onComplete.onSuccess();
    }

    /** The payload a push intent carries, or null when the intent carries no push message. */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        if (extras == null || !extras.containsKey(EXTRA_MESSAGE)) {
            return null;
        }
        Map<String, String> others = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !isPayloadKey(key)) {
                others.put(key, (String) value);
            }
        }
        return new RemoteNotificationPayload(extras.getString(EXTRA_MESSAGE), extras.getString(EXTRA_COLLAPSE_KEY),
                extras.getString(EXTRA_STYLE), extras.getString(EXTRA_ICON_URL), others);
    }

    public static void displayStatusBarNotification(Context context, Intent intent) {
        Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
        String message = extras.getString(EXTRA_MESSAGE, "");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Remote notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        int icon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        if (icon == 0) {
            icon = context.getApplicationInfo().icon;
        }
        int notificationId = nextNotificationId();
        builder.setSmallIcon(icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setTicker(message)
                .setAutoCancel(true);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.putExtras(extras);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Notification notification = builder.build();
        if (sClient != null) {
            sClient.tweakNotification(notification, context, intent);
        }
        manager.notify(notificationId, notification);
    }

    /** Entry of every push path: client first, then the listener, else a status-bar notification. */
    public static void dispatchMessage(Context context, Intent intent) {
        if (sClient != null && sClient.handleMessage(context, intent)) {
            return;
        }
        if (sListener != null) {
            sListener.handleReceive(context, intent);
            return;
        }
        boolean enabled = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(ENABLED, true);
        if (enabled) {
            displayStatusBarNotification(context, intent);
        }
    }

    /** Entry of a registration id or token: the client may take it, else it is only logged. */
    public static void dispatchRegistration(Context context, String registrationId) {
        if (sClient != null && sClient.handleRegistration(context, registrationId)) {
            return;
        }
        Log.i(TAG, "registered for remote notifications: " + registrationId);
    }

    private static boolean isPayloadKey(String key) {
        return EXTRA_MESSAGE.equals(key) || EXTRA_COLLAPSE_KEY.equals(key) || EXTRA_STYLE.equals(key)
                || EXTRA_ICON_URL.equals(key) || EXTRA_FROM.equals(key)
                || key.startsWith("google.") || key.startsWith("gcm.");
    }

    private static synchronized int nextNotificationId() {
        return sNextNotificationId++;
    }
}
