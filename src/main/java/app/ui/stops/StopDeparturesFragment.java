/*
 * Lists upcoming departures for one stop. The stop comes from the "stop" argument in onCreate.
 * onActivityCreated installs a DepartureAdapter and starts a DeparturesLoader, which fetches trips
 * off the main thread through BusDataRepository and returns null on a feed error. onLoadFinished
 * fills the adapter or sets an empty text that tells "no departures" apart from a connection
 * error, and tapping a row resolves the route from the trip's note and hands it to the activity.
 */
package app.ui.stops;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.busview.route.provider.RouteContract;
import app.feed.cache.BusDataRepository;
import app.model.ScheduledTrip;
import app.model.Waypoint;

import java.text.DateFormat;

import org.evvetor.busview.R;
import org.evvetor.busview.datafeed.ex.DataFeedException;
import org.evvetor.busview.fragments.DrawerListFragment;

public class StopDeparturesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ScheduledTrip[]> {
    
    public DepartureAdapter adapter;
    public Waypoint stop;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // stop stays null when there are no arguments, and the loader reads stop.stopId, so a stop
        // argument is required before loading starts.
        this.stop = (args != null) ? args.getParcelable("stop") : null;
    }
    
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // This loading text shows until the first result either adds rows or replaces it with
        // another message.
        super.setEmptyText((CharSequence) getString(R.string.loading_stop_departures));
        super.getListView().setDividerHeight(0);
        this.adapter = new DepartureAdapter(this.getActivity());
        super.setListAdapter(this.adapter);
        // Loader id 15003 ties this fragment to its DeparturesLoader, and initLoader reuses an
        // existing loader with this id instead of creating a new one.
        LoaderManager.getInstance(this).initLoader(15003, null, this);
    }
    
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Rows are ScheduledTrip objects whose note is the abbreviation shown in the row badge and
        // used here to look up the route.
        ScheduledTrip item = (ScheduledTrip) listView.getItemAtPosition(position);
        // Only activities that implement RouteListener get the selection; otherwise the tap does
        // nothing. A hosting DialogFragment is dismissed first, with state loss allowed so the
        // dismissal cannot fail after state has been saved.
        if (this.getActivity() instanceof DrawerListFragment.RouteListener) {
            Fragment parent = super.getParentFragment();
            if (parent instanceof DialogFragment)
                ((DialogFragment) parent).dismissAllowingStateLoss();
            ((DrawerListFragment.RouteListener) this.getActivity()).onRouteSelected(RouteContract.Routes.getRouteByAbbreviation(this.getActivity().getContentResolver(), item.note));
        }
    }
    
    @Override
    public Loader<ScheduledTrip[]> onCreateLoader(int id, Bundle args) {
        return new DeparturesLoader(this.getActivity(), this.stop);
    }

    @Override
    public void onLoadFinished(Loader<ScheduledTrip[]> loader, ScheduledTrip[] departures) {
        // null means the load failed and an empty array means the stop has no departures. On null
        // the adapter is not cleared, so rows from an earlier load stay visible and the error text
        // only appears when the list is empty.
        if (departures != null) {
            this.adapter.clear();
            if (departures.length > 0)
                this.adapter.addAll(departures);
            else
                super.setEmptyText((CharSequence) getString(R.string.no_departures_for_stop));
        } else
            super.setEmptyText((CharSequence) getString(R.string.connection_error_departures));
    }

    @Override
    public void onLoaderReset(Loader<ScheduledTrip[]> loader) {
        // Drops the rows once the loader's data is no longer valid.
        this.adapter.clear();
    }
    
    /**
     * Loads once per loader instance. loadState moves from 0 to 1 on the first start, so later
     * onStartLoading calls do not call forceLoad again.
     */
    public static class DeparturesLoader extends AsyncTaskLoader<ScheduledTrip[]> {
        
        public final Waypoint stop;
        public int loadState;
        
        public DeparturesLoader(Context context, Waypoint stop) {
            super(context);
            this.stop = stop;
        }

        @Override
        public void onStartLoading() {
            if (this.loadState == 0) {
                this.forceLoad();
                this.loadState = 1;
            }
        }

        @Override
        public ScheduledTrip[] loadInBackground() {
            ScheduledTrip[] departures;
            long stopId = this.stop.stopId;
            try {
                // Runs on a background thread, and a DataFeedException is turned into null so that
                // onLoadFinished shows the connection error text.
                departures = BusDataRepository.loadDepartures(getContext(), stopId);
                String message = "Got departures for stop ID ";
                message += stopId;
            } catch (DataFeedException e) {
                String message = "Failed getting stops for stop ID ";
                message += stopId;
                departures = null;
            }
            return departures;
        } 
        
    }
    
    /**
     * Renders each ScheduledTrip with a colored route badge, a relative departs-in text, the trip
     * label and the estimated clock time.
     */
    public static class DepartureAdapter extends ArrayAdapter<ScheduledTrip> {
        
        public final Resources resources;
        
        public DepartureAdapter(Context context) {
            super(context, R.layout.departure_list_item);
            this.resources = context.getApplicationContext().getResources();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given. Inflating with a null parent means no layout
            // params are taken from the list.
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.departure_list_item, null);
            }
            // The clock format follows the device's 12/24-hour setting.
            DateFormat format = android.text.format.DateFormat.getTimeFormat(getContext());
            ScheduledTrip item = getItem(position);
            
            TextView iconAbbrev = (TextView) view.findViewById(R.id.icon_abbrev);
            if (iconAbbrev != null) {// set the background color
                // count is used directly as the color int for the badge background, and note
                // becomes the badge text.
                iconAbbrev.setBackgroundColor(item.count);
                iconAbbrev.setText(item.note);
            }
            
            TextView topText = (TextView) view.findViewById(R.id.edt);
            if (topText != null) {// set text for departs in x min
                long now = System.currentTimeMillis();            
                // Whole minutes until departure, truncated toward zero by integer division: 90 s
                // ahead gives 1, and 59 s ahead gives 0.
                long diff = (item.date.getTime() - now) / (1000*60); // in minutes                
                String timeStr, text;
                // Zero or negative minutes, including departures already past, show the due text.
                if ((int)diff <= 0) {
                    text = this.resources.getString(R.string.upcoming_departures_time_due);
                } else {
                    int min = (int)diff;
                    int hr = 0;
                    // Splits into hours and minutes: 135 gives hr 2 and min 15, which takes the
                    // hour-and-minute branch; 120 gives hr 2 and min 0, the hours-only branch; 45
                    // stays in the minutes branch.
                    if (min >= 60) {
                        hr = min / 60;
                        min -= hr * 60;
                    }
                    if (hr == 0) {
                        // The plural resource picks its form from the count and also formats the
                        // count into the text.
                        timeStr = this.resources.getQuantityString(R.plurals.upcoming_departures_time_min, min, min);
                        text = this.resources.getString(R.string.upcoming_departures_min_base, timeStr);
                    } else if (hr > 0 && min == 0) {
                        timeStr = this.resources.getQuantityString(R.plurals.upcoming_departures_time_hr, hr, hr);
                        text = this.resources.getString(R.string.upcoming_departures_hr_base, timeStr);
                    } else {
                        String minStr = this.resources.getQuantityString(R.plurals.upcoming_departures_time_min, min, min);
                        String hrStr = this.resources.getQuantityString(R.plurals.upcoming_departures_time_hr, hr, hr);
                        text = this.resources.getString(R.string.upcoming_departures_hr_min_base, hrStr, minStr);
                    }
                }
                topText.setText(text);
            }
            
            // A leading "note - " prefix is stripped because the badge already shows the note,
            // e.g. label "12 - Downtown" with note "12" becomes "Downtown".
            String message = item.label;            
            String key = item.note + " - ";
            
            if (message.startsWith(key))
                message = message.substring(key.length());
            // Unlike the badge and edt views, top_text and bottom_text are not null-checked, so
            // the row layout must contain both.
            topText = (TextView) view.findViewById(R.id.top_text);
            topText.setText(message);            
            
            String text = format.format(item.date);
            TextView bottomText = (TextView) view.findViewById(R.id.bottom_text);
            bottomText.setText(this.resources.getString(R.string.upcoming_departures_estimated_departure_time, text));
            
            return view;
        }
        
    }
    
}
