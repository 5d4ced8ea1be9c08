package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.social.common.RemoteNotification;

/**
 * C2DM receiver that installs the hook notification client before
 * passing the intent on to the base receiver.
 */
public class C2DMHookReceiver extends C2DMBaseReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Set before delegating so the hook client is in place when the base receiver handles this
		// intent; a new instance replaces it on every broadcast.
		RemoteNotification.setRemoteNotificationClient(new RemoteNotificationHookClient());
		super.onReceive(context, intent);
	}
}
