/*
 * Stand-in for the Ralnevan platform SDK's Firebase Cloud Messaging service, on the real
 * FirebaseMessagingService: a received message becomes an intent whose extras are the message
 * data plus collapse_key and from, and goes to RemoteNotification's message dispatch; a new token
 * goes to RemoteNotification's registration dispatch.
 */
package com.ralnevan.android.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnevan.android.social.common.RemoteNotification;

import java.util.Map;

public class MessageListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        if (message.getCollapseKey() != null) {
            intent.putExtra("collapse_key", message.getCollapseKey());
        }
        if (message.getFrom() != null) {
            intent.putExtra("from", message.getFrom());
        }
        RemoteNotification.dispatchMessage(this, intent);
    }

    @Override
    public void onNewToken(String token) {
        RemoteNotification.dispatchRegistration(this, token);
    }
}
