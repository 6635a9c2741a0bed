// Stand-in for PlayerBase's event handler (see BaseVideoView): what the covers ask the video view.
package com.kk.taurus.playerbase.assist;

import android.os.Bundle;

import com.kk.taurus.playerbase.widget.BaseVideoView;

public class OnVideoViewEventHandler {
    /** -66001: the user paused; -66003: the user resumed. Other codes are left to subclasses. */
    public void onAssistHandle(BaseVideoView videoView, int eventCode, Bundle bundle) {
        if (eventCode == -66001) videoView.pause();
        else if (eventCode == -66003) videoView.resume();
    }

    /** Plays the source again from the current position. */
    public void requestRetry(BaseVideoView videoView, Bundle bundle) {
        videoView.rePlay(videoView.getCurrentPosition());
    }
}
