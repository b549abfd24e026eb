/*
 * Turns a horizontal seek bar on its side: drawing is rotated, sizes are swapped, and touches are
 * read from the vertical axis, so the superclass still works as if the track were horizontal.
 */
package com.calvivex.app.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
                super(context, attrs);
            }
    
    @Override
    public void onDraw(Canvas c) {
                // Rotating by -90 and then shifting by -height maps the superclass's horizontal
                // track onto the vertical view, with its start at the bottom.
                c.rotate(-90);
                c.translate(-getHeight(), 0);
                
                super.onDraw(c);
            }
    
    @Override
    public synchronized void onMeasure(int heightMeasureSpec, int widthMeasureSpec){
                // The first parameter is really the width spec, so the superclass measures with
                // its axes swapped, and the next line swaps the result back.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
            }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(h, w, oldh, oldw);         
            }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
                if (!isEnabled()) {
                    return false;
                }
    
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    int i=0;
                    // The top maps to max and the bottom to zero: with max 100 and height 400, y
                    // 100 gives 100 - 25 = 75.
                    i=getMax() - (int) (getMax() * event.getY() / getHeight());
                    setProgress(i);
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    break;
    
                case MotionEvent.ACTION_CANCEL:
                    break;
    
                }
                return true;
            }
    
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
            }

    }
