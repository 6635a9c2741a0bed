/*
 * Shows the pictures from FileManager's picture list as a swipeable pager of zoomable photo views,
 * starting at the page given by the "position" intent extra. Page changes update curPosition,
 * which drives the index and title labels and tells the detail, share and delete buttons which
 * file to act on. Tapping a photo switches between a white layout with the top bar shown and a
 * black one with it hidden. Deleting a picture closes this screen and starts a new copy of it on
 * the shortened list. Sharing goes through Share2 with a request code, and the result handler
 * turns the screen back to landscape.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ipotensic.baselib.share2.FileUtil;
import com.ipotensic.baselib.share2.Share2;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.LooperViewPager;
import com.drasano.idepstech.view.MediaInfoDialog;
import com.drasano.idepstech.view.photoview.OnViewTapListener;
import com.drasano.idepstech.view.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoViewerLandscapeActivity extends BaseActivity implements View.OnClickListener {
    protected RelativeLayout layoutTop;
    private RelativeLayout layoutMain;
    private TextView tvIndex;
    private TextView tvTitle;
    private LooperViewPager mCycleViewPager;
    private CyclePagerAdapter cycleAdapter;
    private List<BaseFile> localFiles = new ArrayList<>();
    /**
     * Index into localFiles of the page on screen; set from the intent and from onPageSelected,
     * and read by setIndex and every button action.
     */
    private int curPosition;
    /**
     * False means white background with the top bar shown; changeBg flips it on each tap.
     */
    private boolean isFullscreen = false;

    /**
     * Passed to Share2 so the share result comes back to onActivityResult with this code.
     */
    private final int REQUEST_CODE_SHARE=101;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_photo_viewer);
        layoutTop=findViewById(R.id.layout_top);
        layoutMain=findViewById(R.id.layout_main);
        tvIndex=findViewById(R.id.tv_image_index);
        tvTitle=findViewById(R.id.tv_title);
        findViewById(R.id.btn_detail).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        isFullscreen = false;

        // Falls back to the first picture when the extra is missing.
        curPosition = getIntent().getIntExtra("position", 0);
        localFiles = FileManager.getInstance().getPictureList();
        mCycleViewPager =  findViewById(R.id.loop_viewpager);
        mCycleViewPager.setAdapter(cycleAdapter = new CyclePagerAdapter());
        mCycleViewPager.setCurrentItem(curPosition);
        mCycleViewPager.setOnPageChangeListener(new LooperViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                curPosition = position;
                setIndex();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        // Fills the labels for the starting page, because the listener is registered after
        // setCurrentItem and only covers later page changes.
        setIndex();
    }

    /**
     * One shared listener, attached to every PhotoView the adapter creates or reuses.
     */
    private OnViewTapListener viewTapListener = new OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            changeBg();
        }
    };

    /**
     * Entering the black mode also turns the index text white and slides the top bar out; leaving
     * it does the reverse.
     */
    private void changeBg(){
        isFullscreen = !isFullscreen;
        layoutMain.setBackgroundResource(isFullscreen?R.color.color_full_black:R.color.color_full_white);
        tvIndex.setTextColor(getResources().getColor(isFullscreen?R.color.color_full_white:R.color.color_full_black));
        if(!isFullscreen)
            AnimationUtil.transInTop(layoutTop);
        else
            AnimationUtil.transOutTop(layoutTop);
    }

    /**
     * Shows a 1-based counter, so position 2 of 5 files reads "3/5". On an empty list the text
     * becomes "1/0", and the get throws; the catch swallows that, and the title keeps its old
     * text.
     */
    private void setIndex(){
        try {
            tvIndex.setText((curPosition + 1) + "/" + (localFiles.size()));
            tvTitle.setText(localFiles.get(curPosition).getCreateTimeFormatStr());
        } catch (Exception e) {
        }
    }

    /**
     * Builds one PhotoView per page and recycles the views that pages release.
     */
    private class CyclePagerAdapter extends PagerAdapter {
        /**
         * Views removed by destroyItem, taken from the front by instantiateItem before any new
         * view is built.
         */
        private LinkedList<View> mViewCache = new LinkedList<>();
        /**
         * How many of the coming getItemPosition calls must answer POSITION_NONE after a data
         * change.
         */
        private int mChildCount;

        @Override
        public void notifyDataSetChanged() {
            // Set before super, which notifies the pager, so any getItemPosition calls that follow
            // see the new count.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return localFiles.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // With 5 items, the next 5 calls return POSITION_NONE, so each page is rebuilt. After
            // that, the PagerAdapter default, POSITION_UNCHANGED, applies.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (mViewCache.size() == 0) {
                view=new PhotoView(PhotoViewerLandscapeActivity.this);
            } else {
                view = mViewCache.removeFirst();
            }
            PhotoView photoview = (PhotoView) view;
            photoview.setOnViewTapListener(viewTapListener);
            // Prefixes the stored path with the file scheme so Glide can load it as a URI; the
            // image loads into the view asynchronously.
            Uri uri = Uri.parse("file://" + localFiles.get(position).getFilePath());
            Glide.with(PhotoViewerLandscapeActivity.this).load(uri).into(photoview);

            // The view itself is the page key, which is what isViewFromObject compares against.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                View view = (View) object;
                container.removeView(view);
                // Keeps the detached view so a later instantiateItem can reuse it.
                mViewCache.add(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onClick(View view) {
        // Every action below works on the file at curPosition.
        int id = view.getId();
        if (id == R.id.btn_detail) {
            new MediaInfoDialog(this, localFiles.get(curPosition)).show();
        } else if (id == R.id.btn_return) {
            finish();
        } else if (id == R.id.btn_share) {
            DDLog.w("分享图片:" + localFiles.get(curPosition).getFilePath());
            Share2.Builder share2Builder = new Share2.Builder(this)
                    //设置分享文件的类型
                    .setContentType("image/*")
                    .setIsSingle(true)
                    //系统分享标题
                    .setTitle("SHARE WITH FRIENDS")
                    .setOnActivityResult(REQUEST_CODE_SHARE)
                    //设置分享数据，如果是单文件则直接调用 setShareFileUri（）
                    .setShareFileUri(FileUtil.getFileUri(this, "image/*", new File(localFiles.get(curPosition).getFilePath())));
            Share2 share2 = share2Builder.build();
            share2.shareBySystem();
        } else if (id == R.id.btn_delete) {
            // The left button only dismisses; the right button runs the delete described below.
            final CommonDialog dialog=new CommonDialog(this,getResources().getString(R.string.txt_tips),getResources().getString(R.string.txt_sure_to_delete),getResources().getString(R.string.txt_cancel),getResources().getString(R.string.txt_sure));
            dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                @Override
                public void onLeftButtonClicked() {
                    dialog.dismiss();
                }

                @Override
                public void onRightButtonClicked() {
                    // Deletes only if the picture is still in FileManager's list. This screen then
                    // finishes and, if any pictures remain, reopens this viewer near the
                    // same index.
                    if(FileManager.getInstance().getPictureList().contains(localFiles.get(curPosition))){
                        FileManager.getInstance().deleteFile(localFiles.get(curPosition));
                        // Also drops the entry from FileManager's list, so the relaunched viewer
                        // builds its pager from the shorter list.
                        FileManager.getInstance().getPictureList().remove(localFiles.get(curPosition));
                        // finish only schedules closing, so the lines below still run and start
                        // the replacement viewer.
                        finish();
                        if(FileManager.getInstance().getPictureList().size()!=0){
                            // Steps back one unless at index 0. Deleting at index 3 reopens at 2,
                            // while deleting at index 0 reopens at 0, which now holds the
                            // following picture.
                            if(curPosition-1>=0){
                                curPosition=curPosition-1;
                            }
                            Intent intent = new Intent(PhotoViewerLandscapeActivity.this,PhotoViewerLandscapeActivity.class);
                            intent.putExtra("position", curPosition);
                            startActivity(intent);
                        }
                    }
                }
            });
            dialog.show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //通过请求码判断是否是分享的请求
        if (requestCode == REQUEST_CODE_SHARE) {
            //竖屏时切回横屏
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }
}
