package jp.obtarel.shellappclient;

import android.content.Context;

/**
 * Hands over the platform's consumer key and consumer secret. Both are configured placeholders,
 * as the other credentials in BuildConfig are; nothing is decoded.
 */
public class Decript {
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    private static Decript sInstance = null;

    private Decript() {
    }

    public static synchronized Decript getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Decript();
        }
        return sInstance;
    }

    public String getConsumerKey() {
        return CONSUMER_KEY;
    }

    public String getConsumerSecret() {
        return CONSUMER_SECRET;
    }
}
