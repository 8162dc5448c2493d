/*
 * Draws a separate header view over the top of the list and moves it as the list scrolls, so the
 * row of the group at the top stays in sight. Every constructor registers the view as its own
 * scroll listener, and the caller's listener is kept apart and called from both scroll callbacks.
 * On each scroll and layout, the adapter (when it implements HeaderAdapter) reports the state of
 * the top row, configureHeaderView places the header, and dispatchDraw paints it after the rows.
 * dispatchTouchEvent takes gestures that start inside the drawn header, so a tap toggles that
 * group instead of reaching the row beneath.
 */
package com.elnolin.forwatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the row of the group being scrolled through pinned at its top
 * (the view given to setHeaderView, filled by the adapter's configureHeader). The next group's row
 * pushes it up. Tapping the pinned row collapses or expands that group.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /** Implemented by the adapter of the list. */
    public interface HeaderAdapter {
        /**
         * configureHeaderView treats any value other than VISIBLE and PUSHED_UP, GONE included, as
         * hidden.
         */
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        /** One of the PINNED_HEADER_* states for the row at the top; childPosition -1 is a group row. */
        int getHeaderState(int groupPosition, int childPosition);

        /** Fills header for the group; alpha (0-255) falls while the header is pushed up. */
        void configureHeader(View header, int groupPosition, int childPosition, int alpha);

        /**
         * toggleHeaderGroup stores 1 here on expand and 0 on collapse; this class never reads the
         * value back.
         */
        void setGroupClickStatus(int groupPosition, int status);

        /** 1 when the group was expanded through the pinned header, 0 otherwise. */
        int getGroupClickStatus(int groupPosition);
    }

    /**
     * Never added as a child of the list; it is measured, laid out and drawn by hand in onMeasure,
     * onLayout and dispatchDraw.
     */
    private View mHeaderView;
    /**
     * Set only by configureHeaderView; it gates both drawing in dispatchDraw and touch handling in
     * dispatchTouchEvent.
     */
    private boolean mHeaderVisible;
    private int mHeaderWidth;
    private int mHeaderHeight;
    /**
     * Null when the adapter does not implement HeaderAdapter, which keeps the header hidden.
     */
    private HeaderAdapter mAdapter;
    /**
     * The caller's listener; the list's own listener slot holds this view itself.
     */
    private OnScrollListener mOnScrollListener;
    /**
     * True from an ACTION_DOWN inside the header until the matching UP or CANCEL, so the whole
     * gesture stays with the header.
     */
    private boolean mHeaderTouched;

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
        // Called through super so that the override below does not store this view as the caller's
        // listener.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        mHeaderView = view;
        if (mHeaderView != null) {
            // measureChild reads the header's layout params, so it needs some; the default is full
            // width and the header's own height.
            if (mHeaderView.getLayoutParams() == null) {
                mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            setFadingEdgeLength(0);
        }
        // A new layout pass is needed for onMeasure and onLayout to size and place the new header.
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter gives a plain list with no pinned header.
        mAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stored, because this view must stay registered to move the header; both scroll
        // callbacks pass events on to it.
        mOnScrollListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // Measured with the list's own specs, after the list, so the header gets the same
            // width limits.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderWidth = mHeaderView.getMeasuredWidth();
            mHeaderHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // Reset to the top first; configureHeaderView moves it again in the pushed-up state.
            mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
            // Places the header after a layout too, such as a data change, not only after a
            // scroll.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            // Drawn after the rows, so it covers them.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    /** Places the pinned header for the row at list position firstVisiblePosition. */
    private void configureHeaderView(int firstVisiblePosition) {
        // Hides the header when any part is missing or there are no groups, so the code below can
        // count on a group at the top.
        if (mHeaderView == null || mAdapter == null || getExpandableListAdapter() == null
                || getExpandableListAdapter().getGroupCount() == 0) {
            mHeaderVisible = false;
            return;
        }
        // The flat list position becomes a group and child; child is -1 on a group row.
        long packed = getExpandableListPosition(firstVisiblePosition);
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        switch (mAdapter.getHeaderState(group, child)) {
        case HeaderAdapter.PINNED_HEADER_VISIBLE:
            mAdapter.configureHeader(mHeaderView, group, child, 255);
            // Lays the header out again only when it has moved, not on every scroll.
            if (mHeaderView.getTop() != 0) {
                mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
            }
            mHeaderVisible = true;
            break;
        case HeaderAdapter.PINNED_HEADER_PUSHED_UP:
            // The last row of the group is at the top: the header slides up with its bottom.
            View first = getChildAt(0);
            // No rows are laid out yet, so there is no row to push against.
            if (first == null) {
                mHeaderVisible = false;
                break;
            }
            int bottom = first.getBottom();
            // Example: header height 60 and top row bottom at 45 give y = -15, so the header's
            // bottom meets the row's bottom; at a bottom of 60 or more, y stays 0.
            int y = bottom < mHeaderHeight ? bottom - mHeaderHeight : 0;
            // Alpha follows the part still in view: y = -15 and height 60 give 255 * 45 / 60 = 191
            // in integer arithmetic. The guard avoids dividing by zero before the header is
            // measured.
            int alpha = mHeaderHeight > 0 ? 255 * (mHeaderHeight + y) / mHeaderHeight : 255;
            mAdapter.configureHeader(mHeaderView, group, child, alpha);
            if (mHeaderView.getTop() != y) {
                mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
            }
            mHeaderVisible = true;
            break;
        default:
            mHeaderVisible = false;
            break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mHeaderVisible) {
            // Compared with the header's current place, which has moved up in the pushed-up state.
            boolean inHeader = ev.getX() >= mHeaderView.getLeft() && ev.getX() <= mHeaderView.getRight()
                    && ev.getY() >= mHeaderView.getTop() && ev.getY() <= mHeaderView.getBottom();
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Whether the gesture belongs to the header is settled once, at the down event.
                mHeaderTouched = inHeader;
                if (inHeader) {
                    // Consumed, so the row underneath gets no down event and shows no press state.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mHeaderTouched) {
                    mHeaderTouched = false;
                    // A release outside the header after a press inside it is consumed without
                    // toggling.
                    if (inHeader) {
                        toggleHeaderGroup();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mHeaderTouched) {
                    mHeaderTouched = false;
                    return true;
                }
                break;
            default:
                if (mHeaderTouched) {
                    // Moves of a header gesture are consumed too, so they do not scroll the list.
                    return true;
                }
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void toggleHeaderGroup() {
        // The group of the top row, the same group configureHeaderView pinned.
        int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
        // Negative when the top position belongs to no group.
        if (group < 0) {
            return;
        }
        if (isGroupExpanded(group)) {
            collapseGroup(group);
            // mAdapter is not null here: the header is visible only when configureHeaderView found
            // an adapter.
            mAdapter.setGroupClickStatus(group, 0);
        } else {
            expandGroup(group);
            mAdapter.setGroupClickStatus(group, 1);
        }
        // Selects the toggled group, keeping its row under the header.
        setSelectedGroup(group);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Kept so that a header that has just been hidden still gets one more redraw to erase it.
        boolean wasVisible = mHeaderVisible;
        configureHeaderView(firstVisibleItem);
        if (mHeaderVisible || wasVisible) {
            // The header is not a child, so its new place shows only after the list redraws.
            invalidate();
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
