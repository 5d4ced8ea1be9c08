/*
 * Tests of the web view's URL policy, the signed cookie set on each load, page start and finish
 * handling, deep links and page commands, all on a game started for one user with a fixed
 * ANDROID_ID. Tests call the installed WebViewClient's callbacks directly rather than loading real
 * pages, and read effects from Robolectric shadows. browsed returns the URL of the next started
 * ACTION_VIEW intent, and dialogText joins the latest dialog's title and message.
 */
package jp.obtarel.shellappclient;

import static jp.obtarel.shellappclient.TestServer.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obtarel.shellappclient.local.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private ActivityController<ShellAppClientActivity> controller;
    private ShellAppClientActivity activity;
    private RalnevanWebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // Written before the game starts so the preset page script can later be checked to return
        // this id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
        controller = TestServer.startGame("user1");
        activity = controller.get();
        webView = TestServer.webView(activity);
        // Captured once; tests invoke its callbacks by hand to stand for page navigation.
        client = shadowOf(webView).getWebViewClient();
    }

    private String browsed() {
        // getNextStartedActivity removes the intent it returns, so each call sees only what was
        // started since the last; null covers both nothing started and a non-VIEW intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getDataString() : null;
    }

    private String dialogText() {
        // Assumes the latest dialog is an AlertDialog; the commands checked below each open one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void whiteListLoadsOthersGoToTheBrowser() {
        // false means the web view loads the URL itself, true that the client handled it.
        // "example.com" admits the bare host and subdomains but not badexample.com; ".dot.org"
        // admits a.dot.org but not dot.org itself.
        webView.setDomainList(new ArrayList<>(Arrays.asList("example.com", ".dot.org")));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://a.dot.org/"));
        assertNull(browsed());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://badexample.com/"));
        assertEquals("https://badexample.com/", browsed());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://dot.org/"));
        assertEquals("https://dot.org/", browsed());

        // A file: URL is refused and HTML containing <BR/> is loaded through loadDataWithBaseURL
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///sdcard/x.html"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<BR/>"));
    }

    @Test
    public void everyLoadSetsTheSignedCookie() throws Exception {
        String endpoint = Config.getInstance().getEndpointURL();
        // Cleared so the cookie read next can only come from this load.
        CookieManager.getInstance().removeAllCookies(null);
        webView.loadUrl(endpoint + "/page");
        String cookie = CookieManager.getInstance().getCookie(Config.getInstance().getSameOriginDomainForGadgetServer());
        // 20 is the length of the "x-ralnevan-shellapp=" prefix; the rest of the value is split on
        // colons into its fields.
        String[] parts = cookie.substring(cookie.indexOf("x-ralnevan-shellapp=") + 20).split(":");
        // time:nonce:signature:appId:marketCode, signed over appId:time:nonce:secret:marketCode
        String secret = Config.getInstance().getCookieSecret();
        // The signature is recomputed from the cookie's own fields with the cookie secret as
        // HMAC-SHA1 key, so the time and nonce need not be known in advance.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA1"));
        byte[] digest = mac.doFinal((parts[3] + ":" + parts[0] + ":" + parts[1] + ":" + secret + ":" + parts[4]).getBytes());
        assertEquals(Base64.encodeToString(digest, Base64.NO_WRAP), parts[2]);
        assertEquals(Config.getInstance().getAppId(), parts[3]);
    }

    @Test
    public void pageFinishRunsPresetJsAndDeepLinkOnce() {
        // Page start shows the SACProgressDialog; finish hides it and runs the preset script,
        // which returns the ANDROID_ID set in setUp.
        client.onPageStarted(webView, "https://gbf.game.obdelor.jp/", null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SACProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(webView, "https://gbf.game.obdelor.jp/");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript: var ralnevan = {};"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("return '5e1f0c2a9b3d4e67';"));

        // A deep link arrives through newIntent and a pause/resume; on the next finish its
        // collaboration value, with the single quote escaped as \', goes into both the request
        // path and the posted body.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gbf://open?collaboration=x'y&from=ad"))).pause().resume();
        client.onPageFinished(webView, "https://gbf.game.obdelor.jp/");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/collaboration/x\\'y?_="));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("xhr.send('collaboration=x\\'y&from=ad')"));
        // A second pause/resume with no new intent gives the plain preset script again, so a deep
        // link is used only once.
        controller.pause().resume();
        client.onPageFinished(webView, "https://gbf.game.obdelor.jp/");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript: var ralnevan = {};"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gbf://open?collaboration=2024%2Fspring"))).pause().resume();
        client.onPageFinished(webView, "https://gbf.game.obdelor.jp/");
        // A percent-encoded value stays encoded in the path rather than being decoded to a slash.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/collaboration/2024%2Fspring?_="));
    }

    @Test
    public void pageEventsBeforeThePolicyIsSetCloseTheLoadingDialog() {
        // A fresh view whose policy was never set must still close the loading dialog on both a
        // normal finish and a load error.
        RalnevanWebView view = new RalnevanWebView(activity);
        WebViewClient viewClient = shadowOf(view).getWebViewClient();
        viewClient.onPageStarted(view, "http://127.0.0.1/", null);
        viewClient.onPageFinished(view, "http://127.0.0.1/");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        viewClient.onPageStarted(view, "http://127.0.0.1/", null);
        viewClient.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1/");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageCommandsReachThePlatform() {
        // A javascript: URL is not opened; the https URL is decoded from its query parameter
        // before being sent to the browser.
        command(webView, "OPEN_URL_WITH_BROWSER?url=javascript%3Aalert(1)");
        assertNull(browsed());
        command(webView, "OPEN_URL_WITH_BROWSER?url=https%3A%2F%2Fexample.com%2F%3Fq%3D1");
        assertEquals("https://example.com/?q=1", browsed());
        command(webView, "SHOW_BANK_UI");
        assertTrue(dialogText().startsWith("Ralnevan bank"));
        command(webView, "SHOW_COMMUNITY_UI");
        assertTrue(dialogText().startsWith("Ralnevan community"));
        // The profile dialog shows only the part of the id after the colon.
        command(webView, "OPEN_USER_PROFILE?userId=ralnevan.jp:1234");
        assertEquals("Ralnevan user profile: User 1234", dialogText());
        command(webView, "OPEN_DOCUMENT?pageType=legal");
        assertEquals("Ralnevan document: Document: legal", dialogText());

        command(webView, "ANALYTICS_ADJUST_SET_ID?gameId=g1");
        // The "undefined" id is ignored, so the earlier g1 stays set.
        command(webView, "ANALYTICS_ADJUST_SET_ID?gameId=undefined");
        assertEquals("g1", Adjust.getGlobalCallbackParameters().get("game_id"));
        int events = Adjust.getTrackedEvents().size();
        // A "null" token tracks nothing, so exactly one event is added and it carries abc123.
        command(webView, "ANALYTICS_ADJUST_EVENT?token=null");
        command(webView, "ANALYTICS_ADJUST_EVENT?token=abc123");
        assertEquals(events + 1, Adjust.getTrackedEvents().size());
        assertEquals("abc123", Adjust.getTrackedEvents().get(events).getEventToken());
        // An unknown command still returns true.
        assertTrue(command(webView, "NO_SUCH_COMMAND"));
    }
}
