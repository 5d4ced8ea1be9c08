/*
 * Receives GCM broadcasts and installs a hook notification client before the standard receiver
 * processes each one.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;
import com.ralnevan.android.social.common.RemoteNotification;

public class GcmHookReceiver extends GcmReceiver {
	public void onReceive(Context context, Intent intent) {
		// Set before delegating so the hook is in place when the superclass handles this intent.
		RemoteNotification.setRemoteNotificationClient(new RemoteNotificationHookClient());		
		super.onReceive(context, intent);
	}
}
