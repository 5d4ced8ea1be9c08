/*
 * Starts the game activity against TestServer. Page commands sent from the WebView then swap, hide
 * and restyle the header and footer. Buttons are found by tag and clicked, and the tests check
 * what the WebView loads or calls. Other checks cover margin and footer changes from the page host
 * and from the height the base layout is measured at. Each test depends on the header and footer
 * layouts named main being shown at start.
 */
package jp.obtarel.shellappclient;

import static jp.obtarel.shellappclient.TestServer.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.net.URLEncoder;

import jp.co.zenvanex.gbf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChromeTest {
    static final String NEWS_SANDBOX = "https://gbf.game.obdelor.jp/sandbox/#news";
    private ShellAppClientActivity activity;
    private RalnevanWebView webView;
    private String endpoint;

    @Before
    public void setUp() throws Exception {
        activity = TestServer.startGame("user1").get();
        webView = TestServer.webView(activity);
        endpoint = TestServer.start();
    }

    /**
     * Layouts are tagged with their name, and buttons with the URL or action they run, so one
     * lookup finds either.
     */
    private View tag(Object tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private ViewGroup.MarginLayoutParams margins() {
        return (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
    }

    @Test
    public void pageCommandsSwapAndHideTheChrome() {
        View footer = (View) tag("launchPortal").getParent();
        // The header shown at start is tagged main.
        assertEquals("main", ((View) tag("back").getParent()).getTag());
        assertTrue(command(webView, "SET_HEADER_LAYOUT?name=simple"));
        assertNotNull(tag("simple"));
        assertNull(tag("forward"));
        // With name undefined, no header holding a back button is left.
        command(webView, "SET_HEADER_LAYOUT?name=undefined");
        assertNull(tag("back"));

        command(webView, "HIDE_FOOTER_BACKGROUND");
        assertNull(footer.findViewById(SACInflater.FOOTER_BG_TAG).getBackground());
        command(webView, "SHOW_FOOTER_BACKGROUND");
        assertNotNull(footer.findViewById(SACInflater.FOOTER_BG_TAG).getBackground());

        // Full screen zeroes both margins and hides the footer. Turning it off restores the
        // earlier top margin and shows the footer again.
        int top = margins().topMargin;
        command(webView, "SET_FULL_SCREEN?isFullScreen=true");
        assertEquals(0, margins().topMargin + margins().bottomMargin);
        assertEquals(View.GONE, footer.getVisibility());
        command(webView, "SET_FULL_SCREEN?isFullScreen=false");
        assertEquals(top, margins().topMargin);
        assertEquals(View.VISIBLE, footer.getVisibility());

        // An empty footer name removes the footer, and its buttons with it.
        command(webView, "SET_FOOTER_LAYOUT?name=");
        assertNull(tag("launchPortal"));
    }

    @Test
    public void buttonsRunTheirTags() throws Exception {
        ImageButton news = (ImageButton) tag(NEWS_SANDBOX);
        long now = SystemClock.uptimeMillis();
        // Touch down swaps in the pressed image. Touch up restores the normal image and, once the
        // main looper has idled, loads the endpoint with the button's tag URL-encoded as url.
        news.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(R.drawable.btn_news_over, shadowOf(news.getDrawable()).getCreatedFromResId());
        news.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_news, shadowOf(news.getDrawable()).getCreatedFromResId());
        assertEquals(endpoint + "?url=" + URLEncoder.encode(NEWS_SANDBOX, "UTF-8"), shadowOf(webView).getLastLoadedUrl());

        tag("javascript:window.scrollTo(0,0);").performClick();
        assertEquals("javascript:window.scrollTo(0,0);", shadowOf(webView).getLastLoadedUrl());
        // Two history entries give back and forward somewhere to go. Each of those actions is then
        // counted once.
        shadowOf(webView).pushEntryToHistory(endpoint + "/a");
        shadowOf(webView).pushEntryToHistory(endpoint + "/b");
        tag("back").performClick();
        tag("forward").performClick();
        tag("reload").performClick();
        tag("top").performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        // The last click, top, clears the cache and loads the bare endpoint.
        assertEquals(endpoint, shadowOf(webView).getLastLoadedUrl());
        tag("launchPortal").performClick();
        assertEquals("Ralnevan community", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        tag("showBankUI").performClick();
        assertEquals("Ralnevan bank", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // Under servertype prod_service, the service footer uses the news URL without the sandbox
        // path. The finally block sets prod_sandbox again, so later tests see that value.
        System.setProperty("shellapp.servertype", "prod_service");
        try {
            command(webView, "SET_FOOTER_LAYOUT?name=service");
            assertNotNull(tag("https://gbf.game.obdelor.jp/#news"));
        } finally {
            System.setProperty("shellapp.servertype", "prod_sandbox");
        }
    }

    @Test
    public void paymentHostAndSoftKeyboardMoveTheFooter() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View footer = (View) tag("launchPortal").getParent();
        command(webView, "HIDE_FOOTER_BACKGROUND");
        int gameBottom = margins().bottomMargin;
        // On the payment host, the bottom margin grows and the footer background returns even
        // though it was hidden. Back on the game host, both return to their earlier state.
        client.onPageFinished(webView, "https://sp.obdelor.jp/payment");
        assertTrue(margins().bottomMargin > gameBottom);
        assertNotNull(footer.findViewById(SACInflater.FOOTER_BG_TAG).getBackground());
        client.onPageFinished(webView, "https://gbf.game.obdelor.jp/");
        assertEquals(gameBottom, margins().bottomMargin);
        assertNull(footer.findViewById(SACInflater.FOOTER_BG_TAG).getBackground());
        // pages without a host, and the payment host while no footer is shown
        client.onPageFinished(webView, "about:blank");
        command(webView, "SET_FOOTER_LAYOUT?name=undefined");
        client.onPageFinished(webView, "https://sp.obdelor.jp/payment");
        command(webView, "SET_FOOTER_LAYOUT?name=main");

        View base = (View) webView.getParent();
        View newFooter = (View) tag("launchPortal").getParent();
        // Measuring the base at 10 px high hides the footer and evaluates Game.treasure.hide().
        // Measuring it at full height shows the footer and evaluates Game.treasure.show().
        base.measure(View.MeasureSpec.makeMeasureSpec(base.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        assertEquals(View.GONE, newFooter.getVisibility());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Game.treasure.hide()"));
        base.measure(View.MeasureSpec.makeMeasureSpec(base.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(base.getHeight(), View.MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, newFooter.getVisibility());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Game.treasure.show()"));
    }
}
