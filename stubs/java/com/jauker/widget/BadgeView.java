// Stand-in for jauker's BadgeView: a red TextView badge laid over its target view (the target is wrapped in a FrameLayout).
package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Text set to empty or "0" hides the badge while hideOnNull is on, which is the default.
 * setTargetView first detaches the badge from any old parent, and a target without a ViewGroup
 * parent leaves it detached. The corner radius starts at 8dp and is reset to half the shorter side
 * on each size change, so the badge draws as a pill or circle.
 */
public class BadgeView extends TextView {

    private boolean mHideOnNull = true;
    private GradientDrawable mBackground;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP);
        setLayoutParams(lp);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setPadding(dip(4), 0, dip(4), 0);
        mBackground = new GradientDrawable();
        mBackground.setColor(Color.RED);
        mBackground.setCornerRadius(dip(8));
        setBackgroundDrawable(mBackground);
        mHideOnNull = true;
        setText(null);
    }

    /** Hidden while the text is empty or "0" if hideOnNull is on; shown otherwise. */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        updateVisibility();
    }

    private void updateVisibility() {
        CharSequence text = getText();
        boolean empty = TextUtils.isEmpty(text) || "0".equals(text.toString().trim());
        setVisibility(mHideOnNull && empty ? View.GONE : View.VISIBLE);
    }

    public void setHideOnNull(boolean hideOnNull) {
        mHideOnNull = hideOnNull;
        updateVisibility();
    }

    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
    }

    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.gravity = gravity;
        setLayoutParams(lp);
    }

    /** The unread-count badge of a bottom tab: top right, near the tab's icon. */
    public void setMyBadgeGravity() {
        setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        setBadgeMargin(0, 2, 20, 0);
    }

    /** Margins in dp. */
    public void setBadgeMargin(int dipMargin) {
        setBadgeMargin(dipMargin, dipMargin, dipMargin, dipMargin);
    }

    public void setBadgeMargin(int leftDip, int topDip, int rightDip, int bottomDip) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.setMargins(dip(leftDip), dip(topDip), dip(rightDip), dip(bottomDip));
        setLayoutParams(lp);
    }

    /**
     * Lays the badge over the target: joins the target's FrameLayout parent, or puts a FrameLayout
     * in the target's place that holds the target and the badge.
     */
    public void setTargetView(View target) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            parent.addView(this);
            return;
        }
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        parent.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBackground.setCornerRadius(Math.min(w, h) / 2f);
    }

    private int dip(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
