/*
 * Keeps a running vertical scroll offset by summing scroll deltas. It reports that offset to a
 * single callbacks object, together with whether a touch gesture is in progress and whether this
 * is the gesture's first scroll. A touch down records the offset where the gesture started, and up
 * or cancel compares the current offset against it to report the direction. Nothing is tracked or
 * reported until callbacks are set.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells its callbacks how far it scrolled and, when a gesture ends, which way:
 * UP when the content moved up (towards the end of the list), DOWN when it moved back.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * This is the sum of every dy seen since creation, so it counts from the list's first
     * onScrolled and is not read back from the layout.
     */
    private int scrollY;
    private int gestureStartY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Cleared only after a callback, so firstScroll stays true until the first scroll that
            // the callbacks actually receive.
            firstScroll = false;
        }
    }

    /** Sees every event of a gesture, also the down that a row consumes. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (callbacks != null) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    firstScroll = true;
                    gestureStartY = scrollY;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Example: a gesture starting at offset 200 and ending at 350 reports UP,
                    // ending at 120 reports DOWN, and a tap with no scroll reports STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > gestureStartY ? ScrollState.UP
                            : scrollY < gestureStartY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(e);
    }
}
