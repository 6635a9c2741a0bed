/*
 * The grid uses a single range of positions. The first pictures().size() positions are pictures
 * and the rest are videos, and both lists are read live from FileManager's shared lists. onResume
 * rescans storage and refreshes the grid, so files added or deleted elsewhere show up on return.
 * Picture cells decode a subsampled thumbnail each time they are bound. Video cells show a play
 * icon and the file time instead of an image.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;

import java.util.List;

/**
 * Grid of the saved pictures followed by the saved videos. A picture opens the photo viewer at its
 * index in the picture list, a video opens the player with the file.
 */
public class GalleryActivity extends BaseActivity {
    /**
     * Kept so that onResume can tell the grid to redraw after FileManager refills its lists.
     */
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        GridView grid = findViewById(R.id.grid_gallery);
        grid.setAdapter(adapter = new GalleryAdapter());
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // A video's index in its own list is the position minus the picture count. For
            // example, with 3 pictures, position 4 is the video at index 1.
            int pictures = pictures().size();
            if (position < pictures) {
                startActivity(new Intent(this, PhotoViewerLandscapeActivity.class).putExtra("position", position));
            } else {
                startActivity(new Intent(this, VideoPlayerActivity.class).putExtra("file", videos().get(position - pictures)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the same list objects the adapter reads, so a notify is enough to redraw.
        FileManager.getInstance().init();
        adapter.notifyDataSetChanged();
    }

    private List<BaseFile> pictures() {
        return FileManager.getInstance().getPictureList();
    }

    private List<BaseFile> videos() {
        return FileManager.getInstance().getVideoList();
    }

    /** Decodes a picture at roughly 200 px on its shorter side. */
    private static Bitmap thumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight, without allocating
        // pixels. If the file cannot be decoded, the sizes are -1, the sample stays 1, and the
        // second decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample doubles while halving again still leaves at least 200 px. For a 4000x3000
        // picture: 3000/2=1500, 3000/4=750, 3000/8=375, then 3000/16=187 stops the loop, so the
        // sample is 8 and the shorter side is about 375 px.
        int sample = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= 200) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pictures().size() + videos().size();
        }

        @Override
        public BaseFile getItem(int position) {
            int pictures = pictures().size();
            return position < pictures ? pictures().get(position) : videos().get(position - pictures);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses convertView. Every field is set again below, so a recycled cell never keeps
            // the previous item's image, icon or time.
            if (view == null) view = getLayoutInflater().inflate(R.layout.item_gallery, parent, false);
            boolean isVideo = position >= pictures().size();
            BaseFile file = getItem(position);
            ImageView thumb = view.findViewById(R.id.img_thumb);
            // Picture thumbnails are decoded again on every bind. Videos get no image.
            thumb.setImageBitmap(isVideo ? null : thumbnail(file.getFilePath()));
            view.findViewById(R.id.img_play).setVisibility(isVideo ? View.VISIBLE : View.GONE);
            TextView time = view.findViewById(R.id.tv_time);
            time.setText(isVideo ? file.getCreateTimeFormatStr() : "");
            return view;
        }
    }
}
