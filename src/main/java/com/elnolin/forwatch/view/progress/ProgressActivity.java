package com.elnolin.forwatch.view.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elnolin.forwatch.R;

import java.util.List;

/**
 * A RelativeLayout that can cover its content with a loading state (R.layout.layout_progress_loading:
 * a spinner on a plain background). showLoading lays the loading state over all children except
 * those whose ids are in skipIds (they stay on top and usable, e.g. the title bar); showContent
 * removes it again. The children's own visibility is never changed, so what the page shows or hides
 * meanwhile stays as it set it. Attributes (R.styleable.ProgressActivity):
 * progressLoadingStateProgressBarWidth/Height and progressLoadingStateBackgroundColor.
 */
public class ProgressActivity extends RelativeLayout {
    private View mLoadingView;
    private int mProgressBarWidth = -1;
    private int mProgressBarHeight = -1;
    private Integer mLoadingBackgroundColor;

    public ProgressActivity(Context context) {
        super(context);
    }

    public ProgressActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProgressActivity(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressActivity);
        mProgressBarWidth = a.getDimensionPixelSize(
                R.styleable.ProgressActivity_progressLoadingStateProgressBarWidth, -1);
        mProgressBarHeight = a.getDimensionPixelSize(
                R.styleable.ProgressActivity_progressLoadingStateProgressBarHeight, -1);
        if (a.hasValue(R.styleable.ProgressActivity_progressLoadingStateBackgroundColor)) {
            mLoadingBackgroundColor = Integer.valueOf(
                    a.getColor(R.styleable.ProgressActivity_progressLoadingStateBackgroundColor, 0));
        }
        a.recycle();
    }

    public void showLoading(List<Integer> skipIds) {
        if (mLoadingView == null) {
            mLoadingView = LayoutInflater.from(getContext()).inflate(R.layout.layout_progress_loading, this, false);
            ProgressBar bar = (ProgressBar) mLoadingView.findViewById(R.id.loadingStateProgressBar);
            ViewGroup.LayoutParams lp = bar.getLayoutParams();
            if (mProgressBarWidth > 0) {
                lp.width = mProgressBarWidth;
            }
            if (mProgressBarHeight > 0) {
                lp.height = mProgressBarHeight;
            }
            bar.setLayoutParams(lp);
            if (mLoadingBackgroundColor != null) {
                mLoadingView.setBackgroundColor(mLoadingBackgroundColor.intValue());
            }
            // Touches on the covered content end here.
            mLoadingView.setClickable(true);
        }
        if (mLoadingView.getParent() == null) {
            addView(mLoadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.bringToFront();
        if (skipIds != null) {
            for (Integer id : skipIds) {
                View skipped = findViewById(id.intValue());
                if (skipped != null && skipped.getParent() == this) {
                    skipped.bringToFront();
                }
            }
        }
    }

    public void showContent(List<Integer> skipIds) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }
}
