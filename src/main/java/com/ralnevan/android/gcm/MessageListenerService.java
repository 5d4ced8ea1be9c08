/*
 * Receives GCM push messages, logs the sender and the "message" extra, then hands the service and
 * the full data bundle to a.a.
 */
package com.ralnevan.android.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralnevan.android.utils.d;

public class MessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        d.a("MessageListenerService", "From: " + from);
        d.a("MessageListenerService", "Message: " + message);

        a.a(this, data);
    }

}
