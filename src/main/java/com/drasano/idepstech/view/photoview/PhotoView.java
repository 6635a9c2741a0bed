package com.drasano.idepstech.view.photoview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A picture fitted to the view. A tap reports its position; a swipe never arrives as a tap
 * because the pager takes over the gesture (this view then gets ACTION_CANCEL, not ACTION_UP).
 */
public class PhotoView extends ImageView {
    private OnViewTapListener listener;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            listener.onViewTap(this, event.getX(), event.getY());
        }
        return true;
    }
}
