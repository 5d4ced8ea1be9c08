/*
 * Builds and sends the bankdebit.create request for a single billing item, wrapped as a Task so
 * that a confirmation dialog can execute or cancel it. The body nests one item (id and quantity),
 * the request comment and state "authorized" under "transaction". The reply goes to
 * request.statusCallback.
 */
package app.debit;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import core.Task;
import net.BankApi;
import service.ServiceLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CreateTransactionTask implements Task {
    public final TransactionRequest request;

    public CreateTransactionTask(TransactionRequest request) {
        this.request = request;
    }

    @Override // core.Task
    public final void execute() {
        TransactionRequest request = this.request;
        try {
            // The API lookup sits inside the try because it can throw SDKException, which is
            // reported as RALNEVAN_NOT_INITIALIZED.
            BankApi api = ServiceLocator.getApi();
            JSONObject itemJson = new JSONObject();
            itemJson.put("id", request.item.getItem().getId());
            JSONObject billingItemJson = new JSONObject();
            billingItemJson.put("item", itemJson);
            billingItemJson.put("quantity", request.item.getQuantity());
            JSONArray itemsParam = new JSONArray();
            itemsParam.put(billingItemJson);
            JSONObject txJson = new JSONObject();
            txJson.put("items", itemsParam);
            txJson.put("comment", request.comment);
            txJson.put("state", "authorized");
            JSONObject requestData = new JSONObject();
            requestData.put("transaction", txJson);
            api.send("bankdebit.create", requestData, request.statusCallback);
        } catch (JSONException e) {
            // Failures are reported on request.listener rather than thrown, so the caller of
            // execute sees no exception.
            request.listener.onError(new Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e2) {
            request.listener.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    @Override // core.Task
    public final void cancel() {
        // Cancelling sends no request; it only ends the flow with onCancel.
        this.request.listener.onCancel();
    }
}
