package app.ui.stops;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.model.Waypoint;

import b.k.a.z;

import org.evvetor.busview.R;

public class StopDialogFragment extends b.k.a.d_2 {
    
    public Waypoint stop;
    
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frame, container, false);
        if (this.stop != null && this.k().a(R.id.main) == null) {
            Fragment stopFragment = new StopDeparturesFragment();
            Bundle args = new Bundle();
            args.putParcelable("stop", this.stop);
            // arguments may not be replaced once the fragment's state is saved
            if (stopFragment.g_3 >= 0 && stopFragment.J()) {
                throw new IllegalStateException("Fragment already active and state has been saved");
            }
            stopFragment.i = args;
            z ft = this.k().a();
            ft.a(R.id.main, stopFragment);
            ft.a();
        }
        return root;
    }
    
    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        Bundle args = this.i;
        this.stop = (args != null) ? args.getParcelable("stop") : null;
    }
    
    @Override
    public Dialog n(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(this.e(), super.Z);
        if (this.stop != null) {
            dialog.setTitle(stop.label + " - Stop #" + stop.time);
            dialog.setCanceledOnTouchOutside(true);
        }
        return dialog;
    }
    
}
