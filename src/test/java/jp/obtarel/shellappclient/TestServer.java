package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: starts the stand-in game server (stubs/server) once per test JVM on a loopback
 * port, points Config's setting at it, and waits on the main looper for background work; starts the
 * app and finds its views and dialogs.
 */
public final class TestServer {
    private TestServer() {
    }

    /** Starts the server if no test has yet, and returns its endpoint URL. */
    public static synchronized String start() throws Exception {
        String endpoint = System.getProperty("shellapp.endpoint");
        if (endpoint == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process server = new ProcessBuilder(java, "stubs/server/GameServer.java", String.valueOf(port), "stubs/server/www")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; i < 300; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            endpoint = "http://127.0.0.1:" + port;
            System.setProperty("shellapp.endpoint", endpoint);
            System.setProperty("shellapp.whitelist", endpoint + "/json/webview.json");
            System.setProperty("shellapp.servertype", "prod_sandbox");
        }
        return endpoint;
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The first view of the given type in the tree under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the app against the server, keeping the platform session of sessionUserId when not null. */
    public static ActivityController<ShellAppClientActivity> startApp(String sessionUserId) throws Exception {
        start();
        if (sessionUserId != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("ralnevan_session", Context.MODE_PRIVATE)
                    .edit().putString("user_id", sessionUserId).commit();
        }
        WebViewBridgePolicy.destoryInstance(); // the policy singleton outlives an activity in the test JVM
        // the launcher activity as the manifest declares it
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ShellAppClientActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(ShellAppClientActivity.class, launch).setup();
    }

    /** Starts the app with a kept session and waits until it loads the game page. */
    public static ActivityController<ShellAppClientActivity> startGame(String sessionUserId) throws Exception {
        ActivityController<ShellAppClientActivity> controller = startApp(sessionUserId);
        String endpoint = start();
        RalnevanWebView webView = webView(controller.get());
        assertTrue(waitFor(() -> endpoint.equals(shadowOf(webView).getLastLoadedUrl())));
        return controller;
    }

    public static RalnevanWebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), RalnevanWebView.class);
    }

    /** Sends a page command (shellapp:///shellapp/...) through the web view's client. */
    public static boolean command(RalnevanWebView webView, String command) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "shellapp:///shellapp/" + command);
    }

    /** The showing alert dialog with that title, or null. */
    public static AlertDialog showing(String title) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown instanceof AlertDialog
                    && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    /** Waits for the alert dialog with that title to show. */
    public static AlertDialog dialog(String title) throws InterruptedException {
        assertTrue(title, waitFor(() -> showing(title) != null));
        return showing(title);
    }

    public static void press(String title, int button) throws InterruptedException {
        dialog(title).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
