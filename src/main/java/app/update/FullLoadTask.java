/*
 * Performs the full route-data download when APPSTORAGE's needs_full_load flag is set or absent,
 * handing the work to IncrementalUpdateTask.updateAllData. Success clears the flag and records
 * route_data_lsc, the timestamp the incremental schedule measures from. Failure leaves the flag
 * set so the next execute tries again, and reports the failure through the update state, a
 * broadcast and analytics.
 */
package app.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.updater.AppUpdater;
import app.updater.UpdateState;

import org.evvetor.busview.datafeed.ex.DataFeedException;

public class FullLoadTask extends AppUpdater {

    public final Service service;

    public FullLoadTask(Context context, LocalBroadcastManager broadcaster, Tracker tracker,
                        Service service) {

        super(context, broadcaster, tracker);
        this.service = service;
    }

    @Override
    public boolean execute() {

        boolean didUpdate;

        SharedPreferences appStorage = this.context.getSharedPreferences("APPSTORAGE",
                                                                         Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install, where AppUpgrader never writes the flag, gets a
        // full load; AppUpgrader's version 26 step sets it to true explicitly.
        didUpdate = appStorage.getBoolean("needs_full_load", true);
        if (didUpdate) {
            tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "data_full_load").set( "&el", "attempt").setValue(0L).build());

            broadcastState(UpdateState.CRITICAL_UPDATE);

            try {
                // Blocks until every per-route job has finished; a DataFeedException stored by any
                // job is rethrown here after all of them are done.
                IncrementalUpdateTask.updateAllData(this);
                SharedPreferences.Editor storageEditor = appStorage.edit();
                storageEditor.putBoolean("needs_full_load", false);
                // Storing now as the last successful check means IncrementalUpdateTask's next run
                // sees a small gap and does not update straight away.
                storageEditor.putLong("route_data_lsc", System.currentTimeMillis());
                storageEditor.apply();
                broadcaster.sendBroadcast(new Intent("org.evvetor.busview.intent.install.complete"));
                broadcastState(UpdateState.NOT_UPDATING);
            } catch (DataFeedException ex) {
                // needs_full_load stays true on this path, so the retry state matches what the
                // next execute will do.
                broadcastState(UpdateState.CRITICAL_UPDATE_FAILED_RETRY);
                broadcaster.sendBroadcast(new Intent("org.evvetor.busview.intent.install.failed"));
                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "data_full_load").set( "&el", "fail").setValue(0L).build());
                tracker.send(new HitBuilders.ExceptionBuilder().set("&exd", ("Full Load Failed: " + ex.getMessage())).setFatal(false).build());

                // Sends queued analytics hits at once instead of waiting for the normal dispatch,
                // using the service as the context.
                GoogleAnalytics.getInstance(service).dispatchLocalHits();
            } catch (InterruptedException ex) {
                broadcastState(UpdateState.CRITICAL_UPDATE_FAILED_RETRY);
                broadcaster.sendBroadcast(new Intent("org.evvetor.busview.intent.install.failed"));
                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "data_full_load").set( "&el", "fail").setValue(0L).build());
                tracker.send(new HitBuilders.ExceptionBuilder().set("&exd", ("Full Load Failed: " + ex.getMessage())).setFatal(false).build());

                GoogleAnalytics.getInstance(service).dispatchLocalHits();
            }
        }

        // True means a full load was attempted, whether or not it succeeded.
        return didUpdate;
    }
}
