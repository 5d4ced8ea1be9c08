package jp.obtarel.shellappclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Button;

import com.adjust.sdk.Adjust;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.iab.PurchasedItem;
import com.ralnevan.android.social.common.RemoteNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchHelperATest {
    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void flow() throws Exception {
        ActivityController<ShellAppClientActivity> c = Robolectric.buildActivity(ShellAppClientActivity.class).setup();
        ShellAppClientActivity activity = c.get();
        assertTrue(TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialogs shown: " + ShadowDialog.getShownDialogs().size());
        EditText et = (EditText) shadowOf(login).getView();
        et.setText("12345");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RalnevanWebView webView = TestServer.find(activity.getWindow().getDecorView(), RalnevanWebView.class);
        assertTrue(TestServer.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null));
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("adjust params: " + Adjust.getGlobalCallbackParameters() + " delayed=" + Adjust.isFirstSessionDelayed());
        // bank
        webView.loadUrl("shellapp://ralnevan/shellapp/SHOW_BANK_UI");
        System.out.println("latest: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        ShadowDialog.getLatestDialog().dismiss();
        Ralnevan.getInAppBillingListener().onPurchaseSucceeded(new PurchasedItem(1.5, "JPY"));
        System.out.println("events: " + Adjust.getTrackedEvents());
        // logout
        webView.loadUrl("shellapp://ralnevan/shellapp/SHOW_LOGOUT_DIALOG");
        AlertDialog logout = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("latest: " + shadowOf(logout).getTitle());
        logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> false);
        System.out.println("after logout latest: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle() + " " + ShadowDialog.getLatestDialog().isShowing());
        // push while paused, via GCM receiver
        c.pause();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello").putExtra("from", "123").putExtra("k", "v");
        new GcmHookReceiver().onReceive(ctx, push);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("started: " + started);
        Robolectric.buildService(com.ralnevan.android.gcm.MessageListenerService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notifications: " + shadowOf(nm).getAllNotifications().size());
        // community button
        System.out.println("button: " + TestServer.find(activity.getWindow().getDecorView(), Button.class));
    }
}
