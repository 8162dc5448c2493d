package com.elnolin.forwatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.elnolin.forwatch.R;

/**
 * The chat list: pulling it down while its first row is at the top shows a loading row
 * (R.layout.dropdown_lv_head) above the messages and asks the listener for older ones. The row
 * stays until onRefreshCompleteHeader; only while it is there is it a list header, so list
 * positions are message positions again when the listener selects a row afterwards.
 */
public class DropdownListView extends ListView {

    public interface OnRefreshListenerHeader {
        void onRefresh();
    }

    private OnRefreshListenerHeader mRefreshListener;
    private View mHeadView;
    private boolean mRefreshing;
    private float mDownY = -1;
    private int mPullDistance;

    public DropdownListView(Context context) {
        super(context);
        init(context);
    }

    public DropdownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DropdownListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mHeadView = LayoutInflater.from(context).inflate(R.layout.dropdown_lv_head, this, false);
        // A pull counts once the finger has moved a few touch slops down.
        mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
    }

    public void setOnRefreshListenerHead(OnRefreshListenerHeader listener) {
        mRefreshListener = listener;
    }

    /** Ends a refresh started by a pull: the loading row goes away. */
    public void onRefreshCompleteHeader() {
        if (mRefreshing) {
            mRefreshing = false;
            removeHeaderView(mHeadView);
        }
    }

    private boolean isAtTop() {
        if (getFirstVisiblePosition() != 0) {
            return false;
        }
        View first = getChildAt(0);
        return first == null || first.getTop() >= getListPaddingTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = isAtTop() ? ev.getY() : -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mDownY < 0 && isAtTop()) {
                // The list reached its top during this gesture: measure the pull from here.
                mDownY = ev.getY();
            }
            if (mDownY >= 0 && ev.getY() - mDownY > mPullDistance) {
                mDownY = -1;
                startRefresh();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDownY = -1;
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    private void startRefresh() {
        if (mRefreshing || mRefreshListener == null) {
            return;
        }
        mRefreshing = true;
        addHeaderView(mHeadView, null, false);
        setSelection(0);
        // Asked after this touch event, so the loading row is laid out first.
        post(new Runnable() {

            @Override
            public void run() {
                if (mRefreshing && mRefreshListener != null) {
                    mRefreshListener.onRefresh();
                }
            }
        });
    }
}
