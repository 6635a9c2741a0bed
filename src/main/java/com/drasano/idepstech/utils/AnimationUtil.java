/*
 * Provides view animations: a 300 ms slide in from the top or out to the top, measured in the
 * view's own height, and an endless fading blink.
 */
package com.drasano.idepstech.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
    private static final int DURATION = 300;

    /**
     * Slides the view down from above its own top edge and shows it.
     */
    public static void transInTop(View view) {
        view.setVisibility(View.VISIBLE);
        // Made visible first so the slide can be drawn. A start of -1 places the view one full
        // height above its resting place.
        view.startAnimation(slide(-1f, 0f));
    }

    /**
     * Slides the view up out of sight, then hides it (GONE).
     */
    public static void transOutTop(final View view) {
        Animation animation = slide(0f, -1f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only when the slide ends. A TranslateAnimation moves only the drawing,
                // not the view, so without this the view would snap back into place.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    private static Animation slide(float fromY, float toY) {
        // X stays at 0. The Y values are fractions of the view's own height, so -1 means one full
        // height up.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        return animation;
    }

    /**
     * Blinks the view until its animation is cleared.
     */
    public static void alpha(View view) {
        Animation animation = new AlphaAnimation(1f, 0f);
        // REVERSE with INFINITE repeats fades from 1 to 0 over 500 ms and back again, a one-second
        // blink. It runs until clearAnimation or another animation replaces it.
        animation.setDuration(500);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }
}
