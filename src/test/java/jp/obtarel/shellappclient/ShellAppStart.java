package jp.obtarel.shellappclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (scripts/start.sh): runs CyApplication and ShellAppClientActivity on
 * Robolectric through create/start/resume against the stand-in game server, prints what the
 * screen shows and writes a screenshot. With -Dshellapp.login=ID it answers the login dialog
 * with that id, as a user would. Not part of the test suite (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellAppStart {
    @Test
    public void start() throws Exception {
        ShellAppClientActivity activity = TestServer.startApp(null).get();
        RalnevanWebView webView = TestServer.webView(activity);
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null || shadowOf(webView).getLastLoadedUrl() != null);

        String login = System.getProperty("shellapp.login");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (login != null && dialog instanceof AlertDialog && dialog.isShowing()) {
            TestServer.find(dialog.getWindow().getDecorView(), EditText.class).setText(login);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Dialog loginDialog = dialog;
            // the game page loads, then the resource list brings its dialog
            TestServer.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null
                    && ShadowDialog.getLatestDialog() != loginDialog && ShadowDialog.getLatestDialog().isShowing());
        }
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown instanceof AlertDialog) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) shown).getTitle() + " | " + shadowOf((AlertDialog) shown).getMessage());
            }
        }
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        String path = System.getProperty("shellapp.screenshot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }
}
