package org.evvetor.busview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.evvetor.busview.updater.AppUpdaterService;
import org.evvetor.feed.FeedServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4: the updater service asks the update server for the newest version and tells the user. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
  static final long DAY = 86400000L;
  static FeedServer feed;
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  Application app;
  SharedPreferences storage;
  NotificationManager notifications;
  List<Map<String, String>> hits;

  @BeforeClass public static void startFeed() throws Exception {
    feed = FeedServer.start();
  }

  @AfterClass public static void stopFeed() {
    feed.stop();
  }

  // A later start: the route data is loaded, so the service goes on to its checks.
  @Before public void setUp() {
    TestSupport.resetProcessState();
    feed.log.clear();
    feed.useVersionFile(Path.of("stubs/feed/data/version.txt"));
    app = RuntimeEnvironment.getApplication();
    storage = app.getSharedPreferences("APPSTORAGE", 0);
    storage.edit().putBoolean("app_initialized", true).putInt("VERSION", 71).putBoolean("needs_full_load", false)
        .putLong("route_data_lsc", System.currentTimeMillis()).putString("uuid", "4242").commit();
    notifications = app.getSystemService(NotificationManager.class);
    hits = GoogleAnalytics.getInstance(app).hits;
    hits.clear();
  }

  @Test public void newerVersionPostsTheUpdateNotification() {
    long start = System.currentTimeMillis();
    runService();
    assertTrue(feed.log.contains("/cataversion 200"));
    Notification notification = shadowOf(notifications).getNotification(53);
    assertEquals("app_version_updates", notification.getChannelId());
    assertEquals(app.getString(R.string.update_topmsg, "Live departures for every stop and a faster map."),
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent store = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("market://details?id=org.evvetor.busview", store.getDataString());
    assertTrue(storage.getLong("LSC", 0) >= start);
    assertTrue(hits.stream().anyMatch(hit -> "check_app_version".equals(hit.get("&ea")) && "overtime".equals(hit.get("&el"))));
  }

  @Test public void sameVersionPostsNothingButRecordsTheCheck() throws Exception {
    useAnswer("71\nThis is the newest version.\n");
    long last = System.currentTimeMillis() - 5 * DAY;
    storage.edit().putLong("LSC", last).commit();
    runService();
    assertTrue(feed.log.contains("/cataversion 200"));
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    assertTrue(storage.getLong("LSC", 0) > last + 5 * DAY - 60000);
    Map<String, String> timing = hits.stream().filter(hit -> "check_app_version".equals(hit.get("&utv"))).findFirst().get();
    assertTrue(Long.parseLong(timing.get("&utt")) >= 5 * DAY);
  }

  @Test public void malformedReplyChangesNothing() throws Exception {
    long last = System.currentTimeMillis() - 5 * DAY;
    for (String answer : new String[]{"seventy-two\nNew!\n", "", "0\nNo version\n"}) {
      useAnswer(answer);
      storage.edit().putLong("LSC", last).commit();
      feed.log.clear();
      runService();
      assertTrue(feed.log.contains("/cataversion 200"));
      assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
      assertEquals(last, storage.getLong("LSC", 0));
    }
  }

  private void useAnswer(String text) throws Exception {
    Path file = folder.newFile().toPath();
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    feed.useVersionFile(file);
  }

  private void runService() {
    TestSupport.runUpdaterService(new Intent(app, AppUpdaterService.class));
  }
}
