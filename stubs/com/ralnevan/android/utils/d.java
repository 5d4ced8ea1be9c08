/*
 * Stand-in for the Ralnevan platform SDK's debug logger: d.a(tag, message) writes a debug line
 * to the Android log.
 */
package com.ralnevan.android.utils;

import android.util.Log;

public final class d {
    private d() {
    }

    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}
