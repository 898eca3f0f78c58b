/*
 * Click listener that starts the updater service, using the tabs screen it holds both as the
 * intent's context and as the launcher's context.
 */
package app.busview.listeners;

import android.content.Intent;
import android.view.View;

import app.bus.core.ServiceLauncher;

import org.evvetor.busview.activities.AppTabs;
import org.evvetor.busview.updater.AppUpdaterService;

public class AppUpdateClickListener implements android.view.View.OnClickListener {

	public final AppTabs tabs;
	
	public AppUpdateClickListener(AppTabs tabs) {
		this.tabs = tabs;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(tabs, AppUpdaterService.class);
		ServiceLauncher.start(tabs, intent);
	}
	
}
