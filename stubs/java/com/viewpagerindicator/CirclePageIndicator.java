// Stand-in for ViewPagerIndicator's CirclePageIndicator: one circle per page of a ViewPager, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View {

    private static final int STROKE_COLOR = 0xFFDDDDDD;

    private ViewPager mViewPager;
    private int mFillColor = Color.WHITE;
    private int mPageColor = 0x00000000;
    private final float mRadius;
    private final float mStrokeWidth;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This stub ignores the XML attributes and defStyle, so the radius is always 3dp and the
     * colors come only from the setters, whereas ViewPagerIndicator reads radius, colors and
     * stroke from styled attributes.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mStrokeWidth = Math.max(1f, density);
    }

    /** Follows the pager's page (takes the pager's OnPageChangeListener) and its adapter's page count. */
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        PagerAdapter adapter = view.getAdapter();
        // This stub accepts a pager with no adapter, whereas ViewPagerIndicator's setViewPager
        // throws IllegalStateException for one.
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // The app's own pager listener is replaced and gets nothing, unlike ViewPagerIndicator,
        // which forwards events to a listener set through its setOnPageChangeListener.
        view.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        requestLayout();
        invalidate();
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        invalidate();
    }

    public void setPageColor(int pageColor) {
        mPageColor = pageColor;
        invalidate();
    }

    private int getPageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int w = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + Math.max(0, count - 1) * mRadius * 2 + 2 * mStrokeWidth + 1);
        int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2 * mStrokeWidth + 1);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float step = 4 * mRadius;
        float total = (count - 1) * step;
        float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float startX = getPaddingLeft() + innerWidth / 2 - total / 2;
        float cy = getPaddingTop() + innerHeight / 2;
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            float cx = startX + i * step;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(i == current ? mFillColor : mPageColor);
            canvas.drawCircle(cx, cy, mRadius, mPaint);
            if (i != current) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mStrokeWidth);
                mPaint.setColor(STROKE_COLOR);
                canvas.drawCircle(cx, cy, mRadius, mPaint);
            }
        }
    }
}
