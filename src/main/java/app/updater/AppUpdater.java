package app.updater;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.Tracker;

import org.evvetor.busview.datafeed.ex.DataFeedException;
import org.evvetor.busview.updater.AppUpdaterService;

public abstract class AppUpdater {
  public final Context context;
  public final LocalBroadcastManager broadcaster;
  public final Tracker tracker;
  /**
   * A feed error from one of the update's parallel jobs, thrown once they are all done.
   */
  public volatile DataFeedException failure;
  /**
   * Each broadcast sends a copy of this intent, so a queued one keeps its own extra.
   */
  public final Intent intent = new Intent("org.evvetor.busview.intent.install.upgrade");

  public AppUpdater(Context context, LocalBroadcastManager broadcastManager, Tracker tracker) {
    this.context = context;
    this.broadcaster = broadcastManager;
    this.tracker = tracker;
  }

  /**
   * Stores the state where AppUpdaterService can read it, then broadcasts it; the extra is true
   * only for CRITICAL_UPDATE.
   */
  public void broadcastState(UpdateState state) {
    AppUpdaterService.updateStatus = state;
    intent.putExtra("UPGRADE_IN_PROGRESS", state == UpdateState.CRITICAL_UPDATE);
    broadcaster.sendBroadcast(new Intent(intent));
  }

  /**
   * Runs this step; returns whether it did (or tried) its work.
   */
  public abstract boolean execute();
}
