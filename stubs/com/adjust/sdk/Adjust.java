/*
 * Stand-in for the Adjust SDK's entry class (com.adjust.sdk, an ad-measurement service). Nothing
 * is sent anywhere: the stand-in keeps what the app gives it in this process (the config, the
 * global callback parameters, the tracked events, the push token, whether the first session is
 * still delayed and whether a session is active) and hands it out through static getters for a
 * run or a test to see. initSdk starts over with the new config. With LogLevel.VERBOSE every call
 * is also logged under the tag "Adjust".
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Adjust {
    private static final String TAG = "Adjust";

    private static AdjustConfig sConfig;
    private static final Map<String, String> sGlobalCallbackParameters = new LinkedHashMap<String, String>();
    private static final List<AdjustEvent> sTrackedEvents = new ArrayList<AdjustEvent>();
    private static String sPushToken;
    private static boolean sFirstSessionDelayed;
    private static boolean sSessionActive;

    private Adjust() {
    }

    public static synchronized void initSdk(AdjustConfig config) {
        sConfig = config;
        sGlobalCallbackParameters.clear();
        sTrackedEvents.clear();
        sPushToken = null;
        sFirstSessionDelayed = config.isFirstSessionDelayEnabled();
        sSessionActive = false;
        log("initSdk: appToken=" + config.getAppToken() + ", environment=" + config.getEnvironment()
                + ", firstSessionDelay=" + sFirstSessionDelayed);
    }

    public static synchronized void onResume() {
        sSessionActive = true;
        log("onResume");
    }

    public static synchronized void onPause() {
        sSessionActive = false;
        log("onPause");
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        sTrackedEvents.add(event);
        log("trackEvent: " + event);
    }

    public static synchronized void addGlobalCallbackParameter(String key, String value) {
        sGlobalCallbackParameters.put(key, value);
        log("addGlobalCallbackParameter: " + key + "=" + value);
    }

    public static synchronized void removeGlobalCallbackParameter(String key) {
        sGlobalCallbackParameters.remove(key);
        log("removeGlobalCallbackParameter: " + key);
    }

    public static synchronized void endFirstSessionDelay() {
        sFirstSessionDelayed = false;
        log("endFirstSessionDelay");
    }

    public static synchronized void setPushToken(String token, Context context) {
        sPushToken = token;
        log("setPushToken: " + token);
    }

    public static synchronized AdjustConfig getConfig() {
        return sConfig;
    }

    public static synchronized Map<String, String> getGlobalCallbackParameters() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(sGlobalCallbackParameters));
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<AdjustEvent>(sTrackedEvents));
    }

    public static synchronized String getPushToken() {
        return sPushToken;
    }

    public static synchronized boolean isFirstSessionDelayed() {
        return sFirstSessionDelayed;
    }

    public static synchronized boolean isSessionActive() {
        return sSessionActive;
    }

    private static void log(String message) {
        if (sConfig != null && sConfig.getLogLevel() == LogLevel.VERBOSE) {
            Log.v(TAG, message);
        }
    }
}
