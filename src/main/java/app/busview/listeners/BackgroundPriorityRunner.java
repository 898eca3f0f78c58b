/*
 * Runnable that lowers its own thread to background priority, then sets up remote configuration
 * with the held tabs screen as context.
 */
package app.busview.listeners;

import android.os.Process;

import app.bus.core.AppHelpers;

import org.evvetor.busview.activities.AppTabs;

public class BackgroundPriorityRunner implements Runnable {

	public final AppTabs tabs;
	
	public BackgroundPriorityRunner(AppTabs tabs) {
		this.tabs = tabs;
	}
	
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		AppHelpers.initRemoteConfig(tabs);
	}

}
