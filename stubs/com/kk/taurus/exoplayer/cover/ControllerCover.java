// Stand-in for PlayerBase's sample ControllerCover, which no registry here serves: a bar of
// back, play/pause and screen-switch buttons over the video; a tap on the video toggles it.
package com.kk.taurus.exoplayer.cover;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.kk.taurus.playerbase.receiver.BaseCover;

public class ControllerCover extends BaseCover {
    public interface onVideoViewTapListener {
        void onVideoViewTap(boolean isTapVideo);
    }

    private final FrameLayout root;
    private final LinearLayout bar;
    private final Button playButton;
    private onVideoViewTapListener tapListener;

    public ControllerCover(Context context) {
        root = new FrameLayout(context);
        // Three buttons only; PlayerBase's sample cover also shows a title, a seek bar and the
        // play times.
        bar = new LinearLayout(context);
        // Assist events: -100 back, -66001 user pause, -66003 resume, -104 switch screen.
        bar.addView(button(context, "Back", v -> requestAssist(-100)));
        playButton = button(context, "Pause", v -> {
            requestAssist(host.getState() == 3 ? -66001 : -66003);
            updatePlayButton();
        });
        bar.addView(playButton);
        bar.addView(button(context, "Full", v -> requestAssist(-104)));
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The bar stays until the next tap here, whereas the sample cover also hides it by itself
        // after a delay.
        root.setOnClickListener(v -> {
            boolean show = bar.getVisibility() != View.VISIBLE;
            bar.setVisibility(show ? View.VISIBLE : View.GONE);
            updatePlayButton();
            if (tapListener != null) tapListener.onVideoViewTap(show);
        });
    }

    private static Button button(Context context, String label, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    private void updatePlayButton() {
        playButton.setText(host != null && host.getState() == 3 ? "Pause" : "Play");
    }

    public void setOnVideoViewTapListener(onVideoViewTapListener listener) {
        tapListener = listener;
    }

    @Override
    public View getView() {
        return root;
    }
}
