/*
 * Builds and runs the game screen: a full-size frame that detects the soft keyboard and holds a
 * CreateJS-backed web view, swappable header and footer bars and a community button, all built
 * from the XML layout through SACInflater. The constructor loads the layout and creates the base
 * frame. initWebView must be called next, because onPause, onResume, setFullScreen and the
 * keyboard callback all use the web view and the initial margin saved there. Headers and footers
 * are switched by name and tagged with it, so a repeated request is skipped. Full-screen mode
 * hides them and blocks further changes, while keyboard events and the payment-host callback
 * adjust margins, the game footer, the community button and the footer background.
 */
package jp.obtarel.shellappclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralnevan.android.createjs.CreateJsCache;
import com.ralnevan.android.createjs.CreateJsView;
import com.ralnevan.android.createjs.CreateJsWebChromeClient;
import com.ralnevan.android.createjs.CreateJsWebViewClient;

import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

/**
 * レイアウトをコントロールするクラス.
 */
public class LayoutController implements SoftKeyboardDetectingFrameLayout.OnSoftKeyShownListener, RalnevanWebView.RalnevanWebViewCallbacks {

  public static final String TAG = "LayoutController";

  /**
   * Null until initWebView runs; onPause, onResume and setFullScreen dereference it without a
   * check, so they need initWebView to have run first.
   */
  private RalnevanWebView mWebView;

  /**
   * The header and footer currently attached to mBase, or null. Each carries its layout name as
   * its view tag, which showHeader and showFooter compare against to skip a redundant swap.
   */
  private ViewGroup mCurrentHeader = null;
  private ViewGroup mCurrentFooter = null;
  private CreateJsView mCreateJsView;

  /**
   * WebViewの初期マージン.
   */
  private ViewGroup.MarginLayoutParams mWebViewInitialMargin;

  /**
   * コミュニティーボタンの位置：左上.
   */
  public static final int ICON_TOP_LEFT = 1;

  /**
   * コミュニティーボタンの位置：右上.
   */
  public static final int ICON_TOP_RIGHT = 2;

  /**
   * コミュニティーボタンの位置：左下.
   */
  public static final int ICON_BOTTOM_LEFT = 3;

  /**
   * コミュニティーボタンの位置：右下.
   */
  public static final int ICON_BOTTOM_RIGHT = 4;

  /**
   * ゲームインターフェースを構成するレイヤーを含むビューグループ.
   */
  private final ViewGroup mBase;

  /**
   * layout.xmlに書かれたデザイン情報.
   */
  private final SACInflater mInflater;

  /**
   * The first flag makes inflateCommunityButton run only once. The second records the last show or
   * hide, and both initializeCommunityButton and onSoftKeyboardShown read it.
   */
  private boolean mCommunityButtonIsInitialized = false;
  private boolean mCommunityButtonIsShown;

  // フルスクリーン表示の場合はヘッダ／フッタを非表示にする
  private boolean mIsFullScreen;

  // フッタの背景非表示の場合はtrue. デフォルトはフッタ背景も表示する(false).
  private boolean mIsHiddenFooterBackground = false;

  private Context mContext;

  /**
   * コンストラクタ.
   *
   * @param _context コンテキスト
   * @param _width SACInflater.initializeに渡す値
   * @param _height SACInflater.initializeに渡す値
   */
  @SuppressLint("ClickableViewAccessibility")
  public LayoutController(Context _context, int _width, int _height) {
    mContext = _context;
    mInflater = new SACInflater(_context, this);
    // A failure while reading the layout is only printed, so construction still finishes and
    // returns a base frame.
    try {
      // res/xml/shellapp.xmlのリソースIDを検索して渡す
      mInflater.initialize(_context.getResources().getIdentifier("shellapp", "xml", _context.getPackageName()),
          _width, _height);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Registering this object as listener is what routes keyboard show and hide events to
    // onSoftKeyboardShown.
    SoftKeyboardDetectingFrameLayout base = new SoftKeyboardDetectingFrameLayout(mContext);
    base.setListener(this);
    base.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // set background
    base.setBackgroundColor(Color.WHITE);
    mBase = base;
  }

  /**
   * コンテントのViewを返す.
   *
   * @return コンテントView
   */
  public View getContentView() {
    return mBase;
  }

  @SuppressLint("NewApi")
  public void initWebView() {
    // WebView.setWebContentsDebuggingEnabled exists only from API 19, hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      WebView.setWebContentsDebuggingEnabled(false);
    }

    // インスタンス生成
    mWebView = mInflater.inflateWebView();

    // マージンを保存
    mWebViewInitialMargin = new MarginLayoutParams((MarginLayoutParams) mWebView.getLayoutParams());
    // コールバック設定
    mWebView.setCallbacks(this);
    // マージン設定
    updateWebViewLayoutParams();

    // create.jsの初期化
    CreateJsCache.initialize();
    // raid_ui_0.pngはキャッシュを永続化しない
    CreateJsCache.setNonPersistentFiles(new String[] { "sp/atlas/raid_ui_0.png" });
    // jniのロード
    System.loadLibrary("createjs-jni");
    // マッチングさせるHOSTを指定する
    String endpointURL = Config.getInstance().getEndpointURL();
    // The default pattern captures the path after the endpoint, up to any query or fragment. For
    // example, with endpoint E, the URL E/sp/a.png?v=1 yields the group sp/a.png. Known endpoint
    // prefixes replace this with a pattern for their own asset host.
    String regex = "^" + endpointURL + "/([^?#]+)";
    if (endpointURL.startsWith("https://app.example")) {
      // The optional group lets one pattern accept the bare host name and also the -a and -a1
      // through -a5 variants.
      regex = "^https://prd-assets(?:-a[1-5]?)?.cdn.example/([^?#]+)";
    } else if (endpointURL.startsWith("https://stg.app.example")) {
      regex = "^https://stg-assets-a.cdn.example/([^?#]+)";
    } else if (endpointURL.startsWith("https://stgs.app.example")) {
      regex = "^https://stgs-assets-a.cdn.example/([^?#]+)";
    } else if (endpointURL.startsWith("https://stgz.app.example")) {
      regex = "^https://stgz-assets-a.cdn.example/([^?#]+)";
    } else if (endpointURL.startsWith("https://dev04.app.example")) {
      regex = "^https://dev04-assets-a.cdn.example/([^?#]+)";
    }
    // The chosen pattern goes to CreateJsView, which the next lines install as both the chrome
    // client and the view client of the web view.
    mCreateJsView = new CreateJsView(mContext, false, regex, 1, mWebView);

    // create.jsとChromeClientをつなげる
    mWebView.setWebChromeClient(new CreateJsWebChromeClient(mCreateJsView));
    // create.jsとWebViewClientをつなげる
    mWebView.setRalnevanWebViewClient(new CreateJsWebViewClient(mCreateJsView));

    // Add create.jsView in ViewGroup
    mBase.addView(mCreateJsView);

    // 文字サイズを標準に固定する
    WebSettings webSettings = mWebView.getSettings();
    webSettings.setTextSize(WebSettings.TextSize.NORMAL);

    // The web view is added after the CreateJsView, so in the frame it sits above it. Headers and
    // footers added later sit above both.
    mBase.addView(mWebView);
  }

  /**
   * RalnevanWebViewを返す.
   *
   * @return RalnevanWebView
   */
  public RalnevanWebView getWebView() {
    return mWebView;
  }

  /**
   * layout.xmlの情報を取得する.
   *
   * @return layout.xmlの情報
   */
  public final SACLayout getSACLayout() {
    return mInflater.getLayout();
  }

  /**
   * layout.xmlの音設定情報を取得する.
   *
   * @return layout.xmlの音設定情報
   */
  public final SACSound getSACSound() {
    return mInflater.getSound();
  }

  /**
   * Activity.onPauseから呼ぶこと.<br>
   * 環境を休止状態にする.
   */
  public final void onPause() {
    // CreateJs webViewをpause
    if (mCreateJsView != null) {
      mCreateJsView.onPause();
    }
    mWebView.onPause();
  }

  /**
   * Activity.onResumeから呼ぶこと.<br>
   * 環境を復帰する.
   */
  public final void onResume() {
    // CreateJs webViewをresume
    if (mCreateJsView != null) {
      mCreateJsView.onResume();
    }
    mWebView.onResume();

    // CreateJsViewがある場合、APIバージョン16未満のみreloadする
    if (mCreateJsView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      // When CreateJsView exists, which is the case after initWebView, the page is reloaded on
      // resume below API 16.
      mWebView.reload();
    }
  }

  /**
   * コミュニティボタンを初期化する. 初期化済みで表示中の場合は再表示する.
   */
  public synchronized void initializeCommunityButton() {
    // The first call inflates the button and marks it shown. A later call while it is shown hides
    // it and shows it again. A later call while it is hidden does nothing.
    if (!mCommunityButtonIsInitialized) {
      mCommunityButtonIsInitialized = true;
      mInflater.inflateCommunityButton();
      mCommunityButtonIsShown = true;
    } else if (mCommunityButtonIsShown) {
      hideCommunityButton();
      showCommunityButton();
    }
  }

  /**
   * コミュニティボタンを表示する.
   */
  public synchronized void showCommunityButton() {
    NativeSDKWrapper.getInstance().showCommunityButton();

    mCommunityButtonIsShown = true;
  }

  /**
   * コミュニティボタンを非表示にする.
   */
  public synchronized void hideCommunityButton() {
    NativeSDKWrapper.getInstance().hideCommunityButton();

    mCommunityButtonIsShown = false;
  }

  /**
   * ヘッダを非表示にする.
   */
  public synchronized void hideHeader() {
    // In full screen the header stays attached but invisible, because setFullScreen only changed
    // its visibility.
    if (mIsFullScreen) {
      return;
    }
    if (mCurrentHeader == null) {
      return;
    }

    hideHeaderAnimation(mCurrentHeader);

    mCurrentHeader.setVisibility(View.GONE);
    // ビューの登録から外す
    mBase.removeView(mCurrentHeader);
    mCurrentHeader = null;
  }

  /**
   * フッタを非表示にする.
   */
  public synchronized void hideFooter() {
    if (mIsFullScreen) {
      return;
    }
    if (mCurrentFooter == null) {
      return;
    }

    mCurrentFooter.setVisibility(View.GONE);
    // ビューの登録から外す
    mBase.removeView(mCurrentFooter);
    mCurrentFooter = null;
  }

  /**
   * フッタの背景を非表示にする.
   */
  public synchronized void setFooterBackgroundHidden(boolean hidden) {
    // The flag is stored before the null checks, so a footer shown later still picks it up.
    mIsHiddenFooterBackground = hidden;

    // 現在のフッターのレイアウトを取得
    SACFooter footer = mInflater.getFooter();
    // Without footer settings or an attached footer, only the flag is stored. showFooter applies
    // it later to the footer it attaches.
    if (footer == null || mCurrentFooter == null) {
      return;
    }
    // 1000は背景レイアウトのID
    View container = mCurrentFooter.findViewById(SACInflater.FOOTER_BG_TAG);
    // Resource id 0 clears the background. Otherwise the footer's configured background resource
    // is restored.
    if (hidden) {
      // 背景非表示の場合は、背景指定クリアする
      container.setBackgroundResource(0);
    } else {
      // 背景指定を再設定する
      container.setBackgroundResource(mInflater.getFooterBackgroundResourceId(footer));
    }
  }

  /**
   * ヘッダを表示する.
   *
   * @param _headerName layout.xmlで指定されたヘッダの識別名
   */
  public synchronized void showHeader(String _headerName) {
    if (mIsFullScreen) {
      return;
    }

    // This is captured before the swap, so the slide-in plays only when no header was showing.
    // Replacing one header with another happens without animation.
    boolean hasNoHeader = mCurrentHeader == null;
    if (!hasNoHeader) {
      String currentHeaderName = (String) mCurrentHeader.getTag();
      if (currentHeaderName != null && currentHeaderName.equals(_headerName)) {
        // 現在のヘッダーと異なる場合だけヘッダーを変更する
        return;
      }
    }

    // A null result is treated as an empty header, so the current one is removed instead.
    ViewGroup newHeader = mInflater.inflateHeader(_headerName);
    if (newHeader == null) {
      // 空のヘッダー
      hideHeader();
      return;
    }
    newHeader.setTag(_headerName);
    setButtonClickListener(newHeader);
    // The new header is attached first, then the old one is detached, and only then is the field
    // replaced.
    mBase.addView(newHeader);
    if (mCurrentHeader != null) {
      mCurrentHeader.setVisibility(View.GONE);
      mBase.removeView(mCurrentHeader);
    }
    mCurrentHeader = newHeader;
    if (hasNoHeader) {
      showHeaderAnimation(newHeader);
    }
  }

  /**
   * フッタを表示する.
   *
   * @param _footerName layout.xmlで指定されたフッタの識別名
   */
  public synchronized void showFooter(String _footerName) {
    if (mIsFullScreen) {
      return;
    }

    boolean hasNoFooter = mCurrentFooter == null;
    if (!hasNoFooter) {
      String currentFooterName = (String) mCurrentFooter.getTag();
      if (currentFooterName != null && currentFooterName.equals(_footerName)) {
        // 現在のフッターと異なる場合だけフッターを変更する
        return;
      }
    }

    ViewGroup newFooter = mInflater.inflateFooter(_footerName);
    if (newFooter == null) {
      // 空のフッター
      hideFooter();
      return;
    }

    newFooter.setTag(_footerName);
    setButtonClickListener(newFooter);
    mBase.addView(newFooter);

    if (mCurrentFooter != null) {
      mCurrentFooter.setVisibility(View.GONE);
      mBase.removeView(mCurrentFooter);
    }
    mCurrentFooter = newFooter;
    // This must follow the assignment to mCurrentFooter, because setFooterBackgroundHidden returns
    // early while the field is null.
    setFooterBackgroundHidden(mIsHiddenFooterBackground);
  }

  private void showHeaderAnimation(ViewGroup headerView) {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerView.getLayoutParams();
    // The header starts above its rest position by its height plus its top margin and slides down
    // to 0. For example, height 100 and topMargin 20 give fromY -120.
    slide(headerView, -1 * (params.height + params.topMargin), 0, true);
  }

  private void hideHeaderAnimation(ViewGroup headerView) {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerView.getLayoutParams();
    slide(headerView, 0, -1 * (params.height + params.topMargin), false);
  }

  private void showFooterAnimation(ViewGroup footerView) {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) footerView.getLayoutParams();
    slide(footerView, (params.height + params.bottomMargin), 0, true);
  }

  private void hideFooterAnimation(ViewGroup footerView) {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) footerView.getLayoutParams();
    slide(footerView, 0, (params.height + params.bottomMargin), false);
  }

  /**
   * Runs a 500 ms vertical translation with padding reset to zero. With fillAfter false, the view
   * returns to its laid-out position when the animation ends.
   */
  private void slide(final ViewGroup group, int fromY, int toY, final boolean show) {
    if (show) {
      // When showing, the view stays INVISIBLE until onAnimationEnd sets it VISIBLE.
      group.setVisibility(View.INVISIBLE);
    }

    group.setPadding(0, 0, 0, 0);
    TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
    animation.setDuration(500);
    animation.setFillAfter(false);
    animation.setFillBefore(true);
    animation.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        if (show) {
          group.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }

    });
    group.startAnimation(animation);
  }

  /**
   * デフォルトのヘッダーを表示する.
   */
  public synchronized void showDefaultHeader() {
    // Only the first header whose def is true is shown. If none is marked, or no layout was
    // loaded, nothing changes.
    SACLayout LayoutSettings = mInflater.getLayout();
    if (LayoutSettings != null) {
      for (SACHeader header : LayoutSettings.headers) {
        if (header.def) {
          showHeader(header.name);
          return;
        }
      }
    }
  }

  /**
   * デフォルトのフッタを表示する.
   */
  public synchronized void showDefaultFooter() {
    // Same rule as showDefaultHeader: the first footer with def true is shown, otherwise nothing
    // happens.
    SACLayout LayoutSettings = mInflater.getLayout();
    if (LayoutSettings != null) {
      for (SACFooter footer : LayoutSettings.footers) {
        if (footer.def) {
          showFooter(footer.name);
          return;
        }
      }
    }
  }

  private void setButtonClickListener(ViewGroup _layoutView) {
    // Only direct ImageView children receive the listener, so nested buttons are not wired. The
    // listener is read at show time, so setLayoutButtonOnClickListener must come before showHeader
    // or showFooter to reach those buttons.
    for (int i = 0, count = _layoutView.getChildCount(); i < count; i++) {
      View view = _layoutView.getChildAt(i);
      if (view != null && view instanceof ImageView) {
        view.setOnClickListener(mOnClickListener);
      }
    }
  }

  private OnClickListener mOnClickListener = null;

  /**
   * ヘッダ・フッタの各ボタンのクリックリスナーをセットする.<br>
   *
   * @param listener ヘッダ.フッタ内のbuttonにセットするリスナー
   */
  public void setLayoutButtonOnClickListener(OnClickListener listener) {
    mOnClickListener = listener;
  }

  /**
   * 全画面表示にする.
   *
   * @param _fullScreen 全画面表示にするときはtrue, falseで元に戻す
   */
  public void setFullScreen(boolean _fullScreen) {
    // The flag is set first, so show and hide calls are ignored while full screen. Entering full
    // screen zeroes the web view margins and hides the bars without detaching them. Leaving it
    // makes them visible again and restores the margins saved in initWebView.
    mIsFullScreen = _fullScreen;
    if (_fullScreen) {
      MarginLayoutParams marginParams = (MarginLayoutParams) mWebView.getLayoutParams();
      marginParams.leftMargin = 0;
      marginParams.topMargin = 0;
      marginParams.rightMargin = 0;
      marginParams.bottomMargin = 0;
      mWebView.setLayoutParams(marginParams);

      // ヘッダ・フッタを非表示にする
      if (mCurrentHeader != null) {
        mCurrentHeader.setVisibility(View.GONE);
      }
      if (mCurrentFooter != null) {
        mCurrentFooter.setVisibility(View.GONE);
      }
    } else {
      // ヘッダ・フッタを再表示する
      if (mCurrentHeader != null) {
        mCurrentHeader.setVisibility(View.VISIBLE);
      }
      if (mCurrentFooter != null) {
        mCurrentFooter.setVisibility(View.VISIBLE);
      }

      // 最初のレイアウトに戻す
      MarginLayoutParams marginParams = (MarginLayoutParams) mWebView.getLayoutParams();
      marginParams.leftMargin = mWebViewInitialMargin.leftMargin;
      marginParams.topMargin = mWebViewInitialMargin.topMargin;
      marginParams.rightMargin = mWebViewInitialMargin.rightMargin;
      marginParams.bottomMargin = mWebViewInitialMargin.bottomMargin;
      mWebView.setLayoutParams(marginParams);
    }
    // Both branches end here, so the web view's stored bottom margins always match the margins
    // just applied.
    updateWebViewLayoutParams();
  }

  @Override
  public void onSoftKeyboardShown(boolean isShowing) {
    boolean isCommunityButtonAtBottom;
    // The button counts as bottom-placed only while shown and when the layout position is
    // ICON_BOTTOM_LEFT or ICON_BOTTOM_RIGHT. Only then is it hidden or shown with the keyboard.
    if (mCommunityButtonIsShown) {
      int iconAtPosition = mInflater.getLayout().community.position;
      isCommunityButtonAtBottom = iconAtPosition == ICON_BOTTOM_LEFT || iconAtPosition == ICON_BOTTOM_RIGHT;
    } else {
      isCommunityButtonAtBottom = false;
    }
    if (isShowing) {
      // hide footer and game footer
      if (mCurrentFooter != null) {
        mCurrentFooter.setVisibility(View.GONE);
      }
      if (mWebView != null) {
        // On API 19 and above, the keyboard zeroes the web view's top margin and hides the in-page
        // game footer. Below API 19, only the native footer is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // APIレベル19以上のみフッター鎮静化処理を通す
          MarginLayoutParams marginParams = (MarginLayoutParams) mWebView.getLayoutParams();
          marginParams.topMargin = 0;
          mWebView.setLayoutParams(marginParams);
          mWebView.hideGameFooter();
        }
      }
      if (isCommunityButtonAtBottom) {
        NativeSDKWrapper.getInstance().hideCommunityButton();
      }
    } else {
      // restore layout and show game footer
      setFullScreen(mIsFullScreen);
      if (isCommunityButtonAtBottom) {
        NativeSDKWrapper.getInstance().showCommunityButton();
      }
      if (mWebView != null) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // APIレベル19未満
          // Below API 19, focus is moved out of the page content instead of showing the game
          // footer.
          mWebView.focusoutInContents();
        } else { // APIレベル19以上
          mWebView.showGameFooter();
        }
      }
    }
  }

  private void updateWebViewLayoutParams() {
    MarginLayoutParams webviewMarginParams = (MarginLayoutParams) mWebView.getLayoutParams();
    // The default bottom margin is the web view's current bottom margin. The second value adds the
    // inflater's footer height: for example, margin 0 plus footer 96 gives 96. In full screen the
    // margin is 0, so only the footer height remains.
    mWebView.setDefaultBottomMargin(webviewMarginParams.bottomMargin);
    int FooterHeight = mInflater.getRalnevanFooterHeight();
    mWebView.setRalnevanBottomMargin(webviewMarginParams.bottomMargin + FooterHeight);
  }

  // RalnevanWebViewCallbacks
  @Override
  public void callbackChangedPaymentHost(boolean isPaymentHost) {
    // Update UI according to the host url of WebView
    setFooterBackgroundHidden(!isPaymentHost);
  }
}
