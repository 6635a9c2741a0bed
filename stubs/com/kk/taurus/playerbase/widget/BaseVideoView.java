// Stand-in for PlayerBase's BaseVideoView, which no registry here serves: a SurfaceView and an
// android.media.MediaPlayer, with the receiver group's covers laid on top.
package com.kk.taurus.playerbase.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.BaseCover;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;

public class BaseVideoView extends FrameLayout {
    // States
    public static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_INITIALIZED = 1, STATE_PREPARED = 2,
            STATE_STARTED = 3, STATE_PAUSED = 4, STATE_STOPPED = 5, STATE_PLAYBACK_COMPLETE = 6;
    /** Player event sent when the file has played to its end. */
    public static final int EVENT_PLAY_COMPLETE = -99016;

    private MediaPlayer player;
    private SurfaceHolder holder;
    private DataSource source;
    private int state = STATE_IDLE;
    private OnVideoViewEventHandler eventHandler;
    private OnPlayerEventListener playerEventListener;

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                holder = h;
                if (player != null) player.setDisplay(h);
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                holder = null;
                if (player != null) player.setDisplay(null);
            }
        });
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDataSource(DataSource dataSource) {
        source = dataSource;
        open();
    }

    /** Resets the player to the source: state 1, or -1 when the source can't be set. */
    private void open() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(mp -> {
                state = STATE_PLAYBACK_COMPLETE;
                if (playerEventListener != null) playerEventListener.onPlayerEvent(EVENT_PLAY_COMPLETE, null);
            });
            // Errors here only set the state to -1, and no event reaches any listener, unlike
            // PlayerBase, whose BaseVideoView reports them through an error event listener.
            // Returning true also keeps MediaPlayer from calling the completion listener after an
            // error.
            player.setOnErrorListener((mp, what, extra) -> {
                state = STATE_ERROR;
                return true;
            });
            if (holder != null) player.setDisplay(holder);
        }
        try {
            player.reset();
            player.setDataSource(source.getPath());
            state = STATE_INITIALIZED;
        } catch (Exception e) {
            state = STATE_ERROR;
        }
    }

    /** Prepares the source and plays it from the start. */
    public void start() {
        rePlay(0);
    }

    /** Plays the source again from msec; does nothing when no source is set. */
    public void rePlay(int msec) {
        if (source == null) return;
        if (state != STATE_INITIALIZED) open();
        if (state != STATE_INITIALIZED) return;
        try {
            // prepare() is synchronous in this stub, so start() and rePlay() block the calling
            // thread until the source is ready, unlike PlayerBase, which prepares the source
            // asynchronously.
            player.prepare();
            state = STATE_PREPARED;
            if (msec > 0) player.seekTo(msec);
            player.start();
            state = STATE_STARTED;
        } catch (Exception e) {
            state = STATE_ERROR;
        }
    }

    public void pause() {
        if (state == STATE_STARTED) {
            player.pause();
            state = STATE_PAUSED;
        }
    }

    public void resume() {
        if (isInPlaybackState() && state != STATE_STARTED) {
            player.start();
            state = STATE_STARTED;
        }
    }

    public void stop() {
        if (isInPlaybackState()) {
            player.stop();
            state = STATE_STOPPED;
        }
    }

    /** Releases the player. */
    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        state = STATE_IDLE;
    }

    public int getState() {
        return state;
    }

    public boolean isInPlaybackState() {
        return state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED
                || state == STATE_PLAYBACK_COMPLETE;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? player.getCurrentPosition() : 0;
    }

    /** Lays the group's covers over the video. */
    public void setReceiverGroup(ReceiverGroup group) {
        for (BaseCover cover : group.getReceivers()) {
            cover.attach(this);
            addView(cover.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setEventHandler(OnVideoViewEventHandler handler) {
        eventHandler = handler;
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        playerEventListener = listener;
    }

    /** An event from a cover, passed to the event handler. */
    public void onAssistEvent(int eventCode, Bundle bundle) {
        if (eventHandler != null) eventHandler.onAssistHandle(this, eventCode, bundle);
    }
}
