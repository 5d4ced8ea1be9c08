/*
 * Ends a TransactionRequest flow as a cancel when ItemBalanceCallback's insufficient-balance
 * dialog is dismissed, reaching the request through the callback's owner field.
 */
package app.debit;

import com.ralnevan.android.social.common.Service;

public final class ItemBalanceDismissListener implements Service.OnDialogComplete {
    public final ItemBalanceCallback owner;

    public ItemBalanceDismissListener(ItemBalanceCallback owner) {
        this.owner = owner;
    }

    @Override // com.ralnevan.android.social.common.Service.OnDialogComplete
    public final void onDismiss() {
        this.owner.owner.listener.onCancel();
    }
}
