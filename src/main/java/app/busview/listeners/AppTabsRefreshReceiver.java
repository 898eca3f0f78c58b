/*
 * Broadcast receiver that, on any broadcast it is registered for, closes both the loading dialog
 * and the error dialog of the tabs screen it holds.
 */
package app.busview.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.evvetor.busview.activities.AppTabs;

public class AppTabsRefreshReceiver extends BroadcastReceiver {

	public final AppTabs tabs;
	
	public AppTabsRefreshReceiver(AppTabs tabs) {
		super();
		this.tabs = tabs;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppTabs.dismissLoadingDialog(tabs);
		AppTabs.dismissErrorDialog(tabs);
	}

}
