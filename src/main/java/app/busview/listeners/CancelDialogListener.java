/*
 * Dialog button listener that cancels the dialog whichever button is pressed; the activity passed
 * to the constructor is not kept.
 */
package app.busview.listeners;

import android.content.DialogInterface;

import org.evvetor.busview.activities.SortRoutesActivity;

public class CancelDialogListener implements DialogInterface.OnClickListener {

	public CancelDialogListener(SortRoutesActivity sortRoutesActivity) {
		// empty
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
