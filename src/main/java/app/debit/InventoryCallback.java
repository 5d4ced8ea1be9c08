/*
 * Loads inventory data for a TransactionRequest's item once the bank reports sales as enabled.
 * onResponse checks the "enabled" flag and then calls loadInventory. loadInventory validates the
 * item and sends bankinventory.get for price, imageUrl and name, with request.inventoryCallback
 * receiving the reply. A disabled response shows a localized notice and reports 503. Validation,
 * build, SDK and connection failures all end in request.listener.onError.
 */
package app.debit;

import android.text.TextUtils;
import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import ui.LocalizedStrings;
import net.BankApi;
import service.ServiceLocator;

import ui.DialogManager;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InventoryCallback extends BankResponseHandler {
    private static final String TAG = "JPDebit";
    public final TransactionRequest request;

    public InventoryCallback(TransactionRequest request) {
        this.request = request;
    }

    /**
     * A null billing item, a null inner item or an empty id is rejected with
     * COMMON_APIMETHOD_INVALID_ARGUMENT. The rejection goes through onResponseError, so it is
     * logged and reported just like a server-side error.
     */
    public final void loadInventory(Debit.BillingItem item) {
        if (item == null || item.getItem() == null) {
            onResponseError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
            return;
        }
        String id = item.getItem().getId();
        if (TextUtils.isEmpty(id)) {
            onResponseError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
            return;
        }
        try {
            BankApi api = ServiceLocator.getApi();
            JSONObject params = new JSONObject();
            params.put("itemId", id);
            JSONArray fieldsArray = new JSONArray();
            // The fields array limits the reply to these three item attributes.
            fieldsArray.put("price").put("imageUrl").put("name");
            params.put("fields", fieldsArray);
            // The quantity is copied onto the shared request just before the send, so later steps
            // read it from the request.
            this.request.quantity = item.getQuantity();
            api.send("bankinventory.get", params, this.request.inventoryCallback);
        } catch (JSONException e) {
            onResponseError(new Error(ErrorMap.BAD_REQUEST), null);
        } catch (SDKException e2) {
            onResponseError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
        }
    }

    @Override
    public final void onResponse(JSONObject v) {
        Objects.toString(v);
        if (BankResponseHandler.isEnabled(v)) {
            loadInventory(this.request.item);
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
        // Reported even when the notice dialog failed to show.
        this.request.listener.onError(new Error(503, "service unavailable"));
    }

    @Override
    public final void onConnectionFailure(Throwable e, String response) {
        String temp = e.getMessage();
        Log.e(TAG, "getBankStatus - request failure due to not connecting to the server: " + temp);
        // The listener receives a generic network error; the Throwable message is only logged.
        this.request.listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public final void onResponseError(Error e, JSONObject responseBody) {
        Log.e(TAG, "getBankStatus - request failure: " + e.getCode() + e.getDescription());
        this.request.listener.onError(e);
    }
}
