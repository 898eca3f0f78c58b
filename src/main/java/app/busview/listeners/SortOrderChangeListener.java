/*
 * Preference change listener for the sort order lists that marks the change in the activity
 * result, shows the chosen entry as the summary, and opens the route sorting screen when the
 * custom order is picked.
 */
package app.busview.listeners;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import org.evvetor.busview.activities.RouteSortPreferencesActivity;
import org.evvetor.busview.activities.SortRoutesActivity;

public class SortOrderChangeListener implements Preference.OnPreferenceChangeListener {

	public final RouteSortPreferencesActivity activity;
	
	public SortOrderChangeListener(RouteSortPreferencesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// A change to any other preference type is rejected by returning false.
		if (preference instanceof ListPreference) {
    		Intent data = new Intent();
    		data.putExtra("SORT_CHANGED", true);
    		activity.setResult(Activity.RESULT_OK, data);
    		ListPreference listPreference = (ListPreference)preference;
    		int index = listPreference.findIndexOfValue((String) newValue);

    		// A value that is not among the list's values leaves the summary empty.
    		if (index != -1) {
    			preference.setSummary(listPreference.getEntries()[index]);
    		}
    		else {
    			preference.setSummary(null);
    		}
    		if ("custom".equals(newValue)) {
    			// editType 0 sorts routes and 1 sorts route groups; a custom value under any other
    			// key is accepted without opening the sorter.
    			int editType;
    				if(preference.getKey().equals("routes_sort_order_pref")) {
    					editType = 0;
    				}
    				else if(preference.getKey().equals("routegroups_sort_order_pref")) {
    					editType = 1;
    				}
    				else return true;
    				Intent intent = new Intent(activity.getApplicationContext(), SortRoutesActivity.class);
    				intent.putExtra("editType", editType);
    				activity.startActivity(intent);
    			}
    		return true;
    	}
    	else return false;
	}

}
