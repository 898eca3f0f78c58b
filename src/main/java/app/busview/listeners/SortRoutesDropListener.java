/*
 * Drag-and-drop listener for the sorting list that gives the dragged route or route group the rank
 * of the item it was dropped on, writing through the content provider.
 */
package app.busview.listeners;

import app.bus.Route;
import app.bus.RouteGroup;
import app.bus.core.AppHelpers;
import app.busview.route.provider.RouteContract;

import org.evvetor.android.widget.DragNDropListView;
import org.evvetor.busview.activities.SortRoutesActivity;

public class SortRoutesDropListener implements DragNDropListView.DropListener {

	public final SortRoutesActivity activity;
	public SortRoutesDropListener(SortRoutesActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onRouteMoved(int from, int to, long fromId, long toId) {
		String intInfo = "int  From: " + from + " To: " + to;
		String longInfo = "long From: " + fromId + " To: " + toId;
		// The activity decides whether the row ids refer to routes or to route groups; each id is
		// read again from the provider, so the move uses the current stored ranks rather than list
		// positions.
		if (SortRoutesActivity.isDefaultSortFor(activity)) {

			Route fromRoute = RouteContract.Routes.getRoute(activity.getContentResolver(), fromId);
			Route toRoute = RouteContract.Routes.getRoute(activity.getContentResolver(), toId);
			String info = new StringBuilder().append("From Object: ").append(fromRoute.name).append("(").append(fromRoute.userRank).append(") To Object: ").append(toRoute.name).append("(").append(toRoute.userRank).append(")").toString();
			
			// The moved route takes the target route's rank.
			AppHelpers.moveUserRank(activity.getContentResolver(), fromRoute, toRoute.userRank, RouteContract.Routes.routesUri);
		}
		else {
			// This mirrors the route case, using the route group table and its URI.
			RouteGroup fromRouteGroup = RouteContract.RouteGroups.getRouteGroup(activity.getContentResolver(), fromId);
			RouteGroup toRouteGroup = RouteContract.RouteGroups.getRouteGroup(activity.getContentResolver(), toId);
			String info = new StringBuilder().append("From Object: ").append(fromRouteGroup.name).append("(").append(fromRouteGroup.userRank).append(") To Object: ").append(toRouteGroup.name).append("(").append(toRouteGroup.userRank).append(")").toString();
			
			// The moved group takes the target group's rank.
			AppHelpers.moveUserRank(activity.getContentResolver(), fromRouteGroup, toRouteGroup.userRank, RouteContract.RouteGroups.routeGroupsUri);
		}
	}

}
