/*
 * Handles the bank status response for an existing transaction. When the status is enabled, it
 * fetches the transaction by handler.transactionId and passes the reply on to
 * handler.completeListener. Otherwise it shows a localized notice and reports a 503 error. Request
 * failures pass their own Error to handler.listener, while connection failures are reported as
 * NETWORK_UNAVAILABLE.
 */
package app.debit;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import ui.DialogManager;
import ui.LocalizedStrings;

import java.util.Objects;

import org.json.JSONObject;

public final class BankStatusCallback extends BankResponseHandler {
    private static final String TAG = "JPDebit";
    public final TransactionHandler handler;

    public BankStatusCallback(TransactionHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onResponseError(Error e, JSONObject responseBody) {
        Log.e(TAG, "getBankStatus - request failure: " + e.getCode() + e.getDescription());
        this.handler.listener.onError(e);
    }

    @Override
    public final void onConnectionFailure(Throwable e, String response) {
        String temp = e.getMessage();
        Log.e(TAG, "getBankStatus - request failure due to not connecting to the server: " + temp);
        // The Throwable is only logged; the listener receives a generic network error in its
        // place.
        this.handler.listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public final void onResponse(JSONObject responseBody) {
        Objects.toString(responseBody);
        if (BankResponseHandler.isEnabled(responseBody)) {
            TransactionHandler handler = this.handler;
            // Only an enabled status moves the flow on; the fetched transaction is handed to
            // completeListener, not to listener.
            TransactionFetcher.fetchTransaction(handler.transactionId, handler.completeListener);
            return;
        }
        String title = LocalizedStrings.localize("\u8ca9\u58f2\u505c\u6b62");
        String message = LocalizedStrings.localize("\u73fe\u5728\u3053\u306e\u30b2\u30fc\u30e0\u3067\u306f\u30a2\u30a4\u30c6\u30e0\u8ca9\u58f2\u3092\u505c\u6b62\u3057\u3066\u304a\u308a\u307e\u3059");
        String leftbtn = LocalizedStrings.localize("\u9589\u3058\u308b");
        try {
            DialogManager.getInstance().show(title, message, leftbtn, null);
        } catch (SDKException e) {
            Log.e(TAG, "Ralnevan is not initialized.", e);
        }
        // The 503 error is reported even when the notice dialog could not be shown because the SDK
        // call threw.
        this.handler.listener.onError(new Error(503, "service unavailable"));
    }
}
