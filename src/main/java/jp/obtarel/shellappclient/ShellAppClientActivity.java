/*
 * Hosts the game's web view in a black, centered frame and drives app startup from onCreate:
 * window and cookie setup, Ralnevan SDK and Firebase initialization, and an asynchronous
 * domain-list fetch. Startup finishes in checkProgress, which runs after each of three independent
 * signals (login result, splash completion, domain list). Once login is COMPLETE and both other
 * flags are set, it hides the splash, restores the system bars and loads the endpoint page at most
 * once per user. Lifecycle callbacks are forwarded to NativeSDKWrapper and mute or unmute game
 * sound through JavaScript. Dialogs are built by id in onCreateDialog, and photo pick or capture
 * results are copied into a private file and reported to the page through SelectPhotoFile.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import jp.co.zenvanex.CyApplication;
import jp.co.zenvanex.SafetyDialogDispatcher;
import jp.co.zenvanex.gbf.R;
import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

public class ShellAppClientActivity extends Activity implements Ralnevan.PlatformListener {
    private static final String   TAG = ShellAppClientActivity.class.getSimpleName();
    /**
     * Set true once checkProgress has run the page-start path; login cancel, error and required
     * reset it so the next COMPLETE runs that path again.
     */
    private boolean               started = false;
    /**
     * True from onPause until onResume; the notification listener posts a status bar notification
     * only while it is true, and focus changes resume music only while it is false.
     */
    private boolean               isStatusPause = false;
    /**
     * Taken from the layout controller after initWebView in onCreate, so it is null before that
     * point.
     */
    private RalnevanWebView         mWebView;
    /**
     * Singleton obtained in onCreate and destroyed in onDestroy; notification payloads and the
     * opening URI are stored on it.
     */
    private WebViewBridgePolicy   policy = null;
    private LayoutController      mLayoutController;

    /*****Delete Audio File Service Data*****/
    private FileDeletionService fileDeletionService;
    /**
     * Sent as a cookie to the container domain in onCreate, so pages served from there receive
     * this name/value pair.
     */
    private static final String CONTAINER_COOKIE_KEY = "SP_SDK_SHELLAPP_VERSION";
    private static final String CONTAINER_COOKIE_VALUE = "1.0";
    /**
     * Dialog ids must be distinct because showDialog and onCreateDialog select the dialog by this
     * int alone.
     */
    private static final int FINISH_DIALOG = 255;
    public static final int JSON_ERROR_DIALOG = 2;
    public static final int DOWNLOAD_CONFIRM_DIALOG = 3;
    public static final int DOWNLOAD_NO_SPACE_DIALOG = 4;
    public static final int OGG_DELETE_CONFIRM_DIALOG = 5;

    /** Request codes of the photo picker and the camera. */
    private static final int SELECT_PHOTO_REQUEST = 10;
    /**
     * onActivityResult uses the request code to choose the output file name and how the image is
     * read.
     */
    private static final int TAKE_PHOTO_REQUEST = 11;

    /**
     * Shared by the domain-list task's showDialog, dismissDialog and onFailed callbacks.
     */
    private ProgressDialog progressDialog;
    private DomainListTask domainFilterTask;

    /**
     * Two-letter language codes for Japanese and English; isGameSupportLanguage accepts only
     * these.
     */
    private static final String[] SUPPORT_LANGUAGEs = { Locale.JAPANESE.getLanguage(), Locale.ENGLISH.getLanguage() };

    /**
     * IDLE at start and after the login dialog has been shown, REQUIRED after onLoginRequired,
     * COMPLETE after onLoginComplete.
     */
    private enum LOGIN_STAT {
        IDLE, REQUIRED, COMPLETE, ERROR
    }

    /**
     * mLoginStat, mSplashCompleted and mDomainListCompleted are the three gates that checkProgress
     * checks together before starting the page.
     */
    private LOGIN_STAT            mLoginStat = LOGIN_STAT.IDLE;
    private boolean               mSplashCompleted = false;
    private boolean               mDomainListCompleted = false;
    private boolean               isInitializeCompleted = false;

    /**
     * The user of the last page start, compared with mLoggedinUserId so that a repeat login by the
     * same user does not reload the page.
     */
    private String                mPreviousUserId = null;
    private String                mLoggedinUserId = null;

    private boolean               mHasFocus = false;
    /**
     * Set true by onStop and onRestart and cleared at the end of onCreate.
     */
    private boolean               mStartBy_onRestart = false;

    /**
     * Immersive full-screen flags for releases before R; resetFullScreen clears each of them again
     * once startup is done.
     */
    private static final int FLAGS_FULL_SCREEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Log.v(TAG, "onCreate called");
        // The theme is applied before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_ShellApp);

        super.onCreate(savedInstanceState);

        // The locale is applied before any view or string is created, so later getString calls use
        // the chosen language.
        setStartupLanguage(this);

        //For delete audio file
        fileDeletionService = new FileDeletionService();

        // Initialize device information.
        DeviceList.initialize(this);

        // DeviceList.initialize must run first because getEntry reads the entry it selects; from
        // API 29 acceleration is enabled regardless of the entry.
        if (DeviceList.getEntry().hardwareAccelerationEnabled || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            enableHardwareAcceleration();
        }

        // Window features must be requested before setContentView adds content, otherwise the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // From R the insets controller hides the bars; older releases use the legacy flag set, and
        // resetFullScreen later undoes whichever path ran.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().getWindowInsetsController().hide(
                WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(FLAGS_FULL_SCREEN);
        }

        NativeSDKWrapper.initialize(this);

        // This is the full display size; only the width may be narrowed below, and the height is
        // passed on unchanged.
        final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Point windowSize = new Point();
        windowManager.getDefaultDisplay().getSize(windowSize);

        int webViewWidth = windowSize.x;

        // On these models, limit the web view width to a 2:3 aspect ratio of the height.
        if (Build.MODEL.equals("SCV44") || Build.MODEL.equals("SCG05")) {
            // Caps the width at two thirds of the height: 1800x2000 gives min(1800, 1333) = 1333,
            // while 1080x2280 gives min(1080, 1520) = 1080 and stays full width.
            webViewWidth = Math.min(windowSize.x, (int) (windowSize.y * 0.6666667F));

        } else if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            (Build.MODEL.equals("SCG11") || Build.MODEL.equals("SC-55B") || Build.MODEL.equals("Surface Duo 2"))
        ) {
            // On these models the height excludes system bar insets ignoring visibility, so the
            // bars hidden above still count. Bounds 2688x1892 with a top inset of 100 give 1792,
            // and 1792 * 0.6666667 gives a width of 1194.
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets systemInsets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars()
            );
            int constraintHeight = windowMetrics.getBounds().height() - systemInsets.top - systemInsets.bottom;
            int preferWidth = Math.min(
                windowMetrics.getBounds().width(),
                (int) (constraintHeight * 0.6666667F)
            );
            webViewWidth = preferWidth;
        }

        // The controller receives the possibly narrowed width but the full window height.
        this.mLayoutController = new LayoutController(this, webViewWidth, windowSize.y);
        View view = this.mLayoutController.getContentView();

        FrameLayout parentLayout = new FrameLayout(this);
        parentLayout.setBackgroundColor(Color.BLACK);
        // Gravity.CENTER places the narrowed view in the middle, and the black frame shows in the
        // leftover width on each side.
        parentLayout.addView(view, new FrameLayout.LayoutParams(webViewWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        this.setContentView(parentLayout);

        // Set cookies for container
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setCookie(Config.getInstance().getDomainContainer(),
                CONTAINER_COOKIE_KEY + "=" + CONTAINER_COOKIE_VALUE);

        // Credentials come from Decript and this activity is passed as the PlatformListener, so
        // the login and splash callbacks below are invoked on it.
        Decript decript = Decript.getInstance(getApplicationContext());
        Ralnevan.initialize(Config.getInstance().getRegion(),
                          Config.getInstance().getServerMode(),
                          decript.getConsumerKey(),
                          decript.getConsumerSecret(),
                          Config.getInstance().getAppId(),
                          this,
                          true);

        Ralnevan.registerForRemoteNotification();
        NativeSDKWrapper.getInstance().onCreate();

        // Execute after Ralnevan SDK initialized
        ((CyApplication)getApplication()).processAfterRalnevanInitialized();

        setupAdditionalFirebase();
        setPlatformListener();
        // Asks the SDK for the login state; its answer arrives through the PlatformListener
        // callbacks, which feed checkProgress.
        Ralnevan.checkLoginStatus();

        this.mLayoutController.setLayoutButtonOnClickListener(new ButtonOnClickListener());
        // initWebView must come before getWebView, because mWebView is read from the controller
        // only after the view exists.
        this.mLayoutController.initWebView();
        this.mWebView = this.mLayoutController.getWebView();
        initializeHeaderFooter();

        // A non-null saved state tells the policy that the activity is being re-created rather
        // than started fresh.
        this.policy = WebViewBridgePolicy.getInstance(this, savedInstanceState != null);
        this.policy.setLayoutController(this.mLayoutController);

        this.progressDialog = new ProgressDialog(this);
        // Built once here and captured by onFailed, which fills and shows it only when the domain
        // list fails.
        AlertDialog.Builder finishDialog = new AlertDialog.Builder(this);

        this.domainFilterTask = new DomainListTask(this) {

            @Override
            protected void showDialog() {
                //Open Dialog
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Now Loading");
                progressDialog.setCancelable(false);
                SafetyDialogDispatcher.show(progressDialog);
            }

            @Override
            protected void dismissDialog() {
                SafetyDialogDispatcher.dismiss(progressDialog);
            }

            @Override
            protected void onFailed(Throwable t) {
                //Close Dialog
                SafetyDialogDispatcher.dismiss(progressDialog);

                // Strings are looked up by resource name at runtime; a name missing from the
                // resources makes getString throw.
                finishDialog.setTitle(getString(getResources().getIdentifier("network_dialog_title",
                        "string", getPackageName())));
                finishDialog.setMessage(getString(getResources().getIdentifier("network_dialog_message",
                        "string", getPackageName())));
                finishDialog.setPositiveButton(getResources().getIdentifier("network_dialog_ok",
                        "string", getPackageName()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Exiting is the only choice offered, because the app cannot start
                                // without the domain list.
                                applicationFinish();
                            }
                        });
                SafetyDialogDispatcher.show(finishDialog.create());
            }

            // Records the domains on the web view and marks the third startup gate, so
            // checkProgress can start the page if login and splash are already done.
            @Override
            protected void doResponse(ArrayList<String> domains) {
                // don't dissmiss progressDialog, will dismiss when splash complete call.

                // regist domains to policy
                mWebView.setDomainList(domains);

                mDomainListCompleted = true;
                checkProgress();
            }
        };
        domainFilterTask.execute();

        this.mWebView.setWebViewBridgePolicy(this.policy);
        this.mWebView.setOnVoiceCompletionListener();

        // A payload received while running is replayed into the policy, and the policy is
        // reinstalled on the web view; while paused, the notification is also shown in the status
        // bar.
        RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
            @Override
            public void handleReceive(Context context, Intent intent) {
                Log.v(TAG, "handleReceive called:" + context + ":" + intent);

                RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
                policy.setRemoteNotificationPayload(payload);
                policy.setLayoutController(mLayoutController);
                mWebView.setWebViewBridgePolicy(policy);
                mWebView.setOnVoiceCompletionListener();
                if (isStatusPause) {
                    RemoteNotification.displayStatusBarNotification(context, intent);
                }
            }
        });

        // Notify the app launch for ad measurement.
        NativeSDKWrapper.getInstance().notifyAppLaunchForAdnetCPI();

        // onKeyUp checks this flag before using the web view's history.
        isInitializeCompleted = true;
        mStartBy_onRestart = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent called");
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Log.v(TAG, "handleIntent called:" + intent);

        if (intent == null) {
            return;
        }
        // setIntent makes later getIntent calls, in onResume and checkProgress, see this newest
        // intent.
        setIntent(intent);

        Bundle extras = intent.getExtras();
        Log.v(TAG, "handleIntent extras:" + extras);
        // Only an intent with extras is treated as carrying a notification payload; others are
        // only recorded.
        if (extras != null) {
            RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
            policy.setRemoteNotificationPayload(payload);
            policy.setLayoutController(mLayoutController);
            mWebView.setWebViewBridgePolicy(policy);
            mWebView.setOnVoiceCompletionListener();
        }
    }

    private void initializeCommunityButton() {
        this.mLayoutController.initializeCommunityButton();
    }

    /**
     * Fetches the resource list off the main thread; files still to download bring the confirm
     * dialog, a list that is not JSON the JSON error dialog.
     */
    private void checkDownloadFileList() {
        // The fetch runs on a new single-thread executor per call, and each result is posted back
        // with runOnUiThread because showDialog must run on the UI thread.
        Executors.newSingleThreadExecutor().submit(() -> {
            try {
                ArrayList<HashMap<String, String>> downloadList = DownloadUtil.fetchDownloadFileList(getApplicationContext());
                if (!downloadList.isEmpty()) {
                    Bundle args = new Bundle();
                    // The list travels in the args Bundle so onCreateDialog can compute the size
                    // and start the download from it.
                    args.putSerializable("download_list", downloadList);
                    runOnUiThread(() -> showDialog(DOWNLOAD_CONFIRM_DIALOG, args));
                }
            } catch (JSONException | DownloadUtilException e) {
                runOnUiThread(() -> showDialog(JSON_ERROR_DIALOG));
            } catch (IOException e) {
                // Network failures are only logged, so no dialog appears and the page keeps
                // running.
                Log.e(TAG, "resource list: " + e);
            }
        });
    }

    private void initializeHeaderFooter() {
        this.mLayoutController.showDefaultHeader();
        this.mLayoutController.showDefaultFooter();
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart called");
        super.onStart();
        NativeSDKWrapper.getInstance().onStart();

        // If files about sound exist
        if(fileDeletionService.hasOggFilesInDirectory(getFilesDir())) {
            // Show dialog to delete files
            showDialog(OGG_DELETE_CONFIRM_DIALOG);
        }
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause called");
        super.onPause();
        this.mLayoutController.onPause();
        NativeSDKWrapper.getInstance().onPause();
        SACSound.getInstance(this).onPause();
        isStatusPause = true;
        // The page's sound object is muted in step with the native pause; onResume unmutes it.
        mWebView.evaluateJavascript("javascript:window.Game.androidSound.mute();",null);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume called");
        super.onResume();
        this.mLayoutController.onResume();
        NativeSDKWrapper.getInstance().onResume();
        isStatusPause = false;

        mWebView.evaluateJavascript("javascript:window.Game.androidSound.unmute();",null);

        // The data URI of the current intent is handed to the policy when it is not the same
        // object as the stored one (!= compares references).
        Uri uri = getIntent().getData();
        if (uri != null && (policy.getOpenUri() != uri)) {
            policy.setOpenUri(uri);
        }
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop called");
        super.onStop();
        NativeSDKWrapper.getInstance().onStop();
        // The download cache is cleared each time the activity leaves the screen.
        DownloadUtil.clearCache(getApplicationContext());
        mStartBy_onRestart = true;
    }

    @Override
    protected void onRestart() {
        Log.v(TAG, "onRestart called");
        super.onRestart();
        NativeSDKWrapper.getInstance().onRestart();

        // Set the PlatformListener again on restart.
        this.setPlatformListener();
        mStartBy_onRestart = true;
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy called");
        super.onDestroy();
        NativeSDKWrapper.getInstance().onDestroy();

        // SACSoundプラグインの後始末
        SACSound.release();
        // Destroying the singleton makes the next onCreate obtain a new policy rather than one
        // tied to this activity.
        WebViewBridgePolicy.destoryInstance();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "onWindowFocusChanged called:" + hasFocus);
        this.mHasFocus = hasFocus;
        // Music resumes only on gaining focus outside the paused state, so a dialog closing over a
        // paused activity does not start BGM.
        if (hasFocus && !isStatusPause) {
            // Resume BGM when the Activity regains focus while not paused.
            SACSound.getInstance(this).deepResumeMusic();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void setPlatformListener() {
        NativeSDKWrapper.getInstance().setPlatformListener(this);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back moves through web history only after onCreate finished, when the page has not
            // set backkeyToExit and history exists; otherwise the overridden finish asks to exit.
            if (isInitializeCompleted
                    && this.mLayoutController.getSACLayout().webview.backkeyToExit == false
                    && mWebView != null
                    && mWebView.canGoBack()) {

                // routine to web view back transition
                mWebView.goBack();
            } else {
                // routine to application exit transition
                finish();
            }
            // Returning true consumes every back key release so the platform never closes the
            // activity itself.
            return true;
        }
        return false;
    }

    /**
     * Overridden to show the exit confirmation; applicationFinish calls super.finish to actually
     * close.
     */
    public void finish() {
        showDialog(FINISH_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // No dialog is built while the activity is finishing, so showDialog then shows nothing.
        if (this.isFinishing()) {
            return null;
        }

        switch (id) {
            case FINISH_DIALOG:
                AlertDialog.Builder finishDialog = new AlertDialog.Builder(this);
                finishDialog.setTitle(getResourceString("finish_dialog_title"));
                finishDialog.setMessage(getResourceString("finish_dialog_message"));
                finishDialog.setPositiveButton(getResourceString("finish_dialog_ok"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                applicationFinish();
                                // Each button removes its managed dialog so the next showDialog
                                // builds it again instead of reusing the cached instance with
                                // stale args.
                                ShellAppClientActivity.this.removeDialog(FINISH_DIALOG);
                            }
                        });
                finishDialog.setNegativeButton(getResourceString("finish_dialog_cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling exit re-runs the login check; after onLoginCancel
                                // cleared the state, this is how the user gets back into the login
                                // flow.
                                Ralnevan.checkLoginStatus();
                                ShellAppClientActivity.this.removeDialog(FINISH_DIALOG);
                            }
                        });
                finishDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        ShellAppClientActivity.this.removeDialog(FINISH_DIALOG);
                    }
                });
                AlertDialog alertExtD = finishDialog.create();
                return alertExtD;

            case JSON_ERROR_DIALOG:
                AlertDialog.Builder jsonerrorDialog = new AlertDialog.Builder(this);
                jsonerrorDialog.setTitle(getResourceString("jsonerror_dialog_title"));
                jsonerrorDialog.setMessage(getResourceString("jsonerror_dialog_message"));
                jsonerrorDialog.setPositiveButton(getResourceString("jsonerror_dialog_ok"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("AlertDialog", "閉じる");
                                ShellAppClientActivity.this.removeDialog(JSON_ERROR_DIALOG);
                            }
                        });
                AlertDialog alertJsonErrorD = jsonerrorDialog.create();
                return alertJsonErrorD;

            case DOWNLOAD_CONFIRM_DIALOG:
                // Without args there is no list to size, so no dialog is built.
                if (args == null) {
                    return null;
                }

                final Context context = this.getApplicationContext();
                final ArrayList downloadList = (ArrayList)args.getSerializable("download_list");
                // The total size is computed once here and reused both in the message and in the
                // space check when OK is pressed.
                final long necessaryBytes = DownloadUtil.calculateNecessaryBytes(downloadList);

                AlertDialog.Builder downloadConfirmDialog = new AlertDialog.Builder(this);
                downloadConfirmDialog.setTitle(getResourceString("downloadconfirm_dialog_title"));
                downloadConfirmDialog.setMessage(
                    String.format(Locale.US, getResourceString("downloadconfirm_dialog_message"), Utils.formatBytes(necessaryBytes))
                );
                downloadConfirmDialog.setPositiveButton(getResourceString("downloadconfirm_dialog_ok"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("AlertDialog", "OK");
                            ShellAppClientActivity.this.removeDialog(DOWNLOAD_CONFIRM_DIALOG);

                            // Free space is checked only when OK is pressed; a shortfall opens the
                            // no-space dialog instead of downloading.
                            if (false == DownloadUtil.hasEnoughDownloadableSpace(context, necessaryBytes)) {
                                Log.i(TAG, "端末の空き容量が足りません");
                                ShellAppClientActivity.this.showDialog(DOWNLOAD_NO_SPACE_DIALOG);
                            } else {
                                Log.i(TAG, "ダウンロードを開始します");
                                DownloadUtil.startDownload(context, downloadList);
                            }
                        }
                });
                downloadConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Log.i(TAG, "ダウンロードがキャンセルされました");
                        ShellAppClientActivity.this.removeDialog(DOWNLOAD_CONFIRM_DIALOG);
                    }
                });
                AlertDialog alertDownloadConfirmD = downloadConfirmDialog.create();
                return alertDownloadConfirmD;

            case DOWNLOAD_NO_SPACE_DIALOG:
                AlertDialog.Builder noSpaceDialog = new AlertDialog.Builder(this);
                noSpaceDialog.setTitle(getResourceString("downloadnospace_dialog_title"));
                noSpaceDialog.setMessage(getResourceString("downloadnospace_dialog_message"));
                noSpaceDialog.setPositiveButton(getResourceString("downloadnospace_dialog_ok"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("AlertDialog", "閉じる");
                            ShellAppClientActivity.this.removeDialog(DOWNLOAD_NO_SPACE_DIALOG);
                        }
                });
                AlertDialog alertNoSpaceD = noSpaceDialog.create();
                return alertNoSpaceD;

            // Not cancelable, so OK is the only way out, and OK passes the files directory to
            // deleteAllFiles. The button label reuses the no-space dialog's OK string.
            case OGG_DELETE_CONFIRM_DIALOG:
                // Build dialog box
                AlertDialog alertFileDeleteD = new AlertDialog.Builder(this)
                .setTitle(getResourceString("title_delete_ogg"))
                .setMessage(getResourceString("confirm_delete_ogg"))
                .setCancelable(false)
                .setPositiveButton(getResourceString("downloadnospace_dialog_ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("AlertDialog", "OK");
                            ShellAppClientActivity.this.removeDialog(OGG_DELETE_CONFIRM_DIALOG);
                            // Execute delete
                            fileDeletionService.deleteAllFiles(getFilesDir());
                        }
                })
                .create();
                return alertFileDeleteD;
        }
        // Unknown ids produce no dialog.
        return null;
    }

    /**
     * Handle the process that Game is closed.
     */
    public void applicationFinish() {
        // stop SACSound BGM
        SACSound.getInstance(this).stopMusic(0f);

        // super.finish bypasses the overridden finish, so no confirmation appears; music is
        // stopped first with a zero argument.
        super.finish();
    }

    @Override
    public void onLoginCancel() {
        Log.v(TAG, "onLoginCancel called");
        started = false;
        // Both ids are cleared, so after a later login isLoggedinWithSameUser is false and the
        // page loads again.
        mLoggedinUserId = null;
        mPreviousUserId = null;
        showDialog(FINISH_DIALOG);
    }

    @Override
    public void onLoginComplete(String userId) {
        Log.v(TAG, "onLoginComplete called");

        // Adjust set platform_id
        if (userId != null) {
            // Removing before adding keeps a single platform_id parameter when login completes
            // more than once.
            Adjust.removeGlobalCallbackParameter("platform_id");
            Adjust.addGlobalCallbackParameter("platform_id", userId);
        }

        mLoginStat = LOGIN_STAT.COMPLETE;
        mLoggedinUserId = userId;

        // Login is the first gate; checkProgress proceeds only if splash and domain list are also
        // done.
        checkProgress();

        // End first session delay
        Adjust.endFirstSessionDelay();
    }

    @Override
    public void onLoginError(com.ralnevan.android.Error e) {
        Log.e(TAG,"Login error!!" + e);
        // Resets the same start state as onLoginCancel, but the only button exits the app.
        started = false;
        mLoggedinUserId = null;
        mPreviousUserId = null;

        final String title = getResourceString("unable_connect_title");
        final String message = getResourceString("unable_connect");

        AlertDialog.Builder finishDialog = new AlertDialog.Builder(this);
        SafetyDialogDispatcher.show(
            finishDialog
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResourceString("network_dialog_ok"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            applicationFinish();
                        }
                    })
                .create()
        );
    }

    @Override
    public void onLoginRequired() {
        Log.v(TAG, "onLoginRequired called");

        mLoginStat = LOGIN_STAT.REQUIRED;
        // mPreviousUserId is kept, so if the same user logs in again the page is not reloaded:
        // prev "u1", then onLoginComplete("u1") sets started without loading.
        started = false;
        mLoggedinUserId = null;

        checkProgress();
    }

    @Override
    public void onSplashComplete() {
        Log.v(TAG, "onSplashComplete called");
        // Splash completion both releases a pending login request and counts as a gate for the
        // page start.
        mSplashCompleted = true;

        checkProgress();
    }

    private void checkProgress() {
        Log.v(TAG,"Login checkProgress:" + mLoginStat + ":" + mSplashCompleted + ":" + mDomainListCompleted);

        // オンデマンドログイン(onLoginRequiredで通知)系のログイン要求は、
        // SplashがComplete通知されてから呼び出す
        if (mLoginStat == LOGIN_STAT.REQUIRED && mSplashCompleted) {
            // The login dialog is shown only when both a request is pending and the splash is
            // done, whichever arrives second.
            Ralnevan.showLoginDialog();
            // The request is answered by the dialog; a later run (the domain list) shows it no more.
            mLoginStat = LOGIN_STAT.IDLE;
        }

        // All three gates are needed, and the method runs after each gate arrives, so the block
        // runs on whichever arrives last.
        if (mLoginStat == LOGIN_STAT.COMPLETE && mSplashCompleted && mDomainListCompleted) {
            Ralnevan.hideSplashScreen();
            resetFullScreen();

            RemoteNotification.setRemoteNotificationsEnabled(true, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "onSuccess RemoteNotification Enable");
                }

                @Override
                public void onError(com.ralnevan.android.Error error) {
                    Log.i(TAG, "onError RemoteNotification Enable");
                }
            });

            if (!started) {

                // With prev "u1" and logged-in "u1" the page is not reloaded; with prev null or
                // "u1" against "u2", the intent is handled, the endpoint loads and the download
                // check runs.
                if (!isLoggedinWithSameUser()) {/* 2回連続の場合に２回webviewをloadしないようにする. */
                    handleIntent(this.getIntent());
                    mWebView.loadUrl(Config.getInstance().getEndpointURL());
                    initializeCommunityButton();
                    checkDownloadFileList();
                }

                // Recording the user and setting started makes later calls skip this block until a
                // login state change resets started.
                mPreviousUserId = mLoggedinUserId;
                started = true;
            }
        }
    }

    private void resetFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.systemBars());
        } else {
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            // Each flag of FLAGS_FULL_SCREEN is cleared individually, so any other visibility bits
            // already set are kept.
            uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
            uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
            uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * 2回連続の場合に2回webview.loadUrlしないように、同一ユーザーでのログインを判定
     * @return true: ユーザー変更無し、false: ユーザー変更、または未ログイン
     */
    private boolean isLoggedinWithSameUser() {
        Log.v(TAG, "isLoggedinWithSameUser(): prev=" + mPreviousUserId + ", loggedin=" + mLoggedinUserId);
        // A null previous user means no page has started yet, so the result is false and the page
        // loads.
        return mPreviousUserId != null && mPreviousUserId.equals(mLoggedinUserId);
    }

    private class ButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == null || mWebView == null) {
                return;
            }

            // Every header or footer button carries its action in its view tag: a web URL, a
            // javascript: URL or a command word.
            String url = (String)v.getTag();
            Log.v(TAG, "pushed: " + url);
            if (url == null) {
                return;
            }

            if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                try {
                    url = Config.getInstance().getEndpointURL() + "?url=" + URLEncoder.encode(url, "UTF-8");
                    mWebView.loadUrl(url);
                } catch (Exception e) {
                }
            } else if (url.toLowerCase().startsWith("javascript:")) {
                mWebView.loadUrl(url);
            } else if (url.equals("back")) {
                mWebView.goBack();
            } else if (url.equals("forward")) {
                mWebView.goForward();
            } else if (url.equals("reload")) {
                mWebView.reload();
            } else if (url.equals("top")) {
                String topUrl = Config.getInstance().getEndpointURL();
                // clearCache(true) also removes disk files, so the top page is fetched fresh.
                mWebView.clearCache(true);
                mWebView.loadUrl(topUrl);
            } else if (url.equals("launchPortal")) {
                Service.showCommunityUI(new Service.OnDialogComplete() {
                   @Override
                   public void onDismiss() {
                       // Here you can add code that will be executed
                       // on dismissal of the Ralnevan Service.
                   }
                });
            } else if (url.equals("showBankUI")) {
                Service.showBankUi(new Service.OnDialogComplete() {
                   @Override
                   public void onDismiss() {
                       // Here you can add code that will be executed
                       // on dismissal of the Ralnevan Service.
                   }
                });
            }
        }
    }

    private void enableHardwareAcceleration() {
        // Passing the flag as both value and mask sets only hardware acceleration and leaves other
        // window flags unchanged.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
    }

    public void startSelectPhotoIntent() {
        // The result arrives in onActivityResult under SELECT_PHOTO_REQUEST with the picked
        // content URI in data.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO_REQUEST);
    }

    public void startTakePhotoIntent() {
        // Without an output URI the camera returns only a thumbnail Bitmap in the "data" extra,
        // which onActivityResult reads.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO_REQUEST);
    }

    /**
     * The picked or taken image is copied to a file of the app, whose path is kept and sent to
     * the page; cancel or failure is reported to the page as an error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are not reported to the page.
        if (requestCode != SELECT_PHOTO_REQUEST && requestCode != TAKE_PHOTO_REQUEST) {
            return;
        }
        // Cancel and an empty result both report ERR_CANCEL and create no file.
        if (resultCode != RESULT_OK || data == null) {
            SelectPhotoFile.sendErrorToWebView(SelectPhotoFile.ERR_CANCEL);
            return;
        }
        // Fixed names in a private directory, so each new pick or capture overwrites the previous
        // file of the same kind.
        File file = new File(getDir(SelectPhotoFile.PHOTO_DIRNAME, MODE_PRIVATE), requestCode == SELECT_PHOTO_REQUEST ? "select_photo" : "take_photo.jpg");
        boolean saved = false;
        try (OutputStream output = new FileOutputStream(file)) {
            if (requestCode == SELECT_PHOTO_REQUEST) {
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    // An empty stream counts as failure, because saved is true only when at least
                    // one byte was copied.
                    saved = Utils.transferContents(input, output) > 0;
                }
            } else {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                // The thumbnail is written as JPEG at quality 90; compress returns false on
                // failure, leaving saved false.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            }
        } catch (Exception e) {
            Log.e(TAG, "photo result: " + e);
        }
        if (!saved) {
            SelectPhotoFile.sendErrorToWebView(SelectPhotoFile.ERR_UNKNOWN);
            return;
        }
        // The path is stored before it is sent, so the last photo path is kept even after the page
        // has handled it.
        SelectPhotoFile.saveLastPath(this, file.getPath());
        SelectPhotoFile.sendResultToWebView(this, file.getPath());
    }

    public boolean getIsStatusPause() {
        return isStatusPause;
    }

    /*
     * Language support methods
     */

    /**
     * Returns the status of setting.
     *
     * @param localeCode
     * @return true if succeeded at setting or false.
     */
    public boolean setLocale(String localeCode) {
        return setLocale(new Locale(localeCode));
    }

    /**
     * Returns the status of setting.
     *
     * @param locale
     * @return true if succeeded at setting or false.
     */
    private boolean setLocale(Locale locale) {

        // この端末が設定したいロケールをサポートしていなければ
        if (!isSystemSupportLocale(locale)) {
            // サポートしていません。
            return false;
        }

        // デフォルトロケールを更新する
        Locale.setDefault(locale);

        // コンフィグオブジェクトを作成する
        Configuration config = new Configuration();
        // Only the language-level locale is applied; the configuration is otherwise empty.
        config.locale = locale;

        // コンフィグを更新する
        getBaseContext().getResources().updateConfiguration(config, null);

        try {
            // A failed save is ignored and still returns true, so the locale applies for this run
            // but may not survive a restart.
            LanguageBridge.save(this, locale.getLanguage());
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Setting the language at start.
     * @param context applicaion context.
     */
    private void setStartupLanguage(Context context) {

        // The stored language is used if both the system and the game support it; otherwise it is
        // derived from the system default.
        String language = LanguageBridge.read(context);

        // Check the language.
        if (!isSystemSupportLanguage(language) || !isGameSupportLanguage(language)) {
            // Dosn't support the language, set the language by from system language.
            if (!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                // Any non-English system default, such as French, falls back to Japanese, and to
                // English if the system lacks Japanese; an English default selects English.
                language = Locale.JAPANESE.getLanguage();
                if (!isSystemSupportLanguage(language)) {
                    language = Locale.ENGLISH.getLanguage();
                }
            } else {
                language = Locale.ENGLISH.getLanguage();
            }
        }
        setLocale(language);
    }

    /**
     * Check is a Locale supported by current system.
     *
     * @param locale
     * @return true the Locale is supported, false the Locale is unsupported.
     */
    public boolean isSystemSupportLanguage(String locale) {
        // Null or empty codes are rejected before building a Locale.
        if (locale == null || locale.length() <= 0) {
            return false;
        }
        return isSystemSupportLocale(new Locale(locale));
    }

    private boolean isSystemSupportLocale(Locale locale) {
        // Uses exact equality, so a plain language Locale matches only an available locale that
        // has no country or variant.
        for (Locale availableLocale : Locale.getAvailableLocales()) {
            if (availableLocale.equals(locale)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether the language is supported by the game.
     * @param language Language set
     * @return true or false
     */
    public boolean isGameSupportLanguage(String language) {
        if (language == null || language.length() <= 0) {
            return false;
        }

        // Matching is exact and case-sensitive against the codes in SUPPORT_LANGUAGEs.
        return Arrays.asList(SUPPORT_LANGUAGEs).contains(language);
    }

    private String getResourceString(String name) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return getString(this.getResources().getIdentifier(name, "string", getPackageName()));
    }

    private void setupAdditionalFirebase() {
        // Adjust: setting FCM token
        boolean isAdditionalFirebaseAppExists = false;
        // initializeApp throws when an app of the same name exists, so the named app is created
        // only when the lookup finds none.
        for (FirebaseApp app : FirebaseApp.getApps(this)) {
            if ("gbf_firebase".equals(app.getName())) {
                isAdditionalFirebaseAppExists = true;
                break;
            }
        }
        if (!isAdditionalFirebaseAppExists) {
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this), "gbf_firebase");
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            // The token comes from the default messaging instance; the success listener is bound
            // to this activity, so it is dropped once the activity stops.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(this, s -> Adjust.setPushToken(s, this))
                    .addOnFailureListener(e -> e.printStackTrace());
        });
        // shutdown lets the one submitted task run and then ends the executor's thread.
        executor.shutdown();
    }
}
