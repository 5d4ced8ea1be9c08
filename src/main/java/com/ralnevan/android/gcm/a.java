package com.ralnevan.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.social.common.RemoteNotification;

/**
 * Hands a GCM message to the platform's push dispatch.
 */
public final class a {
    private a() {
    }

    /**
     * The message bundle becomes the extras of a push intent, which goes to the same dispatch as
     * the C2DM and FCM paths.
     */
    public static void a(Context context, Bundle data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtras(data);
        RemoteNotification.dispatchMessage(context, intent);
    }
}
