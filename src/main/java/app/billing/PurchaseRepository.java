package app.billing;

import android.util.Log;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.iab.RalnevanBillingResult$Status;
import com.ralnevan.android.iab.TraceLogStage;
import com.ralnevan.android.lang.SDKException;

import core.UserSession;
import ui.PurchaseApiConfig;
import network.HttpClientConfig;
import network.HttpResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import jp.obtarel.android.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repository for communicating with Ralnevan's purchase handling API.
 *
 * It is the only component that issues raw HTTP requests in the Google Play
 * Billing flow.
 */
public abstract class PurchaseRepository {

    /**
     * Sends a Google Play purchase receipt to Ralnevan's currency purchase API for validation.
     *
     * @param purchaseData - the purchase receipt to validate
     *
     * @return PurchaseOutcome with undetermined status on success (processed or already processed),
     *         failed status with error code on failure (network error, HTTP error, etc.)
     */
    public static PurchaseOutcome sendReceipt(PurchaseData purchaseData) {
        String appId = com.ralnevan.android.e_2.c().e;
        // Requires a current session; its userId goes into the request body.
        String userId = UserSession.current.userId;
        String requestBody = null;
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("method", "google_play_billing_library");
            jSONObject.put("app_id", appId);
            jSONObject.put("user_id", userId);
            jSONObject.put("signed_data", purchaseData.signedData);
            jSONObject.put("signature", purchaseData.signature);
            // "type" is sent only for the Google market.
            if (com.ralnevan.android.e_2.c().m == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
                jSONObject.put("type", "4");
            }
            requestBody = jSONObject.toString();
        } catch (JSONException e) {
            Log.e("RalnevanBillingRepository", "json serialize error:", e);
        }

        // Only a JSON error leaves the body null. It is reported as -10061 without sending a
        // request.
        if (requestBody == null) {
            TraceLogger.traceWithMessage(TraceLogStage.STAGE_5_2_SEND_RECEIPT_FAILED, "failed to generate http request post body" + purchaseData);
            return new PurchaseOutcome(RalnevanBillingResult$Status.FAILED, -10061);
        }

        String purchaseUrl = null;
        try {
            // The config is cast to PurchaseApiConfig. An SDKException here means the URL is
            // unavailable and gives -1030.
            purchaseUrl = ((PurchaseApiConfig) com.ralnevan.android.f_2.a()).purchaseApiUrl;
        } catch (SDKException e3) {
            Log.e("RalnevanBillingRepository", "SDK is not initialize yet", e3);
            TraceLogger.traceWithMessage(TraceLogStage.STAGE_5_3_SEND_RECEIPT_FAILED, "Failed to get the currency purchase API");
            return new PurchaseOutcome(RalnevanBillingResult$Status.FAILED, -1030, "Failed to get the Iab API URL.");
        }

        try {
            // An IOException, including a timeout, becomes -1008, which processReceipt answers
            // with a retry dialog.
            HttpResponse response = sendPurchaseRequest(purchaseUrl, requestBody);

            return parseReceiptResponse(response);

        } catch (IOException e3) {
            Log.e("RalnevanBillingRepository", "doSendRequest error", e3);
            TraceLogger.traceWithMessage(TraceLogStage.STAGE_5_12_SEND_RECEIPT_FAILED, "Network error on HttpClient.sendRequest");
            return new PurchaseOutcome(RalnevanBillingResult$Status.FAILED, -1008, "Network error on HttpClient.sendRequest");
        }
    }

    /**
     * Sends the HTTP request to the Ralnevan currency purchase API.
     *
     * Configures and executes a POST request with a 10-second timeout for both
     * connection and read operations.
     *
     * @param serverPath the Ralnevan server URL
     * @param requestBody the JSON payload
     * @return HttpResponse with status code and body
     * @throws IOException if a network error occurs
     */
    public static HttpResponse sendPurchaseRequest(String serverPath, String requestBody) throws IOException {
        HttpClientConfig clientConfig = new HttpClientConfig();
        clientConfig.setServerUrl(serverPath);
        // Connect and read each allow 10000 ms, so one request can take about 20 seconds before
        // failing.
        clientConfig.connectTimeoutMs = 10000; // 10 seconds
        clientConfig.readTimeoutMs = 10000; // 10 seconds

        jp.obtarel.android.http.HttpRequest httpRequest = new jp.obtarel.android.http.HttpRequest();
        httpRequest.setPath("/_api_currency_purchase");
        httpRequest.setMethod("POST");
        httpRequest.setHeader("Content-Type", "application/json; charset=utf-8");
        httpRequest.setBody(requestBody);
        return clientConfig.send(httpRequest);
    }

    /**
     * Parse the receipt validation response from the Ralnevan server.
     *
     * On HTTP 200 with a body:
     *  - If status key missing from JSON, defaults to 500
     *  - Status mapped to result: 0=102, 100=-1009, 103=-1010, 200=301, other=-1013
     * Anything else is treated as a network error (-1008).
     */
    public static PurchaseOutcome parseReceiptResponse(HttpResponse httpResponse) {
        JSONObject json = null;
        // A non-200 status or a missing body is treated as a network error, -1008, so it is
        // retried rather than failed.
        if (httpResponse.body != null && httpResponse.statusCode == 200) {
            String cb = httpResponse.body;

            try {
                // Unparseable JSON also yields -1008 and therefore also offers a retry.
                json = new JSONObject(cb);
            } catch (JSONException e) {
                Log.e("RalnevanBillingRepository", "Http response is not right json:" + cb);
                TraceLogger.traceWithMessage(TraceLogStage.STAGE_5_6_SEND_RECEIPT_FAILED, cb);
                return new PurchaseOutcome(RalnevanBillingResult$Status.FAILED,
                        -1008, "Response json error");
            }
            // A missing status counts as 500, so {} maps to -1013. {"status":200} maps to 301, and
            // the purchase is still consumed.
            int optInt = json.optInt("status", 500);
            if (optInt == 0) {
                // Success
                Log.i("RalnevanBillingRepository", "This purchase data was processed successfully.");
                TraceLogger.trace(TraceLogStage.STAGE_5_7_SEND_RECEIPT_SUCCEED);
                return new PurchaseOutcome(RalnevanBillingResult$Status.UNDETERMINED, 102);
            } else if (optInt == 100) {
                // Error:100, server error
                TraceLogger.traceWithMessage(TraceLogStage.STAGE_5_9_SEND_RECEIPT_FAILED, String.valueOf(optInt));
                return new PurchaseOutcome(RalnevanBillingResult$Status.FAILED,
                        -1009, "server error: ralnevan server response statuscode 100");
            } else if (optInt == 103) {
                // Error:103
                TraceLogger.traceWithMessage(TraceLogStage.STAGE_5_10_SEND_RECEIPT_FAILED, String.valueOf(optInt));
                return new PurchaseOutcome(RalnevanBillingResult$Status.FAILED,
                        -1010, "Signature error");
            } else if (optInt == 200) {
                // this purchase was already processed
                Log.i("RalnevanBillingRepository", "This purchase data was already processed.");
                TraceLogger.traceWithMessage(TraceLogStage.STAGE_5_8_SEND_RECEIPT_ALREADY_PROCESSED, String.valueOf(optInt));
                return new PurchaseOutcome(RalnevanBillingResult$Status.UNDETERMINED, 301);
            } else {
                // Unknown Other codes
                Log.e("RalnevanBillingRepository", "Unknown purchase api response(" + optInt + "):" + json);
                TraceLogger.traceWithMessage(TraceLogStage.STAGE_5_11_SEND_RECEIPT_FAILED, String.valueOf(optInt));
                return new PurchaseOutcome(RalnevanBillingResult$Status.FAILED,
                        -1013, "Signature error");
            }
        } else {
            // http transport error.
            StringBuilder error = new StringBuilder();
            // Headers are only logged; they never reach the outcome.
            Map headers = httpResponse.headers;
            if (headers != null) {
                for (String key : (Set<String>) headers.keySet()) {
                    error.append(key).append(":").append(headers.get(key)).append("\n");
                }
            }
            Log.e("RalnevanBillingRepository", "sendPurchaseRequest network error:\n" + httpResponse.errorMessage + "\n" + error);
            TraceLogger.traceWithMessage(TraceLogStage.STAGE_5_5_SEND_RECEIPT_FAILED, httpResponse.errorMessage);
            return new PurchaseOutcome(RalnevanBillingResult$Status.FAILED,
                    -1008, "Bad response on sendPurchaseRequest()");
        }
    }

    /**
     * Generates the error path for the "already processed" scenario.
     * If e_2 config unavailable or market is not Google, uses coin error path.
     */
    public static String getProcessedErrorPath() {
        String path = "";
        // The vc path is used only for the Google market; every other case uses the coin path.
        if (com.ralnevan.android.e_2.c() == null || com.ralnevan.android.e_2.c().m != Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
            path = "/_coin_iab_err?Err=1&ErrProcessedCoin=1&app_id=";
        } else {
            path = "/_vc_iab_err?Err=1&ErrProcessedCoin=1&app_id=";
        }
        return path + com.ralnevan.android.e_2.c().e;
    }

    /**
     * Generates the error path for the "purchase failed" scenario.
     * If e_2 config unavailable or market is not Google, uses coin error path
     * without the error code.
     */
    public static String getFailedErrorPath(int errorCode) {
        if (com.ralnevan.android.e_2.c() == null || com.ralnevan.android.e_2.c().m != Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
            return "/_coin_iab_err?Err=1&ErrFailedCoin=1&app_id=" + com.ralnevan.android.e_2.c().e;
        }
        // Only the Google-market path carries the code, e.g. errorCode -1008 appends
        // "&iab_error_code=-1008".
        return "/_vc_iab_err?Err=1&ErrFailedCoin=1&app_id=" + com.ralnevan.android.e_2.c().e + "&iab_error_code=" + errorCode;
    }
}
