/*
 * Declares the app's notification listener service; isEnabled reports whether this package is
 * among the listeners the user has enabled.
 */
package com.selronor.lexi_bike;

import android.content.Context;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;

public class NotificationListener extends NotificationListenerService {

    public static boolean isEnabled(Context con) {
        return NotificationManagerCompat.getEnabledListenerPackages(con).contains(con.getPackageName());
    }
}
