package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.ralnevan.android.iab.TraceLogStage;

/**
 * Callback receiver for BillingClient's consumeAsync() API when a consume is retried.
 * Success clears the retry state. Failure is traced, and once the retry count
 * reaches 10 the retry executor is shut down and the retry state is reset.
 */
public final class ConsumeResponseHandler implements ConsumeResponseListener {
    public final BillingManager billing;

    public ConsumeResponseHandler(BillingManager billing) {
        this.billing = billing;
    }

    /**
     * Called after a consume attempt; manages retry state and traces the result.
     *
     * @param billingResult - contains response code and debug message describing the consume result
     * @param purchaseToken - the token of the purchase that was attempted
     */
    @Override
    public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Success clears all retry state and shuts the retry executor down.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            TraceLogger.trace(TraceLogStage.STAGE_7_1_RETRY_CONSUME_SUCCEED);

            this.billing.retryAttempts = 0;
            if (this.billing.retryExecutor != null) {
                this.billing.retryExecutor.shutdown();
            }
            this.billing.retryExecutor = null;
            this.billing.retryCount = 0;
            this.billing.retryScheduled = false;
        } else {
            TraceLogger.traceWithMessage(TraceLogStage.STAGE_7_2_RETRY_CONSUME_FAILED, billingResult.getDebugMessage());

            // retryCount is not increased here. Below 10, the retry state is left as is for the
            // next attempt.
            if (this.billing.retryCount >= 10) {
                // error, consume reached the retry limit
                String iabErrorCode = TraceLogStage.STAGE_7_2_RETRY_CONSUME_FAILED.getValue();
                TraceLogger.traceRaw(TraceLogger.developerPayload, iabErrorCode, "reached the retry limit");
                // At the limit the same reset as on success runs, so later retries start from
                // zero.
                if (this.billing.retryExecutor != null) {
                    this.billing.retryExecutor.shutdown();
                }
                this.billing.retryExecutor = null;
                this.billing.retryCount = 0;
                this.billing.retryScheduled = false;
            }
        }
    }
}
