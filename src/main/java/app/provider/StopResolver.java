/*
 * Expands a selection that names a route group into one that carries the group's full Route
 * objects, loaded through RouteContract queries. The repository supplies the ContentResolver, and
 * the call runs on the computation thread chosen by StopRepository.
 */
package app.provider;

import android.content.ContentResolver;

import app.bus.Route;
import app.bus.RouteGroup;
import app.bus.RouteSelection;

import app.busview.route.provider.RouteContract;

import io.reactivex.functions.Function;

public class StopResolver implements Function<RouteSelection, RouteSelection> {
  public final StopRepository repository;

  public StopResolver(StopRepository repository) {
    this.repository = repository;
  }

  @Override
  public RouteSelection apply(final RouteSelection stopSelection) {
    RouteGroup group = stopSelection.group;
    if (group != null) {
      final ContentResolver cr = StopRepository.getResolver(repository);
      // Mutates the incoming group in place, refreshing its route ids before routeIds is read back
      // below.
      group.setRouteIds(RouteContract.RouteGroupsData.getRouteIds(cr, group.getId()));

      final long[] routeIds = group.routeIds;
      final Route[] routes = new Route[routeIds.length];
      // The routes array follows the order of the ids; an empty id list yields an empty array.
      for (int i = 0; i < routeIds.length; i++) {
        routes[i] = RouteContract.Routes.getRoute(cr, routeIds[i]);
      }

      return new RouteSelection(
          stopSelection.name,
          stopSelection.getAbbreviation(),
          stopSelection.getColor(), routes, stopSelection.group
      );
    }

    // A selection without a group passes through unchanged.
    return stopSelection;
  }
}
