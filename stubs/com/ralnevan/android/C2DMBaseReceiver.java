/*
 * Stand-in for the Ralnevan platform SDK's C2DM receiver. A push message broadcast
 * (com.google.android.c2dm.intent.RECEIVE) goes to RemoteNotification's message dispatch; a
 * registration broadcast (com.google.android.c2dm.intent.REGISTRATION) hands its registration_id
 * to RemoteNotification's registration dispatch.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.social.common.RemoteNotification;

public class C2DMBaseReceiver extends BroadcastReceiver {
    private static final String TAG = "C2DMBaseReceiver";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RECEIVE.equals(action)) {
            RemoteNotification.dispatchMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                RemoteNotification.dispatchRegistration(context, registrationId);
            } else {
                Log.w(TAG, "registration failed: " + intent.getStringExtra("error"));
            }
        }
    }
}
