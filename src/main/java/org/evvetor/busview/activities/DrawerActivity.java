/*
 * Shows the bus map beside a navigation drawer of routes and route groups, and sends selections
 * through one stream, eventBus.selections, of RouteSelection events. onCreate posts the saved
 * selection first and hands the same repository to the MapController; the drawer callbacks, the
 * settings result and a granted permission each post a new selection. onResume subscribes a
 * subtitle consumer to that stream and onPause clears it; onPause also stops the map's refresh
 * task and location updates and writes the current title, icon and route ids to preferences.
 * onDestroy completes the stream and releases the ad banner, billing manager, map disposables and
 * icon cache.
 */
package org.evvetor.busview.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.bus.core.AppHelpers;

import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import app.bus.Route;
import app.bus.RouteGroup;
import app.bus.RouteSelection;
import app.bus.core.ServiceLauncher;
import app.bus.map.AppSettings;
import app.bus.map.LocationTracker;
import app.bus.map.MapController;
import app.bus.map.MarkerIconCache;
import app.billing.BillingManager;
import app.bus.core.billing.helper.BillingHelper;
import app.busview.listeners.ConsentUpdateListener;
import app.busview.listeners.DrawerAdListener;
import app.busview.listeners.DrawerSubtitleConsumer;
import app.busview.listeners.DrawerToggleListener;
import app.busview.listeners.ItemValueMapper;
import app.provider.StopRepository;

import org.evvetor.busview.R;
import org.evvetor.busview.fragments.DrawerListFragment;
import org.evvetor.busview.updater.AppUpdaterService;

/**
 * Activity showing the bus map with a drawer listing routes and route groups.
 */
public class DrawerActivity extends AppCompatActivity implements DrawerListFragment.RouteListener, DrawerListFragment.RouteGroupListener {

    /**
     * These static accessors return the named field of the given activity as it stands, so each
     * returns null until onCreate assigns it.
     */
    public static ViewGroup getAdHolder(DrawerActivity activity) {
        return activity.adHolder;
    }
    public static MapController getMapController(DrawerActivity activity) {
        return activity.mapController;
    }

    /**
     * The selections subject in this repository carries every RouteSelection; the repository is
     * handed to the MapController and subscribed in onResume, so it must exist before either.
     */
    public StopRepository eventBus;
    public ActionBarDrawerToggle drawerToggle;
    public Toolbar mainToolbar, drawerToolbar;
    public DrawerLayout drawerLayout;
    public MapController mapController;
    public Tracker tracker;
    public BillingManager adLoader;
    public MarkerIconCache cache;
    public ViewGroup adHolder;
    /**
     * Holds only the subtitle subscription made in onResume; onPause clears it so repeated resumes
     * do not stack subscribers.
     */
    public CompositeDisposable subscriptions;
    public View leftDrawer;
    /**
     * Reassigned from AppSettings.getInstance after the settings screen or a permission grant; its
     * title, icon and stops are what onPause saves.
     */
    public AppSettings busInfo;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 15 is the one onOptionsItemSelected uses for AppPreferenceActivity and 16 the one
        // for PremiumStatusActivity; other codes are ignored.
        if (requestCode == 15) {
            //if the settings were changed, assume that the title will need to be updated
            busInfo = AppSettings.getInstance(this);
            // The last argument is the route-group slot; passing null makes the selection describe
            // the saved routes rather than a group.
            RouteSelection s = new RouteSelection(busInfo.title, busInfo.iconAbbrev, busInfo.iconColor, busInfo.stops, null);
            eventBus.selections.onNext(s);
        }
        else if (requestCode == 16) {
            //refresh the purchase state after returning from the premium status screen
            if (adLoader != null) {
                // adLoader is nulled in onDestroy and the helper may also be missing, so both are
                // checked before refreshing.
                BillingHelper helper = adLoader.helper;
                if (helper != null) helper.refresh();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the activity
        // handle back normally.
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The toggle refreshes its indicator and syncs it so it matches the new configuration.
        drawerToggle.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views inflated by setContentView use it.
        setTheme(R.style.Theme_Busapp_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);

        tracker = AppHelpers.getTracker(DrawerActivity.this.getApplication());
        adHolder = (ViewGroup) findViewById(R.id.ad_holder);
        ConsentInformation.getInstance(getApplicationContext()).requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentUpdateListener(DrawerActivity.this));
        // The billing manager reports to a listener holding this activity; onDestroy disposes it
        // and nulls the field.
        adLoader = new BillingManager(DrawerActivity.this, new DrawerAdListener(DrawerActivity.this));
        // The repository is created before the initial selection is posted and before the
        // MapController receives it.
        eventBus = new StopRepository(this);
        subscriptions = new CompositeDisposable();

        //Toolbars
        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        drawerToolbar = (Toolbar) findViewById(R.id.drawer_toolbar);

        setSupportActionBar(mainToolbar);
        drawerToolbar.setTitle(R.string.app_name);
        drawerToolbar.inflateMenu(R.menu.drawer_open_options);

        FragmentManager fragmentManager = getSupportFragmentManager();
        SupportMapFragment mapFrag = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        AdView adView = (AdView) findViewById(R.id.adView);
        cache = MarkerIconCache.getInstance(this);
        // busInfo must be loaded before the initial selection and the MapController, since both
        // use its stops.
        busInfo = AppSettings.getInstance(this);

        //post the saved selection as the initial event
        RouteSelection initialEvent = new RouteSelection(
                busInfo.title,
                busInfo.iconAbbrev,
                busInfo.iconColor,
                busInfo.stops,
                null
        );
        // Posting the saved selection first means a fresh start shows the routes kept by the last
        // onPause.
        eventBus.selections.onNext(initialEvent);

        DrawerListFragment routeListFragment = (DrawerListFragment) fragmentManager.findFragmentById(R.id.route_list_frag);
        // Both callbacks post a selection and close the drawer.
        routeListFragment.setRouteListener(this);
        routeListFragment.setRouteGroupListener(this);

        // Clicks on the drawer toolbar's own menu go to the route list fragment, not to
        // onOptionsItemSelected.
        drawerToolbar.setOnMenuItemClickListener(routeListFragment);

        mapController = new MapController(this, mapFrag, adView, busInfo.stops, tracker, eventBus);

        //the navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        // These calls must come after setSupportActionBar(mainToolbar), which sets that toolbar as
        // the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Registering the toggle on the layout lets it receive open and close events; onPostCreate
        // and onConfigurationChanged keep its indicator in sync.
        drawerToggle = new DrawerToggleListener(this, this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        // Both menus are inflated into one options menu, so items from either reach
        // onOptionsItemSelected.
        menuInflater.inflate(R.menu.standard_options, menu);
        menuInflater.inflate(R.menu.mapviewer_options, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adLoader != null) {
            adLoader.dispose();
            adLoader = null;
        }
        //complete the selection stream and notify its subscribers
        eventBus.selections.onComplete();
        //dispose the mapController
        AdView adBanner = mapController.adView;
        // The banner is held by the MapController and may be null, so it is checked before being
        // destroyed.
        if (adBanner != null) {
            adBanner.destroy();
        }
        mapController.disposables.dispose();
        //and clear the marker icon cache
        cache.clear();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        cache.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first claim on the home button, then the map controller; only
        // items neither handles reach the switch.
        if (drawerToggle.onOptionsItemSelected(item)) return true;

        //let the map deal with its options
        if (mapController.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                return true;

            case R.id.help:
                startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                return true;

            case R.id.remove_ads:
                // Results from these two screens return to onActivityResult under codes 16 and 15.
                startActivityForResult(new Intent(getApplicationContext(), PremiumStatusActivity.class), 16);
                return true;

            case R.id.settings:
                startActivityForResult(new Intent(getApplicationContext(), AppPreferenceActivity.class), 15);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing here pairs with the new subscription that onResume adds each time.
        subscriptions.clear();

        //pause the map updates
        mapController.paused = true;
        // Removing the posted refresh task stops map refreshes until onResume posts it again.
        mapController.handler.removeCallbacks(mapController.refreshTask);
        LocationTracker locationTracker = mapController.locationTracker;
        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }
        AdView adBanner = mapController.adView;
        if (adBanner != null) {
            adBanner.pause();
        }

        //save off the active bus stops so they can be retained after restarting
        AppSettings settings = busInfo; //save the current state
        Route[] stops = settings.stops;

        // Nothing is written when no stops are set, so the previously saved title, icon and routes
        // stay as they were.
        if (stops != null && stops.length > 0) {

            SharedPreferences.Editor editor = settings.prefs.edit();
            StringBuilder stops_list = new StringBuilder();
            editor.putString("title", settings.title);
            editor.putInt("iconColor", settings.iconColor);
            editor.putString("iconAbbrev", settings.iconAbbrev);

            // Ids are joined with commas and no trailing separator: stops with ids 4, 9 and 21
            // give "4,9,21".
            stops_list.append(settings.stops[0].getId());
            for (int i = 1; i < settings.stops.length; i++) {
                stops_list.append(",")
                        .append(settings.stops[i].getId());
            }

            editor.putString("routes", stops_list.toString());
            editor.apply();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // A grant needs exactly one result equal to PERMISSION_GRANTED; an empty array or a denial
        // takes the else branch.
        if (requestCode == 17) {
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //reload the settings and post the current selection again
                busInfo = AppSettings.getInstance(this);
                RouteSelection s = new RouteSelection(busInfo.title, busInfo.iconAbbrev, busInfo.iconColor, busInfo.stops, null);
                eventBus.selections.onNext(s);
            }
            else {
                //turn the show-location preference off
                SharedPreferences.Editor e = this.mapController.prefs.edit();
                e.putBoolean("show_location_preference", false);
                e.apply();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // A non-zero status means Google Play services are unavailable; the error dialog is shown
        // and the map is not resumed.
        if (status != 0) {
            GoogleApiAvailability.getInstance().getErrorDialog((Activity)this, status, 1972, (DialogInterface.OnCancelListener) null).show();
        }
        else {
            //resume the map updates
            mapController.paused = false;
            mapController.handler.post(mapController.refreshTask);
            LocationTracker locationTracker = mapController.locationTracker;
            if (locationTracker != null) {
                // Reconnecting the location client is the counterpart of stopUpdates in onPause.
                locationTracker.locationClient.connect();
            }
            AdView adBanner = mapController.adView;
            if (adBanner != null) {
                adBanner.resume();
            }
        }
        // ItemValueMapper maps each selection; startWith emits "CATA+" first, so the consumer
        // receives a value before any new selection arrives.
        Observable<Object> nowMapping = eventBus.selections.map(new ItemValueMapper(DrawerActivity.this))
                .startWith("CATA+");
        // observeOn delivers to the consumer on the main thread whatever thread posts a selection.
        subscriptions.add(
                nowMapping
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DrawerSubtitleConsumer(DrawerActivity.this))
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        //Intent to start the service
        Intent serviceIntent = new Intent(this, AppUpdaterService.class);
        //start the app updating service
        ServiceLauncher.start(this, serviceIntent);
        // The updater service is started on every onStart, then the visit is reported to
        // Analytics; onStop reports its end.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onTrimMemory(int level) {

        String message = "onTrimMemory (level: " + level + ")";

        super.onTrimMemory(level);
        // At TRIM_MEMORY_MODERATE or above the cache is emptied; from TRIM_MEMORY_BACKGROUND up to
        // just below that both caches are trimmed to size 2; lower levels keep them.
        if(level >= TRIM_MEMORY_MODERATE) {
            cache.clear();
        }
        else if(level >= TRIM_MEMORY_BACKGROUND) {
            //shrink the caches
            cache.markerCache.trimToSize(2);
            cache.drawableCache.trimToSize(2);
        }
    }

    @Override
    public void onRouteSelected(Route route) {

        //post the selected route
        RouteSelection selection = new RouteSelection(route.name, route.abbreviation, route.color, route);
        // A single route is posted with its own name, abbreviation and colour, then the drawer
        // closes.
        eventBus.selections.onNext(selection);
        drawerLayout.closeDrawer(leftDrawer);
    }

    /**
     * Called when the drawer opens or closes: the options menu and the toggle's indicator follow
     * the drawer.
     */
    public void syncDrawerState() {
        // invalidateOptionsMenu makes the options menu be rebuilt so it matches the drawer state.
        invalidateOptionsMenu();
        drawerToggle.syncState();
    }

    @Override
    public void onRouteGroupSelected(RouteGroup g) {
        // A group selection has no abbreviation or route, uses black, and carries the group in the
        // last slot.
        RouteSelection selection = new RouteSelection(g.name, null, Color.BLACK, null, g);
        eventBus.selections.onNext(selection);
        drawerLayout.closeDrawer(leftDrawer);
    }
}
