/*
 * Plays one recorded video passed in the launching Intent under the key "file", with a top bar to
 * go back, show media info, share or delete it. onCreate sizes the player and top bar for the
 * current orientation and wires the receiver group, the event handler and this activity as player
 * listener. Playback itself starts from onResume through initPlay, which sets the data source only
 * once. Orientation is kept in isLandscape, updated by onConfigurationChanged and read by the tap
 * listener, the event handler and updateVideo. The userPause flag, set from controller events,
 * stops onResume from restarting a video the user paused.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ipotensic.baselib.share2.FileUtil;
import com.ipotensic.baselib.share2.Share2;
import com.ipotensic.baselib.utils.DDLog;
import com.kk.taurus.exoplayer.PUtil;
import com.kk.taurus.exoplayer.ReceiverGroupManager;
import com.kk.taurus.exoplayer.cover.ControllerCover;
import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;
import com.kk.taurus.playerbase.widget.BaseVideoView;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.MediaInfoDialog;

import java.io.File;

public class VideoPlayerActivity extends BaseActivity implements OnPlayerEventListener, View.OnClickListener {
    private BaseVideoView mVideoView;
    private ReceiverGroup mReceiverGroup;
    /**
     * Set and cleared only by controller events in onAssistHandle; read by onResume.
     */
    private boolean userPause;
    private BaseFile videoFile;
    /**
     * Request code given to the share chooser; onActivityResult matches on it to change
     * orientation after sharing.
     */
    private final int REQUEST_CODE_SHARE = 101;
    /**
     * Guards initPlay so the data source is set and started once per activity instance, although
     * onResume runs on every return.
     */
    private boolean hasStart;
    private boolean isLandscape;
    private ConstraintLayout layoutTop;

    /**
     * Margin in pixels around the portrait video; it is computed from 0 dp, so the portrait player
     * spans the full screen width.
     */
    private int margin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_video_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Its path feeds playback, sharing and deletion, and its creation time becomes the title.
        videoFile = (BaseFile) getIntent().getSerializableExtra("file");
        layoutTop = findViewById(R.id.layout_main_top);
        mVideoView = findViewById(R.id.baseVideoView);
        margin = PUtil.dip2px(this, 0);
        // The starting orientation is applied here; later changes arrive through
        // onConfigurationChanged.
        isLandscape = isLandscape();
        updateVideo(isLandscape);
        //4.定义（并配置）一个专门用于显示视频控制的接收器组
        mReceiverGroup = ReceiverGroupManager.get().getReceiverGroup(this);
        //5.1启用顶部控制栏
        mReceiverGroup.getGroupValue().putBoolean("controller_top_enable", true);
        //6.将接收器组设置到BaseVideoView中
        mVideoView.setReceiverGroup(mReceiverGroup);
        //7.设置BaseVideoView事件处理，此事件用于给接收器进行事件分发或其他
        mVideoView.setEventHandler(onVideoViewEventHandler);
        //8.设置BaseVideoView底层事件监听，也就是从Player中过来的事件
        mVideoView.setOnPlayerEventListener(this);

        // The cast fails unless the group from ReceiverGroupManager holds a ControllerCover under
        // this key.
        ControllerCover controllerCover = (ControllerCover) mReceiverGroup.getReceiver("controller_cover");
        controllerCover.setOnVideoViewTapListener(new ControllerCover.onVideoViewTapListener() {
            @Override
            public void onVideoViewTap(boolean isTapVideo) {
                // In landscape the top bar follows the controller, shown when a tap reveals it and
                // hidden otherwise; in portrait this listener leaves its visibility alone.
                if (isLandscape) {
                    layoutTop.setVisibility(isTapVideo ? View.VISIBLE : View.GONE);
                }
                // 6: playback complete
                if (mVideoView.getState() == 6) {
                    layoutTop.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.btn_return).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("" + videoFile.getCreateTimeFormatStr());
        findViewById(R.id.btn_video_info).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    private boolean isLandscape() {
        // 获取当前屏幕方向
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the first call has an effect; the DataSource title is a fixed string, while the visible
     * title comes from the top bar.
     */
    private void initPlay() {
        if (!hasStart) {
            DataSource dataSource = new DataSource(videoFile.getFilePath());
            dataSource.setTitle("title");
            mVideoView.setDataSource(dataSource);
            //9.最后调用start播放器开始播放
            mVideoView.start();
            hasStart = true;
        }
    }

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {
        // -99016: playback complete
        if (eventCode == -99016) {
            // Keeps the top bar shown after playback ends, including in landscape, where the tap
            // listener would otherwise hide it.
            layoutTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both parameter objects are cast to RelativeLayout.LayoutParams, so both views must sit in a
     * RelativeLayout. In landscape the top bar wraps its content; in portrait it gets a fixed 80
     * dp height.
     */
    private void updateVideo(boolean isLandscape) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) layoutTop.getLayoutParams();
        if (isLandscape) {
            // In landscape the video fills the parent.
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0, 0, 0, 0);

            topLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            topLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            DDLog.e("setlayouttop");
        } else {
            layoutParams.width = PUtil.getScreenW(this) - margin * 2;
            // Keeps a 4:3 box in portrait: on a 1080 px wide screen with the zero margin, width is
            // 1080 and height 1080 * 3 / 4 = 810.
            layoutParams.height = layoutParams.width * 3 / 4;
            layoutParams.setMargins(margin, margin, margin, margin);

            topLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            topLayoutParams.height = PUtil.dip2px(this, 80);
        }
        mVideoView.setLayoutParams(layoutParams);
        layoutTop.setLayoutParams(topLayoutParams);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //11.屏幕方向改变时回调
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            isLandscape = true;
            updateVideo(true);
        } else {
            isLandscape = false;
            updateVideo(false);
        }
        // Stores the new orientation in the receiver group's "isLandscape" value so controller
        // receivers can read it.
        mReceiverGroup.getGroupValue().putBoolean("isLandscape", isLandscape);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A completed video is left as it is. A video still in playback state is paused so
        // onResume can resume it; otherwise the player is stopped.
        if (mVideoView.getState() == 6) return;
        if (mVideoView.isInPlaybackState()) {
            //在此如果退出页面后台播放用pause，如果不允许后台播放用stop
            mVideoView.pause();
        } else {
            mVideoView.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A completed video stays on its end state when the page returns, and initPlay is skipped.
        if (mVideoView.getState() == 6) return;
        if (mVideoView.isInPlaybackState()) {
            if (!userPause) {
                mVideoView.resume();
            }
        } else {
            // Not in playback state, for example after onPause stopped it, so the player is
            // restarted through rePlay(0).
            mVideoView.rePlay(0);
        }
        // Runs on every resume, after the resume or replay branch above, but starts the video only
        // the first time.
        initPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the page is destroyed.
        mVideoView.stopPlayback();
    }

    //12.BaseVideoView事件处理，包括播放器事件处理，接收器过来的事件处理
    private OnVideoViewEventHandler onVideoViewEventHandler = new OnVideoViewEventHandler() {

        @Override
        public void onAssistHandle(BaseVideoView baseVideoView, int eventCode, Bundle bundle) {
            super.onAssistHandle(baseVideoView, eventCode, bundle);
            switch (eventCode) {
                // In landscape this event only returns the page to portrait; in portrait it closes
                // the page.
                case -100:
                    //返回
                    if (isLandscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        finish();
                    }
                    break;
                case -104:
                    // Requests the orientation opposite to the one held in isLandscape.
                    setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//切换横竖屏
                    break;
                case -66001:
                    // Remembered so that onResume does not resume a video the user paused, until
                    // the user resumes it.
                    userPause = true;
                    break;
                case -66003:
                    userPause = false;
                    break;
                case -111:
                    mVideoView.stop();
                    break;
            }
        }

        @Override
        public void requestRetry(BaseVideoView baseVideoView, Bundle bundle) {
            // Retries are passed on only while this activity is the top one, so no retry starts
            // for a page the user has left.
            if (PUtil.isTopActivity(VideoPlayerActivity.this)) {
                super.requestRetry(baseVideoView, bundle);
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_video_info:
                showVideoInfo();
                break;
            // Shares the file through the system chooser as a content URI built by FileUtil; the
            // result returns to onActivityResult under REQUEST_CODE_SHARE.
            case R.id.btn_share:
                //调用系统分享
                Share2.Builder builder = new Share2.Builder(this)
                        .setContentType("video/*")
                        .setTitle("SHARE WITH FRIENDS")
                        .setIsSingle(true)
                        .setOnActivityResult(REQUEST_CODE_SHARE)
                        .setShareFileUri(FileUtil.getFileUri(this, "video/*"
                                , new File(videoFile.getFilePath())));
                builder.build().shareBySystem();
                break;
            case R.id.btn_delete:
                // Asks for confirmation: the left button only dismisses the dialog, the right
                // button deletes.
                CommonDialog dialog = new CommonDialog(this,
                        getResources().getString(R.string.txt_tips),
                        getResources().getString(R.string.txt_sure_to_delete),
                        getResources().getString(R.string.txt_cancel),
                        getResources().getString(R.string.txt_sure));
                dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {

                    @Override
                    public void onLeftButtonClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        // Entries are matched by file path, not by identity; on the first match the
                        // file and its list entry are removed and the page closes.
                        for (int i = 0; i < FileManager.getInstance().getVideoList().size(); i++) {
                            if (FileManager.getInstance().getVideoList().get(i).getFilePath().equals(videoFile.getFilePath())) {
                                // The file is deleted through FileManager before index i is
                                // removed, and the loop stops right after, so the shifted indices
                                // are never visited. If no entry has this path, nothing is deleted
                                // and the page stays open.
                                FileManager.getInstance().deleteFile(videoFile);
                                FileManager.getInstance().getVideoList().remove(i);
                                finish();
                                break;
                            }
                        }
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE) {
            // After sharing from portrait the page is switched to landscape; a page already in
            // landscape is left unchanged.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void showVideoInfo() {
        // Shows the media details of the same BaseFile in a dialog.
        MediaInfoDialog mediaInfoDialog = new MediaInfoDialog(this, videoFile);
        mediaInfoDialog.show();
    }
}
