package app.bus.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service; from Android O on it starts as a foreground service, which then has to post
 * its notification.
 */
public final class ServiceLauncher {

    public static void start(Context context, Intent intent) {
        // From Android O on, the started service must call startForeground soon after starting, or
        // the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
