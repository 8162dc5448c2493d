// Stand-in for the slideswitch ToggleButton: an on/off switch drawn as a track and thumb that toggles on click.
package com.leaking.slideswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private static final int ON_COLOR = Color.rgb(0x4e, 0xbb, 0x7f);
    private static final int OFF_COLOR = Color.rgb(0xe0, 0xe0, 0xe0);
    private static final int OFF_BORDER_COLOR = Color.rgb(0xc8, 0xc8, 0xc8);

    private boolean mToggleOn;
    private boolean mEditMode = true;
    private OnToggleChanged mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditMode) {
                    toggle();
                }
            }
        });
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        mListener = listener;
    }

    /** While edit mode is off, clicks do not change the state. */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    public boolean getToggleState() {
        return mToggleOn;
    }

    /** Flips the state and tells the listener, as a click does. */
    public void toggle() {
        setState(!mToggleOn, true);
    }

    public void toggleOn() {
        setState(true, true);
    }

    public void toggleOff() {
        setState(false, true);
    }

    /** Sets the state without telling the listener. */
    public void setToggleOn() {
        setState(true, false);
    }

    public void setToggleOff() {
        setState(false, false);
    }

    public void setToggleWithoutListener(boolean on) {
        setState(on, false);
    }

    /** Puts the switch back to the other state, without telling the listener. */
    public void rollBackToggle() {
        setState(!mToggleOn, false);
    }

    /** Puts the switch back to the other state and tells the listener. */
    public void rollBackToggleWithLis() {
        setState(!mToggleOn, true);
    }

    private void setState(boolean on, boolean notify) {
        mToggleOn = on;
        invalidate();
        if (notify && mListener != null) {
            mListener.onToggle(on);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        if (right <= left || height <= 0) {
            return;
        }
        float radius = height / 2;
        float border = Math.max(1f, height / 15);

        // track
        mRect.set(left, top, right, bottom);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mToggleOn ? ON_COLOR : OFF_BORDER_COLOR);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        if (!mToggleOn) {
            mRect.inset(border, border);
            mPaint.setColor(OFF_COLOR);
            canvas.drawRoundRect(mRect, radius - border, radius - border, mPaint);
        }

        // thumb: right end when on, left end when off
        float cx = mToggleOn ? right - radius : left + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, radius - border, mPaint);
    }
}
