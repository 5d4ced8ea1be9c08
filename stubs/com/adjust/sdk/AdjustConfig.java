/*
 * Stand-in for the Adjust SDK's configuration (com.adjust.sdk, an ad-measurement service): keeps
 * the app token, environment, log level and whether the first session is delayed, for Adjust to
 * keep and a run or test to read.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String mAppToken;
    private final String mEnvironment;
    private LogLevel mLogLevel;
    private boolean mFirstSessionDelayEnabled;

    public AdjustConfig(Context context, String appToken, String environment) {
        mAppToken = appToken;
        mEnvironment = environment;
    }

    public void enableFirstSessionDelay() {
        mFirstSessionDelayEnabled = true;
    }

    public void setLogLevel(LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    public String getAppToken() {
        return mAppToken;
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    public LogLevel getLogLevel() {
        return mLogLevel;
    }

    public boolean isFirstSessionDelayEnabled() {
        return mFirstSessionDelayEnabled;
    }
}
