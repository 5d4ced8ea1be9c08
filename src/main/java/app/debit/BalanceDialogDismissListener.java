/*
 * Reports a cancellation to the owning callback's handler listener when the insufficient-balance
 * dialog posted by BalancePurchaseCallback is dismissed.
 */
package app.debit;

import com.ralnevan.android.social.common.Service;

public final class BalanceDialogDismissListener implements Service.OnDialogComplete {
    public final BalancePurchaseCallback owner;

    public BalanceDialogDismissListener(BalancePurchaseCallback owner) {
        this.owner = owner;
    }

    @Override // com.ralnevan.android.social.common.Service.OnDialogComplete
    public final void onDismiss() {
        this.owner.handler.listener.onCancel();
    }
}
