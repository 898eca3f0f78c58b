/*
 * Refreshes stop, route and timetable data for every known route. It runs on its own schedule
 * through execute, or does the work for FullLoadTask through updateAllData. updateAllData fans
 * three jobs per route out to a thread pool; each job downloads one kind of data and broadcasts
 * the route's abbreviation when done. On DataFeedException a job stores the exception in the
 * shared task's failure field, which updateAllData rethrows once the pool drains. execute decides
 * whether to update from route_data_lsc, the stored time of the last success, and records a new
 * time only on success.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.feed.cache.BusDataRepository;
import app.model.RouteInfo;
import app.updater.AppUpdater;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.evvetor.busview.datafeed.ex.DataFeedException;

public class IncrementalUpdateTask extends AppUpdater {

    /**
     * Time updates occur.
     */
    public static final long[] scheduledUpdateTimes = { 1503201600000L, 1503288000000L, 1511672400000L, 1511758800000L };

    public IncrementalUpdateTask(Context context, LocalBroadcastManager broadcaster, Tracker tracker) {

        super(context, broadcaster, tracker);
    }

    /**
     * Throws InterruptedException if the wait for the pool is interrupted. With no routes, the
     * pool shuts down at once and the method returns normally. If several jobs fail, the exception
     * thrown is whichever one was stored last.
     */
    public static void updateAllData(AppUpdater task) throws InterruptedException, DataFeedException {

        RouteInfo[] routes = BusDataRepository.loadRoutes(task.context);

        // Nine threads run the jobs; with 10 routes, for example, 30 jobs are queued and at most
        // nine run at a time.
        ExecutorService executorService = Executors.newFixedThreadPool(9);
        for (RouteInfo route : routes) {
            executorService
                    .execute(new StopUpdater(route.routeId, route.abbreviation, task));
            executorService.execute(new RouteUpdater(route.abbreviation, task));
            executorService.execute(new TimetableUpdater(route.abbreviation, task));
        }
        // shutdown refuses new submissions but lets the queued jobs run, and awaitTermination then
        // waits for them.
        executorService.shutdown();
        // Runnable jobs keep a DataFeedException on the task; it is thrown once they all finish.
        executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        if (task.failure != null) {
            throw task.failure;
        }
    }

    @Override
    public boolean execute() {

        SharedPreferences storage = this.context.getSharedPreferences("APPSTORAGE",
                                                                      Context.MODE_PRIVATE);

        // Update every other week, on scheduled update days, and at random before that
        boolean shouldUpdate = false;

        // Grab last succesful check
        long last = storage.getLong("route_data_lsc", 0);
        // With no stored time, last is 0 and diff spans the whole epoch offset, so the two-week
        // check below updates on a first run.
        long now = System.currentTimeMillis();
        long diff = now - last;

        // Random number from 1 to 1000
        long rand = new SecureRandom().nextInt(1000) + 1;

        // Milliseconds per second
        long ms = 1000L;

        // Fourteen days is 1,209,600,000 ms; a longer gap updates without looking at the schedule
        // or the random number.
        if (diff > (ms * 14L * 24L * 60L * 60L)) {
            shouldUpdate = true;
            tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "incremental_update").set( "&el", "overtime").setValue(ms).build());
        } else {
            // Check to see if it's in an update range
            boolean inUpdateRange = false;
            // Every entry is checked, so either condition on any one scheduled time is enough.
            for (long base : scheduledUpdateTimes) {
                // Is it within the day starting at the given time?
                if (base < now && now < base + (ms * 24L * 60L * 60L)) {
                    inUpdateRange = true;
                }
                // Has it not been updated yet?
                if (last < base) {
                    inUpdateRange = true;
                }
            }

            // On the scheduled path, an update still waits until six hours (21,600,000 ms) have
            // passed since the last success. Otherwise random tiers apply with rand from 1 to
            // 1000: under three days rand < 4 gives 3 in 1000, under seven days rand < 31 gives 30
            // in 1000, and under fourteen days rand < 91 gives 90 in 1000. For example, a five-day
            // gap updates with rand 20 but not with rand 40. A gap of exactly fourteen days
            // matches no tier and does not update.
            if (inUpdateRange) {
                if (diff > ms * 6L * 60L * 60L) {
                    // Outside of six hours
                    shouldUpdate = true;
                    tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "incremental_update").set( "&el", "updateday").setValue(0L).build());
                }
            } else {
                // Check for 3, 7, and 14 days
                if (diff < ms * 3L * 24L * 60L * 60L) {
                    // Three days
                    if (rand < 4L) {
                        shouldUpdate = true;
                        tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "incremental_update").set( "&el", "rand_less_3_days").setValue(3L).build());
                    }
                } else if (diff < ms * 7L * 24L * 60L * 60L) {
                    // Seven days
                    if (rand < 31L) {
                        shouldUpdate = true;
                        tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "incremental_update").set( "&el", "rand_less_7_days").setValue(30L).build());
                    }
                } else if (diff < ms * 14L * 24L * 60L * 60L) {
                    // Fourteen days
                    if (rand < 91L) {
                        shouldUpdate = true;
                        tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "incremental_update").set( "&el", "rand_less_14_days").setValue(90L).build());
                    }
                }
            }
        }

        if (shouldUpdate) {
            tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "incremental_update").set( "&el", "attempt").setValue(0L).build());
            try {
                updateAllData(this);
                long currentUpdateTime = System.currentTimeMillis();
                SharedPreferences.Editor storageEditor = storage.edit();
                // The previous success time is read before it is overwritten, so the interval
                // between the two successes can be sent as a timing; 0 means there was no earlier
                // success.
                long lastUpdateTime = storage.getLong("route_data_lsc", 0L);
                storageEditor.putLong("route_data_lsc", currentUpdateTime);
                storageEditor.apply();
                if (lastUpdateTime > 0) {
                    tracker.send(new HitBuilders.TimingBuilder()
                                      .set("&utc", "Updater")
                                      .setValue(currentUpdateTime - lastUpdateTime)
                                      .set("&utv", "incremental_update")
                                      .setLabel("last_succesful_update")
                                      .build());
                }
                broadcaster.sendBroadcast(new Intent("org.evvetor.busview.intent.update.complete"));
            } catch (DataFeedException | InterruptedException ex) {
                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "incremental_update").set( "&el", "fail").setValue(0L).build());
                tracker.send(new HitBuilders.ExceptionBuilder().set("&exd", ("Incremental Update Failed: " + ex.getMessage())).setFatal(false).build());
            }
        }
        // Reports whether an update was attempted, not whether it succeeded.
        return shouldUpdate;
    }

    /**
     * Job for one route's stops. A DataFeedException is stored on the shared task because
     * Runnable.run cannot throw checked exceptions, and no broadcast is sent for that route.
     */
    private static final class StopUpdater implements Runnable {

        public final String routeAbbreviation;
        public final AppUpdater task;
        public final long routeId;

        public StopUpdater(long routeId, String routeAbbreviation,
                    AppUpdater task) {

            this.routeId = routeId;
            this.routeAbbreviation = routeAbbreviation;
            this.task = task;
        }

        @Override
        public void run() {

            try {
                // The download is keyed by the route id; the abbreviation appears only
                // in the broadcast.
                BusDataRepository.downloadRouteStops(this.task.context, this.routeId);
                this.task.broadcaster
                        .sendBroadcast(new Intent("org.evvetor.busview.intent.update.stop")
                                          .putExtra("ROUTE_ABBREVIATION",
                                                    this.routeAbbreviation));
            } catch (DataFeedException ex) {
                this.task.failure = ex;
            }


        }
    }

    /**
     * Job that loads one route's XML data by abbreviation and broadcasts update.route; a failure
     * is stored on the task in the same way as in StopUpdater.
     */
    private static final class RouteUpdater implements Runnable {

        public final String routeAbbreviation;
        public final AppUpdater task;

        public RouteUpdater(String routeAbbreviation,
                     AppUpdater task) {

            this.routeAbbreviation = routeAbbreviation;
            this.task = task;
        }

        @Override
        public void run() {

            try {
                BusDataRepository.loadRouteXml(this.task.context, this.routeAbbreviation);
                this.task.broadcaster
                        .sendBroadcast(new Intent("org.evvetor.busview.intent.update.route")
                                          .putExtra("ROUTE_ABBREVIATION",
                                                    this.routeAbbreviation));
            } catch (DataFeedException ex) {
                this.task.failure = ex;
            }
        }
    }

    private static final class TimetableUpdater implements Runnable {

        public final String routeAbbreviation;
        public final AppUpdater task;

        public TimetableUpdater(String routeAbbreviation,
                         AppUpdater task) {

            this.routeAbbreviation = routeAbbreviation;
            this.task = task;
        }

        @Override
        public void run() {
            // Six abbreviations, including the DT and SA shuttles added by AppUpgrader's version 2
            // step, get no timetable fetch and no update.timetable broadcast; for them the job
            // simply ends.
            if (!routeAbbreviation.equals("BL") && !routeAbbreviation.equals("WL") &&
                !routeAbbreviation.equals("RL") && !routeAbbreviation.equals("GL") &&
                !routeAbbreviation.equals("DT") && !routeAbbreviation.equals("SA")) {
                try {
                    // fetchText is keyed by abbreviation, and success broadcasts update.timetable
                    // for that route.
                    BusDataRepository.fetchText(this.task.context, this.routeAbbreviation);
                    this.task.broadcaster
                            .sendBroadcast(new Intent("org.evvetor.busview.intent.update.timetable")
                                              .putExtra("ROUTE_ABBREVIATION",
                                                        this.routeAbbreviation));

                } catch (DataFeedException ex) {
                    this.task.failure = ex;
                }
            }
        }
    }
}
