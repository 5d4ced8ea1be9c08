package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void startWaitsForLoginAfterSplash() throws Exception {
        ShellAppClientActivity activity = Robolectric.buildActivity(ShellAppClientActivity.class).setup().get();
        assertTrue(TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog login = ShadowDialog.getLatestDialog();
        assertEquals("Ralnevan login", shadowOf((AlertDialog) login).getTitle().toString());
        RalnevanWebView webView = TestServer.find(activity.getWindow().getDecorView(), RalnevanWebView.class);
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
