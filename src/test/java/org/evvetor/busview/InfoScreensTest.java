/*
 * Checks the secondary screens under Robolectric: the about list and what its two rows open, the
 * about page's WebView and its menu, the config details rows, the help page, the settings
 * switches, and the up arrow on each screen. Each test first calls TestSupport.resetProcessState.
 * Started activities are read back from Robolectric's shadow instead of being launched, so a test
 * sees which class each tap would open.
 */
package org.evvetor.busview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.evvetor.busview.activities.AboutActivity;
import org.evvetor.busview.activities.AboutHtmlActivity;
import org.evvetor.busview.activities.AppPreferenceActivity;
import org.evvetor.busview.activities.ConfigDetailsActivity;
import org.evvetor.busview.activities.HelpActivity;
import org.evvetor.busview.fragments.UserPreferencesFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

  @Before
  public void setUp() {
    TestSupport.resetProcessState();
  }

  /**
   * Reads a whole bundled asset as UTF-8 text; the stream is closed even when reading fails.
   */
  private static String asset(Activity activity, String name) throws Exception {
    try (InputStream in = activity.getAssets().open(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static ListView list(androidx.appcompat.app.AppCompatActivity activity) {
    // Expects the screen's ListFragment in R.id.main; any other fragment there throws
    // ClassCastException.
    return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main)).getListView();
  }

  private static String started(Activity activity) {
    // Each call takes the next intent off the shadow's queue, so calls must match the starts in
    // order.
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void aboutListOpensTheAboutPageAndTheLicences() {
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    ListView rows = list(about);
    // Two rows: the about page at 0 and the licences at 1.
    assertEquals(2, rows.getAdapter().getCount());
    assertEquals(about.getString(R.string.about_this_app), rows.getAdapter().getItem(0));
    shadowOf(rows).performItemClick(0);
    assertEquals(AboutHtmlActivity.class.getName(), started(about));
    shadowOf(rows).performItemClick(1);
    assertEquals(OssLicensesMenuActivity.class.getName(), started(about));
  }

  @Test
  public void aboutPageShowsTheVersionAndItsMenuOpensConfigDetails() throws Exception {
    AboutHtmlActivity page = Robolectric.buildActivity(AboutHtmlActivity.class).setup().get();
    WebView view = page.findViewById(R.id.webview);
    ShadowWebView web = shadowOf(view);
    assertEquals("file:///android_asset/about.html", web.getLastLoadedUrl());
    assertTrue(view.getSettings().getJavaScriptEnabled());
    // The JavaScript interface named versionInfo must print as the app's version, and the page
    // must read it through String(versionInfo).
    assertEquals("1.3.30", String.valueOf(web.getJavascriptInterface("versionInfo")));
    assertTrue(asset(page, "about.html").contains("String(versionInfo)"));

    shadowOf(page).clickMenuItem(R.id.config_details);
    assertEquals(ConfigDetailsActivity.class.getName(), started(page));
  }

  @Test
  public void configDetailsListsRemoteConfigConsentAndVersion() {
    ConfigDetailsActivity config = Robolectric.buildActivity(ConfigDetailsActivity.class).setup().get();
    ListView rows = list(config);
    ListAdapter adapter = rows.getAdapter();
    // Nine rows in all; only positions 1, 2, 4, 5, 6 and 7 are checked.
    assertEquals(9, adapter.getCount());
    String[][] expected = {
        {"realtime_url", "https realtime.transit.example"},
        {"timetable_url", "https timetables.transit.example"},
        {"use_app_socket_timeouts", "true"},
        {"vehicle_reload_time", "15000"},
        {"GDPR", "EEAorUnknown: true, Personalized Ads Consent: UNKNOWN"},
        {"App Version / Code", "1.3.30 / 71"}};
    // positions[i] is matched with expected[i]; e.g. i = 3 checks that row 5 reads
    // vehicle_reload_time and 15000.
    int[] positions = {1, 2, 4, 5, 6, 7};
    for (int i = 0; i < positions.length; i++) {
      View row = adapter.getView(positions[i], null, rows);
      assertEquals(expected[i][0], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
      assertEquals(expected[i][1], ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
  }

  @Test
  public void helpShowsTheBundledHelpPage() throws Exception {
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    assertEquals("file:///android_asset/help.html",
        shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
    assertTrue(asset(help, "help.html").contains("Bus View"));
  }

  private static UserPreferencesFragment settings(AppPreferenceActivity activity) {
    return (UserPreferencesFragment) activity.getFragmentManager().findFragmentById(R.id.user_preferences_fragment);
  }

  @Test
  public void settingsToggleIsStoredAndRecorded() {
    AppPreferenceActivity activity = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
    // Hits sent while the screen opened are cleared, so hits.get(0) is the toggle's own event.
    GoogleAnalytics.getInstance(activity).hits.clear();
    UserPreferencesFragment fragment = settings(activity);
    SwitchPreference stops = (SwitchPreference) fragment.findPreference("route_show_stops_preference");
    assertTrue(stops.isChecked());
    // The stops switch starts on, so one click turns it off.
    stops.performClick(fragment.getPreferenceScreen());

    SharedPreferences prefs = activity.getSharedPreferences("USERPREFS", 0);
    // The default passed is true, so false proves that a value was written.
    assertFalse(prefs.getBoolean("route_show_stops_preference", true));
    Map<String, String> hit = GoogleAnalytics.getInstance(activity).hits.get(0);
    assertEquals("option_toggle", hit.get("&ea"));
    assertEquals("route_show_stops_preference", hit.get("&el"));
    // The event value is 0 because the new state is off; the action and label name the toggle and
    // its key.
    assertEquals("0", hit.get("&ev"));
  }

  @Test
  public void locationDenialTurnsTheSwitchOff() {
    AppPreferenceActivity activity = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
    UserPreferencesFragment fragment = settings(activity);
    SwitchPreference location = (SwitchPreference) fragment.findPreference("show_location_preference");
    // Clicking turns the switch on before any permission answer arrives.
    location.performClick(fragment.getPreferenceScreen());
    assertTrue(location.isChecked());
    // A denial for fine location must undo both the switch and the stored value.
    fragment.onRequestPermissionsResult(17, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertFalse(location.isChecked());
    assertFalse(activity.getSharedPreferences("USERPREFS", 0).getBoolean("show_location_preference", true));
  }

  @Test
  public void upArrowClosesEachScreen() {
    Class<?>[] screens = {AboutActivity.class, AboutHtmlActivity.class, ConfigDetailsActivity.class,
        HelpActivity.class, AppPreferenceActivity.class};
    for (Class<?> screen : screens) {
      @SuppressWarnings("unchecked")
      Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
      assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
      // The class name is the assertion message, so a failure names the screen.
      assertTrue(screen.getSimpleName(), activity.isFinishing());
    }
  }
}
