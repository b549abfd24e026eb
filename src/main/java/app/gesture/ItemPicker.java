package app.gesture;

import android.content.Context;

/**
 * Tracker of detected items whose listener is the context it is created with.
 */
public class ItemPicker extends d.g.a.b.r.d_2<d.g.a.b.r.e.a_2> {
    public Listener listener;

    /**
     * The context must implement Listener, otherwise this cast throws ClassCastException during
     * construction.
     */
    public ItemPicker(Context context) {
        listener = (Listener) context;
    }

    public interface Listener {
        /**
         * Receives a detected item.
         *
         * @param item The detected item.
         */
        void select(d.g.a.b.r.e.a_2 item);
    }
}
