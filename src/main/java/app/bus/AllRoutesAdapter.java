/*
 * Binds a cursor of routes into list rows that show only a route name beside a blank icon tinted
 * with one fixed highlight color. Each row comes from the route_list_item layout, and its
 * group-count view is hidden because these rows stand for single routes.
 */
package app.bus;

import androidx.cursoradapter.widget.CursorAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.evvetor.busview.R;

public class AllRoutesAdapter extends CursorAdapter {

  public final int highlightColor;

  @SuppressLint("InlinedApi")
  public AllRoutesAdapter(Context context, Cursor c) {
    // Flag 1 is CursorAdapter's auto-requery flag, so the adapter requeries its cursor when the
    // underlying data changes.
    super(context, c, 1);
    this.highlightColor = context.getResources().getColor(android.R.color.holo_blue_light);
  }

  @Override public void bindView(View view, Context context, Cursor c) {
    long opt = c.getLong(0);
    long rank = c.getLong(1);
    String name = c.getString(2);

    // colored icon without text
    TextView icon = (TextView) view.findViewById(R.id.icon_abbrev);
    if (icon != null) {
      icon.setBackgroundColor(highlightColor);
      // The text is cleared because the list can hand back a recycled row that still holds earlier
      // text.
      icon.setText("");
    }

    TextView groupIcon = (TextView) view.findViewById(R.id.group_num);
    if (groupIcon != null) {
      groupIcon.setVisibility(View.GONE);
    }

    TextView title = (TextView) view.findViewById(R.id.title);
    if (title != null) {
      title.setText(name);
    }
  }

  @Override public View newView(Context context, Cursor c, ViewGroup viewGroup) {
    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    return li.inflate(R.layout.route_list_item, null);
  }

}
