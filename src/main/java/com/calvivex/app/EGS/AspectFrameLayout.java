/*
 * Shrinks one side of the space the parent offers so that the area inside the padding matches
 * aspectRatio, then lets FrameLayout measure its children against those exact sizes;
 * setAspectRatio asks for a new layout.
 */
package com.calvivex.app.EGS;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps its content at a set aspect ratio (width / height).
 */
public final class AspectFrameLayout extends FrameLayout {
    /**
     * Any value that is not above zero, including this default, leaves measuring to FrameLayout
     * unchanged.
     */
    public double aspectRatio = -1.0;
    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

            // padding
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizontalPadding;
            initialHeight -= verticalPadding;

            double viewAspectRatio = (double) initialWidth / initialHeight;
            // Example: 1000x500 inside the padding with a ratio of 16/9 gives a view ratio of 2.0
            // and a difference of about -0.11, so width becomes (int)(500 * 1.778) = 888.
            double aspectDifference = aspectRatio / viewAspectRatio - 1;

            // Within 1 percent, the parent's specs pass through with their original modes.
            if (Math.abs(aspectDifference) < 0.01) {
                // no changes
            } else {
                if (aspectDifference > 0) {
                    initialHeight = (int) (initialWidth / aspectRatio);
                } else {
                    initialWidth = (int) (initialHeight * aspectRatio);
                }
                initialHeight += verticalPadding;
                initialWidth += horizontalPadding;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        // A layout is requested only when the value changes; zero is accepted and turns the ratio
        // off.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }
}
