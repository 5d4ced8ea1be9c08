/*
 * Serves as the base for JSON callbacks of the bank requests and adds a shared check of a
 * response's "enabled" flag. The constructor passes null to the JsonCallback superclass.
 */
package app.debit;

import android.util.Log;

import net.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BankResponseHandler extends JsonCallback {
    private static final String TAG = "JPDebit";

    public BankResponseHandler() {
        super(null);
    }

    // True only when the response carries an "enabled" flag set to true.
    public static boolean isEnabled(JSONObject result) {
        // A null response, a missing flag or a value that cannot be read as a boolean all count as
        // disabled.
        if (result == null || !result.has("enabled")) {
            return false;
        }
        try {
            return result.getBoolean("enabled");
        } catch (JSONException e) {
            Log.e(TAG, "cannot fetch \"enabled\" value as boolean value.", e);
            return false;
        }
    }
}
