package app.busview.listeners;

import app.bus.Route;
import app.bus.RouteGroup;
import app.bus.core.AppHelpers;
import app.busview.route.provider.RouteContract;

import org.evvetor.android.widget.DragNDropListView;
import org.evvetor.busview.activities.SortRoutesActivity;

/**
 * Handles a drag-and-drop reorder; in default sort mode the dropped items are routes, otherwise
 * route groups, and both objects are looked up by id.
 */
public class SortRoutesDropListener implements DragNDropListView.DropListener {

	public final SortRoutesActivity activity;
	public SortRoutesDropListener(SortRoutesActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onRouteMoved(int from, int to, long fromObject, long toObject) {
		// These strings and the info strings below are built but never read.
		String intInfo = "int  From: " + from + " To: " + to;
		String longInfo = "long From: " + fromObject + " To: " + toObject;
		if (SortRoutesActivity.isDefaultSortFor(activity)) {

			Route fromRoute = RouteContract.Routes.getRoute(activity.getContentResolver(), fromObject);
			Route toRoute = RouteContract.Routes.getRoute(activity.getContentResolver(), toObject);
			// Throws if either route id is not found, since getRoute results are used without a
			// null check.
			String info = new StringBuilder().append("From Object: ").append(fromRoute.name).append("(").append(fromRoute.groupId).append(") To Object: ").append(toRoute.name).append("(").append(toRoute.groupId).append(")").toString();
			
			// The moved route takes the target route's groupId value.
			AppHelpers.moveUserRank(activity.getContentResolver(), fromRoute, toRoute.groupId, RouteContract.Routes.routesUri);
		}
		else {
			RouteGroup fromRouteGroup = RouteContract.RouteGroups.getRouteGroup(activity.getContentResolver(), fromObject);
			RouteGroup toRouteGroup = RouteContract.RouteGroups.getRouteGroup(activity.getContentResolver(), toObject);
			String info = new StringBuilder().append("From Object: ").append(fromRouteGroup.name).append("(").append(fromRouteGroup.routeCount).append(") To Object: ").append(toRouteGroup.name).append("(").append(toRouteGroup.routeCount).append(")").toString();
			
			// The moved group takes the target group's routeCount value.
			AppHelpers.moveUserRank(activity.getContentResolver(), fromRouteGroup, toRouteGroup.routeCount, RouteContract.RouteGroups.routeGroupsUri);
		}
	}

}
