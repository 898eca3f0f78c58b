package app.bus.map;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows the map's short notices, such as no buses or a connection error.
 */
public class NotificationController {
    public final Activity activity;

    public NotificationController(Activity activity) {
        this.activity = activity;
    }

    public void show(String text) {
        // Each call queues its own long toast. It needs a thread with a looper, normally the main
        // thread.
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
