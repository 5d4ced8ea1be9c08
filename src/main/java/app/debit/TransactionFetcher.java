/*
 * Provides a static helper that sends bankdebit.get for a transaction id with state "open" under
 * "transaction", wrapping the given listener in a TransactionCallback that receives the reply.
 * Build and SDK failures are reported directly on that listener as BAD_REQUEST or
 * RALNEVAN_NOT_INITIALIZED instead of being thrown.
 */
package app.debit;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import net.BankApi;
import service.ServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TransactionFetcher {

    public static void fetchTransaction(String id, Debit.OnProcessTransactionComplete request) {
        try {
            BankApi api = ServiceLocator.getApi();
            JSONObject params = new JSONObject();
            params.put("transactionId", id);
            JSONObject txParams = new JSONObject();
            txParams.put("state", "open");
            params.put("transaction", txParams);
            // A new TransactionCallback is made for each call, so concurrent fetches do not share
            // a callback.
            api.send("bankdebit.get", params, new TransactionCallback(request));
        } catch (JSONException e) {
            request.onError(new Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e2) {
            request.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }
}
