/*
 * RxJava mapping function that turns each route selection into its name; any other input fails the
 * cast.
 */
package app.busview.listeners;

import app.bus.RouteSelection;

import org.evvetor.busview.activities.DrawerActivity;

public class ItemValueMapper implements io.reactivex.functions.Function<Object, Object> {

	public ItemValueMapper(DrawerActivity drawerActivity) {
	}
	
	@Override
	public Object apply(Object selection) {
		return ((RouteSelection)selection).name;
	}

}
