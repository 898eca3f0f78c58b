/*
 * Shows one route's timetable in a full-screen WebView, with a banner ad area and an up button.
 * onCreate reads the route from the intent, keeps its abbreviation in routeCode, and starts
 * RouteScheduleLoader. The loader either picks a fixed web page for a few codes or loads timetable
 * HTML from BusDataRepository off the main thread, then fills the WebView in onPostExecute. The
 * lifecycle methods forward pause, resume and destroy to the ad view and send view and failure
 * events to Google Analytics.
 */
package org.evvetor.busview.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.bus.Route;
import app.billing.BillingManager;
import app.feed.cache.BusDataRepository;
import app.busview.listeners.TimeTableAdListener;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import app.bus.core.AppHelpers;

import com.google.android.gms.ads.AdView;

import org.evvetor.busview.R;
import org.evvetor.busview.datafeed.ex.DataFeedException;

public class TimeTableViewer extends AppCompatActivity
{
    /**
     * Stays null until it is set through setAdView, so every lifecycle method checks it for null
     * before use.
     */
    public AdView adView;

    public ViewGroup adHolder;
    /**
     * Created in onCreate with a TimeTableAdListener on this activity, then disposed and cleared
     * in onDestroy.
     */
    public BillingManager bannerHelper;

    /**
     * Remote config that supplies the live timetable URL prefix; it must be assigned before a
     * RouteScheduleLoader is constructed, because the loader's field initializer reads it.
     */
    public FirebaseRemoteConfig settings;

    /**
     * Route abbreviation, used as the analytics label and to choose how the schedule is loaded.
     */
    public String  routeCode;
    public WebView webView;

    /**
     * Shared empty argument array for starting the parameterless AsyncTask.
     */
    public static final Void[] NO_PARAMS = new Void[]{};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that it applies to the window and the inflated
        // layout.
        setTheme(R.style.Theme_Busapp);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_webview);
        adHolder = findViewById(R.id.ad_holder);
        settings = ((BusApplication)getApplication()).getRemoteConfig();
        bannerHelper = new BillingManager(this, new TimeTableAdListener(this));

        // The caller must put a parcelable Route under the ROUTE key.
        Route route = getIntent().getParcelableExtra("ROUTE");

        // Get webView
        webView = findViewById(R.id.webview);
        // routeCode is set before the loader is created and before onStart runs, and both of them
        // read it.
        routeCode = route.abbreviation;

        // Load the route's schedule
        new RouteScheduleLoader().execute(NO_PARAMS);
        webView.getSettings().setBuiltInZoomControls(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // route_schedule is a format string whose placeholder receives the route's full name.
        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.route_schedule), route.name));
    }

    @Override public void onDestroy()
    {
        super.onDestroy();

        // Disposing and nulling each helper makes a repeated call harmless and drops the
        // references to the finished activity.
        if (bannerHelper != null)
        {
            bannerHelper.dispose();
            bannerHelper = null;
        }

        if (adView != null)
        {
            adView.destroy();
            adView = null;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action-bar up button just finishes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onPause()
    {
        super.onPause();

        if (adView != null)
        {
            adView.pause();
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        if (adView != null)
        {
            adView.resume();
        }
    }

    @Override public void onStart()
    {
        super.onStart();

        // Pairs with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // Sends one event per start with category timetable, action view, the route code as label
        // and value 0; &ec, &ea and &el are the Analytics event category, action and label
        // parameters.
        HitBuilders.EventBuilder viewHit = new HitBuilders.EventBuilder();
        viewHit.set("&ec", "timetable");
        viewHit.set("&ea", "view");
        viewHit.set("&el", routeCode);
        viewHit.setValue(0L);
        AppHelpers.getTracker(getApplication()).send(viewHit.build());
    }

    @Override public void onStop()
    {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Loads the schedule off the main thread and stores the outcome in fallbackUrl or html;
     * onPostExecute then shows whichever one is set, preferring html.
     */
    private class RouteScheduleLoader extends AsyncTask<Void, Void, Void>
    {
        /**
         * Field initializers run on the thread that constructs the task, which is the main thread
         * in onCreate, so remote config is read there and not in the background.
         */
        public final String liveUrlPrefix = getLiveUrlPrefix(TimeTableViewer.this);
        public final String campusScheduleUrl =
                liveUrlPrefix + "/ServiceSchedules/CATABUS/CampusService/Schedule/Web/";
        public String fallbackUrl;
        public String html;

        @Override public Void doInBackground(Void... voids)
        {
            Tracker tracker = AppHelpers.getTracker(TimeTableViewer.this);
            // Campus loop codes and game-day shuttle codes map to fixed web pages, and every other
            // code loads timetable HTML from the repository.
            switch (getRouteCode(TimeTableViewer.this))
            {
                case "BL":
                case "WL":
                case "RL":
                case "GL":
                    fallbackUrl = "https://catabus.com/route-page/campus-service-schedule/";
                    break;
                case "SA":
                case "DT":
                    fallbackUrl = "https://catabus.com/game-day-football-shuttle-schedule/";
                    break;
                default:
                    try
                    {
                        html =
                                BusDataRepository.loadTimetable(getApplicationContext(),
                                        getRouteCode(TimeTableViewer.this));
                    }
                    catch (DataFeedException e)
                    {
                        // A feed failure is reported as a non-fatal exception whose description
                        // carries the route code and the message; html stays null, so the error
                        // page below gets built.
                        HitBuilders.ExceptionBuilder event = new HitBuilders.ExceptionBuilder();

                        event.set("&exd", "TT Fail " + getRouteCode(TimeTableViewer.this)
                                + ": " + e.getMessage());
                        event.setFatal(false);
                        tracker.send(event.build());
                    }
            }

            // Reached only on the repository path, when loading threw or returned null, because
            // the fixed-page codes always set fallbackUrl.
            if (fallbackUrl == null && html == null)
            {
                // Everything failed, put up an error message
                HitBuilders.EventBuilder hit = new HitBuilders.EventBuilder();
                hit.set("&ec", "timetable");
                hit.set("&ea", "failload");
                hit.set("&el", getRouteCode(TimeTableViewer.this));
                hit.setValue(0L);
                tracker.send(hit.build());
                // The support link's subject names the failing route, with spaces encoded as %20.
                String mailLink =
                        "<a href=\"mailto:support@transit.example?subject=Failed%20to%20Load%20Schedule%20for%20Route%20"
                        + getRouteCode(TimeTableViewer.this) + "\">support@transit.example</a>";
                // timetable_failed_to_load is a format string that takes the mailto link as its
                // argument.
                html = String.format(getResources().getString(R.string.timetable_failed_to_load),
                        mailLink);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid)
        {
            // html wins when it is set; on the repository path it holds either the timetable or
            // the error message.
            if (html != null)
            {
                // The base URL lets relative links in the HTML resolve: for route code N it is the
                // prefix, then the CommunityService path, then N%20Route/. A null MIME type is
                // treated as text/html.
                getWebView(TimeTableViewer.this).loadDataWithBaseURL(
                        liveUrlPrefix + "/ServiceSchedules/CATABUS/CommunityService/" +
                                getRouteCode(TimeTableViewer.this) + "%20Route/",
                        html, null, "utf-8", null);
            }

            else if (fallbackUrl != null)
            {
                // Fixed-page codes load the external schedule page directly.
                getWebView(TimeTableViewer.this).loadUrl(fallbackUrl);
            }
        }
    }

    /**
     * These static accessors expose the activity's fields to the inner task and to other code that
     * holds only the activity.
     */
    public static WebView getWebView(TimeTableViewer activity) {return activity.webView;}

    public static String getRouteCode(TimeTableViewer activity) {return activity.routeCode;}

    public static String getLiveUrlPrefix(TimeTableViewer activity)
    {
        // Depends on settings having been assigned in onCreate.
        return activity.settings.getString("timetable_live_url_prefix");
    }

    public static ViewGroup getAdHolder(TimeTableViewer activity) {return activity.adHolder;}

    /**
     * Stores the view so the lifecycle methods can pause, resume and destroy it, and returns that
     * same view to the caller.
     */
    public static AdView setAdView(TimeTableViewer activity, AdView adView)
    {
        activity.adView = adView;
        return adView;
    }

    public static AdView getAdView(TimeTableViewer activity) {return activity.adView;}
}
