/*
 * Hosts web content in a WebView that keeps navigation inside an allowed domain list and attaches
 * a freshly signed cookie before loads. init installs a client that replaces file: pages with a
 * warning, lets the bridge policy claim URLs first and sends off-list http(s) links to an external
 * browser. The same client shows one loading dialog per page. When a page finishes, the bottom
 * margin switches between the payment host and the game host, and the switch is reported through
 * RalnevanWebViewCallbacks. Voice completions from MediaPlayerWrapper are turned into a DOM event
 * in the page.
 */
package jp.obtarel.shellappclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.ralnevan.android.Ralnevan;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.zenvanex.SafetyDialogDispatcher;
import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

public class RalnevanWebView extends WebView implements MediaPlayerWrapper.OnVoiceCompletionListener {
	public static final String TAG = RalnevanWebView.class.getSimpleName();
	private static final String SHELLAPP_COOKIE_KEY = "x-ralnevan-shellapp";
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	/**
	 * Static and bound to the main looper, so the reset timer runs on the UI thread and is shared
	 * by every instance.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Shared by all instances; at most one reset is pending at a time.
	 */
	private static Runnable preventerRunnable = null;
	private static int PREVENTER_INTERVAL = 1000;

	private WebViewBridgePolicy mPolicy = null;
	private String lastUrlOnLoad = "";
	/**
	 * While null, handleExternalDomainUrl refuses every non-javascript load and
	 * warnExternalDomainUrl stays silent.
	 */
	private ArrayList<String> domainList = null;
	private Context mContext;
	private String lastHost = ""; // 前回読み込み完了したページのhostを保持する
	private Uri lastOpenUri = null; // collaborationを送った起動URL
	private int mDefaultBottomMargin;
	private int mRalnevanBottomMargin;
	
	private Random mRand;

	private RalnevanWebViewCallbacks mRalnevanWebViewCallbacks;
	private SACProgressDialog loadingDialog;
	private WebViewClient mRalnevanWebViewClient;

	/**
	 * mContext is assigned after init; init only registers callbacks that read it later.
	 */
	public RalnevanWebView(Context context) {
		super(context);
		init(context);
		mContext = context;
	}

	public RalnevanWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		mContext = context;
	}

	public RalnevanWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		mContext = context;
	}

	private void init(Context context) {
		// Supplies the nonce for each signed cookie.
		mRand = new SecureRandom();
		CookieSyncManager.createInstance(context);
		setWebChromeClient(new WebChromeClient());

		this.getSettings().setAllowFileAccess(true);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setDatabaseEnabled(true);
		// Lets pages start audio without a tap.
		this.getSettings().setMediaPlaybackRequiresUserGesture(false);
		this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// 横スクロールバーを非表示にする
		this.setHorizontalScrollBarEnabled(false);
		// 縦スクロールバーは表示しつつ、コンテンツの上に重ねて表示する
		this.setVerticalScrollBarEnabled(true);
		this.setHorizontalScrollbarOverlay(true);
		this.setVerticalScrollbarOverlay(true);
		
		this.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Delegated to the client given to setRalnevanWebViewClient; null lets the WebView
				// fetch normally.
				return mRalnevanWebViewClient != null ? mRalnevanWebViewClient.shouldInterceptRequest(view, url) : null;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v(TAG, "shouldOverrideUrlLoading " + url);
				if(Uri.parse(url).getScheme().equalsIgnoreCase("file")){
					setViewBlanc(view);
					return true;
				}else{
					// Refreshed before the policy and domain checks, so a navigation that stays in
					// the WebView carries a new timestamp and nonce.
					setCookie();

					// The policy gets the URL first; off-list hosts are diverted only after it
					// declines. Returning false lets the WebView load the URL itself.
					if (mPolicy != null && mPolicy.handleUrl(getContext(), view, url)) return true;

					if (handleExternalDomainUrl(url)) return true;
				}
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				Log.v(TAG, "onLoadResource " + url);
				if (url.startsWith("shellapp://")) {
					// handlerでなんもしなかったらリセットするタイマーを仕掛ける
					if (preventerRunnable == null) {
						preventerRunnable = new Priventer();
					} else {
						handler.removeCallbacks(preventerRunnable);
					}
					handler.postDelayed(preventerRunnable, PREVENTER_INTERVAL);

					// shellappのときのみURL一致チェック
					if (!lastUrlOnLoad.equals(url)) {
						if(Uri.parse(url).getScheme().equalsIgnoreCase("file")){
							setViewBlanc(view);
						}else{
							if (mPolicy != null) mPolicy.handleUrl(getContext(), view, url);
							// Sub-resources outside the list are never blocked here, only warned
							// about.
							warnExternalDomainUrl(url);
						}
					}
					lastUrlOnLoad = url;
				} else {
					// shellappでないときはURL一致チェックしない
					if(Uri.parse(url).getScheme().equalsIgnoreCase("file")){
						setViewBlanc(view);
					}else{
						if (mPolicy != null) mPolicy.handleUrl(getContext(), view, url);
						warnExternalDomainUrl(url);
					}
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.v(TAG, "onPageStarted " + url);
				if (loadingDialog != null) {
					SafetyDialogDispatcher.dismiss(loadingDialog);
				}

				// Any earlier dialog was dismissed above, so at most one loading dialog is
				// tracked; it is closed on finish or error.
				loadingDialog = new SACProgressDialog(getContext());

				SafetyDialogDispatcher.show(loadingDialog);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.v(TAG, "onPageFinished " + url);

				Uri hostUri = Uri.parse(url);
				String host = hostUri.getHost();
				String gameHost = Uri.parse("https://gbf.game.obdelor.jp").getHost();

				// setCallbacks must have been called before a payment page finishes, since the
				// callback has no null check.
				if(isPaymentHost(host)) {
					// 決済へ遷移する場合
					updateBottomMarginWith(mRalnevanBottomMargin);
					mRalnevanWebViewCallbacks.callbackChangedPaymentHost(true);
				} else if (gameHost.equals(host)) {
					// ゲームへ戻る場合
					if(isPaymentHost(lastHost)) {
						// 前回のホストが決済ホストなら、決済から戻ったことを通知する
						mRalnevanWebViewCallbacks.callbackChangedPaymentHost(false);
					}
					updateBottomMarginWith(mDefaultBottomMargin);
					
				}

				// Updated for every finished page, whatever its host.
				lastHost = host;
				
				if (mPolicy != null) {
					if (!TextUtils.isEmpty(mPolicy.getPresetJS())) {
						view.loadUrl(mPolicy.getPresetJS());
					}
					// 起動URLのcollaborationパラメータは、同じURLにつき一度だけ送る
					String openUriJS = (mPolicy.getOpenUri() != lastOpenUri) ? mPolicy.createJSWithOpenUri(mPolicy.getOpenUri()) : null;
					if (openUriJS != null) {
						view.loadUrl(openUriJS);
					}
					lastOpenUri = mPolicy.getOpenUri();
				}
				if (mPolicy != null) mPolicy.deleteRemoteNotificationPayload();				

				if(loadingDialog != null){
					SafetyDialogDispatcher.dismiss(loadingDialog);
					loadingDialog = null;
				}
				

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.v(TAG, "onReceivedError " + failingUrl);
				if(Uri.parse(failingUrl).getScheme().equalsIgnoreCase("file")){
					setViewBlanc(view);
				}
				// The payload is dropped after every finished or failed load.
				if (mPolicy != null) mPolicy.deleteRemoteNotificationPayload();				

				if(loadingDialog != null){
					SafetyDialogDispatcher.dismiss(loadingDialog);
					loadingDialog = null;
				}
			}
		});
	}

	@Override
	public void loadUrl(String url) {
		// Null is ignored; javascript: URLs skip the policy and domain checks, while other URLs
		// pass the same filter as link clicks.
		if (url == null) return;

		if (!url.toLowerCase().startsWith("javascript:")) {
			if (mPolicy != null && mPolicy.handleUrl(getContext(), null, url)) return;
			if (handleExternalDomainUrl(url)) return;
		}
		
		// Every load that gets through, javascript: ones included, refreshes the cookie.
		setCookie();
		super.loadUrl(url);
	}

	public void setRalnevanWebViewClient(WebViewClient client) {
		mRalnevanWebViewClient = client;
	}

	public void setWebViewBridgePolicy(WebViewBridgePolicy p) {
		mPolicy = p;
	}

	/**
	 * Needs setWebViewBridgePolicy first; makes this view the only listener on the voice
	 * MediaPlayerWrapper, replacing any earlier one.
	 */
	public void setOnVoiceCompletionListener() {
		if (mPolicy == null) {
			Log.d("ShellAppSound", "mPolicy == null");
			return;
		}

		MediaPlayerWrapper mpVoice = mPolicy.getLayoutController().getSACSound().getVoiceMediaPlayerWrapper();
		if (mpVoice == null) {
			Log.d("ShellAppSound", "mpVoice == null");
			return;
		}

		mpVoice.setOnVoiceCompletionListener(this);
	}
		
	private void setCookie() {
		CookieManager cookieManager = CookieManager.getInstance();
		
		long currentTime = System.currentTimeMillis();
		// The time and nonce make each cookie value different. The secret enters only the signed
		// input and never the cookie value, which reorders the other fields around the signature.
		long nonce = mRand.nextLong();
		// APP_ID:CURRENT_TIME:NONCE:COOKIE_SECRET:MARKET_CODE
		String appId = Config.getInstance().getAppId();
		String marketCode = NativeSDKWrapper.getInstance().getMarketCode();
		String endpointURL = Config.getInstance().getEndpointURL();
		String forHash = appId + ":" + currentTime + ":" + nonce + ":" + Config.getInstance().getCookieSecret() + ":" + marketCode;
		String signature = hash(forHash);
		String forCookie = currentTime + ":" + nonce + ":" + signature + ":" + appId + ":" + marketCode;
		cookieManager.setCookie(endpointURL, SHELLAPP_COOKIE_KEY + "=" + forCookie); // 絶対パス
		// The same value goes to both the endpoint URL and the gadget server's same-origin domain.
		cookieManager.setCookie(Config.getInstance().getSameOriginDomainForGadgetServer(), SHELLAPP_COOKIE_KEY + "=" + forCookie); // 絶対パス
	}

	/**
	 * HMAC-SHA1 keyed with the cookie secret and Base64-encoded without line breaks. On any
	 * exception it returns null, which string concatenation then writes into the cookie as the
	 * text "null".
	 */
	private String hash(String forHash) {
		String hash = null;
		try {
			SecretKeySpec key = null; 
			Mac mac = Mac.getInstance("HmacSHA1");
			byte[] keyBytes = (Config.getInstance().getCookieSecret() != null) ? Config.getInstance().getCookieSecret().getBytes() : null;
			key = new SecretKeySpec(keyBytes, "HmacSHA1");
			mac.init(key);
			byte[] digest = mac.doFinal(forHash.getBytes());
			hash = new String(Base64.encode(digest, Base64.NO_WRAP));
			return hash;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	
	

	/* Scaling and Zooming */
	public void setScalesToFit(boolean scalesToFit) {
		// Turns on built-in zoom and overview mode, then clears the private zoom-controls field by
		// reflection. If reflection fails, the public setter turns the controls off instead.
		// Passing false changes nothing.
		if(scalesToFit){
			WebSettings s = this.getSettings();
			s.setBuiltInZoomControls(true);
	    	s.setLoadWithOverviewMode(true);		
	    
	    	try {
	    		Field builtInZoomControls = s.getClass().getDeclaredField("mBuiltInZoomControls");
	    		builtInZoomControls.setAccessible(true);
	    		builtInZoomControls.set(s, false);
	    	} catch (Exception e) {
	    		s.setBuiltInZoomControls(false);
	    	}
		}
    }

	private void setViewBlanc(WebView view){
		// Shows two localized strings, looked up by resource name at runtime and joined by a line
		// break, under an about:blank base URL.
		view.loadDataWithBaseURL("about:blank", mContext.getString(getResources().getIdentifier("illegal_dialog_title", "string", mContext.getPackageName())) + "<BR/>" + mContext.getString(getResources().getIdentifier("illegal_dialog_message", "string", mContext.getPackageName())), "text/html", "UTF-8", null);
	}
	
	@Override
    public void addView (View child, int index) {
		// Surface children of this one class are told not to draw on top of the window before
		// being added.
		if(child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")){
			((SurfaceView)child).setZOrderOnTop(false);
		}
		super.addView(child, index);
	}
	
	private boolean handleExternalDomainUrl(String url) {
		// ドメインリストにないhttp(s)のURLは外部ブラウザで開き、WebViewでは読み込まない
		if (domainList == null) return true;

		Uri hostUri = Uri.parse(url);
		String host = hostUri.getHost();
		if (host == null) return true;

		if (domainListContainsHost(host)) {
			return false;
		} else if (url.toLowerCase().startsWith(HTTP_PREFIX) || url.toLowerCase().startsWith(HTTPS_PREFIX)) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			// NEW_TASK lets the intent start even when mContext is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		}
		return true;
	}

	private void warnExternalDomainUrl(String url) {
		// Never blocks. It stays silent for listed hosts, non-http(s) URLs, production or sandbox
		// mode and one inspector host; in every other case it logs a warning and shows a dialog.
		if (domainList == null) return;

		Uri hostUri = Uri.parse(url);
		String host = hostUri.getHost();
		if (host == null) return;

		if (domainListContainsHost(host)) {
			return;
		} else if (url.toLowerCase().startsWith(HTTP_PREFIX) || url.toLowerCase().startsWith(HTTPS_PREFIX)) {
			Ralnevan.ServerMode serverMode = Config.getInstance().getServerMode();
			if (serverMode == Ralnevan.ServerMode.PRODUCTION || serverMode == Ralnevan.ServerMode.SANDBOX) return;
			String message = "Requested subresource " + url + "\nShellAppClient Android <= 1.0.5 launches browser for external domain subresource. See SHELLAPP-143.";
			Log.w(TAG, message);
			if ("weinre.dev.example".equalsIgnoreCase(host)) return; // Inspectorではダイアログ出さない
			// 開発者向けアラート
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Debug Warning");
			builder.setMessage(message);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton("OK", null);
			AlertDialog alertDialog = builder.create();
			SafetyDialogDispatcher.show(alertDialog);
		}
	}

	private boolean domainListContainsHost(String host) {
		// Caller must ensure domainList is non-null. An entry with a leading dot matches by suffix
		// only; other entries match the exact host or any subdomain. For example, entry
		// example.com matches a.example.com but not badexample.com, and entry .example.com does
		// not match example.com itself.
		for (String domain: domainList.toArray(new String[0])) {
			if (domain.startsWith(".")) {
				if (host.endsWith(domain)) {
					return true;
				}
			} else {
				if (host.equals(domain)) {
					return true;
				}
				if (host.endsWith("." + domain)) {
					return true;
				}
			}
		}
		return false;
	}

	public void setDomainList(ArrayList<String> domainList) {
		this.domainList = domainList;
	}

	/**
	 * Applied by onPageFinished when the game host loads; the payment margin below is used for the
	 * payment host.
	 */
	public void setDefaultBottomMargin(int bottomMargin) {
		mDefaultBottomMargin = bottomMargin;
	}

	public void setRalnevanBottomMargin(int bottomMargin){
		mRalnevanBottomMargin = bottomMargin;
	}

	public void showGameFooter() {
		// Runs only if the page defines window.Game. execJavascript uses evaluateJavascript, not
		// the overridden loadUrl, so no cookie refresh or URL check happens.
		String script = "javascript:if (window.Game) Game.treasure.show()";
		execJavascript(script);
	}

	public void hideGameFooter() {
		String script = "javascript:if (window.Game) Game.treasure.hide()";
		execJavascript(script);
	}

	public void focusoutInContents() {
		String script = "javascript:if (window.Game) document.activeElement.blur()";
		execJavascript(script);
	}

	private void execJavascript(String script) {
		this.evaluateJavascript(script, null);
	}

	private void updateBottomMarginWith(int bottom) {
		// ゲームか決済によっていずれかの下部マージンを指定する
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
		mlp.bottomMargin = bottom;
		this.setLayoutParams(mlp);
	}

	/**
	 * Exact match, so subdomains do not count; a null host gives false.
	 */
	private boolean isPaymentHost(String host) {
		// 決済のホストならtrueを返す
		return "sp.obdelor.jp".equals(host);
	}

	public void setCallbacks(RalnevanWebViewCallbacks callbacks){
		this.mRalnevanWebViewCallbacks = callbacks;
	}


	private class Priventer implements Runnable {
		@Override public void run() {
			lastUrlOnLoad = "";
			preventerRunnable = null;
			Log.v("Priventer", "Priventer End");
		}
	}
	@Override
	public void onCompletion(String path) {
		String jsEvent = "ralnevan.shellapp.event = document.createEvent('Event');" +
				"ralnevan.shellapp.event.initEvent('shellappAndroidSoundComplete', true, true);" +
				"document.dispatchEvent(ralnevan.shellapp.event);";
		loadUrl("javascript:" + jsEvent);
	}

	public interface RalnevanWebViewCallbacks {
		/**
		 * Receives true when a payment page finishes and false when the game host finishes right
		 * after a payment page.
		 */
		void callbackChangedPaymentHost(boolean isPaymentHost);
	}
}
