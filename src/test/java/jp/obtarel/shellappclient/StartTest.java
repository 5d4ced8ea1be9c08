/*
 * Checks start-up and the game screen on Robolectric, each test starting the activity through
 * TestServer against the local game server. One test starts without a session and expects the
 * login dialog to show with no page loaded. The others keep a session for "alice" and wait for the
 * game page before checking the community button and purchase tracking.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.FirebaseApp;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.iab.PurchasedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obtarel.shellappclient.local.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startWaitsForLoginAfterSplash() throws Exception {
        ShellAppClientActivity activity = TestServer.startApp(null).get();
        // The first Adjust session stays delayed while login is still pending.
        assertTrue(Adjust.isFirstSessionDelayed());
        assertEquals("en", LanguageBridge.read(activity)); // the system language, en-US
        // Tests the hardware-acceleration bit in the window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
        assertTrue(CookieManager.getInstance().getCookie(Config.getInstance().getDomainContainer()).contains("SP_SDK_SHELLAPP_VERSION=1.0"));
        TestServer.dialog("Ralnevan login");
        // No page has been loaded while the login dialog waits.
        assertNull(shadowOf(TestServer.webView(activity)).getLastLoadedUrl());

        TestServer.startApp(null); // a second activity finds the named Firebase app made by the first
        // Exactly one app with this name must exist after both starts.
        assertEquals(1, FirebaseApp.getApps(activity).stream().filter(app -> "gbf_firebase".equals(app.getName())).count());
    }

    @Test
    public void communityButtonOpensCommunityAndMakesWayForKeyboard() throws Exception {
        ShellAppClientActivity activity = TestServer.startGame("alice").get();
        Button community = TestServer.find(activity.getWindow().getDecorView(), Button.class);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) community.getLayoutParams()).gravity);
        community.performClick();
        TestServer.press("Ralnevan community", AlertDialog.BUTTON_POSITIVE);

        View base = TestServer.find(activity.getWindow().getDecorView(), SoftKeyboardDetectingFrameLayout.class);
        int width = MeasureSpec.makeMeasureSpec(base.getWidth(), MeasureSpec.EXACTLY);
        // A height of a third of the base is taken as the soft keyboard being shown, which hides
        // the button; measuring at the full display height shows it again.
        base.measure(width, MeasureSpec.makeMeasureSpec(base.getHeight() / 3, MeasureSpec.EXACTLY));
        assertEquals(View.GONE, community.getVisibility());
        base.measure(width, MeasureSpec.makeMeasureSpec(activity.getDisplay().getHeight(), MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, community.getVisibility());
    }

    @Test
    public void purchaseTracksRevenue() throws Exception {
        Ralnevan.setInAppBillingListener(null); // an earlier test's application registered one
        TestServer.startGame("alice");
        Ralnevan.getInAppBillingListener().onPurchaseSucceeded(new PurchasedItem(0, "JPY"));
        // A purchase with zero revenue tracks no event, while the 480 JPY purchase tracks one with
        // that revenue and currency.
        assertTrue(Adjust.getTrackedEvents().isEmpty());
        Ralnevan.getInAppBillingListener().onPurchaseSucceeded(new PurchasedItem(480, "JPY"));
        AdjustEvent event = Adjust.getTrackedEvents().get(0);
        assertEquals(480, event.getRevenue(), 0);
        assertEquals("JPY", event.getCurrency());
    }
}
