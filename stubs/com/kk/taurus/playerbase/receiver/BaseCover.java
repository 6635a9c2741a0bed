// Stand-in for PlayerBase's cover receiver (see BaseVideoView): a view laid over the video whose
// events go to the video view's event handler.
package com.kk.taurus.playerbase.receiver;

import android.view.View;

import com.kk.taurus.playerbase.widget.BaseVideoView;

public abstract class BaseCover {
    protected BaseVideoView host;

    public abstract View getView();

    /** Called by the video view that shows this cover. */
    public void attach(BaseVideoView host) {
        this.host = host;
    }

    protected void requestAssist(int eventCode) {
        if (host != null) host.onAssistEvent(eventCode, null);
    }
}
