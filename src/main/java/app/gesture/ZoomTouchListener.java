/*
 * Drags and pinch-zooms a target view inside a container. onTouch keeps a mode (0 idle, 1
 * one-finger drag, 2 pinch) and changes the offset and scale held in ZoomState. ZoomState.apply()
 * clamps the offset to the scaled bounds and pushes the state to the target, as an image matrix
 * for a MATRIX-type ImageView and as margins and size otherwise. apply() also runs at construction
 * and on every layout change of the target, so stored state is reapplied after relayout.
 */
package app.gesture;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.UrlBuilder;

public class ZoomTouchListener implements View.OnTouchListener {
    public ZoomState zoomState;
    public int touchMode = 0;
    public PointF lastTouch = new PointF();
    public PointF midpoint = new PointF();
    /**
     * Finger distance at the last pinch step; each move multiplies scale by the ratio to it, so
     * the total zoom is the product of the step ratios.
     */
    public float pinchDistance = 1;

    public ZoomTouchListener(FrameLayout layout, View view, int centerMode) {
        zoomState = new ZoomState(layout, view, centerMode);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Handle touch event accordingly
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Start touch
                lastTouch.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Start pinch-zoom
                pinchDistance = spacing(event);
                // A pinch starting with fingers 10 px or less apart is ignored, so the mode stays
                // unchanged and the later ratio never divides by a tiny distance.
                if (pinchDistance > 10f) {
                    midpoint.set((event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends both drag and pinch; the remaining finger does nothing until
            // a fresh ACTION_DOWN starts a new gesture.
            case MotionEvent.ACTION_POINTER_UP:
                // Stop touch or stop pinch-zoom
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // Drag
                    float deltaX = event.getX() - lastTouch.x;
                    float deltaY = event.getY() - lastTouch.y;
                    zoomState.offset.x += deltaX;
                    zoomState.offset.y += deltaY;
                    zoomState.apply();
                    lastTouch.set(event.getX(), event.getY());
                } else if (touchMode == 2) {
                    // Pinch-zoom
                    float pinchDistance = spacing(event);
                    if (pinchDistance > 10f) {
                        // Fingers going from 200 to 300 px apart give a step factor of 1.5, so
                        // scale 2 becomes 3; the result is then held between 1 and 8.
                        float newScale = pinchDistance / this.pinchDistance;
                        this.pinchDistance = pinchDistance;

                        float oldScale = zoomState.scale;
                        zoomState.scale *= newScale;
                        zoomState.scale = Math.max(1.0f, zoomState.scale);
                        zoomState.scale = Math.min(8.0f, zoomState.scale);

                        // Correct offset
                        float width = zoomState.container.getWidth();
                        float height = zoomState.container.getHeight();
                        float oldScaledWidth = width * oldScale;
                        float oldScaledHeight = oldScale * height;
                        float scaledWidth = width * zoomState.scale;
                        float scaledHeight = zoomState.scale * height;
                        if (zoomState.centerMode == 0) {
                            // In centerMode 0 the offset is measured from centered content, hence
                            // the half-overflow term; these are the fractions of content width
                            // under the pinch midpoint at the new and old scale. Width 1000, scale
                            // 1 to 2, midpoint 500, offset 0 gives 0.5 for both.
                            float offProjX = ((scaledWidth - width) * 0.5f + midpoint.x - zoomState.offset.x)
                                    / scaledWidth;
                            float oldOffProjX = ((oldScaledWidth - width) * 0.5f + midpoint.x - zoomState.offset.x)
                                    / oldScaledWidth;
                            float offProjY = ((scaledHeight - height) * 0.5f + midpoint.y - zoomState.offset.y)
                                    / scaledHeight;
                            float oldOffProjY = ((oldScaledHeight - height) * 0.5f + midpoint.y - zoomState.offset.y)
                                    / oldScaledHeight;
                            zoomState.offset.x = UrlBuilder.correctOffset(offProjX, oldOffProjX, scaledWidth, zoomState.offset.x);
                            zoomState.offset.y = UrlBuilder.correctOffset(offProjY, oldOffProjY, scaledHeight, zoomState.offset.y);
                        } else {
                            // In the other mode the offset is the content's top-left shift, so the
                            // midpoint's distance from it is divided by each scaled size.
                            float distanceX = midpoint.x - zoomState.offset.x;
                            float distanceY = midpoint.y - zoomState.offset.y;
                            zoomState.offset.x = UrlBuilder.correctOffset(distanceX / scaledWidth, distanceX / oldScaledWidth, scaledWidth, zoomState.offset.x);
                            zoomState.offset.y = UrlBuilder.correctOffset(distanceY / scaledHeight, distanceY / oldScaledHeight, scaledHeight, zoomState.offset.y);
                        }
                        zoomState.apply();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Determine the space between the first two fingers
     */
    public final float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The current state of the zoom layout
     */
    public class ZoomState {
        // Layout state
        public View container; // Viewport/parent container
        public View target;    // Zoomed content
        public int centerMode;
        // Current state
        public PointF offset = new PointF(0, 0);
        public float scale = 1.0f;
        public Matrix matrix;
        // Alternates between 0 and 1 on each margin update of the target view
        public int marginOffset = 0;

        /**
         * Calls apply() once with the container's current size; the listener below repeats it
         * whenever the target is laid out again.
         */
        public ZoomState(View container, View target, int centerMode) {
            this.container = container;
            this.target = target;
            matrix = new Matrix();

            this.centerMode = centerMode;
            apply();

            // React to layout changes of the content view
            target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    apply();
                }
            });
        }

        /**
         * Tries to keep the content view inside the container bounds at the current scale.
         */
        public void apply() {
            float viewportWidth = container.getWidth();
            float viewportHeight = container.getHeight();

            // Correct new content offset
            if (scale <= 1.0f) {
                offset.x = 0;
                offset.y = 0;
            } else {
                float borderX, borderY;
                if (centerMode == 0) {
                    // Centered content may move half its overflow each way: width 1000 at scale 3
                    // gives a border of 1000, so offset.x stays within -1000 to 1000.
                    borderX = 0.5f * (container.getWidth() * (scale - 1.0f));
                    borderY = 0.5f * (container.getHeight() * (scale - 1.0f));

                    offset.x = Math.max(-borderX, Math.min(borderX, offset.x));
                    offset.y = Math.max(-borderY, Math.min(borderY, offset.y));
                } else {
                    // Here the content may only shift left or up, by up to its full overflow:
                    // width 1000 at scale 3 allows -2000 to 0.
                    borderX = container.getWidth() * (scale - 1.0f);
                    borderY = container.getHeight() * (scale - 1.0f);

                    offset.x = Math.max(-borderX, Math.min(0, offset.x));
                    offset.y = Math.max(-borderY, Math.min(0, offset.y));
                }
            }

            // Update content view for different container types
            if (target instanceof ImageView && ((ImageView) target).getScaleType() == ImageView.ScaleType.MATRIX) {
                // For ImageView with matrix scale type
                Drawable drawable = ((ImageView) target).getDrawable();
                if (drawable != null) {
                    // The drawable must be a BitmapDrawable, or this cast throws
                    // ClassCastException.
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        float bitmapWidth = bitmap.getWidth();
                        float bitmapHeight = bitmap.getHeight();

                        // Fits the whole bitmap inside the viewport: a 2000x1000 bitmap in a
                        // 1000x1000 viewport gives 0.5, with centeringOffsetY of 250.
                        float fitFactor = Math.min(viewportWidth / bitmapWidth, viewportHeight / bitmapHeight);
                        float centeringOffsetX = (viewportWidth - bitmapWidth * fitFactor) * 0.5f;
                        float centeringOffsetY = (viewportHeight - bitmapHeight * fitFactor) * 0.5f;
                        float tempScale = scale;
                        matrix.reset();
                        matrix.postScale(scale * fitFactor, scale * fitFactor);
                        // The centering gap grows with the zoom, so it stays in proportion to the
                        // scaled image.
                        matrix.postTranslate(offset.x + centeringOffsetX * tempScale, offset.y + centeringOffsetY * tempScale);

                        ((ImageView) target).setImageMatrix(matrix);
                    }
                }
            } else {
                // For standard containers, adjust target view margins
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
                // The 0-or-1 toggle is added here, so the left margin can differ by one pixel
                // between consecutive calls.
                layoutParams.leftMargin = (int) offset.x + marginOffset;
                layoutParams.topMargin = (int) offset.y;
                layoutParams.width = (int) (container.getWidth() * scale);
                layoutParams.height = (int) (container.getHeight() * scale);
                marginOffset = marginOffset ^ 1;
                target.setLayoutParams(layoutParams);
            }
        }
    }
}
