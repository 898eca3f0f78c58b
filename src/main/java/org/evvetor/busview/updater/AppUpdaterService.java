/*
 * Runs the app's data upgrade and update steps on IntentService's single worker thread, handling
 * one intent at a time. On Android O and later, each request moves the service to the foreground
 * for the duration of the work. Each request first logs any Play services problem to analytics and
 * tries to update the security provider. It then runs the upgrader and the full load task. If the
 * full load's execute returns false, it resets updateStatus, broadcasts upgradeIntent, and runs
 * the incremental updater and the service updater. The tasks share the LocalBroadcastManager and
 * the analytics tracker, and the static updateStatus is visible to other classes.
 */
package org.evvetor.busview.updater;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.updater.UpdateState;
import app.firstrun.AppUpgrader;
import app.updater.service.ServiceAppUpdater;
import app.update.FullLoadTask;
import app.update.IncrementalUpdateTask;

import app.bus.core.AppHelpers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.BusApplication;

public class AppUpdaterService extends IntentService {
    /**
     * One static Intent is reused for every broadcast; its UPGRADE_IN_PROGRESS extra is
     * overwritten before each send.
     */
    public static final Intent upgradeIntent = new Intent("org.evvetor.busview.intent.install.upgrade");
    /**
     * Obtained in onCreate and passed to every task so they can send local broadcasts.
     */
    public LocalBroadcastManager broadcastManager;

    public AppUpdaterService() {
        super("TRANSIT_APP_UPDATER");
    }

    /**
     * Marked volatile because it is written on the worker thread and may be read from other
     * threads.
     */
    public static volatile UpdateState updateStatus = UpdateState.NOT_UPDATING;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The "app_general_updates" channel must exist before a foreground notification can be
        // posted on O and later. Creating a channel whose id already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel for the foreground updater service
            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.update_data_channel_name);
            // The user-visible description of the channel.
            String description = getString(R.string.update_data_channel_desc);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("app_general_updates", name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Paired with stopForeground in the finally block, so the foreground state ends
                // even if a step throws.
                AppHelpers.startForeground(this);
            }
            Tracker mTracker = ((BusApplication) this.getApplication())
                    .getTracker(BusApplication.TrackerName.APP_TRACKER);

            // A non-zero result means Play services is not usable. The code is logged as a
            // non-fatal exception, and the update still continues.
            int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (errorCode != 0) {
                // Report the error code
                HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
                builder.set("&exd", "Error connecting to Google Play Services in AppUpdaterService: Code: "
                        + GooglePlayServicesUtil.getErrorString(errorCode));
                builder.setFatal(false);
                mTracker.send(builder.build());
            }
            try {
                // Update the security provider if needed
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                // GooglePlayServices out-of-date, so inform Google Analytics and move on.
                HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
                // Both Play services failures are logged as non-fatal, and the work continues
                // without an updated security provider.
                builder.set("&exd", "Repairable Exception in Service: " + e.getMessage());
                builder.setFatal(false);
                mTracker.send(builder.build());
            } catch (GooglePlayServicesNotAvailableException ex) {
                // Send event to analytics
                HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
                builder.set("&exd", "Unrepairable Exception in Service: " + ex.getMessage());
                builder.setFatal(false);
                mTracker.send(builder.build());

            }
            // The upgrader runs before the full load, so the load sees any upgrade it has made.
            AppUpgrader appUpgrader = new AppUpgrader(this, broadcastManager, mTracker);
            appUpgrader.execute();
            FullLoadTask fullLoadRunnable = new FullLoadTask(this, broadcastManager, mTracker, this);
            // And perform the full load if needed
            if (!fullLoadRunnable.execute()) {
                // Fire that the update is done so the UI can refresh
                updateStatus = UpdateState.NOT_UPDATING;
                // The status is reset before it is read into the extra, so the broadcast tells
                // receivers that updating has finished.
                upgradeIntent.putExtra("UPGRADE_IN_PROGRESS", updateStatus == UpdateState.CRITICAL_UPDATE);

                broadcastManager.sendBroadcast(upgradeIntent);

                // Instantiate our incremental updater and service universal updater
                IncrementalUpdateTask incrRunnable = new IncrementalUpdateTask(this, broadcastManager,
                        mTracker);
                ServiceAppUpdater serviceUpdater = new ServiceAppUpdater(this, broadcastManager,
                        mTracker, this);
                // Using logical OR on booleans prevents short-circuiting
                if (incrRunnable.execute() | serviceUpdater.checkForUpdate()) {
                    // Queued analytics hits are dispatched only when at least one of the two
                    // updaters returns true.
                    GoogleAnalytics.getInstance(this).dispatchLocalHits();
                }
            }
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passing true also removes the foreground notification.
                stopForeground(true);
            }
        }

    }

}
