/*
 * Cancel listener for the sort help dialog that saves the activity's show-help flag when the
 * checkbox has changed it.
 */
package app.busview.listeners;

import android.content.DialogInterface;
import android.widget.Checkable;

import org.evvetor.busview.activities.SortRoutesActivity;

public class SortHelpDialogCancelListener implements DialogInterface.OnCancelListener {

	public final SortRoutesActivity activity;
	public final Checkable checkbox;
	
	public SortHelpDialogCancelListener(SortRoutesActivity activity, Checkable checkbox) {
		this.activity = activity;
		this.checkbox = checkbox;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The stored flag is the opposite of the checkbox: checked with showHelp true flips
		// showHelp to false and saves it, while checked with showHelp false writes nothing.
		if(checkbox.isChecked() == activity.showHelp) {
			activity.showHelp = !activity.showHelp;
			SortRoutesActivity.getPrefs(activity).edit().putBoolean("sort_show_help_dialog", activity.showHelp).apply();
		}
	}
}
