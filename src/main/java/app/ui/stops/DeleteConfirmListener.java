/*
 * Handles the positive button of the delete confirmation dialog by deleting the route group whose
 * id the parent menu listener holds, using the content resolver of the fragment's activity.
 */
package app.ui.stops;

import android.content.DialogInterface;

import app.busview.route.provider.RouteContract;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    
    public final DeleteRouteGroupMenuListener parent;
    
    public DeleteConfirmListener(DeleteRouteGroupMenuListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        RouteContract.RouteGroups.deleteRouteGroup(this.parent.fragment.getActivity().getContentResolver(), this.parent.groupId);
    }

}
