/*
 * Broadcast receiver that reads the updater's shared status and, for a pending critical update or
 * a failed critical retry, asks the tabs screen for its error dialog and closes the loading
 * dialog.
 */
package app.busview.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.updater.UpdateState;

import org.evvetor.busview.activities.AppTabs;
import org.evvetor.busview.updater.AppUpdaterService;

public class CriticalUpdateReceiver extends BroadcastReceiver {

	public final AppTabs tabs;
	
	public CriticalUpdateReceiver(AppTabs tabs) {
		super();
		this.tabs = tabs;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		UpdateState status = AppUpdaterService.updateStatus;
		// Any other status leaves both dialogs as they are.
		if(status == UpdateState.CRITICAL_UPDATE || status == UpdateState.CRITICAL_UPDATE_FAILED_RETRY) {
			AppTabs.requestErrorDialog(tabs);
			AppTabs.dismissLoadingDialog(tabs);
		}
	}

}
