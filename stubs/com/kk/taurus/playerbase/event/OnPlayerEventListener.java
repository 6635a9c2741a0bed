// Stand-in for PlayerBase's player event listener (see BaseVideoView).
package com.kk.taurus.playerbase.event;

import android.os.Bundle;

public interface OnPlayerEventListener {
    /** -99016: playback complete. */
    void onPlayerEvent(int eventCode, Bundle bundle);
}
