/*
 * Drives one in-app purchase from start to delivered result. startPurchase checks readiness,
 * traces device details and asks Google Play for product details; launchPurchaseFlow opens the
 * payment screen; onPurchasesUpdated checks the first returned purchase and hands its receipt to
 * the single-thread ioExecutor; processReceipt posts it to the purchase server and then consumes
 * it or offers a retry dialog. One sequence slot, held in sequenceActive and sequenceName, keeps
 * steps from overlapping: each step ends the previous tag before it begins the next, and
 * beginSequence throws while any tag is still held. Most failures end in failPurchase, which
 * resets the progress UI, the activity, the sequence slot and retryScheduled, then delivers a
 * FAILED outcome.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.iab.RalnevanBillingException;
import com.ralnevan.android.iab.RalnevanBillingLifecycle$ShowBankUIState;
import com.ralnevan.android.iab.RalnevanBillingResult$Status;
import com.ralnevan.android.iab.TraceLogStage;
import com.ralnevan.android.lang.SDKException;

import core.BaseService;
import core.ForegroundActivityHolder;
import core.UserSession;
import ui.DialogManager;
import ui.DialogTask;
import ui.RetryDialogTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Orchestrates Google Play Billing Library operations for the SDK.
 *
 * It ties together:
 *
 * - {@link PurchaseRepository} — Ralnevan purchase API communication
 * - {@link BillingUi} — Progress/error UI management
 * - {@link ResultNotifier} — Result delivery to caller
 * - {@link TraceLogger} — trace logging
 *
 * Also implements {@link PurchasesUpdatedListener} and {@link BillingClientStateListener}.
 */
public final class BillingManager extends BaseService
        implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Rebuilt by connect whenever it is null or not ready. queryProductDetails and
     * launchPurchaseFlow check it before use and fail with -10002 when it is missing and -10001
     * when it is not ready.
     */
    public BillingClient billingClient;

    // Retry state
    public ScheduledExecutorService retryExecutor;
    /**
     * ConsumeResponseHandler resets this to 0 after a consume succeeds, or once the value reaches
     * 10 on a failed consume; the shown code never increments it.
     */
    public int retryCount = 0;
    /**
     * Set at the start of startPurchase. It is cleared by failPurchase, by the cancel path and by
     * ConsumeResponseHandler.
     */
    public boolean retryScheduled = false;
    /**
     * Reset to 0 by ConsumeResponseHandler when a retried consume succeeds.
     */
    public int retryAttempts = 0;
    public long lastAttemptTime = 0;

    // Result delivery
    public final ResultNotifier resultNotifier = new ResultNotifier();

    // UI helper
    public final BillingUi uiHelper = new BillingUi();

    // Current activity reference (for UI)
    public Activity currentActivity = null;

    // Connection state
    public boolean connectionBlocked = false;
    /**
     * The single step slot. beginSequence refuses to start while this is true, and
     * canStartPurchase reports the held tag instead of starting.
     */
    public boolean sequenceActive = false;
    /**
     * Holds the tag of the current step, such as "NpcbhfJBC-Normal 3". After endSequence it holds
     * the text "null", which matches no step tag.
     */
    public String sequenceName = "";

    // Thread pool
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Used only to delay the reconnect attempt after a disconnect.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Throws IllegalStateException until the static instance has been assigned; callers on any
     * thread reach the manager through this method.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException();
        }

        return instance;
    }

    /**
     * Establishes a connection to the Google Play Billing Service.
     * Idempotent - no-op if already connected or if connection is blocked.
     *
     * @param activity the context for billing connection setup
     */
    @Override
    public final void connect(Activity activity) {
        // A client that is already ready is kept as it is; any other client is dropped and
        // rebuilt.
        if (this.billingClient == null || !this.billingClient.isReady()) {
            // Cleared before the blocked check, so a blocked manager is left with no client at
            // all.
            this.billingClient = null;
            if (!connectionBlocked) {
                // Registering this object as the listener routes purchase results to
                // onPurchasesUpdated. enablePendingPurchases lets Play return PENDING purchases,
                // which onPurchasesUpdated fails with -1027.
                this.billingClient = BillingClient.newBuilder(activity)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
                // startConnection is asynchronous; its outcome arrives in onBillingSetupFinished
                // or onBillingServiceDisconnected.
                if (!this.billingClient.isReady()) {
                    this.billingClient.startConnection(this);
                }
            }
        }
    }

    /**
     * Called when the service connection drops; the reconnect attempt runs one second later
     * through DisconnectRetryTask.
     */
    @Override
    public final void onBillingServiceDisconnected() {
        try {
            // Any exception from scheduling is swallowed so that the library callback never
            // throws; in that case no reconnect is queued.
            scheduler.schedule(new DisconnectRetryTask(this),
                    1, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore scheduling exceptions
        }
    }

    /**
     * The setup outcome is not stored anywhere; later steps judge readiness by calling isReady on
     * the client instead.
     */
    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        billingResult.getResponseCode();
        billingResult.getDebugMessage();
    }

    /**
     * Begins a purchase flow: queries product details and launches the Google Play payment UI.
     *
     * Entry point for new purchases. Records the trace start with device info, validates
     * connection and sequence state, then queries product details before launching the
     * billing flow. Does NOT consume or process receipts — that happens in the
     * onPurchasesUpdated callback.
     *
     * @param developerPayload the payload for identifying the transaction
     * @param productId Google Play product identifier
     * @param unitPrice the price in the SDK integrated game's currency as string
     */
    public final void startPurchase(String developerPayload, String productId, String unitPrice) {
        // Set before any check runs, so each failing exit below relies on failPurchase to clear it
        // again.
        this.retryScheduled = true;

        // Remember the developer payload for trace logging
        TraceLogger.developerPayload = developerPayload;

        // The trace line joins fields of this config object, the device name and the OS release
        // with colons.
        com.ralnevan.android.e_2 ralnevanConfig = com.ralnevan.android.e_2.c();
        String iabInfo = android.os.Build.DEVICE + ":" + ralnevanConfig.h
                + ":" + com.ralnevan.android.e_2.e() + ":" + android.os.Build.VERSION.RELEASE
                + ":" + ralnevanConfig.k
                + ":" + sdk.SdkInfo.getSdkVersion()
                + ":" + ralnevanConfig.i;

        // UTF-8 is always available on the Java platform, so the empty-string fallback only keeps
        // the trace call safe from a null value.
        String iabInfoStr = null;
        try {
            iabInfoStr = URLEncoder.encode(iabInfo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            iabInfoStr = "";
        }

        TraceLogger.traceWithMessage(TraceLogStage.STAGE_1_IAB_START, iabInfoStr);

        // canStartPurchase appends the reason for a refusal here; the builder stays empty when the
        // refusal comes from connectionBlocked.
        StringBuilder error = new StringBuilder();
        if (canStartPurchase(error)) {
            double unitPriceDouble;
            try {
                // For example, "120" parses to 120.0, while "abc" is traced and fails the purchase
                // with -1031 before any sequence is taken.
                unitPriceDouble = Double.parseDouble(unitPrice);
            } catch (NumberFormatException ex) {
                TraceLogger.traceWithMessage(TraceLogStage.STAGE_1_2_IAB_START_FAILED,
                        "Can not parse Ralnevan unitPrice String to double.");
                failPurchase(-1031);
                return;
            }

            try {
                // Takes the sequence slot for the product query. If the slot is already taken, the
                // catch releases it by force and fails with -10031.
                beginSequence("NpcbhfJBC-Normal 1-2");
                queryProductDetails(productId, unitPriceDouble);
            } catch (RalnevanBillingException ex) {
                this.forceExitSequence();
                failPurchase(-10031);
            }
        } else {
            // Refusal path: the reason is traced and a confirm dialog is shown, handled by
            // IabUnavailableListener, instead of a failed result being delivered straight away.
            TraceLogger.traceWithMessage(TraceLogStage.STAGE_1_1_IAB_START_FAILED, error.toString());
            IabUnavailableListener listener = new IabUnavailableListener();
            try {
                DialogManager.getInstance().showConfirmDialog("",
                        "\u3053\u306e\u7aef\u672b\u3067\u306f\u73fe\u5728In App Billing\u6c7a\u6e08\u3092\u5229\u7528\u3067\u304d\u307e\u305b\u3093\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u304b\u3089\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\uff1b\u307e\u305fGoogle\u30a2\u30ab\u30a6\u30f3\u30c8\u304c\u7aef\u672b\u306b\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u308b\u4e8b\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002",
                        "OK", listener);
            } catch (SDKException e) {
                Log.e("RalnevanBillingUiUtils", "showing confirm dialog error:", e);
                // A failure to show the dialog is the only refusal case that delivers a FAILED
                // result, with code -1012.
                getInstance().failPurchase(-1012);
            }
        }
    }

    /**
     * Queries Google Play for product metadata (price, description, etc.).
     * Must be called before launching the billing flow.
     *
     * @param productId Google Play product identifier
     * @param unitPrice the price in the SDK integrated game's currency as double
     */
    public final void queryProductDetails(String productId, double unitPrice) {
        // Reads the field into a local variable, so the null and ready checks test one stable
        // reference.
        TraceLogger.trace(TraceLogStage.STAGE_2_QUERY_PRODUCT_DETAILS);

        BillingClient localClient = billingClient;
        if (localClient == null) {
            failPurchase(-10002);
            return;
        }

        if (!localClient.isReady()) {
            failPurchase(-10001);
            return;
        }

        // The query covers exactly one product, always of type INAPP.
        ArrayList<QueryProductDetailsParams.Product> queryProductDetailsParams = new ArrayList<>();
        queryProductDetailsParams.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProductDetailsParams)
                .build();

        // A progress message with a null activity is shown before the asynchronous call. Later
        // steps hide it through hideProgress on failure, cancel or receipt completion.
        uiHelper.showMessage("\u5546\u54c1\u60c5\u5831\n\u53d6\u5f97\u4e2d\u3067\u3059...", null);
        // The result goes to ProductDetailsHandler, which carries the product id and the parsed
        // price forward.
        this.billingClient.queryProductDetailsAsync(params,
                new ProductDetailsHandler(this, productId, unitPrice));
    }

    /**
     * Launches the Google Play payment UI.
     *
     * @param billing the billing manager owning the client
     * @param productDetailsParamsList product details for the billing flow
     */
    public static void launchPurchaseFlow(BillingManager billing,
            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList) {
        // Static and given the manager explicitly; it repeats the null and ready checks because
        // the client can change after the product query returns.
        TraceLogger.trace(TraceLogStage.STAGE_3_LAUNCH_BILLING_FLOW);

        BillingClient client = billing.billingClient;
        if (client == null) {
            billing.failPurchase(-10002);
            return;
        }

        if (!client.isReady()) {
            billing.failPurchase(-10001);
            return;
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setProductDetailsParamsList(productDetailsParamsList);

        // The account id is attached only when a session exists and its userId is not empty;
        // otherwise the flow launches without it.
        UserSession session = UserSession.current;
        if (session != null) {
            String userId = session.userId;
            if (!userId.isEmpty()) {
                builder.setObfuscatedAccountId(userId);
            }
        }

        BillingFlowParams flowParams = builder.build();
        // The foreground activity captured here is kept in currentActivity for later progress and
        // retry UI. failPurchase and the cancel path clear it.
        billing.currentActivity = ForegroundActivityHolder.getInstance().getActivity();
        billing.billingClient.launchBillingFlow(billing.currentActivity, flowParams);
    }

    /**
     * Called by Google Play Billing Library when a purchase flow completes.
     * Only the first purchase in the list is handled.
     *
     * @param billingResult the result of the billing flow
     * @param purchases list of purchases
     */
    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The trace is written before any sequence handling, so it records every callback, even
        // ones later dropped.
        TraceLogger.trace(TraceLogStage.STAGE_3_1_LAUNCH_BILLING_FLOW_RESPONSE);

        // IAB sequence: End Normal 2, then re-enter as Normal 3
        this.endSequence("NpcbhfJBC-Normal 2");
        // endSequence only releases the slot when the held tag is exactly "NpcbhfJBC-Normal 2". If
        // another tag is still held, this begin throws and the callback returns without delivering
        // any result.
        try {
            this.beginSequence("NpcbhfJBC-Normal 3");
        } catch (RalnevanBillingException e) {
            return;
        }

        // Only the first purchase in the list is examined; the rest are ignored. An OK result
        // without purchases fails like any other result.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            Iterator<Purchase> iterator = purchases.iterator();
            if (iterator.hasNext()) {
                Purchase purchase = iterator.next();
                // purchase successful
                TraceLogger.trace(TraceLogStage.STAGE_3_2_LAUNCH_BILLING_FLOW_SUCCEED);

                // Only a PURCHASED state leads to receipt handling. PENDING maps to -1027 and any
                // other state maps to -1029.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // purchase successful, call Ralnevan receipt api
                    TraceLogger.trace(TraceLogStage.STAGE_4_HANDLE_PURCHASED_PURCHASE);
                    PurchaseData purchaseData = new PurchaseData(purchase);

                    // Both signedData and signature must be non-null and non-empty; otherwise the
                    // purchase fails with -1022 before the sequence moves on.
                    if (purchaseData.signedData != null && purchaseData.signature != null
                            && purchaseData.signedData.length() > 0 && purchaseData.signature.length() > 0) {

                        // Moves from step 3 to step 4 before the network work, so processReceipt
                        // can release "NpcbhfJBC-Normal 4" by name.
                        this.endSequence("NpcbhfJBC-Normal 3");
                        try {
                            this.beginSequence("NpcbhfJBC-Normal 4");
                            TraceLogger.trace(TraceLogStage.STAGE_4_3_HANDLE_PURCHASED_PURCHASE_SUCCEED);
                            TraceLogger.trace(TraceLogStage.STAGE_5_SEND_RECEIPT);

                            // The progress message is attached to the captured activity only when
                            // it is of the dashboard activity type; otherwise null is passed, as
                            // in the other progress calls.
                            if (currentActivity instanceof RalnevanDashboardActivity) {
                                uiHelper.showMessage("\u8cfc\u5165\u30c7\u30fc\u30bf\u3092\n\u9001\u4fe1\u4e2d\u3067\u3059...", currentActivity);
                            } else {
                                uiHelper.showMessage("\u8cfc\u5165\u30c7\u30fc\u30bf\u3092\n\u9001\u4fe1\u4e2d\u3067\u3059...", null);
                            }
                        } catch (RalnevanBillingException e3) {
                            TraceLogger.trace(TraceLogStage.STAGE_4_2_HANDLE_PURCHASED_PURCHASE_FAILED);
                            failPurchase(-10051);
                            return;
                        }

                        try {
                            // The receipt is posted on the single-thread ioExecutor, which keeps
                            // the blocking HTTP call off the callback thread. If the submit is
                            // rejected, the purchase fails with -1028.
                            this.ioExecutor.submit(new SendReceiptTask(this, purchaseData));
                        } catch (Exception e) {
                            TraceLogger.trace(TraceLogStage.STAGE_5_1_SEND_RECEIPT_FAILED);
                            failPurchase(-1028);
                        }
                    } else {
                        // Purchase Data Invalid
                        TraceLogger.traceWithMessage(TraceLogStage.STAGE_4_1_HANDLE_PURCHASED_PURCHASE_FAILED, "IAB returned null purchaseData or dataSignature");
                        failPurchase(-1022);
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // error, not get receipt
                    TraceLogger.trace(TraceLogStage.STAGE_4_4_HANDLE_PENDING_PURCHASE_TRANSACTION);
                    failPurchase(-1027);
                } else {
                    // error
                    TraceLogger.trace(TraceLogStage.STAGE_4_5_HANDLE_UNSPECIFIED_STATE_PURCHASE);
                    failPurchase(-1029);
                }
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // error, purchase canceled
            TraceLogger.traceWithMessage(TraceLogStage.STAGE_3_3_LAUNCH_BILLING_FLOW_CANCELLED, "Purchase canceled");
            // Mirrors failPurchase step for step, but delivers CANCELLED with code 1 and the
            // message "Purchase canceled" instead of a FAILED outcome.
            uiHelper.hideProgress();
            this.currentActivity = null;
            TraceLogger.traceWithMessage(TraceLogStage.STAGE_9_IAB_FINISHED, "1, Purchase canceled");
            this.resultNotifier.deliver(new PurchaseOutcome(RalnevanBillingResult$Status.CANCELLED,
                    1, "Purchase canceled"));
            this.forceExitSequence();
            this.retryScheduled = false;
        } else {
            // error, purchase failed
            String message = "Purchase failed. Result code: " + billingResult.getResponseCode() + ". Response: " + billingResult.getDebugMessage();
            TraceLogger.traceWithMessage(TraceLogStage.STAGE_3_4_LAUNCH_BILLING_FLOW_FAILED, message);
            // Any other response code is delivered unchanged as the failure code. For example,
            // ITEM_ALREADY_OWNED arrives as 7, and an OK result with no purchases arrives as 0.
            failPurchase(billingResult.getResponseCode());
        }
    }

    /**
     * Sends the receipt to the Ralnevan server and, depending on the outcome,
     * consumes the purchase, fails the flow or offers a retry dialog.
     *
     * @param billing the billing manager running the flow
     * @param purchaseData the purchase receipt to send
     */
    public static void processReceipt(BillingManager billing, PurchaseData purchaseData) {
        // Blocks on an HTTP POST with 10-second connect and read timeouts, so it must run off the
        // main thread.
        PurchaseOutcome outcome = PurchaseRepository.sendReceipt(purchaseData);
        billing.uiHelper.hideProgress();
        // Releases step 4 before branching, so both the consume step and the retry dialog start
        // with the slot free.
        billing.endSequence("NpcbhfJBC-Normal 4");
        int code = outcome.code;
        // -1008 covers a network IOException, a non-200 or bodyless reply and an unparsable body.
        // For example, a reply of {"status":200} becomes 301, so alreadyProcessed is true and the
        // purchase is still consumed.
        if (code != -1008) {
            boolean alreadyProcessed;
            if (code == 102) {
                alreadyProcessed = false;
            } else if (code == 301) {
                alreadyProcessed = true;
            } else {
                // Every other server outcome, such as -1009, -1010, -1013, -1030 or -10061,
                // collapses into the single code -10022.
                billing.failPurchase(-10022);
                return;
            }
            try {
                // Takes step 5 before the consume starts; if the slot is still held, the purchase
                // fails with -10021.
                billing.beginSequence("NpcbhfJBC-Normal 5");
                billing.consumePurchase(alreadyProcessed, purchaseData);
            } catch (RalnevanBillingException e) {
                e.toString();
                billing.failPurchase(-10021);
            }
        } else {
            // network error: offer the user a retry
            Activity activity = billing.currentActivity;
            TraceLogger.trace(TraceLogStage.STAGE_5_12_SEND_RECEIPT_SHOW_RETRY_DIALOG);
            RetryDialogListener listener = new RetryDialogListener(purchaseData, code, activity);
            try {
                DialogManager dialogManager = DialogManager.getInstance();
                if (activity == null) {
                    Activity foreground = ForegroundActivityHolder.getInstance().getActivity();
                    // Both dialog variants are posted with runOnUiThread because this method runs
                    // on the IO thread.
                    foreground.runOnUiThread(new DialogTask(dialogManager, foreground,
                            "\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30a8\u30e9\u30fc",
                            "\u8cfc\u5165\u30c7\u30fc\u30bf\u304c\u9001\u4fe1\n\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\n\n\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\n\u518d\u8a66\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                            "\u518d\u8a66\u884c", "\u30ad\u30e3\u30f3\u30bb\u30eb", listener));
                } else {
                    activity.runOnUiThread(new RetryDialogTask(dialogManager, activity, listener));
                }
            } catch (SDKException e) {
                Log.w("RalnevanBillingUiUtils", "could not show retry-confirmation-dialog.", e);
                // Reached through the singleton rather than the billing parameter, with code
                // -1023.
                getInstance().failPurchase(-1023);
            }
        }
    }

    /**
     * Consumes a purchased product so it can be bought again.
     *
     * @param alreadyProcessed whether the server reported the receipt as already processed
     * @param purchaseData the purchase to consume
     */
    public final void consumePurchase(boolean alreadyProcessed, PurchaseData purchaseData) {
        // The result is handled by PurchaseConsumeListener, which gets the server's
        // alreadyProcessed flag and a "productId(token)" description for its messages.
        TraceLogger.trace(TraceLogStage.STAGE_6_CONSUME_PURCHASED_PRODUCT);
        String description = purchaseData.productId + "(" + purchaseData.purchaseToken + ")";
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseData.purchaseToken).build();
        billingClient.consumeAsync(params, new PurchaseConsumeListener(this, alreadyProcessed, description, purchaseData));
    }

    /**
     * Common failure exit, callable from any step. It hides progress, drops the activity, traces
     * the numeric code (for example "-1027"), delivers FAILED, releases the sequence slot and
     * clears retryScheduled.
     */
    public final void failPurchase(int responseCode) {
        this.uiHelper.hideProgress();
        this.currentActivity = null;
        TraceLogger.traceWithMessage(TraceLogStage.STAGE_9_IAB_FINISHED, Integer.toString(responseCode));
        this.resultNotifier.deliver(new PurchaseOutcome(
                RalnevanBillingResult$Status.FAILED, responseCode));
        this.forceExitSequence();
        this.retryScheduled = false;
    }

    // --- Internal helpers ---

    public final void forceExitSequence() {
        // Logs a warning only when a step was really held; the release below runs in every case.
        if (this.sequenceActive) {
            Log.w("RalnevanBillingLifecycle", "Force exit from " + this.sequenceName + " sequence.");
        }
        this.endSequence((String) null);
    }

    public final void endSequence(String tag) {
        // A null tag always releases the slot. A named tag releases it only on an exact match:
        // with "NpcbhfJBC-Normal 3" held, endSequence("NpcbhfJBC-Normal 2") changes nothing.
        if (tag != null && !tag.equals(this.sequenceName)) {
            return;
        }
        this.sequenceName = "null";
        this.sequenceActive = false;
    }

    /**
     * Volatile so that an assignment made on one thread is seen by getInstance callers on other
     * threads, such as the IO thread.
     */
    public static volatile BillingManager instance;

    /**
     * Steps cannot nest. A second begin while the slot is held throws error -1011 naming the
     * refused tag, so callers must end the previous step first.
     */
    public final void beginSequence(String tag) throws RalnevanBillingException {
        if (this.sequenceActive) {
            throw new RalnevanBillingException(-1011, "Cannot enter into " + tag + " sequence.");
        }
        this.sequenceName = tag;
        this.sequenceActive = true;
    }

    /**
     * Asks Play for the billing config asynchronously and reports to the callback whether the bank
     * UI may be shown.
     */
    public final void checkBankUiState(final ShowBankUiCallback callback) {
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(params, (billingResult, billingConfig) -> {
            int responseCode = billingResult.getResponseCode();

            // FAILED stays the result for any non-OK response and for an OK response without a
            // config.
            RalnevanBillingLifecycle$ShowBankUIState result=RalnevanBillingLifecycle$ShowBankUIState.FAILED;

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (billingConfig != null) {
                    // Only the country code "JP" gives ALLOWED. For example, OK with "US" reports
                    // NOT_ALLOWED together with response code 0.
                    if (billingConfig.getCountryCode().equals("JP")) {
                        result=RalnevanBillingLifecycle$ShowBankUIState.ALLOWED;
                    } else {
                        result=RalnevanBillingLifecycle$ShowBankUIState.NOT_ALLOWED;
                    }
                }
            }

            callback.onResult(result, responseCode);
        });
    }

    /**
     * Checks run in a fixed order and only the first failing reason is appended. A blocked
     * connection returns false without any message.
     */
    public final boolean canStartPurchase(StringBuilder sb) {
        if (this.connectionBlocked) {
            return false;
        }
        if (this.sequenceActive) {
            sb.append("Can't start purchase sequence because " + this.sequenceName + " is in progress.");
        } else if (this.billingClient == null) {
            sb.append("billing service unbound now..");
        } else if (!this.billingClient.isReady()) {
            sb.append("BillingClient is not ready.");
        } else if (this.billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED) {
            sb.append("BillingClient is not connected.");
        } else {
            return true;
        }
        return false;
    }
}
