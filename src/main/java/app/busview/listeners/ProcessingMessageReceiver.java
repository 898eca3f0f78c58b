/*
 * Broadcast receiver that, while a critical update is running, turns the tabs screen's loading
 * dialog into an indeterminate message naming the data being processed.
 */
package app.busview.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.updater.UpdateState;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.AppTabs;
import org.evvetor.busview.updater.AppUpdaterService;

public class ProcessingMessageReceiver extends BroadcastReceiver {

	public final AppTabs tabs;
	
	public ProcessingMessageReceiver(AppTabs tabs) {
		super();
		this.tabs = tabs;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		UpdateState status = AppUpdaterService.updateStatus;
		if(status == UpdateState.CRITICAL_UPDATE) {
			AppTabs.requestLoadingDialog(tabs);
			// With no dialog after the request, nothing is shown for this broadcast.
			if(AppTabs.getLoadingDialog(tabs) == null) return;
			// Unregisters the zip receiver each time a processing message arrives.
			AppTabs.getLocalBroadcastManager(tabs).unregisterReceiver(AppTabs.getZipReceiver(tabs));
			StringBuilder source = new StringBuilder(context.getString(R.string.processing_route_info));
			String abbr = intent.getStringExtra("ROUTE_ABBREVIATION");
			// Without a route abbreviation extra, only the base processing message is shown.
			if(abbr != null) {
				// The broadcast action picks the data kind, and any action other than the route or
				// stop update actions is reported as timetable data.
				String intentType = "timetable";
				if(intent.getAction().equals("org.evvetor.busview.intent.update.route")) {
					intentType = "route";
				}
				else if(intent.getAction().equals("org.evvetor.busview.intent.update.stop")) {
					intentType = "stop";
				}
				source.append("\nProcessing ").append(intentType).append(" data for ").append(abbr).append(".");
			}
			AppTabs.getLoadingDialog(tabs).setMessage(source.toString());
			AppTabs.getLoadingDialog(tabs).setIndeterminate(true);
		}
	}

}
