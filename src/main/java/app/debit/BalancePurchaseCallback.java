/*
 * Handles the balance lookup for an existing transaction held by a TransactionHandler and picks
 * the next step. A balance state other than "enabled" ends in a 409 error. A balance below the
 * total price posts a dialog with handler.dialogListener, paired with a
 * BalanceDialogDismissListener that turns dismissal into a cancel. Otherwise a confirmation dialog
 * is posted with handler.updateTask, the task that sends bankdebit.update. Every dialog is posted
 * to the foreground activity's UI thread.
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

public final class BalancePurchaseCallback implements BalanceFactory.OnGetBalanceComplete {
    private static final String TAG = "JPDebit";
    public final TransactionHandler handler;

    public BalancePurchaseCallback(TransactionHandler handler) {
        this.handler = handler;
    }

    /**
     * Any SDKException raised while building the dialog propagates, so callers must catch it and
     * decide how the flow ends.
     */
    public final void showPurchasePageDialog(Service.OnDialogComplete dismissListener) throws SDKException {
        String title = LocalizedStrings.localize("\u8cfc\u5165");
        String message = com.ralnevan.android.a_2.b().a_3 + LocalizedStrings.localize("\u304c\u8db3\u308a\u306a\u3044\u305f\u3081\u8cfc\u5165\u3059\u308b\u4e8b\u304c\u3067\u304d\u307e\u305b\u3093");
        String leftButtonText = LocalizedStrings.localize("\u8cfc\u5165\u30da\u30fc\u30b8\u3078");
        String rightButtonText = LocalizedStrings.localize("\u9589\u3058\u308b");
        // The dismiss listener is stored on the shared dialogListener before the dialog task is
        // posted, because the task receives that same object; a later call replaces the earlier
        // listener.
        this.handler.dialogListener.dismissListener = dismissListener;
        DialogManager mgr = DialogManager.getInstance();
        // getCurrentActivity is dereferenced directly, so a foreground activity must exist when
        // this runs.
        Activity activity = ForegroundActivityHolder.getInstance().getCurrentActivity();
        activity.runOnUiThread(new RetryDialogTask(mgr, activity, title, message, leftButtonText, rightButtonText, this.handler.dialogListener));
    }

    @Override // com.ralnevan.android.jp.BalanceFactory.OnGetBalanceComplete
    public final void onError(Error error) {
        this.handler.listener.onError(error);
    }

    @Override // com.ralnevan.android.jp.BalanceFactory.OnGetBalanceComplete
    public final void onSuccess(BalanceFactory.Balance balance) {
        // Only the exact string "enabled" passes. The 409 error is reported on both branches,
        // whether or not the warning dialog could be shown.
        if (!balance.state.equals("enabled")) {
            try {
                DialogManager.getInstance().show(LocalizedStrings.localize("\u8cfc\u5165\u5236\u9650"), LocalizedStrings.localize("\u8cfc\u5165\u5236\u9650\u306e\u305f\u3081\u8cfc\u5165\u3059\u308b\u4e8b\u304c\u3067\u304d\u307e\u305b\u3093"), LocalizedStrings.localize("\u9589\u3058\u308b"), null);
                this.handler.listener.onError(new Error(409, "User's balance is restricted"));
                return;
            } catch (SDKException e) {
                Log.e(TAG, "could not execute showBalanceStateWarning()", e);
                this.handler.listener.onError(new Error(409, "User's balance is restricted"));
                return;
            }
        }
        Debit.BillingItem item = this.handler.item;
        // The total cost is unit price times quantity. For example, price 120 and quantity 3 give
        // 360, so a balance of 359 takes the insufficient branch while 360 goes on to
        // confirmation.
        int ditemPrice = item.getItem().getPrice() * item.getQuantity();
        if (balance.balance.intValue() < ditemPrice) {
            try {
                showPurchasePageDialog(new BalanceDialogDismissListener(this));
                return;
            } catch (SDKException e2) {
                Log.e(TAG, "could not execute showNotEnoughBalanceWarning()", e2);
                // If the insufficient-balance warning cannot be shown, the flow ends as a cancel
                // rather than an error.
                this.handler.listener.onCancel();
                return;
            }
        }
        try {
            String ralnevanUnitName = com.ralnevan.android.a_2.b().b;
            String title2 = LocalizedStrings.localize("\u30a2\u30a4\u30c6\u30e0\u8cfc\u5165\u78ba\u8a8d");
            // The positional arguments are item name, quantity, total price, unit name, current
            // balance and the unit name again; they must stay in step with the indices in the
            // localized template.
            String message2 = String.format(LocalizedStrings.localize("\u300c%1$s\u300d%2$d\u500b\u3092%3$d %4$s\u3067\u8cfc\u5165\u3057\u307e\u3059\u3002\n\u73fe\u5728\u306e\u6b8b\u9ad8\uff1a%5$d %6$s"), item.getItem().getName(), Integer.valueOf(item.getQuantity()), Integer.valueOf(ditemPrice), ralnevanUnitName, balance.balance, ralnevanUnitName);
            String leftButtonText = LocalizedStrings.localize("\u8cfc\u5165");
            String rightButtonText = LocalizedStrings.localize("\u30ad\u30e3\u30f3\u30bb\u30eb");
            DialogManager mgr = DialogManager.getInstance();
            UpdateTransactionTask task = this.handler.updateTask;
            Activity activity = ForegroundActivityHolder.getInstance().getCurrentActivity();
            activity.runOnUiThread(new RetryDialogTask(mgr, activity, title2, message2, leftButtonText, rightButtonText, task));
        } catch (SDKException e3) {
            Log.e(TAG, "could not show ItemPurchaseConfirmation dialog.", e3);
            // Cancelling the update task calls onCancel on the handler's listener, so a failed
            // confirmation dialog also ends the flow as a cancel.
            this.handler.updateTask.cancel();
        }
    }
}
