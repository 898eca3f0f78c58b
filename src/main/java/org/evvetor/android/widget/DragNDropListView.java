/*
 * Lets the user drag a row by pressing in the left quarter of the list's width and releasing over
 * another row. ACTION_DOWN there records the row's position and dims its visible view to half
 * opacity. Moves are consumed while a drag is active, and ACTION_UP or ACTION_CANCEL restores the
 * view and ends the drag. Only an UP over a different valid row reports the move, with both
 * positions and their item ids, to the drop listener. Touches outside a drag go to the normal list
 * handling.
 */
package org.evvetor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged by their left quarter (the icon) and dropped onto another row;
 * the drop listener then hears where the row went.
 */
public class DragNDropListView extends ListView {

    public interface DropListener {
        /**
         * from and to are adapter positions; the ids come from getItemIdAtPosition.
         */
        void onRouteMoved(int from, int to, long fromId, long toId);
    }

    public DropListener dropListener;
    /**
     * INVALID_POSITION means no drag is in progress.
     */
    public int dragPosition = INVALID_POSITION;
    public View dragView;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (x < getWidth() / 4) {
                    dragPosition = pointToPosition(x, y);
                    if (dragPosition != INVALID_POSITION) {
                        // getChildAt takes an index among the visible children, so the first
                        // visible position is subtracted; e.g. position 12 with 10 first visible
                        // is child 2.
                        dragView = getChildAt(dragPosition - getFirstVisiblePosition());
                        if (dragView != null) {
                            dragView.setAlpha(0.5f);
                        }
                        // Consuming DOWN keeps the following moves and the release coming here
                        // instead of starting the list's own click or scroll.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    int from = dragPosition;
                    int to = pointToPosition(x, y);
                    // Reset before notifying, so the listener runs with no drag active.
                    dragPosition = INVALID_POSITION;
                    if (dragView != null) {
                        dragView.setAlpha(1f);
                        dragView = null;
                    }
                    // A cancel, a release on the same row or outside all rows, or a missing
                    // listener still ends the drag but reports nothing.
                    if (event.getAction() == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from
                            && dropListener != null) {
                        dropListener.onRouteMoved(from, to, getItemIdAtPosition(from), getItemIdAtPosition(to));
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
