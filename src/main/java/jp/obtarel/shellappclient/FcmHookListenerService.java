/*
 * Logs each data key and value of an incoming Firebase message, then passes the message to the
 * inherited handler. Each construction of the service installs a new RemoteNotificationHookClient
 * as the remote notification client.
 */
package jp.obtarel.shellappclient;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnevan.android.fcm.MessageListenerService;
import com.ralnevan.android.social.common.RemoteNotification;

import java.util.Map;

public class FcmHookListenerService extends MessageListenerService
{
	private static final String TAG = "FcmHookListenerService";

    public FcmHookListenerService() {
        RemoteNotification.setRemoteNotificationClient(new RemoteNotificationHookClient());
    }

    @Override
	public void onMessageReceived(RemoteMessage message) {

        Map<String,String> datas = message.getData();
        for(String key : datas.keySet()) {
            String value = datas.get(key);
            Log.i(TAG, "onMessageReceived : " + key + " : " + value);
        }
		super.onMessageReceived(message);
	}

}
