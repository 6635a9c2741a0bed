package com.ipotensic.baselib.listeners;

import android.view.View;

/**
 * Click listener that gives the view a short press-scale feedback, then calls click at once.
 */
public abstract class ScaleClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        v.animate().cancel();
        v.setScaleX(0.9f);
        v.setScaleY(0.9f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        click(v);
    }

    public abstract void click(View view);
}
