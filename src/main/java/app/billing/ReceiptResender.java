package app.billing;

import android.util.Log;

import com.ralnevan.android.iab.TraceLogStage;

import core.ReceiptResendCallback;

/**
 * Listener for the retry button of the dialog that resends receipt data
 * of an orphaned purchase.
 */
public final class ReceiptResender implements ReceiptResendCallback {

    public final PurchaseData purchase;

    public ReceiptResender(PurchaseData purchase) {
        this.purchase = purchase;
    }

    /**
     * Resend orphaned receipt when user clicks retry button.
     */
    @Override
    public final void resendReceipt() {
        Log.i("RalnevanBillingUiUtils", "Resend orphaned receipt.");

        BillingManager billing = BillingManager.getInstance();

        PurchaseData purchase = this.purchase;
        String signedData = purchase.signedData;

        TraceLogger.trace(TraceLogStage.STAGE_0_2_RESEND_UNCONSUMED_PURCHASE);

        // Show loading UI (same as normal flow)
        BillingUi ui = billing.uiHelper;
        // Progress is shown without an activity, and no sequence is entered here.
        ui.showMessage("\u8cfc\u5165\u30c7\u30fc\u30bf\u3092\n\u9001\u4fe1\u4e2d\u3067\u3059...", null);

        // Submit to IO thread
        try {
            // Shares the single-thread ioExecutor, so a resend waits behind any receipt already
            // being sent. A rejected submit fails with -10016.
            billing.ioExecutor.submit(new ResendReceiptTask(billing, purchase));
        } catch (Exception e) {
            TraceLogger.trace(TraceLogStage.STAGE_0_3_RESEND_UNCONSUMED_PURCHASE_FAILED);
            billing.failPurchase(-10016);
        }
    }
}
