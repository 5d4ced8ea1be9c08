/*
 * Robolectric tests that drive the shell activity through login, exit and back-key flows against a
 * local test endpoint. They check dialogs, the web view's last loaded URL, status-bar visibility
 * and Adjust parameters. Each test starts the app through start, with or without a session user
 * id, then presses dialog buttons looked up by title. login fills the dialog's EditText before
 * pressing OK, and logoutFromPage sends a page command that opens the logout dialog. The
 * white-list URL is read from a JVM-wide system property, so tests that change it put the default
 * back in finally blocks.
 */
package jp.obtarel.shellappclient;

import static jp.obtarel.shellappclient.TestServer.dialog;
import static jp.obtarel.shellappclient.TestServer.press;
import static jp.obtarel.shellappclient.TestServer.showing;
import static jp.obtarel.shellappclient.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.widget.EditText;

import com.adjust.sdk.Adjust;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.zenvanex.gbf.R;

/** The login gate, login dialog outcomes, logout from the page, and the back key. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Title the dialog and press helpers use to find the login dialog; the logout and exit dialogs
     * are found the same way by their own titles.
     */
    private static final String LOGIN = "Ralnevan login";
    private String endpoint;
    private ShellAppClientActivity activity;
    private RalnevanWebView webView;

    @Before
    public void setUp() throws Exception {
        // Restarted before each test; the returned URL is what the first page load after a login
        // is compared against.
        endpoint = TestServer.start();
    }

    /**
     * With null the login dialog appears; the tests pass a user id to start past it, straight into
     * connection checks or the loaded game.
     */
    private void start(String sessionUserId) throws Exception {
        activity = TestServer.startApp(sessionUserId).get();
        webView = TestServer.webView(activity);
    }

    private void login(String userId) throws InterruptedException {
        AlertDialog login = dialog(LOGIN);
        // Types the id into the first EditText found under the dialog's decor view, which is then
        // read when OK is pressed.
        TestServer.find(login.getWindow().getDecorView(), EditText.class).setText(userId);
        press(LOGIN, AlertDialog.BUTTON_POSITIVE);
    }

    private void logoutFromPage() throws InterruptedException {
        assertTrue(TestServer.command(webView, "SHOW_LOGOUT_DIALOG"));
        press("Ralnevan logout", AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void pageLoadsOnceAfterLoginAndKeepsItForTheSameUser() throws Exception {
        start(null);
        // Before any login nothing is loaded and the status bar is hidden: the requested visible
        // types masked with statusBars() give 0.
        assertNotNull(dialog(LOGIN));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        int bars = WindowInsets.Type.statusBars();
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);

        login("alice");
        // After login the endpoint is loaded, the status bar bit is requested visible again, and
        // the id becomes Adjust's platform_id global parameter with the first-session delay
        // released.
        assertEquals(endpoint, shadowOf(webView).getLastLoadedUrl());
        assertEquals(bars, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        assertEquals("alice", Adjust.getGlobalCallbackParameters().get("platform_id"));
        assertFalse(Adjust.isFirstSessionDelayed());

        // Simulates navigating deeper; a logout and a fresh login by the same user keeps this
        // page, while a login by a different user reloads the endpoint.
        String page = endpoint + "/index.html#quest";
        webView.loadUrl(page);
        activity.onSplashComplete();
        logoutFromPage();
        login("alice");
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        logoutFromPage();
        login("bob");
        assertEquals(endpoint, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loginCancelAsksToExit() throws Exception {
        start(null);
        // Cancel on login opens the exit dialog; its negative button brings the login dialog back,
        // which is why LOGIN can be pressed again before confirming exit.
        press(LOGIN, AlertDialog.BUTTON_NEGATIVE);
        press(activity.getString(R.string.finish_dialog_title), AlertDialog.BUTTON_NEGATIVE);
        press(LOGIN, AlertDialog.BUTTON_NEGATIVE);
        press(activity.getString(R.string.finish_dialog_title), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginErrorClosesTheApp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network even a stored session ends in the connect-error dialog, whose OK
        // finishes the activity before any page loads.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start("alice");
        press(activity.getString(R.string.unable_connect_title), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void whiteListFailureClosesTheApp() throws Exception {
        // Two ways the white list fails: a missing file on the test server and a port that cannot
        // be connected to; each must end in the network dialog and a finished app.
        for (String whiteList : new String[] { endpoint + "/json/missing.json", "http://127.0.0.1:1/json/webview.json" }) {
            System.setProperty("shellapp.whitelist", whiteList);
            try {
                start("alice");
                press(activity.getString(R.string.network_dialog_title), AlertDialog.BUTTON_POSITIVE);
            } finally {
                // Restored in finally so a failing start or press still leaves the default list
                // for the next loop pass and later tests.
                System.setProperty("shellapp.whitelist", endpoint + "/json/webview.json");
            }
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void whiteListComingAfterTheLoginDialogNeitherHoldsTheStartNorShowsItAgain() throws Exception {
        // The latch holds the white-list response until the login dialog has been cancelled, so
        // the list is guaranteed to arrive after that dialog.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer whiteList = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whiteList.createContext("/", exchange -> {
            try {
                // Waits at most 5 seconds; an interrupt is swallowed so the response is still sent
                // and the app is not left waiting.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            byte[] body = "{\"domains\":[\"127.0.0.1\"]}".getBytes();
            // Fixed-length response: the header length must equal the body's byte count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        whiteList.start();
        // Port 0 let the server pick a free port; the URL is built from the port it actually
        // bound.
        System.setProperty("shellapp.whitelist", "http://127.0.0.1:" + whiteList.getAddress().getPort() + "/");
        try {
            start(null);
            // The private progress dialog is read by reflection to see that loading is still
            // underway while the login dialog is shown.
            ProgressDialog loading = ReflectionHelpers.getField(activity, "progressDialog");
            assertTrue(loading.isShowing()); // the login dialog is up while the white list still loads
            press(LOGIN, AlertDialog.BUTTON_NEGATIVE);
            // Released only after the cancel, then waitFor polls until the progress dialog closes
            // to show the late list was handled.
            answer.countDown();
            assertTrue(waitFor(() -> !loading.isShowing()));
        } finally {
            System.setProperty("shellapp.whitelist", endpoint + "/json/webview.json");
            whiteList.stop(0);
        }
        // Once the list lands, the exit dialog raised by the cancel stays up and the login dialog
        // is not shown again.
        assertNotNull(showing(activity.getString(R.string.finish_dialog_title)));
        assertNull(showing(LOGIN));
    }

    @Test
    public void backKeyGoesBackInHistoryElseAsksToExit() throws Exception {
        start("alice");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With no history the back key is consumed and asks to exit; declining keeps the activity
        // running.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        press(activity.getString(R.string.finish_dialog_title), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // With history the key calls goBack once and no exit dialog appears.
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(showing(activity.getString(R.string.finish_dialog_title)));

        // The layout controller is read from a private field so the web view's backkeyToExit flag
        // can be set in place.
        LayoutController layout = ReflectionHelpers.getField(activity, "mLayoutController");
        layout.getSACLayout().webview.backkeyToExit = true; // as shellapp.xml's webview may set it
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // With the flag set, back asks to exit even though history exists, and the goBack count
        // stays at 1.
        assertNotNull(dialog(activity.getString(R.string.finish_dialog_title)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
