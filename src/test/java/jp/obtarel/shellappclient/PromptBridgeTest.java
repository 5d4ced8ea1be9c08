/*
 * Tests of the JSON commands the page sends through window.prompt: scheduling local-notification
 * alarms, a file-backed key-value store, language switching, and picking or taking photos. prompt
 * passes a JSON string to the installed WebChromeClient's onJsPrompt and returns the last
 * evaluated script, which calls the function named by callback_ok or callback_ng. Photo results
 * arrive later, so those tests deliver an activity result and then read the script from the web
 * view. Alarms are checked through ShadowAlarmManager, with the alert pool file in the app's files
 * directory holding what is scheduled.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications, pseudo local storage, photos and language, sent by the page through window.prompt. */
@RunWith(RobolectricTestRunner.class)
public class PromptBridgeTest {
    /**
     * Closes the JSON object, so requests append it after their own fields; replies then call ok
     * or ng.
     */
    static final String CALLBACKS = ",callback_ok:'ok',callback_ng:'ng'}";
    ShellAppClientActivity activity;
    RalnevanWebView webView;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        activity = TestServer.startApp(null).get();
        webView = TestServer.webView(activity);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /** Sends json as the page's prompt through the installed chrome client; returns the last script run. */
    String prompt(String json) {
        // onJsPrompt must return true, meaning the prompt was consumed; the result receiver passed
        // in ignores what it is given.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "", json, "", new JsPromptResult(result -> { })));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    String pool() throws Exception {
        // Read as text; tests look for "\"id\":N" substrings to see which alerts are stored.
        File file = new File(activity.getFilesDir(), NotifyPool.NOTIFY_POOL_FILENAME);
        return Files.readString(file.toPath());
    }

    @Test
    public void setAlertNotifiesAndCancelAlertRemoves() throws Exception {
        long now = System.currentTimeMillis();
        prompt("{command:'set_alert',param:[{id:7,title:'Raid',text:'Ready',after:60,groupid:2}]}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // after is in seconds: 60 gives a trigger at least now + 60000 ms, and the 10-second
        // window covers time spent running the command.
        assertTrue(alarm.getTriggerAtMs() >= now + 60000 && alarm.getTriggerAtMs() < now + 70000);
        assertTrue(pool().contains("\"id\":7"));
        prompt("{command:'cancel_alert',param:[{id:7}]}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(pool().contains("\"id\":7"));

        // The alarm captured before the cancel still holds its PendingIntent; sending it and
        // idling the main looper runs the receiver, which posts notification 7 with the given
        // title and text.
        alarm.operation.send(); // the alarm going off
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Raid", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void setAlertParsesBothDateFormatsAndSkipsPastOrBadOnes() throws Exception {
        // %2B is an encoded '+'. Ids 3 (past) and 4 (unparsable) are skipped, and id 5 is set then
        // cancelled in the same batch, leaving ids 1 and 2.
        prompt("{command:'set_alert',param:[{id:1,after:0,date:'2099-01-02T03:04:05_%2B0900'},"
                + "{id:2,date:'2099-01-02T03:04_%2B0900'},{id:3,date:'2000-01-01T00:00_%2B0900'},{id:4,date:'soon'},"
                + "{id:5,after:10},{id:5,command:'cancel_alert'}]}");
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(Instant.parse("2099-01-01T18:04:01Z").toEpochMilli(), alarms.getNextScheduledAlarm().getTriggerAtMs());
        // +0900 is nine hours ahead of UTC, so 03:04:05 on 2 January there is 18:04:05 on 1
        // January UTC.
        assertEquals(Instant.parse("2099-01-01T18:04:05Z").toEpochMilli(), alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(pool().contains("\"id\":1") && pool().contains("\"id\":2") && !pool().contains("\"id\":5"));
    }

    @Test
    public void reSetAlarmReRegistersStoredAlarmsAndDropsExpired() throws Exception {
        // Stored entries keep their target time in the timezone field; id 8 is in the future and
        // id 9 in the past.
        String entry = "{\"id\":%d,\"groupid\":0,\"ticker\":\"t\",\"title\":\"t\",\"text\":\"t\",\"timezone\":\"%s\"}";
        Files.writeString(new File(activity.getFilesDir(), NotifyPool.NOTIFY_POOL_FILENAME).toPath(), "{\"param\":["
                + String.format(entry, 8, "2099-01-02T03:04:05_+0900") + "," + String.format(entry, 9, "2000-01-01T00:00:00_+0900") + "]}");
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast re-registers the pool: getNextScheduledAlarm removes id 8's alarm,
        // the list is then empty, so only one was set, and expired id 9 is dropped from the file.
        assertEquals(Instant.parse("2099-01-01T18:04:05Z").toEpochMilli(), alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(pool().contains("\"id\":9"));

        // Robolectric's manifest receivers match no data filter, so the package broadcasts are handed directly.
        new ReSetAlarm().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        // A replace of another package changes nothing; a replace of this package re-registers the
        // single stored alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        new ReSetAlarm().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + activity.getPackageName())));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void pseudoLocalStorageCommands() {
        // A stored value containing a double quote comes back JSON-escaped as the callback
        // argument; set itself calls ok with no argument.
        assertEquals("javascript:ok();", prompt("{command:'set_plocalstorage',key:'save_1',value:'v\"1'" + CALLBACKS));
        assertEquals("javascript:ok(\"v\\\"1\");", prompt("{command:'get_plocalstorage',key:'save_1'" + CALLBACKS));
        // The size reported by the key list and total size is the byte length of the value's file
        // under pseudopool.
        long size = new File(activity.getFilesDir(), "pseudopool/save_1").length();
        assertEquals("javascript:ok(\"{\\\"keys\\\":[{\\\"key\\\":\\\"save_1\\\",\\\"size\\\":" + size + "}]}\");",
                prompt("{command:'get_pls_keysizelist',key:'x'" + CALLBACKS));
        assertEquals("javascript:ok(\"" + size + "\");", prompt("{command:'get_pls_allsize',key:'x'" + CALLBACKS));
        assertEquals("javascript:ok();", prompt("{command:'del_pls_key',key:'save_1'" + CALLBACKS));
        assertEquals("javascript:ng(\"3\");", prompt("{command:'get_plocalstorage',key:'save_1'" + CALLBACKS));
    }

    @Test
    public void pseudoLocalStorageKeyAndSizeRules() {
        // full is a quoted value of exactly MAX_VALUE_LEN characters; the k0 value is one
        // character longer and is refused with code 4.
        String full = "'" + "x".repeat(PseudoLocalStorage.MAX_VALUE_LEN) + "'";
        // A 13-character key also gives 4, and a key with an uppercase letter gives 5.
        assertEquals("javascript:ng(\"4\");", prompt("{command:'get_plocalstorage',key:'abcdefghijklm'" + CALLBACKS));
        assertEquals("javascript:ng(\"5\");", prompt("{command:'get_plocalstorage',key:'Save'" + CALLBACKS));
        assertEquals("javascript:ng(\"4\");", prompt("{command:'set_plocalstorage',key:'k0',value:'x" + full.substring(1) + CALLBACKS));
        for (String key : new String[] { "k1", "k2", "k3" }) {
            assertEquals("javascript:ok();", prompt("{command:'set_plocalstorage',key:'" + key + "',value:" + full + CALLBACKS));
        }
        // The whole store is capped: a fourth full value does not fit, overwriting a key does.
        assertEquals("javascript:ng(\"2\");", prompt("{command:'set_plocalstorage',key:'k4',value:" + full + CALLBACKS));
        assertEquals("javascript:ok();", prompt("{command:'set_plocalstorage',key:'k1',value:" + full + CALLBACKS));
        for (String key : new String[] { "k1", "k2", "k3" }) {
            prompt("{command:'del_pls_key',key:'" + key + "'" + CALLBACKS);
        }
        // After every key is deleted the total size is back to 0.
        assertEquals("javascript:ok(\"0\");", prompt("{command:'get_pls_allsize',key:'x'" + CALLBACKS));
        prompt("{command:'force_pls_loadurl',key:'on'" + CALLBACKS);
        // With force_pls_loadurl on, replies are sent through loadUrl instead of being evaluated,
        // so the "on" reply is read as the last loaded URL.
        assertEquals("javascript:ok(\"1\");", shadowOf(webView).getLastLoadedUrl());
        assertEquals("javascript:ok(\"0\");", prompt("{command:'force_pls_loadurl',key:'off'" + CALLBACKS));
    }

    @Test
    public void languageSwitchIsSavedAndUsedAtNextStart() throws Exception {
        assertEquals("javascript:ok(\"en\");", prompt("{command:'set_language',language:'en'" + CALLBACKS));
        // English is applied to the activity's configuration; an unsupported language gets ng().
        assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals("javascript:ng();", prompt("{command:'set_language',language:'fr'" + CALLBACKS));
        Locale.setDefault(Locale.JAPAN);
        TestServer.startApp(null);
        // The saved choice overrides the default locale at the next start even though the default
        // was set to Japanese.
        assertEquals("en", Locale.getDefault().getLanguage());
        // Switches back, as the saved choice outlives this test.
        prompt("{command:'set_language',language:'ja'" + CALLBACKS);
    }

    @Test
    public void photoPickedOrTakenReachesThePage() throws Exception {
        String keyed = ",key:'k'" + CALLBACKS;
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.writeString(picked.toPath(), "abc");
        ShadowActivity shadow = shadowOf(activity);
        prompt("{command:'get_picture_path'" + keyed);
        // get_picture_path starts an ACTION_GET_CONTENT activity for result; the picked file is
        // copied to select_photo in the private photo directory and that path is passed to ok with
        // the key.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String path = new File(activity.getDir(SelectPhotoFile.PHOTO_DIRNAME, Context.MODE_PRIVATE), "select_photo").getPath();
        assertEquals("javascript:ok(\"" + path + "\",\"k\");", shadowOf(webView).getLastEvaluatedJavascript());
        // The page has the path encoded; a file the app did not hand it is not read.
        assertEquals("javascript:ok(\"YWJj\",\"" + path + "\",\"key\");", prompt("{command:'encode_base64',path:'" + path + "'" + CALLBACKS));
        assertEquals("javascript:ng();", prompt("{command:'encode_base64',path:'" + picked + "'" + CALLBACKS));
        // The last path is kept, and handed to the page once (e.g. after the app was restarted).
        assertEquals("javascript:ok(\"YWJj\",\"" + path + "\",\"k\");", prompt("{command:'have_picture_file'" + keyed));
        // The second call gets empty strings because the kept path was already handed over.
        assertEquals("javascript:ok(\"\",\"\",\"k\");", prompt("{command:'have_picture_file'" + keyed));

        prompt("{command:'take_picture_file'" + keyed);
        // take_picture_file starts an image capture; the bitmap in the "data" extra is saved as
        // take_photo.jpg and its Base64 content, path and key are passed to ok.
        Intent take = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        shadow.receiveResult(take, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        File taken = new File(activity.getDir(SelectPhotoFile.PHOTO_DIRNAME, Context.MODE_PRIVATE), "take_photo.jpg");
        assertEquals("javascript:ok(\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(taken.toPath())) + "\",\""
                + taken + "\",\"k\");", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void photoMaxSizeCancelAndFileCommands() throws Exception {
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.writeString(picked.toPath(), "abc");
        ShadowActivity shadow = shadowOf(activity);
        // The maximum is in bytes, like get_filesize, which reports 3 for the three-byte file, so
        // picking that file fails with code 2.
        assertEquals("javascript:ok();", prompt("{command:'set_maxfilesize',size:'2'" + CALLBACKS));
        assertEquals("javascript:ok(\"2\");", prompt("{command:'get_maxfilesize'" + CALLBACKS));
        assertEquals("javascript:ok(\"3\");", prompt("{command:'get_filesize',path:'" + picked + "'" + CALLBACKS));
        prompt("{command:'get_picture_file',key:'k'" + CALLBACKS);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("javascript:ng(2,\"k\");", shadowOf(webView).getLastEvaluatedJavascript());
        File kept = new File(activity.getDir(SelectPhotoFile.PHOTO_DIRNAME, Context.MODE_PRIVATE), "select_photo");
        // The kept file is refused for encoding with the same code 2.
        assertEquals("javascript:ng(2,\"key\");", prompt("{command:'encode_base64',path:'" + kept + "'" + CALLBACKS));
        prompt("{command:'take_picture_path',key:'k'" + CALLBACKS);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture reports code 0 with the key.
        assertEquals("javascript:ng(0,\"k\");", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
