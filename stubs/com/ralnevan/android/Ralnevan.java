/*
 * Stand-in for the Ralnevan platform SDK's entry class (sign-in, billing and social service),
 * app-facing API only. The real SDK talks to the platform's servers; this plain stand-in keeps
 * everything on the device:
 * - initialize keeps its arguments, shows a plain splash view when asked, and reports
 *   onSplashComplete to the registered PlatformListener later on the main looper.
 * - The session is the user id kept in the SharedPreferences file "ralnevan_session".
 *   checkLoginStatus reports onLoginComplete(userId) when a session is kept, else
 *   onLoginRequired. showLoginDialog shows a plain AlertDialog with an EditText for the user id:
 *   OK with an id keeps the session and reports onLoginComplete, OK without an id reports
 *   onLoginRequired, Cancel reports onLoginCancel. Repeat calls while it shows add no dialog.
 * - Login error: the platform needs the network to check or open a session. When the device has
 *   no connected network (ConnectivityManager's active network), checkLoginStatus and the login
 *   dialog's OK report onLoginError instead.
 * - showLogoutDialog: OK ends the session (OnLogoutComplete.onSuccess, then onLoginRequired),
 *   Cancel reports OnLogoutComplete.onCancel.
 * - The bank never sells anything here: the InAppBillingListener is only kept. Test code that
 *   plays the part of a successful purchase reaches it through getInAppBillingListener().
 * - registerForRemoteNotification asks Firebase Messaging for the push token and hands it to
 *   RemoteNotification's registration dispatch.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnevan.android.iab.PurchasedItem;
import com.ralnevan.android.social.common.RemoteNotification;

public final class Ralnevan {
    private static final String TAG = "Ralnevan";
    private static final String SESSION_PREFERENCES = "ralnevan_session";
    private static final String SESSION_USER_ID = "user_id";

    /** Region the platform serves. */
    public enum Region {
        JP
    }

    /** Server environment of the platform. */
    public enum ServerMode {
        PRODUCTION,
        SANDBOX
    }

    /** Store the app was built for. */
    public enum MarketCode {
        GOOGLE_ANDROID_MARKET
    }

    /** Session and splash events reported to the app. */
    public interface PlatformListener {
        void onSplashComplete();

        void onLoginRequired();

        void onLoginComplete(String userId);

        void onLoginCancel();

        void onLoginError(Error error);
    }

    /** Purchase events of the bank. */
    public interface InAppBillingListener {
        void onPurchaseSucceeded(PurchasedItem item);
    }

    /** Result of the logout dialog. */
    public interface OnLogoutComplete {
        void onSuccess();

        void onCancel();
    }

    private static Region sRegion;
    private static ServerMode sServerMode;
    private static String sConsumerKey;
    private static String sConsumerSecret;
    private static String sAppId;
    private static Activity sActivity;
    private static Context sApplicationContext;
    private static TextView sSplashView;
    private static AlertDialog sLoginDialog;
    private static PlatformListener sPlatformListener;
    private static InAppBillingListener sInAppBillingListener;

    private Ralnevan() {
    }

    public static void initialize(Region region, ServerMode serverMode, String consumerKey,
            String consumerSecret, String appId, Activity activity, boolean showSplashScreen) {
        sRegion = region;
        sServerMode = serverMode;
        sConsumerKey = consumerKey;
        sConsumerSecret = consumerSecret;
        sAppId = appId;
        sActivity = activity;
        sApplicationContext = activity.getApplicationContext();
        // Dialogs and the splash of an earlier activity are not this activity's.
        sLoginDialog = null;
        sSplashView = null;
        Log.i(TAG, "initialize: region=" + region + ", serverMode=" + serverMode + ", appId=" + appId);

        if (showSplashScreen) {
            sSplashView = new TextView(activity);
            sSplashView.setBackgroundColor(Color.rgb(32, 48, 96));
            sSplashView.setTextColor(Color.WHITE);
            sSplashView.setGravity(Gravity.CENTER);
            sSplashView.setText("Ralnevan");
            activity.addContentView(sSplashView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sPlatformListener != null) {
                    sPlatformListener.onSplashComplete();
                }
            }
        });
    }

    /** Removes the splash view that initialize put up. */
    public static void hideSplashScreen() {
        if (sSplashView != null && sSplashView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sSplashView.getParent()).removeView(sSplashView);
        }
        sSplashView = null;
    }

    /** The platform keeps one listener; a new one replaces the previous. */
    public static void setPlatformListener(PlatformListener listener) {
        sPlatformListener = listener;
    }

    public static void setInAppBillingListener(InAppBillingListener listener) {
        sInAppBillingListener = listener;
    }

    /**
     * The listener the bank would report a purchase to. The stand-in bank sells nothing, so only
     * test code that plays a successful purchase calls it.
     */
    public static InAppBillingListener getInAppBillingListener() {
        return sInAppBillingListener;
    }

    /** The activity given to initialize, on which the platform's dialogs are shown. */
    public static Activity getActivity() {
        return sActivity;
    }

    public static MarketCode getMarketCode() {
        return MarketCode.GOOGLE_ANDROID_MARKET;
    }

    public static void checkLoginStatus() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sPlatformListener == null || sApplicationContext == null) {
                    return;
                }
                if (!isNetworkConnected()) {
                    sPlatformListener.onLoginError(new Error("checkLoginStatus: no network connection"));
                    return;
                }
                String userId = getSession().getString(SESSION_USER_ID, null);
                if (userId != null) {
                    sPlatformListener.onLoginComplete(userId);
                } else {
                    sPlatformListener.onLoginRequired();
                }
            }
        });
    }

    public static void showLoginDialog() {
        if (sActivity == null || sActivity.isFinishing()) {
            return;
        }
        if (sLoginDialog != null && sLoginDialog.isShowing()) {
            return;
        }

        final EditText userIdText = new EditText(sActivity);
        userIdText.setHint("user id");
        userIdText.setSingleLine(true);
        sLoginDialog = new AlertDialog.Builder(sActivity)
                .setTitle("Ralnevan login")
                .setMessage("Enter your user id")
                .setView(userIdText)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sLoginDialog = null;
                        login(userIdText.getText().toString().trim());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sLoginDialog = null;
                        if (sPlatformListener != null) {
                            sPlatformListener.onLoginCancel();
                        }
                    }
                })
                .create();
        sLoginDialog.show();
    }

    public static void showLogoutDialog(final OnLogoutComplete onLogoutComplete) {
        if (sActivity == null || sActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(sActivity)
                .setTitle("Ralnevan logout")
                .setMessage("Log out of Ralnevan?")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSession().edit().remove(SESSION_USER_ID).apply();
                        onLogoutComplete.onSuccess();
                        if (sPlatformListener != null) {
                            sPlatformListener.onLoginRequired();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLogoutComplete.onCancel();
                    }
                })
                .show();
    }

    public static void registerForRemoteNotification() {
        if (sApplicationContext == null) {
            return;
        }
        final Context context = sApplicationContext;
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> RemoteNotification.dispatchRegistration(context, token))
                    .addOnFailureListener(e -> Log.w(TAG, "registerForRemoteNotification: " + e));
        } catch (IllegalStateException e) {
            // No default FirebaseApp: there is no push service to register with.
            Log.w(TAG, "registerForRemoteNotification: " + e);
        }
    }

    /** Drops the platform's hold on an activity that is going away. */
    public static void onDestroy(Activity activity) {
        if (sActivity != activity) {
            return;
        }
        if (sLoginDialog != null && sLoginDialog.isShowing()) {
            sLoginDialog.dismiss();
        }
        sLoginDialog = null;
        sSplashView = null;
        sActivity = null;
    }

    private static void login(String userId) {
        if (sPlatformListener == null) {
            return;
        }
        if (!isNetworkConnected()) {
            sPlatformListener.onLoginError(new Error("login: no network connection"));
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            sPlatformListener.onLoginRequired();
            return;
        }
        getSession().edit().putString(SESSION_USER_ID, userId).apply();
        sPlatformListener.onLoginComplete(userId);
    }

    private static SharedPreferences getSession() {
        return sApplicationContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) sApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
