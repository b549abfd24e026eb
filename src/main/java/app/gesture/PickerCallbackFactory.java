package app.gesture;

import android.content.Context;

import d.g.a.b.r.c_2;

/**
 * Factory for detected items, holding the context it is created with.
 */
public class PickerCallbackFactory implements c_2.a_2<d.g.a.b.r.e.a_2> {

    public final Context context;

    /**
     * Keeps the given context for the lifetime of this factory.
     */
    public PickerCallbackFactory(Context context) {
        this.context = context;
    }
}
