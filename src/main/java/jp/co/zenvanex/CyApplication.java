/*
 * Application subclass that sets up analytics and Firebase once per process, then later links
 * purchase revenue to Adjust. onCreate configures the Adjust SDK and registers lifecycle callbacks
 * that forward activity resume and pause to it. It then initializes Firebase from options defined
 * in resources. The public post-initialization hook is called separately and installs a billing
 * listener that turns successful purchases into Adjust revenue events.
 */
package jp.co.zenvanex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.iab.PurchasedItem;

import jp.co.zenvanex.gbf.BuildConfig;

/**
 * Override Application to set objects, which needed application wide
 */
public class CyApplication extends Application {
    /**
     * Null until the billing listener is registered. setInAppBillingListener checks it so the
     * listener is created and registered at most once.
     */
    private Ralnevan.InAppBillingListener mInAppBillingListener = null;

    @Override
    public void onCreate() {
        super.onCreate();
        setupAdjust();
        FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
    }

    /**
     * setup Adjust
     */
    private void setupAdjust() {
        // A SERVER_TYPE of "prod_service" selects production tracking and any other value selects
        // sandbox. The same test below enables verbose SDK logging only outside production.
        final String adjustEnv = "prod_service".equals(BuildConfig.SERVER_TYPE) ?
                AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
        final AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", adjustEnv);
        config.enableFirstSessionDelay();
        if (!"prod_service".equals(BuildConfig.SERVER_TYPE)) {
            config.setLogLevel(LogLevel.VERBOSE);
        }

        Adjust.initSdk(config);
        // Registering from onCreate means every activity of the process reports resume and pause
        // to Adjust through these callbacks.
        this.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    public void processAfterRalnevanInitialized() {
        setInAppBillingListener();
    }

    /**
     * register a billing listener that reports purchase revenue to Adjust
     */
    private void setInAppBillingListener() {
        if (this.mInAppBillingListener != null) return;

        this.mInAppBillingListener = new Ralnevan.InAppBillingListener() {
            @Override
            public void onPurchaseSucceeded(PurchasedItem item) {
                // A null item, a price of zero or less, or a missing currency code produces no
                // revenue event.
                if (item != null && item.getPrice() > 0 && item.getCurrencyCode() != null) {
                    final AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
                    adjustEvent.setRevenue(item.getPrice(), item.getCurrencyCode());
                    Adjust.trackEvent(adjustEvent);
                }
            }
        };
        Ralnevan.setInAppBillingListener(this.mInAppBillingListener);
    }

    /**
     * Only resume and pause are forwarded to Adjust; the other lifecycle methods are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
