/*
 * Package-wide logging switch. A lazily created single instance holds the flag, and pln, errln and
 * printStackTrace pass messages to the imported Log class under tag cacheProxy, but only after
 * enableLog(true).
 */
package jp.co.zenvanex.http;

import jp.obtarel.shellappclient.Log;

public class Dev {

    private static final String TAG = "cacheProxy";
    private static Dev sInstance;

    private boolean _isEnableLog = false;

    /**
     * Every static method goes through here, so the instance exists after any call and logging
     * stays off until enableLog turns it on.
     */
    private static Dev getInstance() {
        if ( sInstance == null ) {
            sInstance = new Dev();
        }
        return sInstance;
    }

    public static void enableLog( boolean isEnable ) {
        getInstance()._isEnableLog = isEnable;
    }

    public static boolean isEnableLog() {
        return getInstance()._isEnableLog;
    }

    public static void pln( String msg ) {
        if ( getInstance()._isEnableLog ) {
            Log.d( TAG, msg );
        }
    }

    public static void errln( String msg ) {
        if ( getInstance()._isEnableLog ) {
            Log.e( TAG, msg );
        }
    }

    public static void printStackTrace( Exception e ) {
        if ( getInstance()._isEnableLog ) {
            Log.e( TAG, android.util.Log.getStackTraceString( e ) );
        }
    }
}
