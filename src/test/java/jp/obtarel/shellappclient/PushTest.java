/*
 * Tests of push delivery through the FCM service and legacy broadcasts, and of the hook client
 * that turns comma-separated tokens in a message into alarms. Pushes in the foreground are checked
 * by the script the page runs on its next load finish, read through nextPageJs. Pushes in the
 * background are checked by posted notifications, and tokens by ShadowAlarmManager and the alert
 * pool file. broadcast sends through the application context, idles the main looper so receivers
 * run, then creates and starts each service they started, asserting each is
 * MessageListenerService.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Action of the legacy receive broadcast.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private Application app;
    private String endpoint;
    private RalnevanWebView webView;

    @Before
    public void setUp() throws Exception {
        endpoint = TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** The script the page gets when its next load finishes. */
    private String nextPageJs() {
        // Fires a page finish on the endpoint and returns the script that finish loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, endpoint);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Sends the broadcast through the context, as Android delivers it, and runs the services it starts. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains started services until none is left, so services started by one broadcast do not
        // leak into the next.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(com.ralnevan.android.gcm.MessageListenerService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(com.ralnevan.android.gcm.MessageListenerService.class, started).create().startCommand(0, 1);
        }
    }

    private Intent push(String action, String message) {
        // Category and package are set to this app so only its own receivers match; the payload
        // goes in the message extra.
        return new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName()).putExtra("message", message);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void fcmPushInForegroundReachesNextPageOnly() throws Exception {
        webView = TestServer.webView(TestServer.startGame("push-user").get());
        // The manifest must declare exactly one MESSAGING_EVENT service; its class is loaded by
        // name so the declared service is the one exercised.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, services.size());
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(type).create().get();
        Bundle data = new Bundle();
        data.putString("message", "hello");
        data.putString("collapse_key", "ck");
        data.putString("style", "big");
        data.putString("iconUrl", "http://127.0.0.1/i.png");
        data.putString("k", "v");
        data.putString("from", "sender");
        // message, collapse_key, style and iconUrl map to named fields, the key k lands in extras,
        // and from is left out, as the expected JSON shows.
        service.onMessageReceived(new RemoteMessage(data));

        // With the game in front no notification is posted; the payload reaches the next page
        // finish with slashes escaped as \/, and the finish after that no longer carries it.
        assertTrue(notifications().isEmpty());
        String js = nextPageJs();
        assertTrue(js, js.contains("{\"message\":\"hello\",\"collapseKey\":\"ck\",\"style\":\"big\","
                + "\"iconUrl\":\"http:\\/\\/127.0.0.1\\/i.png\",\"extras\":{\"k\":\"v\"}}"));
        assertFalse(nextPageJs().contains("hello"));
    }

    @Test
    public void gcmPushWhilePausedPostsNotificationWhoseTapGivesThePagePayload() throws Exception {
        ActivityController<ShellAppClientActivity> controller = TestServer.startGame("push-user");
        webView = TestServer.webView(controller.get());
        // Paused, the game gets a notification with the message text, and the next page finish
        // still carries the payload.
        controller.pause();
        broadcast(push(RECEIVE, "raid").putExtra("from", "sender"));

        assertEquals(1, notifications().size());
        assertEquals("raid", String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(nextPageJs().contains("\"message\":\"raid\""));
        Intent tapped = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // Delivering the notification's saved intent and resuming hands the payload to the page
        // again.
        controller.newIntent(tapped).resume();
        assertTrue(nextPageJs().contains("\"message\":\"raid\""));
    }

    @Test
    public void pushTokensScheduleAndCancelAlarmsAndRegistrationReachesPlatform() throws Exception {
        // A message starting with a comma is a token list: id, then three texts, group id and
        // date. The expected JSON shows the texts land as ticker Title, title Comment and text
        // Ticker.
        broadcast(push(RECEIVE, ",7,Title,Comment,Ticker,2,2030-01-02T03:04:05_+0900"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(new SimpleDateFormat(NotifyPool.DATEFORMAT).parse("2030-01-02T03:04:05_+0900").getTime(), alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's intent action ends with the id, and its json extra carries the alert data.
        assertTrue(fired.getAction().endsWith(".notification.id.7"));
        JSONObject json = new JSONObject(fired.getStringExtra("json"));
        assertEquals("Title|Comment|Ticker|2", json.getString("ticker") + "|" + json.getString("title") + "|"
                + json.getString("text") + "|" + json.getInt("groupid"));
        assertTrue(Utils.readContents(app.getFileStreamPath(NotifyPool.NOTIFY_POOL_FILENAME)).contains("\"id\":7"));

        // An id with no other fields cancels that alarm and removes it from the pool.
        broadcast(push(RECEIVE, ",7"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(Utils.readContents(app.getFileStreamPath(NotifyPool.NOTIFY_POOL_FILENAME)).contains("\"id\":7"));

        // A registration broadcast logs the registration id it carries.
        broadcast(push("com.google.android.c2dm.intent.REGISTRATION", "").putExtra("registration_id", "reg-7"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("registered for remote notifications: reg-7")));
    }

    @Test
    public void hookClientMessageRules() throws Exception {
        RemoteNotificationHookClient client = new RemoteNotificationHookClient();
        // An empty message counts as handled but schedules nothing.
        assertTrue(client.handleMessage(app, push(RECEIVE, "")));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Date forms: without seconds, MMddHHmm in Tokyo time, empty (now).
        assertTrue(client.handleMessage(app, push(RECEIVE, ",1,t,c,k,0,2030-01-02T03:04_+0900")));
        // The date without seconds is parsed with DATEFORMAT_NOSEC.
        assertEquals(new SimpleDateFormat(NotifyPool.DATEFORMAT_NOSEC).parse("2030-01-02T03:04_+0900").getTime(),
                alarms().getNextScheduledAlarm().triggerAtTime);
        // MMddHHmm carries no year, zone or seconds, so the expected time is two days ahead in
        // Tokyo time and is compared to the whole minute.
        Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        tokyo.add(Calendar.DAY_OF_MONTH, 2);
        SimpleDateFormat digits = new SimpleDateFormat("MMddHHmm");
        digits.setTimeZone(tokyo.getTimeZone());
        assertTrue(client.handleMessage(app, push(RECEIVE, ",2,t,c,k,0," + digits.format(tokyo.getTime()))));
        assertEquals(tokyo.getTimeInMillis() / 60000, alarms().getNextScheduledAlarm().triggerAtTime / 60000);
        long before = System.currentTimeMillis();
        // An empty date means now, so the trigger is not before the time taken just before the
        // call.
        assertTrue(client.handleMessage(app, push(RECEIVE, ",3,t,c,k,0,")));
        assertTrue(alarms().getNextScheduledAlarm().triggerAtTime >= before);

        // Not tokens: a leading "00" date, a bad id, plain text.
        assertFalse(client.handleMessage(app, push(RECEIVE, ",4,t,c,k,0,00011200")));
        // A non-numeric id is not a token and is refused, as are plain text and the date starting
        // with "00" above; none of them scheduled an alarm.
        assertFalse(client.handleMessage(app, push(RECEIVE, ",x,t,c,k,0,")));
        assertFalse(client.handleMessage(app, push(RECEIVE, "hello")));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Several tokens; a cancel among them; JSON alert commands.
        assertTrue(client.handleMessage(app, push(RECEIVE, "hello;,5,t,c,k,0,;,5")));
        // Tokens are split on ';': the plain part is ignored and id 5 is set and then cancelled by
        // ",5", leaving no alarm while the call still returns true.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // A JSON set_alert command in a push is run like the page's prompt command and schedules
        // an alarm.
        assertTrue(client.handleMessage(app, push(RECEIVE, "{\"command\":\"set_alert\",\"param\":[{\"id\":6,\"after\":60}]}")));
        assertNotNull(alarms().getNextScheduledAlarm());
    }
}
