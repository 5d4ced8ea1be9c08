/*
 * Sends bankdebit.update to move an existing transaction, identified by request.transactionId, to
 * state "authorized", with the reply going to request.statusCallback. It is wrapped as a Task so
 * the purchase confirmation dialog can execute or cancel it. cancel only reports onCancel, and
 * build or SDK failures become errors on the handler's listener.
 */
package app.debit;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import core.Task;
import net.BankApi;
import service.ServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateTransactionTask implements Task {
    public final TransactionHandler request;

    public UpdateTransactionTask(TransactionHandler request) {
        this.request = request;
    }

    @Override // core.Task
    public final void execute() {
        TransactionHandler request = this.request;
        try {
            BankApi api = ServiceLocator.getApi();
            JSONObject params = new JSONObject();
            // transactionId must already be set on the handler when execute runs, because it
            // identifies which transaction is updated.
            params.put("transactionId", request.transactionId);
            JSONObject txJson = new JSONObject();
            txJson.put("state", "authorized");
            params.put("transaction", txJson);
            api.send("bankdebit.update", params, request.statusCallback);
        } catch (JSONException e) {
            request.listener.onError(new Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e2) {
            request.listener.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    @Override // core.Task
    public final void cancel() {
        this.request.listener.onCancel();
    }
}
