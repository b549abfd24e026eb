/*
 * A single-line text view that, when its text is wider than a threshold, scrolls it right to left
 * with a linear Scroller; computeScroll restarts the scroll each time one ends, so it loops.
 * scrollReady stops a second scroll from starting while one runs: startScrolling clears it, and
 * startScrollIfOverflow and setText set it again before restarting. The view stays invisible until
 * either a scroll starts or the text is found to fit.
 */
package com.calvivex.app.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import app.core.ThemeAttrs;

public class ScrollingTextView extends TextView {

    public Scroller scroller;
    /**
     * Milliseconds for a scroll across the full text width; shorter distances get a proportional
     * share.
     */
    public int rndDuration = 20000;
    public int startPosition = 0;
    public boolean scrollReady = true;

    public ScrollingTextView(Context c, AttributeSet attrs) {
        super(c, attrs, android.R.attr.textViewStyle);
        this.setSingleLine();
        this.setEllipsize(null);
        this.setVisibility(View.INVISIBLE);
        startScrollIfOverflow(attrs);
        this.setSingleLine();
        this.setEllipsize(null);
        this.setVisibility(View.INVISIBLE);
        startScrollIfOverflow(attrs);
    }

    public final int getFullTextWidth()     {
        TextPaint p     = getPaint();
        Rect bounds = new Rect();
        String txtValue = getText().toString();
        p.getTextBounds(txtValue, 0, txtValue.length(), bounds);

        // Text width plus view width, the travel needed for the text to enter at the right edge
        // and leave fully at the left; e.g. 300 px of text in a 200 px view gives 500.
        return bounds.width() + getWidth();
    }

    public void startScrolling() {
        if(!scrollReady )   {
            return;
        }
        this.setHorizontallyScrolling(true);
        scroller = new Scroller(this.getContext(), new LinearInterpolator());
        this.setScroller(scroller);

        int fullTextWidth = getFullTextWidth();
        // With startPosition set to -getWidth(), distance equals fullTextWidth, so the example
        // above scrolls from x -200 to 300 over the whole 20000 ms.
        int distance = fullTextWidth - (getWidth() + startPosition);
        int duration = (new Double(rndDuration * distance * 1.00000d / (fullTextWidth))).intValue();

        this.setVisibility(View.VISIBLE);
        scroller.startScroll(startPosition, 0, distance, 0,  duration);
        invalidate();
        scrollReady = false;
    }

    public void startScrollIfOverflow(AttributeSet attrs) {
        int scrollInitPoint = 0;
        if(attrs != null)    {
            // A nonzero value at index 0 of these attributes sets the threshold to the display
            // width; with null attrs, as on each restart from computeScroll, the threshold stays
            // 0, so any text of nonzero width scrolls.
            TypedArray a           = this.getContext().obtainStyledAttributes(attrs, ThemeAttrs.themeAttrIds);
            int overflowThreshold  = a.getInt(0, 0);
            if(overflowThreshold != 0 ) {
                scrollInitPoint = getCalculatedWidth();
            }
        }
        int fullTextWidth = getFullTextWidth();
        if( fullTextWidth > scrollInitPoint) {
            startPosition   = getWidth() * -1;
            scrollReady = true;
            startScrolling();
        } else {
            this.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void computeScroll()     {
        super.computeScroll();
        if(scroller == null ) {
            return;
        }
        // Restarts only once a scroll this view started has ended, which scrollReady being false
        // marks.
        if(scroller.isFinished() && (!scrollReady)) {
            startScrollIfOverflow(null);
        }
    }

    /**
     * Width in pixels of the default display, used as the overflow threshold.
     */
    public int getCalculatedWidth() {
        Display display = ((WindowManager)this.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public int getRndDuration() {
        return rndDuration;
    }

    public void setRndDuration(int rndDuration) {
        this.rndDuration = rndDuration;
    }

    /**
     * An overload taking String, not an override of setText(CharSequence), so only calls with a
     * String argument get here; it always compares against the display width.
     */
    public void setText(String text) {
        super.setText(text);

        if(getFullTextWidth() > getCalculatedWidth()) {
            this.startPosition  = getWidth() * -1;
            this.scrollReady    = true;
            startScrolling();
        } else {
            this.setVisibility(View.VISIBLE);
        }
    }
}
