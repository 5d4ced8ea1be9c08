package jp.obtarel.shellappclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchHelperATest {
    @Test
    public void errorAndCancel() throws Exception {
        TestServer.start();
        ShellAppClientActivity activity = Robolectric.buildActivity(ShellAppClientActivity.class).setup().get();
        assertTrue(TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.waitFor(() -> false);
        System.out.println("after cancel: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.waitFor(() -> false);
        System.out.println("after offline check: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }
}
