/*
 * Shows routes from a cursor either as plain rows or, when built with the checkbox layout, as
 * checkable rows whose name sits in a CheckedTextView. The caller passes the ListView and an id
 * array, so that once the list is filled restoreCheckedItems can tick the rows whose ids were
 * selected before.
 */
package app.bus;

import androidx.cursoradapter.widget.CursorAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.evvetor.busview.R;

public class RouteCheckAdapter extends CursorAdapter {

    public int layoutRes;
    public boolean checkable = false;

    // paired with ListView and list of preselected item ids for restoring checkbox state
    public long[] checkedIds = null;
    public ListView listView;

    public RouteCheckAdapter(Context context, Cursor cursor) {
        super(context, cursor, 1);
        // Without the checkbox layout, checkable stays false and restoreCheckedItems does nothing.
        layoutRes = R.layout.route_list_item;
    }

    public RouteCheckAdapter(Context context, Cursor cursor,
                             int layoutRes, ListView listView, long[] checkedIds) {
        super(context, cursor, 0);
        this.layoutRes = layoutRes;
        // Only the checkbox layout turns on checkable mode; any other layout passed here binds
        // like the plain one.
        this.checkable = layoutRes == R.layout.route_list_item_checkbox;
        this.checkedIds = checkedIds;
        this.listView = listView;
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup viewGroup) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(layoutRes, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Route r = new Route(cursor);

        TextView icon = (TextView) view.findViewById(R.id.icon_abbrev);
        if (icon != null) {
            icon.setBackgroundColor(r.color);
            icon.setText(r.abbreviation);
        }

        TextView groupIcon = (TextView) view.findViewById(R.id.group_num);
        if (groupIcon != null) {
            groupIcon.setVisibility(View.GONE);
        }

        if (!checkable) {
            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(r.name);
            }
        } else {
            // In checkable mode the name goes on the checkbox view, and the title view is left as
            // it was inflated.
            CheckedTextView checkView = (CheckedTextView) view.findViewById(R.id.checkbox);
            if (checkView != null) {
                checkView.setText(r.name);
            }
        }
    }

    public void restoreCheckedItems() {
        if (listView != null && checkable && checkedIds != null) {
            int listItems = listView.getCount();
            // Runs over every position currently in the ListView, so it must be called after the
            // list has its rows.
            for (int i = 0; i < listItems; i++) {
                long id = listView.getItemIdAtPosition(i);
                // binarySearch needs checkedIds sorted in ascending order; with unsorted ids some
                // selected rows may stay unticked. Rows whose ids are absent keep their current
                // check state.
                if (Arrays.binarySearch(checkedIds, id) >= 0) {
                    listView.setItemChecked(i, true);
                }
            }
        }
    }
}
