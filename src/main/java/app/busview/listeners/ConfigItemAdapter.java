/*
 * List adapter that shows each debug row as a title line and a value line, building on the base
 * array adapter's row inflation and reuse.
 */
package app.busview.listeners;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.evvetor.busview.activities.ConfigDetailsActivity;

public class ConfigItemAdapter extends ArrayAdapter<ConfigDetailsActivity.DebugRow> {

	public ConfigItemAdapter(ConfigDetailsActivity.DebugInfoFragment debugInfoFragment, Context context, int resource,
			int textViewResourceId, ConfigDetailsActivity.DebugRow[] objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row and writes the item's text into the view id
		// given to the constructor; both text fields are then overwritten here, so the row layout
		// must contain android.R.id.text1 and android.R.id.text2.
		View row = super.getView(position, convertView, parent);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		TextView value = (TextView) row.findViewById(android.R.id.text2);
		
		ConfigDetailsActivity.DebugRow debugRow = getItem(position);
		title.setText(debugRow.title);
		value.setText(debugRow.value);
		
		return row;
	}

}
