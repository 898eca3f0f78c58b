/*
 * Dialog that shows the departures for one stop. onCreate reads the "stop" argument, and
 * onCreateDialog titles the dialog with the stop label and id. onCreateView embeds a
 * StopDeparturesFragment in the frame layout and passes it the same stop.
 */
package app.ui.stops;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.Waypoint;

import org.evvetor.busview.R;

public class StopDialogFragment extends DialogFragment {
    
    public Waypoint stop;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frame, container, false);
        // The child is only added when R.id.main holds none yet, because after re-creation the
        // child fragment manager restores the earlier one and adding again would stack a second
        // list.
        if (this.stop != null && this.getChildFragmentManager().findFragmentById(R.id.main) == null) {
            Fragment stopFragment = new StopDeparturesFragment();
            Bundle args = new Bundle();
            args.putParcelable("stop", this.stop);
            stopFragment.setArguments(args);
            FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            ft.add(R.id.main, stopFragment);
            ft.commit();
        }
        return root;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.stop = (args != null) ? args.getParcelable("stop") : null;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(this.getActivity(), super.getTheme());
        // Without a stop the dialog gets no title and keeps its default behavior for touches
        // outside.
        if (this.stop != null) {
            dialog.setTitle(stop.label + " - Stop #" + stop.stopId);
            dialog.setCanceledOnTouchOutside(true);
        }
        return dialog;
    }
    
}
