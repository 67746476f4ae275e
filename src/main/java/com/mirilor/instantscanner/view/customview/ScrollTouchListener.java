/*
 * Turns horizontal drags on a view into a 0..100 level for a ScanPage, starting from the page's
 * filter level at touch-down. Moves past a small threshold report live values through
 * onValueChanging, and lifting the finger after such a drag reports the final value through
 * onValueCommitted. The dragging flag links these steps and is cleared on up and on cancel.
 */
package com.mirilor.instantscanner.view.customview;

import android.view.MotionEvent;
import android.view.View;

import com.mirilor.instantscanner.core.ScanPage;

public class ScrollTouchListener implements View.OnTouchListener {

    /**
     * Pixel width that maps to a 50-point change in level.
     */
    private int span;
    private int downX;
    private int deltaX;
    private int currentX;
    private int startValue;
    private boolean dragging = false;
    private ScrollListener listener;
    private ScanPage source;

    public ScrollTouchListener(int span, ScrollListener listener, ScanPage source) {
        this.span = span;
        this.listener = listener;
        this.source = source;
    }

    private int clamp(int value) {   //clamp to 0..100
        if (value < 0) {
            return 0;
        } else if (value > 100) {
            return 100;
        }
        return value;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) motionEvent.getX();
                // Captured once per gesture so every later value is relative to the level at
                // touch-down.
                startValue = source.getFilterLevel();
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (dragging && listener != null) {
                    currentX = (int) motionEvent.getX();
                    deltaX = currentX - downX;
                    // Integer math truncates toward zero, e.g. span 1000, start 40, +300 px:
                    // 300*50/1000 = 15, so 55 is committed.
                    listener.onValueCommitted(clamp(startValue + ((deltaX * 50) / span)));
                }
                dragging = false;

            }
            break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken over by a parent commits nothing.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                currentX = (int) motionEvent.getX();
                deltaX = currentX - downX;
                // Dead zone of span/150 px, e.g. 6 px for span 1000, so a tap commits nothing;
                // below span 150 it is 0 and any movement counts.
                if (Math.abs(deltaX) > span / 150) {
                    dragging = true;
                    if (listener != null) {
                        listener.onValueChanging(clamp(startValue + ((deltaX * 50) / span)));
                    }
                }
            }
            break;
        }
        // Consuming every event keeps the move and up events coming to this listener.
        return true;
    }

    public interface ScrollListener {
        void onValueChanging(int value);

        void onValueCommitted(int value);
    }
}
