/*
 * Keeps at most one adapter page alive. show() destroys the current page before instantiating the
 * next. On release after a drag, the pager either snaps back or calls show() with the wrapped
 * neighbour. The observer rebuilds the page when the data no longer fits it. Listener calls follow
 * ViewPager's: state 1 while dragging, 0 on release, and onPageSelected only when the index
 * actually changes.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Shows one adapter page at a time, full size. A horizontal swipe past a quarter of the width, or
 * a quick one, goes to the next (leftwards) or previous page, wrapping round at both ends.
 */
public class LooperViewPager extends ViewGroup {
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    /**
     * The object instantiateItem returned for current. It is null while no page is shown.
     */
    private Object curItem;
    private int current;
    private float downX;
    private boolean dragging;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rebuilds the page when the adapter drops it or the list no longer reaches it.
            if (curItem == null || current >= adapter.getCount()
                    || adapter.getItemPosition(curItem) == PagerAdapter.POSITION_NONE) {
                // Clamps to the last page: current 5 with 3 items shows page 2. With an empty
                // adapter this becomes show(0), which removes the page and shows nothing.
                show(Math.max(0, Math.min(current, adapter.getCount() - 1)));
            }
        }
    };

    public LooperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            // Destroys the old page through the old adapter, since removePage uses whichever
            // adapter the field holds.
            removePage();
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // Fires onPageSelected only if the previous index was not 0.
        show(0);
    }

    public void setCurrentItem(int position) {
        show(position);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void removePage() {
        if (curItem != null) {
            adapter.destroyItem(this, current, curItem);
            curItem = null;
        }
    }

    private void show(int position) {
        removePage();
        // For an out-of-range position the old page is already gone and current keeps its previous
        // value.
        if (position < 0 || position >= adapter.getCount()) return;
        boolean changed = position != current;
        current = position;
        curItem = adapter.instantiateItem(this, position);
        if (changed && listener != null) listener.onPageSelected(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // downX is set here too, because a child that consumes ACTION_DOWN keeps it from reaching
        // onTouchEvent. Interception starts only on a move past the slop.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downX = ev.getX();
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Measured from the down point. A positive value means the finger moved right.
        float dx = ev.getX() - downX;
        View page = getChildCount() > 0 ? getChildAt(0) : null;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    if (listener != null) listener.onPageScrollStateChanged(1);
                }
                if (dragging && page != null) {
                    page.setTranslationX(dx);
                    // The offset is the fraction of the width dragged: 270 px on a 1080 px pager
                    // gives 0.25. Both values are reported without sign.
                    if (listener != null) listener.onPageScrolled(current, Math.abs(dx) / getWidth(), (int) Math.abs(dx));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The page always snaps back to 0. A page change replaces the page instead of
                // animating it.
                if (page != null) page.setTranslationX(0);
                if (!dragging) break;
                dragging = false;
                if (listener != null) listener.onPageScrollStateChanged(0);
                int n = adapter == null ? 0 : adapter.getCount();
                // A release counts as a swipe if it goes past a quarter of the width or comes
                // within 300 ms of the down event. On a 1080 px pager the limit is 270 px.
                boolean swiped = Math.abs(dx) > getWidth() / 4f || ev.getEventTime() - ev.getDownTime() < 300;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && n > 1 && swiped) {
                    // A left drag adds 1 and a right drag adds n-1, which steps back one. With
                    // n=4, current 0 and a right drag, (0+3)%4 gives 3, the last page.
                    show((current + (dx < 0 ? 1 : n - 1)) % n);
                }
                break;
        }
        // Consumes every event, so the rest of a gesture that reaches this view keeps coming here.
        return true;
    }

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    }
}
