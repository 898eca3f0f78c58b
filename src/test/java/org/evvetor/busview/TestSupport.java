package org.evvetor.busview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.bus.map.AppSettings;
import app.bus.map.MarkerIconCache;
import app.feed.cache.BusDataRepository;
import app.net.db.DatabaseHelper;
import app.updater.UpdateState;

import java.util.function.BooleanSupplier;

import org.evvetor.busview.updater.AppUpdaterService;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Shared test steps: waiting on the main looper and clearing the app's process-wide state. */
public final class TestSupport {

  /** Idles the main looper until the condition holds, failing after ten seconds. */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    // The ten-second limit is measured on the wall clock, not on Robolectric's clock.
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      // Idling before the check means pending work runs even when the condition already holds.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
      // The short sleep gives background threads time to post their results.
      Thread.sleep(10);
    }
  }

  /** Runs the updater service for the intent until its worker is done, then idles the main looper. */
  public static void runUpdaterService(Intent intent) {
    AppUpdaterService service = Robolectric.buildService(AppUpdaterService.class, intent).create().startCommand(0, 1).get();
    // The service's worker runs on its own looper, read here by its field name; idling it runs the
    // queued start.
    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    // Then anything the worker posted to the main thread is delivered.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Robolectric keeps static fields from one test to the next while each test gets a new
   * application and files: the app's singletons are dropped here.
   */
  public static void resetProcessState() {
    // A nulled instance is created again against this test's application and files.
    DatabaseHelper.instance = null;
    AppSettings.instance = null;
    MarkerIconCache.instance = null;
    BusDataRepository.remoteConfig = null;
    BusDataRepository.analytics = null;
    AppUpdaterService.updateStatus = UpdateState.NOT_UPDATING;
  }
}
