/*
 * Dialog button listener that deletes the route group being edited through the content resolver,
 * then closes the editing activity, whichever button is pressed.
 */
package app.busview.listeners;

import android.content.DialogInterface;

import app.busview.route.provider.RouteContract;

import org.evvetor.busview.activities.CreateRouteGroupActivity;

public class RouteGroupDeleteListener implements DialogInterface.OnClickListener {

	public final CreateRouteGroupActivity activity;
	
	public RouteGroupDeleteListener(CreateRouteGroupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		RouteContract.RouteGroups.deleteRouteGroup(activity.getContentResolver(), CreateRouteGroupActivity.getRouteGroupId(activity));
		activity.finish();
	}

}
