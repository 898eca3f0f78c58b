/*
 * Text watcher on the route group name field that enables the undo button once the field differs
 * from the name the group started with.
 */
package app.busview.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import org.evvetor.busview.activities.CreateRouteGroupActivity;

public class RouteGroupNameWatcher implements TextWatcher {

	public final CreateRouteGroupActivity activity;
	
	public RouteGroupNameWatcher(CreateRouteGroupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The whole field is compared, not the change arguments; this watcher only enables the
		// button, so typing the original name back leaves undo enabled.
		if(!CreateRouteGroupActivity.getNameField(activity).getText().toString().equals(CreateRouteGroupActivity.getOriginalName(activity))) {
			CreateRouteGroupActivity.getUndoButton(activity).setEnabled(true);
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		//empty
	}
	@Override
	public void afterTextChanged(Editable s) {
		//empty
	}

}
