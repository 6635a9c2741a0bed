package com.ipotensic.baselib.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns a two-finger pinch into scale steps and a tap into a single click.
 */
public class MagicTouchListener implements View.OnTouchListener {
    private final OnEventListener listener;
    private float downX, downY, startDistance;
    private int lastPercent;
    private boolean multiTouch;

    public MagicTouchListener(OnEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                multiTouch = false;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    multiTouch = true;
                    startDistance = distance(event);
                    lastPercent = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startDistance > 0 && event.getPointerCount() >= 2) {
                    // Percent change of the finger distance since the pinch began; each call
                    // reports the change since the previous one, so the steps add up to the total.
                    int percent = (int) ((distance(event) - startDistance) * 100 / startDistance);
                    if (percent != lastPercent) {
                        listener.onTouchScale(percent - lastPercent);
                        lastPercent = percent;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                startDistance = 0;
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (!multiTouch && Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                    listener.onSingleClicked();
                }
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    public interface OnEventListener {
        /** Positive when the fingers move apart (zoom in), negative when they close. */
        void onTouchScale(int scalePercent);

        void onSingleClicked();
    }
}
