package com.elnolin.forwatch.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the expression panel. While an expression is held down (its preview is showing),
 * the finger moves over the grid to preview other expressions, so the pager must not page.
 */
public class ExpressionViewPager extends ViewPager {
    private boolean mIsItemLongPress = false;

    public ExpressionViewPager(Context context) {
        super(context);
    }

    public ExpressionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsItemLongPress(boolean isItemLongPress) {
        mIsItemLongPress = isItemLongPress;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsItemLongPress) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsItemLongPress) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
