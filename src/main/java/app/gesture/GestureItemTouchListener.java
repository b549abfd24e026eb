/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks with the touched
 * child view and its adapter position. A GestureDetector built in the constructor judges each
 * gesture. The interceptor feeds it only events that land on a child while a callback is set, and
 * it reports a click when the detector accepts the tap. Long presses are reported from the
 * detector's own callback.
 */
package app.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GestureItemTouchListener implements RecyclerView.OnItemTouchListener {

    public GestureDetector gestureDetector;

    public ItemClickCallback itemListener;

    public interface ItemClickCallback {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public GestureItemTouchListener(Context context, final RecyclerView recyclerView, ItemClickCallback listener) {
        this.itemListener = listener;

        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for the up event of
                // a tap, which is what the interceptor treats as a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && itemListener != null) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(childView);
                    // When the child has no view holder, the position is reported as -1.
                    itemListener.onItemLongClick(childView, holder != null ? holder.getAdapterPosition() : -1);
                }
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean arg0) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

        View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

        // Because of short-circuit evaluation the detector is fed only when the touch is over a
        // child and a callback is set.
        if (childView != null && itemListener != null && gestureDetector.onTouchEvent(motionEvent)) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(childView);
            itemListener.onItemClick(childView, holder != null ? holder.getAdapterPosition() : -1);

            // Returning true intercepts the tap, so the RecyclerView's own handling does not
            // process it.
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }
}
