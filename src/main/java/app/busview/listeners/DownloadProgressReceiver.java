/*
 * Broadcast receiver that copies download progress into the tabs screen's loading dialog, but only
 * while the updater's shared status is a critical update.
 */
package app.busview.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.updater.UpdateState;

import org.evvetor.busview.activities.AppTabs;
import org.evvetor.busview.updater.AppUpdaterService;

public class DownloadProgressReceiver extends BroadcastReceiver {

	public final AppTabs tabs;
	
	public DownloadProgressReceiver(AppTabs tabs) {
		super();
		this.tabs = tabs;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(AppUpdaterService.updateStatus == UpdateState.CRITICAL_UPDATE) {
			AppTabs.requestLoadingDialog(tabs);
			// The dialog can still be absent after the request, in which case this broadcast is
			// dropped.
			if(AppTabs.getLoadingDialog(tabs) == null) return;
			long fileSize = intent.getLongExtra("FILE_SIZE", -1);
			long bytesDownloaded = intent.getLongExtra("BYTES_DOWNLOADED", 0);
			// A missing size extra defaults to -1, which makes the dialog indeterminate.
			if(fileSize < 0) {
				AppTabs.getLoadingDialog(tabs).setIndeterminate(true);
			}
			else {
				// On a finished download the zip receiver is unregistered.
				if(bytesDownloaded == fileSize) {
					AppTabs.getLocalBroadcastManager(tabs).unregisterReceiver(AppTabs.getZipReceiver(tabs));
				}
				AppTabs.getLoadingDialog(tabs).setIndeterminate(false);
				// Progress is shown in units of 1000 bytes, e.g. 2,500,000 of 5,000,000 bytes
				// becomes 2500 of a 5000 maximum.
				AppTabs.getLoadingDialog(tabs).setMax((int)(fileSize / 1000));
				AppTabs.getLoadingDialog(tabs).setProgress((int)(bytesDownloaded / 1000));
			}
		}
	}

}
