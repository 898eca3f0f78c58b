/*
 * Menu action that asks for confirmation before deleting a route group. A click shows a yes/no
 * dialog, and only the yes button, through DeleteConfirmListener, performs the delete.
 */
package app.ui.stops;

import android.app.AlertDialog;
import android.view.MenuItem;

import org.evvetor.busview.R;
import org.evvetor.busview.fragments.DrawerListFragment;

public class DeleteRouteGroupMenuListener implements MenuItem.OnMenuItemClickListener {
    
    public final DrawerListFragment fragment;
    public final long groupId;
    
    public DeleteRouteGroupMenuListener(DrawerListFragment fragment, long groupId) {
        this.fragment = fragment;
        this.groupId = groupId;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        new AlertDialog.Builder(this.fragment.getActivity())
                .setTitle(R.string.deleteroutegroup)
                .setIcon(android.R.drawable.ic_menu_delete)
                .setMessage(R.string.deleteroutegroup_warn)
                .setPositiveButton(android.R.string.yes, new DeleteConfirmListener(this))
                .setNegativeButton(android.R.string.no, null)
                .show();
        // Returning true marks the menu click as consumed.
        return true;
    }

}
