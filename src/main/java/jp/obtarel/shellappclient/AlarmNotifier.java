/*
 * Turns an alarm broadcast into a posted notification in one pass: onReceive checks the action,
 * parses the id from its tail, lays the JSON extra over NotifyPool's defaults, makes sure the
 * channel exists on Android 8 and later, then builds and posts the notification under that id.
 */
package jp.obtarel.shellappclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.zenvanex.gbf.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the local notification alarms that NotifyPool.sendAlert sets and posts them in the
 * status bar. The alarm's action ends with ".notification.id.<id>", and its "json" extra holds
 * ticker, title, text and groupid. The notification id is the alarm id, so a later alarm with the
 * same id replaces the shown notification; tapping it opens the app.
 */
public class AlarmNotifier extends BroadcastReceiver {
	private static final String TAG = "AlarmNotifier";
	public static final String CHANNEL_ID = "local_notification";
	private static final String ACTION_ID_SUFFIX = ".notification.id.";
	private static final String EXTRA_JSON = "json";
	private static final String GROUP_PREFIX = "notification.group.";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String prefix = context.getPackageName() + ACTION_ID_SUFFIX;
		// A null action or one without this package's prefix is skipped, so other broadcasts
		// reaching this receiver post nothing.
		if (action == null || !action.startsWith(prefix)) {
			Log.d(TAG, "Not a notification alarm: " + action);
			return;
		}
		int id;
		try {
			// For "<package>.notification.id.42" the tail "42" gives id 42; a tail such as "abc",
			// or an empty one, throws and nothing is posted.
			id = Integer.parseInt(action.substring(prefix.length()));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Bad notification id: " + action);
			return;
		}

		String ticker = NotifyPool.DEFAULT_TICKER;
		String title = NotifyPool.DEFAULT_TITLE;
		String text = NotifyPool.DEFAULT_TEXT;
		int groupid = NotifyPool.DEFAULT_GROUPID;
		String json = intent.getStringExtra(EXTRA_JSON);
		if (json != null) {
			// Only the constructor can throw here, since the opt getters fall back instead, so a
			// malformed extra keeps every default.
			try {
				JSONObject obj = new JSONObject(json);
				ticker = obj.optString(NotifyPool.TAG_TICKER, ticker);
				title = obj.optString(NotifyPool.TAG_TITLE, title);
				text = obj.optString(NotifyPool.TAG_TEXT, text);
				groupid = obj.optInt(NotifyPool.TAG_GROUPID, groupid);
			} catch (JSONException e) {
				Log.e(TAG, "Bad json extra: " + json);
			}
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created only once, named with the app's label; the channel builder
			// below needs it to exist.
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
				manager.createNotificationChannel(
						new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		Intent launch = new Intent(context, ShellAppClientActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id is also the request code, so each notification keeps its own PendingIntent;
		// Android 12 and later require a mutability flag.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, launch, flags);

		builder.setSmallIcon(R.drawable.notification_icon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setGroup(GROUP_PREFIX + groupid)
				.setContentIntent(contentIntent);

		Log.d(TAG, "notify id:" + id + " group:" + groupid + " title:" + title);
		manager.notify(id, builder.build());
	}
}
