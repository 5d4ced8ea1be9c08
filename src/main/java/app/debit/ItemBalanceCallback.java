/*
 * Handles the balance lookup that comes before a new transaction is created for a
 * TransactionRequest, following the same steps as BalancePurchaseCallback but ending in creation
 * instead of update. A state other than "enabled" ends in a 409 error. A balance below the total
 * price posts a dialog with owner.balanceDialogListener, paired with an ItemBalanceDismissListener
 * that turns dismissal into a cancel. Otherwise a confirmation dialog is posted with
 * owner.createTask, which sends bankdebit.create.
 */
package app.debit;

import android.app.Activity;
import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;

import core.ForegroundActivityHolder;
import ui.DialogManager;
import ui.LocalizedStrings;
import ui.RetryDialogTask;

public final class ItemBalanceCallback implements BalanceFactory.OnGetBalanceComplete {
    private static final String TAG = "JPDebit";
    public final TransactionRequest owner;

    public ItemBalanceCallback(TransactionRequest owner) {
        this.owner = owner;
    }

    /**
     * SDKException from building the dialog is not caught here; onSuccess catches it and cancels.
     * The dismiss listener is stored on the request's shared balanceDialogListener before posting,
     * and a later call replaces it.
     */
    public final void showBalanceDialog(Service.OnDialogComplete dismissListener) throws SDKException {
        String title = LocalizedStrings.localize("\u8cfc\u5165");
        String message = com.ralnevan.android.a_2.b().a_3 + LocalizedStrings.localize("\u304c\u8db3\u308a\u306a\u3044\u305f\u3081\u8cfc\u5165\u3059\u308b\u4e8b\u304c\u3067\u304d\u307e\u305b\u3093");
        String leftButtonText = LocalizedStrings.localize("\u8cfc\u5165\u30da\u30fc\u30b8\u3078");
        String rightButtonText = LocalizedStrings.localize("\u9589\u3058\u308b");
        this.owner.balanceDialogListener.dismissListener = dismissListener;
        DialogManager mgr = DialogManager.getInstance();
        // The foreground activity is used without a null check, so one must be showing when this
        // runs.
        Activity activity = ForegroundActivityHolder.getInstance().getCurrentActivity();
        activity.runOnUiThread(new RetryDialogTask(mgr, activity, title, message, leftButtonText, rightButtonText, this.owner.balanceDialogListener));
    }

    @Override // com.ralnevan.android.jp.BalanceFactory.OnGetBalanceComplete
    public final void onSuccess(BalanceFactory.Balance balance) {
        // Any state that does not equal "enabled" exactly is treated as restricted; the 409 error
        // is reported whether or not the warning appeared.
        if (!balance.state.equals("enabled")) {
            try {
                DialogManager.getInstance().show(LocalizedStrings.localize("\u8cfc\u5165\u5236\u9650"), LocalizedStrings.localize("\u8cfc\u5165\u5236\u9650\u306e\u305f\u3081\u8cfc\u5165\u3059\u308b\u4e8b\u304c\u3067\u304d\u307e\u305b\u3093"), LocalizedStrings.localize("\u9589\u3058\u308b"), null);
                this.owner.listener.onError(new Error(409, "User's balance is restricted"));
                return;
            } catch (SDKException e) {
                Log.e(TAG, "could not execute showBalanceStateWarning()", e);
                this.owner.listener.onError(new Error(409, "User's balance is restricted"));
                return;
            }
        }
        Debit.BillingItem item = this.owner.item;
        // The total cost is unit price times quantity. For example, price 50 and quantity 4 give
        // 200, so a balance of 199 shows the insufficient dialog while 200 proceeds to
        // confirmation.
        int ditemPrice = item.getItem().getPrice() * item.getQuantity();
        if (balance.balance.intValue() < ditemPrice) {
            try {
                showBalanceDialog(new ItemBalanceDismissListener(this));
                return;
            } catch (SDKException e2) {
                Log.e(TAG, "could not execute showNotEnoughBalanceWarning()", e2);
                // A warning that cannot be shown ends the flow as a cancel, not an error.
                this.owner.listener.onCancel();
                return;
            }
        }
        try {
            String ralnevanUnitName = com.ralnevan.android.a_2.b().b;
            String title = LocalizedStrings.localize("\u30a2\u30a4\u30c6\u30e0\u8cfc\u5165\u78ba\u8a8d");
            // The template's six positional arguments are item name, quantity, total, unit name,
            // balance and unit name, and they must match its indices.
            String message = String.format(LocalizedStrings.localize("\u300c%1$s\u300d%2$d\u500b\u3092%3$d %4$s\u3067\u8cfc\u5165\u3057\u307e\u3059\u3002\n\u73fe\u5728\u306e\u6b8b\u9ad8\uff1a%5$d %6$s"), item.getItem().getName(), Integer.valueOf(item.getQuantity()), Integer.valueOf(ditemPrice), ralnevanUnitName, balance.balance, ralnevanUnitName);
            String leftButtonText = LocalizedStrings.localize("\u8cfc\u5165");
            String rightButtonText = LocalizedStrings.localize("\u30ad\u30e3\u30f3\u30bb\u30eb");
            DialogManager mgr = DialogManager.getInstance();
            CreateTransactionTask task = this.owner.createTask;
            Activity activity = ForegroundActivityHolder.getInstance().getCurrentActivity();
            activity.runOnUiThread(new RetryDialogTask(mgr, activity, title, message, leftButtonText, rightButtonText, task));
        } catch (SDKException e3) {
            Log.e(TAG, "could not show ItemPurchaseConfirmation dialog.", e3);
            // createTask.cancel calls onCancel on the request's listener, so a confirmation dialog
            // that fails to show ends as a cancel without any create request.
            this.owner.createTask.cancel();
        }
    }

    @Override // com.ralnevan.android.jp.BalanceFactory.OnGetBalanceComplete
    public final void onError(Error error) {
        this.owner.listener.onError(error);
    }
}
