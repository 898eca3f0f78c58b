package app.busview.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.updater.UpdateState;

import org.evvetor.busview.activities.AppTabs;
import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.busview.updater.AppUpdaterService;

/**
 * Reacts to update status broadcasts: shows the loading dialog while an upgrade runs, otherwise
 * closes it.
 */
public class UpdateStatusReceiver extends BroadcastReceiver {

	public final AppTabs tabs;
	
	public UpdateStatusReceiver(AppTabs tabs) {
		super();
		this.tabs = tabs;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getBooleanExtra("UPGRADE_IN_PROGRESS", false)) {
			AppTabs.requestLoadingDialog(tabs);
		}
		else {
			AppTabs.dismissLoadingDialog(tabs);
			UpdateState status = AppUpdaterService.updateStatus;
			// After a critical update or a failed retry the user stays on this screen; otherwise
			// the drawer opens and the upgrade receiver is unregistered.
			if(status != UpdateState.CRITICAL_UPDATE && status != UpdateState.CRITICAL_UPDATE_FAILED_RETRY) {
				Intent drawerIntent = new Intent(tabs.getApplicationContext(), DrawerActivity.class);
				tabs.startActivity(drawerIntent);
				tabs.finish();
				AppTabs.getLocalBroadcastManager(tabs).unregisterReceiver(AppTabs.getUpgradeReceiver(tabs));
			}
		}
		// Runs in both branches.
		AppTabs.dismissErrorDialog(tabs);
	}

}
