/*
 * Callback receiving the tapped view and the tap's coordinates within it.
 */
package com.drasano.idepstech.view.photoview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
