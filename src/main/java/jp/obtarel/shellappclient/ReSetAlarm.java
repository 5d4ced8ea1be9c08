/*
 * Handles system broadcasts for the app's scheduled notifications through NotifyPool. It reads the
 * saved pool, and if reading fails it writes a fresh one and stops. Otherwise it runs deleteOld,
 * saves, and calls rethrowAllNotify after boot, after this package is installed or replaced, or
 * after a time, time zone or date change.
 */
package jp.obtarel.shellappclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReSetAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String strIntentAction  = intent.getAction();

        Log.d("Notify", "Received broadcast:" + strIntentAction);

        NotifyPool pool = new NotifyPool();

        if( !pool.read(context) ){
            pool.write(context);
            return;
        }

        pool.deleteOld();
        pool.write(context);

        if( strIntentAction.equals( "android.intent.action.BOOT_COMPLETED" ) ){
            pool.rethrowAllNotify(context);
        }
        else if( strIntentAction.equals( "android.intent.action.PACKAGE_ADDED" ) && !intent.getExtras().getBoolean("android.intent.extra.REPLACING") ||
                 strIntentAction.equals( "android.intent.action.PACKAGE_REPLACED" ) ){
            // A package broadcast's data URI carries the package name here, so only this app's own
            // install or update triggers the re-send.
            if( intent.getData().getSchemeSpecificPart().equals( context.getPackageName() ) ){
                pool.rethrowAllNotify(context);
            }
        }
        else if ( strIntentAction.equals( "android.intent.action.TIME_SET" ) || strIntentAction.equals( "android.intent.action.TIMEZONE_CHANGED" ) ||
                  strIntentAction.equals( "android.intent.action.DATE_CHANGED" ) ){
            pool.rethrowAllNotify(context);
        }
    }
}
