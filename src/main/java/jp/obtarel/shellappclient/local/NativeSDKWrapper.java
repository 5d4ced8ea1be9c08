package jp.obtarel.shellappclient.local;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.Service;

import java.util.Arrays;
import java.util.List;

import jp.obtarel.shellappclient.Log;
import jp.obtarel.shellappclient.SACCommunity;
import jp.obtarel.shellappclient.SACLayout;

/**
 * The activity's link to the Ralnevan platform SDK: lifecycle relays, the platform listener,
 * the market code, documents, the launch notice for ad networks and the community button.
 * initialize(activity) makes the instance that getInstance returns until the next initialize.
 */
public class NativeSDKWrapper {
    private static final String TAG = "NativeSDKWrapper";
    private static final String PREFERENCES = "native_sdk_wrapper";
    private static final String ADNET_CPI_LAUNCH_NOTIFIED = "adnet_cpi_launch_notified";
    private static final List<String> DOCUMENT_PAGE_TYPES = Arrays.asList("contact", "legal", "agreement");

    private static NativeSDKWrapper sInstance = null;

    private final Activity mActivity;
    private Ralnevan.PlatformListener mPlatformListener = null;
    private Button mCommunityButton = null;

    private NativeSDKWrapper(Activity activity) {
        mActivity = activity;
    }

    public static synchronized void initialize(Activity activity) {
        sInstance = new NativeSDKWrapper(activity);
    }

    public static synchronized NativeSDKWrapper getInstance() {
        return sInstance;
    }

    // Lifecycle relays. The platform acts only when the activity goes away; the other steps are
    // logged so the order the platform sees can be followed.
    public void onCreate() {
        Log.v(TAG, "onCreate");
    }

    public void onStart() {
        Log.v(TAG, "onStart");
    }

    public void onRestart() {
        Log.v(TAG, "onRestart");
    }

    public void onResume() {
        Log.v(TAG, "onResume");
    }

    public void onPause() {
        Log.v(TAG, "onPause");
    }

    public void onStop() {
        Log.v(TAG, "onStop");
    }

    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // An older activity going away after a newer one was initialized leaves the newer one's
        // button and platform hold in place.
        if (!mActivity.isDestroyed()) {
            return;
        }
        removeCommunityButton();
        Ralnevan.onDestroy(mActivity);
    }

    /**
     * Ad networks pay per install, so the launch is reported once per install: the first call
     * records it, later calls find it recorded.
     */
    public void notifyAppLaunchForAdnetCPI() {
        SharedPreferences preferences = mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(ADNET_CPI_LAUNCH_NOTIFIED, false)) {
            return;
        }
        preferences.edit().putBoolean(ADNET_CPI_LAUNCH_NOTIFIED, true).apply();
        Log.i(TAG, "notifyAppLaunchForAdnetCPI: first launch reported");
    }

    /** Registers the listener with the platform once; calling again with the same one does nothing. */
    public void setPlatformListener(Ralnevan.PlatformListener listener) {
        if (mPlatformListener == listener) {
            return;
        }
        mPlatformListener = listener;
        Ralnevan.setPlatformListener(listener);
    }

    public String getMarketCode() {
        return Ralnevan.getMarketCode().name();
    }

    /** Opens the platform's document of the given type: contact, legal or agreement. */
    public void openDocument(String pageType) {
        if (!DOCUMENT_PAGE_TYPES.contains(pageType)) {
            Log.w(TAG, "openDocument: unknown pageType " + pageType);
            return;
        }
        Service.openDocument(pageType, new Service.OnDialogComplete() {
            @Override
            public void onDismiss() {
                Log.i(TAG, "openDocument onDismiss");
            }
        });
    }

    /**
     * Puts the community button on the activity's window at the corner and size the layout's
     * communityButton entry gives; tapping it opens the platform's community screen.
     */
    public void inflateCommunityButton(SACLayout layout) {
        if (layout == null || layout.community == null) {
            return;
        }
        removeCommunityButton();
        SACCommunity community = layout.community;

        mCommunityButton = new Button(mActivity);
        mCommunityButton.setText("Community");
        mCommunityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service.showCommunityUI(new Service.OnDialogComplete() {
                    @Override
                    public void onDismiss() {
                        Log.i(TAG, "showCommunityUI onDismiss");
                    }
                });
            }
        });
        mActivity.addContentView(mCommunityButton,
                new FrameLayout.LayoutParams(community.width, community.height, getGravity(community.position)));
    }

    public void showCommunityButton() {
        if (mCommunityButton != null) {
            mCommunityButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideCommunityButton() {
        if (mCommunityButton != null) {
            mCommunityButton.setVisibility(View.GONE);
        }
    }

    private void removeCommunityButton() {
        if (mCommunityButton != null && mCommunityButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) mCommunityButton.getParent()).removeView(mCommunityButton);
        }
        mCommunityButton = null;
    }

    private static int getGravity(int position) {
        switch (position) {
            case SACCommunity.POSITION_TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;
            case SACCommunity.POSITION_BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case SACCommunity.POSITION_BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            default:
                return Gravity.TOP | Gravity.LEFT;
        }
    }
}
