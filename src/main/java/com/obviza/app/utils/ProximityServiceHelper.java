/*
 * Static helpers that start or stop ProximityService through an explicit Intent built from the
 * given Context, and take a running Service out of the foreground.
 */
package com.obviza.app.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class ProximityServiceHelper {

    public static void startService(Context context) {
        Intent startInent = new Intent(context, ProximityService.class);
        context.startService(startInent);
    }

    public static void stopService(Context context) {
        Intent stopInent = new Intent(context, ProximityService.class);
        context.stopService(stopInent);
    }

    public static void stopForeground(Service service) {
        // Passing true also removes the notification shown while the service ran in the
        // foreground.
        service.stopForeground(true);
    }
}
