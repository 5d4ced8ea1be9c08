/*
 * Stand-in for the Ralnevan platform SDK's push payload: the message, collapse key, style and
 * icon URL of a push, and its other string extras, as RemoteNotification.extractPayloadFromIntent
 * reads them from the push intent.
 */
package com.ralnevan.android.social.common;

import java.util.Map;

public class RemoteNotificationPayload {
    private final String mMessage;
    private final String mCollapseKey;
    private final String mStyle;
    private final String mIconUrl;
    private final Map<String, String> mExtras;

    RemoteNotificationPayload(String message, String collapseKey, String style, String iconUrl, Map<String, String> extras) {
        mMessage = message;
        mCollapseKey = collapseKey;
        mStyle = style;
        mIconUrl = iconUrl;
        mExtras = extras;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    public String getStyle() {
        return mStyle;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public Map<String, String> getExtras() {
        return mExtras;
    }
}
