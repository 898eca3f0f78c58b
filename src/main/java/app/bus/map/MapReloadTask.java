package app.bus.map;

/**
 * Reloads the vehicles, then again every vehicle_reload_time milliseconds until the map is paused.
 */
public class MapReloadTask implements Runnable {
    public final MapController controller;

    public MapReloadTask(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Once paused, the task does not reschedule itself, and reloading stops until it is posted
        // again.
        if (!controller.paused) {
            controller.fetchVehicles();
            // Dropping pending copies first keeps a single reload queued when run is called while
            // a post is still waiting.
            controller.handler.removeCallbacks(this);
            controller.handler.postDelayed(this, controller.remoteConfig.getLong("vehicle_reload_time"));
        }
    }
}
