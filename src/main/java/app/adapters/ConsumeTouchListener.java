package app.adapters;

import android.view.MotionEvent;
import android.view.View;

// Swallows every touch event on the view it is attached to.
public class ConsumeTouchListener implements View.OnTouchListener {


    /**
     * The adapter argument is ignored.
     */
    public ConsumeTouchListener(VitalsAdapter vitalsAdapter) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Returning true stops the event before the view's own onTouchEvent, so its clicks and
        // presses never fire.
        return true;
    }

}
