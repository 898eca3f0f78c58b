/*
 * Decides whether to query a remote version file, using a random draw weighted by how long ago the
 * last successful check was, then reads a version code and a message from it. A parsed reply
 * updates the stored check time and, when its code exceeds 71, posts a notification that opens the
 * store listing. The constructor registers the notification channel that the builder later names,
 * and execute simply runs checkForUpdate.
 */
package app.updater.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import app.updater.AppUpdater;
import app.updater.remote.VersionFetcher;
import app.updater.remote.VersionInfo;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.TimingBuilder;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import org.evvetor.busview.R;

public class ServiceAppUpdater extends AppUpdater {
  public final Service service;

  public ServiceAppUpdater(Context context, LocalBroadcastManager broadcastManager, Tracker tracker, Service service) {
    super(context, broadcastManager, tracker);

    this.service = service;

    // Channels exist only from Android O; on those versions the id must match the one given to the
    // builder, or the notification is not shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      final CharSequence name = context.getString(R.string.update_channel_name);
      final String description = context.getString(R.string.update_channel_description);
      NotificationChannel channel = new NotificationChannel("app_version_updates", name, NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(description);
      nm.createNotificationChannel(channel);
    }
  }

  @Override
  public boolean execute() {
    // True means a check was attempted, whatever its outcome; false means the draw or the user
    // setting skipped it.
    return checkForUpdate();
  }

  public boolean checkForUpdate() {
    boolean updateCheckRequired = false;
    SharedPreferences preferences = context.getSharedPreferences("APPSTORAGE", Context.MODE_PRIVATE);
    // With no stored value this is 0, so timeDiff equals the current epoch time, far past four
    // days, and a first run always checks.
    long lastSuccessfulCheck = preferences.getLong("LSC", 0);

    long currentTimeMillis = System.currentTimeMillis();

    SharedPreferences userPreferences = context.getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
    // When the user turns this off, updateCheckRequired stays false and the method returns before
    // any network access.
    if (userPreferences.getBoolean("check_for_updates", true)) {
      long timeDiff = currentTimeMillis - lastSuccessfulCheck;
      // One day in milliseconds is 86,400,000; because threshold is a long, the multiples below
      // cannot overflow.
      long threshold = 24 * 60 * 60 * 1000;

      EventBuilder SEventBuilder = new EventBuilder();
      SEventBuilder.set("&ec", "Updater");
      SEventBuilder.set("&ea", "check_app_version");

      // Past four days a check is forced with no random draw.
      if (timeDiff > threshold * 4) {
        SEventBuilder.set("&el", "overtime");
        SEventBuilder.setValue(1000);
        tracker.send(SEventBuilder.build());
        updateCheckRequired = true;
      } else {
        SecureRandom random = new SecureRandom();
        // perc is uniform over 1..1000, so "perc < N" passes N-1 of the 1000 values. For example,
        // a last check 30 hours ago gives timeDiff 108,000,000, which lands in the under-two-days
        // branch and checks with 20/1000 odds. A negative timeDiff, from a clock set back, falls
        // into the first branch.
        int perc = random.nextInt(1000) + 1;
        if (timeDiff < threshold) {
          if (perc < 6) {
            SEventBuilder.set("&el", "rand_less_1_day"); //5/1000
            SEventBuilder.setValue(5);
            tracker.send(SEventBuilder.build());
            updateCheckRequired = true;
          }
        } else if (timeDiff < threshold * 2) {
          if (perc < 21) {
            SEventBuilder.set("&el", "rand_less_2_days"); //20/1000
            SEventBuilder.setValue(20);
            tracker.send(SEventBuilder.build());
            updateCheckRequired = true;
          }
        } else if (timeDiff < threshold * 3) {
          if (perc < 36) {
            SEventBuilder.set("&el", "rand_less_3_days"); //35/1000
            SEventBuilder.setValue(35);
            tracker.send(SEventBuilder.build());
            updateCheckRequired = true;
          }
        } else if (timeDiff < threshold * 4) {
          if (perc < 41) {
            SEventBuilder.set("&el", "rand_less_4_days"); //40/1000
            SEventBuilder.setValue(40);
            tracker.send(SEventBuilder.build());
            updateCheckRequired = true;
          }
        }
      }
    }

    if (!updateCheckRequired) {
      return false;
    }

    // Null when no id has been stored; the request URL then uses the fetcher's uuid, not this
    // local value.
    String uuid = preferences.getString("uuid", null);

    VersionFetcher fetcher = new VersionFetcher(context, uuid, service);

    VersionInfo version = null;
    BufferedReader reader = null;
    InputStream stream = null;
    try {
      // The current timestamp makes each request URL differ.
      stream = fetcher.openStream("https://updates.example/cataversion?v=71&u="
          + fetcher.uuid + "&ts=" + System.currentTimeMillis());
      reader = new BufferedReader(new InputStreamReader(stream));
      String versionMessage = null;
      int lineIndex = 0;
      int versionCode = -1;
      String line;
      // first line: version code, second line: message
      while ((line = reader.readLine()) != null && lineIndex < 2) {
        if (lineIndex == 0) {
          // A non-numeric first line throws NumberFormatException, caught below, which leaves
          // version null.
          versionCode = Integer.valueOf(line);
        }
        if (lineIndex == 1) {
          versionMessage = line;
        }
        lineIndex++;
      }
      // An empty reply keeps the -1 default, and zero or negative codes are also rejected, so no
      // VersionInfo is built.
      if (versionCode > 0) {
        version = new VersionInfo(versionCode, versionMessage);
      }
    } catch (NumberFormatException e) {
      // malformed version code: no result
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Closing the reader also closes the stream it wraps; any errors from either close are
      // ignored.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        }
      }
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
    }

    // Only a parsed reply moves the stored time forward, so after failed fetches timeDiff keeps
    // growing until the four-day branch forces checks.
    if (version != null) {
      currentTimeMillis = System.currentTimeMillis();
      // The previous value is read before it is overwritten so the interval since the last success
      // can be reported; it is skipped when 0, that is on the first success.
      long lastTs = preferences.getLong("LSC", 0);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putLong("LSC", currentTimeMillis);
      editor.apply();

      if (lastTs > 0) {
        TimingBuilder stime = new TimingBuilder();
        stime.set("&utc", "Updater");
        stime.setValue(currentTimeMillis - lastTs);
        stime.set("&utv", "check_app_version");
        stime.setLabel("last_succesful_update");

        tracker.send(stime.build());
      }

      // The reply must report a version code above the same value sent in the query.
      if (version.version > 71) {
        final Resources resources = context.getResources();
        // The server's message line is inserted into the localized format string and may be null.
        final String message = resources.getString(R.string.update_topmsg, version.message);

        Intent intent = new Intent();
        intent.setData(Uri.parse("market://details?id=org.evvetor.busview"));
        intent.setAction(Intent.ACTION_VIEW);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "app_version_updates");
        builder.setContentTitle(resources.getText(R.string.update_title));
        builder.setContentText(message);
        builder.setTicker(message);
        builder.setSmallIcon(R.drawable.icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        // Tapping the notification fires this view intent for the store page; auto-cancel removes
        // the notification on tap.
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0));
        builder.setDefaults(Notification.DEFAULT_ALL);
        // sound and lights; the lights default also sets FLAG_SHOW_LIGHTS
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        // The fixed id makes a later notice replace an earlier one, and setOnlyAlertOnce keeps
        // that replacement from alerting again.
        notificationManager.notify(53, builder.build());
      }
    }

    // Reached after any attempted fetch, including a failed or unparsed one.
    return true;
  }
}
