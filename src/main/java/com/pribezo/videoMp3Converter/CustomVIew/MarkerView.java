/*
 * Turns touches, focus changes and key presses on a marker image into calls on one MarkerListener,
 * and passes itself with each call so one listener can tell the markers apart. A press takes focus
 * and reports the raw screen x, moves report raw x, and a lift or cancel ends the drag. Left and
 * right arrows report a step that grows with key repeat, centre and enter report onMarkerEnter,
 * and every key release reports onMarkerScrollStop.
 */
package com.pribezo.videoMp3Converter.CustomVIew;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A start or end marker of the cutter: its listener gets the drags, the focus and the arrow keys.
 */
public class MarkerView extends ImageView {
    /**
     * Each x given to these callbacks comes from getRawX, so it is a screen coordinate and not one
     * relative to the marker.
     */
    public interface MarkerListener {
        void onMarkerDragStart(MarkerView marker, float x);

        void onMarkerDrag(MarkerView marker, float x);

        void onMarkerTouchEnd(MarkerView marker);

        void onMarkerFocus(MarkerView marker);

        void onMarkerMoveBack(MarkerView marker, int offset);

        void onMarkerMoveForward(MarkerView marker, int offset);

        void onMarkerEnter(MarkerView marker);

        void onMarkerScrollStop();
    }

    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taking focus on the press runs onFocusChanged, so onMarkerFocus arrives before
                // onMarkerDragStart when the marker was not focused already.
                requestFocus();
                listener.onMarkerDragStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerDrag(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onMarkerTouchEnd(this);
                break;
        }
        // Returning true for every event, including ones the switch ignores, keeps the rest of the
        // gesture coming to this marker after ACTION_DOWN.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && listener != null) {
            listener.onMarkerFocus(this);
        }
    }

    /**
     * An arrow key held down moves one pixel more with each repeat.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 on the first press gives a step of 1, and the third repeat gives 4.
        int step = 1 + event.getRepeatCount();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                listener.onMarkerMoveBack(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                listener.onMarkerMoveForward(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                listener.onMarkerEnter(this);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // This runs for any released key, not only the arrows.
        listener.onMarkerScrollStop();
        return super.onKeyUp(keyCode, event);
    }
}
