package app.bus.map;

import android.content.DialogInterface;

/**
 * Opens the timetable of the route chosen in the route chooser, whose rows follow the routes.
 */
public class RouteChoiceListener implements DialogInterface.OnClickListener {
    public final MapController controller;

    public RouteChoiceListener(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row index and indexes routes directly. Chooser rows must therefore
        // be listed in the same order as routes.
        controller.openTimeTable(controller.routes[which]);
    }
}
