/*
 * Renders a mixed cursor where each row is either a single route or a route group, telling them
 * apart by column 1. A route row shows its colored abbreviation icon, and a group row hides that
 * icon and shows its route count instead. Both kinds show a name as the title.
 */
package app.bus;

import androidx.cursoradapter.widget.CursorAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.evvetor.busview.R;

public class RouteAdapter extends CursorAdapter {

    public RouteAdapter(Context context) {
        // Starts without a cursor and with no flags, so the list stays empty until a cursor is
        // swapped or changed in.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup viewGroup) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.route_list_item, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        Route route = null;
        RouteGroup group = null;
        boolean isGroup = cursor.getInt(1) == 1;

        String name;
        // Route rows read the id from column 0, the name from 3, the color from 4 and the
        // abbreviation from 5; group rows read the name from 7 and the count from 8.
        if (isGroup) {
            // group ids are offset by 10000
            long id = cursor.getLong(0) - 10000;
            group = new RouteGroup(id, cursor.getString(7), cursor.getInt(8));
        } else {
            long id = cursor.getLong(0);
            route = new Route(id, cursor.getString(3), cursor.getString(5), cursor.getInt(4));
        }
        name = route != null ? route.name : group.name;

        TextView icon = (TextView) view.findViewById(R.id.icon_abbrev);
        if (icon != null) {
            if (route != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setBackgroundColor(route.color);
                icon.setText(route.abbreviation);
            } else {
                icon.setVisibility(View.GONE);
            }
        }

        TextView groupIcon = (TextView) view.findViewById(R.id.group_num);
        if (groupIcon != null) {
            if (group != null) {
                groupIcon.setVisibility(View.VISIBLE);
                groupIcon.setText("" + group.routeCount);
            } else {
                groupIcon.setVisibility(View.GONE);
            }
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        if (title != null) {
            title.setText(name);
        }
    }
}
