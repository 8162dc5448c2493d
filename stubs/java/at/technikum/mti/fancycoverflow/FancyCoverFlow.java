// Stand-in for the project's modified FancyCoverFlow: a Gallery whose items shrink and fade with their distance from the centre.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

    private static final float UNSELECTED_ALPHA = 0.5f;
    private static final float UNSELECTED_SCALE = 0.75f;

    /** Distance from the centre at which an item is fully "unselected"; 0 means half the width. */
    private int mActionDistance;
    /** Highest position that can be selected; -1 means no limit beyond the adapter's. */
    private int mMaxPosition = -1;

    public FancyCoverFlow(Context context) {
        this(context, null);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
    }

    public void setActionDistance(int actionDistance) {
        mActionDistance = actionDistance;
        invalidate();
    }

    public void setMaxPosition(int maxPosition) {
        mMaxPosition = maxPosition;
    }

    /** Selects the item at position (within the max position) if it is not selected yet. */
    public void setSelectedPosition(int position) {
        if (position < 0 || (mMaxPosition >= 0 && position > mMaxPosition)) {
            return;
        }
        if (position != getSelectedItemPosition()) {
            setSelection(position);
        }
        invalidate();
    }

    /** Selects at once (laid out now, listener told once the selection changed). */
    @Override
    public void setSelection(int position) {
        if (mMaxPosition >= 0 && position > mMaxPosition) {
            position = mMaxPosition;
        }
        super.setSelection(position, false);
    }

    /** Lets the flow take touches again. */
    public void enableTouch() {
        setEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && super.onTouchEvent(event);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        int childCenter = child.getLeft() + child.getWidth() / 2;
        int distance = mActionDistance > 0 ? mActionDistance : Math.max(1, getWidth() / 2);
        float effect = Math.min(1f, Math.abs(childCenter - center) / (float) distance);

        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1f - (1f - UNSELECTED_ALPHA) * effect);
        float scale = 1f - (1f - UNSELECTED_SCALE) * effect;
        t.getMatrix().setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }
}
