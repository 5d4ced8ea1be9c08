/*
 * Stand-in for Google Play services' GCM receiver (play-services-gcm, not served). It hands the
 * message intent it receives to the app's GcmListenerService: the first service the app's
 * manifest declares whose class extends GcmListenerService is started with that intent.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

public class GcmReceiver extends BroadcastReceiver {
    private static final String TAG = "GcmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = findListenerService(context);
        if (service == null) {
            Log.w(TAG, "no GcmListenerService is declared in the manifest");
            return;
        }
        context.startService(new Intent(intent).setComponent(service));
    }

    private static ComponentName findListenerService(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.services == null) {
            return null;
        }
        for (ServiceInfo serviceInfo : info.services) {
            try {
                Class<?> serviceClass = Class.forName(serviceInfo.name, false, context.getClassLoader());
                if (GcmListenerService.class.isAssignableFrom(serviceClass)) {
                    return new ComponentName(context, serviceInfo.name);
                }
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "findListenerService: " + e);
            }
        }
        return null;
    }
}
