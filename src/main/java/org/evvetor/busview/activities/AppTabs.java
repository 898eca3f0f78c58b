/*
 * Decides at launch whether a full first-time route data load is needed; if not, it forwards to
 * DrawerActivity and finishes. If a load is needed, it starts a background thread running
 * BackgroundPriorityRunner and, while started, registers five local broadcast receivers that drive
 * the loading and error dialogs. On each start it either restores the dialog that matches
 * AppUpdaterService.updateStatus or launches the updater service. The needsFullLoad flag chosen in
 * onCreate gates onStart and onStop, and isDestroyed plus isFinishing keep dialogs from being
 * shown on a window that is going away.
 */
package org.evvetor.busview.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bus.core.AppHelpers;

import com.google.android.gms.common.GoogleApiAvailability;

import app.bus.core.ServiceLauncher;

import app.busview.listeners.AppTabsRefreshReceiver;
import app.busview.listeners.AppUpdateClickListener;
import app.busview.listeners.BackgroundPriorityRunner;
import app.busview.listeners.CriticalUpdateReceiver;
import app.busview.listeners.DownloadProgressReceiver;
import app.busview.listeners.ProcessingMessageReceiver;
import app.busview.listeners.UpdateStatusReceiver;

import app.updater.UpdateState;

import org.evvetor.busview.R;
import org.evvetor.busview.updater.AppUpdaterService;

public class AppTabs extends Activity {

    /**
     * Set once in onCreate; when it is false the broadcast manager and filters stay null, so
     * onStart and onStop must test it before touching them.
     */
    public boolean needsFullLoad;

	/**
	 * Request code passed to the Play services error dialog in onResume.
	 */
	private static final int REQUEST_GOOGLEPLAY_REFRESH_UI = 1972;

    public LocalBroadcastManager localBroadcastManager;

    /**
     * Set in onDestroy and checked by both show methods so that no dialog is created after
     * teardown begins.
     */
    public boolean isDestroyed;

    /**
     * Each dialog field is null whenever no dialog of that kind is showing; the show methods test
     * for null, so at most one of each exists.
     */
    public ProgressDialog loadingDialog = null;
    public AlertDialog errorDialog = null;
    public View.OnClickListener retryListener = new AppUpdateClickListener(this);

    /**
     * The receivers are built with this activity at construction time but are registered only
     * between onStart and onStop.
     */
    public BroadcastReceiver upgradeReceiver = new UpdateStatusReceiver(this);;
    public BroadcastReceiver zipReceiver = new DownloadProgressReceiver(this);;
    public BroadcastReceiver updateReceiver = new ProcessingMessageReceiver(this);;
    public BroadcastReceiver completeReceiver = new AppTabsRefreshReceiver(this);
    public BroadcastReceiver failedReceiver = new CriticalUpdateReceiver(this);

    public IntentFilter updateFilter;
    public IntentFilter upgradeFilter;
    public IntentFilter zipFilter;
    public IntentFilter completeFilter;
    public IntentFilter failedFilter;

    /**
     * Static helpers through which other classes that hold this activity show, read or dismiss its
     * dialogs and reach its receivers.
     */
    public static void requestLoadingDialog(AppTabs tabs) {
        tabs.showLoadingDialog();
    }

    public static BroadcastReceiver getUpgradeReceiver(AppTabs tabs) {
        return tabs.upgradeReceiver;
    }

    public static LocalBroadcastManager getLocalBroadcastManager(AppTabs tabs) {
        return tabs.localBroadcastManager;
    }

    /**
     * Dismisses the dialog and clears the field, so the next showErrorDialog call builds a fresh
     * dialog.
     */
    public static void dismissErrorDialog(AppTabs tabs) {
        AlertDialog errorDialog = tabs.errorDialog;
        if(errorDialog != null) {
            errorDialog.dismiss();
            tabs.errorDialog = null;
        }
    }

    public static ProgressDialog getLoadingDialog(AppTabs tabs) {
        return tabs.loadingDialog;
    }

    public static BroadcastReceiver getZipReceiver(AppTabs tabs) {
        return tabs.zipReceiver;
    }

    public static void requestErrorDialog(AppTabs tabs) {
        tabs.showErrorDialog();
    }

    public static void dismissLoadingDialog(AppTabs tabs) {
        ProgressDialog loadingDialog = tabs.loadingDialog;
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            tabs.loadingDialog = null;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle bundle) {
        final Context context = this;
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        setContentView(R.layout.initialize_loading);
        AppHelpers.getTracker(getApplication());


        // No stored app_initialized flag means a full load. An initialized app whose stored
        // VERSION is below 24 (a missing VERSION counts as 1) also needs a full load. Otherwise
        // the stored needs_full_load value decides, and it defaults to true; for example,
        // initialized with VERSION 30 and needs_full_load false skips straight to the drawer.
        SharedPreferences sharedPrefStorage = context.getSharedPreferences("APPSTORAGE", Context.MODE_PRIVATE);
        boolean appInitialized = sharedPrefStorage.getBoolean("app_initialized", false);
        if(appInitialized) {
            if(sharedPrefStorage.getInt("VERSION", 1) < 24) {
                needsFullLoad = true;
            }
            else {
                needsFullLoad = sharedPrefStorage.getBoolean("needs_full_load", true);
            }
        }
        else {
            needsFullLoad = true;
        }
        
        if(needsFullLoad) {
            // The manager and filters are created only on this path, matching the needsFullLoad
            // checks in onStart and onStop.
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            isDestroyed = false;

            // One filter gathers the route, stop and timetable update actions for the
            // processing-message receiver.
            updateFilter = new IntentFilter("org.evvetor.busview.intent.update.route");
            updateFilter.addAction("org.evvetor.busview.intent.update.stop");
            updateFilter.addAction("org.evvetor.busview.intent.update.timetable");

            upgradeFilter = new IntentFilter("org.evvetor.busview.intent.install.upgrade");
            zipFilter = new IntentFilter("org.evvetor.busview.intent.install.zip");
            completeFilter = new IntentFilter("org.evvetor.busview.intent.install.complete");
            failedFilter = new IntentFilter("org.evvetor.busview.intent.install.failed");

            // The thread is named "init-remote" so that it is easy to identify when the process is
            // inspected.
            Thread bgthread = new Thread(new BackgroundPriorityRunner(this));
            bgthread.setName("init-remote");
            bgthread.start();
        }
        else {
            // Finishing here keeps Back in the drawer from returning to this loading screen.
            startActivity(new Intent(getApplicationContext(), DrawerActivity.class));
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that any later show request is refused.
        isDestroyed = true;
        super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Check that Google Play services is available
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		// Zero is ConnectionResult.SUCCESS; any other code shows Play services' own resolution
		// dialog.
		if(resultCode != 0) {
			apiAvailability.getErrorDialog((Activity) this, resultCode, REQUEST_GOOGLEPLAY_REFRESH_UI, (DialogInterface.OnCancelListener) null).show();
		}
	}
    
    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means broadcasts are handled only while the
        // activity is visible.
        if(needsFullLoad) {
            localBroadcastManager.registerReceiver(upgradeReceiver, upgradeFilter);
            localBroadcastManager.registerReceiver(zipReceiver, zipFilter);
            localBroadcastManager.registerReceiver(completeReceiver, completeFilter);
            localBroadcastManager.registerReceiver(updateReceiver, updateFilter);
            localBroadcastManager.registerReceiver(failedReceiver, failedFilter);

            // updateStatus is static state on the service. CRITICAL_UPDATE means a load is already
            // running, so only the progress dialog is shown. CRITICAL_UPDATE_FAILED_RETRY shows
            // the error dialog. Any other state starts the service through ServiceLauncher.
            UpdateState state = AppUpdaterService.updateStatus;
            if(state == UpdateState.CRITICAL_UPDATE) {
                showLoadingDialog();
            }
            else if(state == UpdateState.CRITICAL_UPDATE_FAILED_RETRY) {
                showErrorDialog();
            }
            else {
                ServiceLauncher.start(this, new Intent(this, AppUpdaterService.class));
            }
        }
    }

    public final void showErrorDialog() {
        // Refuses to build a second dialog, or to show one while the activity is destroyed or
        // finishing.
        if(errorDialog == null && !isDestroyed && !isFinishing()) {
            errorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.downloading_route_failed)
                    .setMessage(R.string.downloading_route_failed_desc)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.try_again, null)
                    .show();
            // getButton returns the button only after show(). A click listener given to the
            // builder would dismiss the dialog automatically, so the button's own listener is
            // replaced instead; the dialog then stays up until retryListener acts.
            Button tryAgain = errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            tryAgain.setOnClickListener(retryListener);
        }
    }

    public final void showLoadingDialog() {
        if(loadingDialog == null && !isDestroyed && !isFinishing()) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            loadingDialog.setTitle(R.string.loading_route_info);
            loadingDialog.setMessage(getString(R.string.downloading_route_info));
            loadingDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it while the required load is running.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(needsFullLoad) {
            localBroadcastManager.unregisterReceiver(upgradeReceiver);
            localBroadcastManager.unregisterReceiver(zipReceiver);
            localBroadcastManager.unregisterReceiver(completeReceiver);
            localBroadcastManager.unregisterReceiver(updateReceiver);
            localBroadcastManager.unregisterReceiver(failedReceiver);

            // Dialogs are dismissed and cleared on stop so they do not outlive the window; onStart
            // shows them again from updateStatus.
            if(loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            if(errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }
        }
    }
}
