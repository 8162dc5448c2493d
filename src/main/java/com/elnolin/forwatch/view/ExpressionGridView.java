/*
 * A grid of chat expressions that previews an item in a popup on long press. A long press records
 * the item and opens a PopupWindow above it, showing either a GIF resource or a bitmap decoded
 * from a file. While the long press lasts, touch moves are hit-tested against each child's iv_face
 * in window coordinates, and the preview jumps to whichever item is under the finger. Up, cancel,
 * or the view being hidden tears the preview down through reset. Every path reports show and hide
 * to mShowExpressionPreview without a null check, so it has to be set before touches arrive.
 */
package com.elnolin.forwatch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.talk.ChatDefaultExpression;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ExpressionGridView extends GridView {
    /**
     * Child index of the item currently pressed, or -1 for none.
     */
    private int mPrePressItemIndex = -1;
    /**
     * Set by the long-click listener and cleared by reset; while true, moves drive the preview
     * instead of scrolling.
     */
    private boolean mIsLongPress = false;
    private Context mContext = null;
    private PopupWindow mPreview = null;
    private List<ChatDefaultExpression> mExpressions = null;
    private OnShowExpressionPreview mShowExpressionPreview = null;//用于通知fragment捕获gifview点击事件
    

    public ExpressionGridView(Context context, List<ChatDefaultExpression> expression) {
        super(context);
        mContext = context;
        mExpressions = expression;
        this.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				mPrePressItemIndex = position;
				mIsLongPress = true;
				
				// Anchors the preview on the item's face image. Returning false leaves the long
				// click unconsumed.
				showPreview(view.findViewById(R.id.iv_face), mPrePressItemIndex);
				return false;
			}
		});
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = true;
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN : {
                // Highlights the child under the finger on touch down, before any long press is
                // known.
                mPrePressItemIndex = isTouchOnImage(ev.getX(), ev.getY());
                if(mPrePressItemIndex >= 0) { this.getChildAt(mPrePressItemIndex).setPressed(true); }
                break;
            }
            case MotionEvent.ACTION_MOVE : {
            	Log.i("onTouchEvent", "move");
                // During a long press, moves are handled here and not passed to GridView, so the
                // grid does not scroll under the finger.
                if(onTouchMove(ev)) return false;
                break;
            }
            case MotionEvent.ACTION_UP : {
                // After a long press, the release is kept from GridView so it is not treated as a
                // tap on the item.
                if(mIsLongPress) ret = false;
                if(mPrePressItemIndex >= 0) { this.getChildAt(mPrePressItemIndex).setPressed(false); }
                reset();
                break;
            }
            case MotionEvent.ACTION_OUTSIDE : 
            case MotionEvent.ACTION_CANCEL : {
                if(mIsLongPress) ret = false;
                if(mPrePressItemIndex >= 0) { this.getChildAt(mPrePressItemIndex).setPressed(false); }
                mPrePressItemIndex = -1;
                if(mPreview != null) {mPreview.dismiss(); mPreview = null;
                  // The host is told to hide only when the finger ended outside the grid.
                  if(!isTouchInView(ev.getX(), ev.getY()))	mShowExpressionPreview.HideExpressionPreview();
                }
                break;
            }
            default : { break; }
        }

        // When ret is false the event stops here and super never sees it.
        return ret ? super.onTouchEvent(ev) : false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Leaving the visible state drops the press, the popup and the host's preview state.
        if(visibility != View.VISIBLE) { reset(); }
    }

    private boolean onTouchMove(MotionEvent ev) {
        boolean result = true;
        if(true == mIsLongPress) {
            int curIndex = isTouchOnImage(ev.getX(), ev.getY());
            // The finger is over no item, so the highlight and the popup are removed while the
            // long press stays active.
            if(curIndex < 0) {
            	if(mPrePressItemIndex >= 0) { this.getChildAt(mPrePressItemIndex).setPressed(false); }
            	mPrePressItemIndex = -1;
            	if(mPreview != null) {mPreview.dismiss(); mPreview = null; }
            } else if(curIndex != mPrePressItemIndex) {
            	if(mPreview != null) {mPreview.dismiss(); mPreview = null; }
            	if(mPrePressItemIndex >= 0) { this.getChildAt(mPrePressItemIndex).setPressed(false); }
                mPrePressItemIndex = curIndex;
                this.getChildAt(curIndex).setPressed(true);
                showPreview(this.getChildAt(curIndex), curIndex);
            }
            if(!isTouchInView(ev.getX(), ev.getY()))mShowExpressionPreview.HideExpressionPreview();
        } else result = false;

        return result;
    }

    private void showPreview(View parent, int nCurItemIndex) {
        final ChatDefaultExpression expression = mExpressions.get(nCurItemIndex);
        int[] location = new int[2];
        // Window coordinates match those used by showAtLocation.
        parent.getLocationInWindow(location);

        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_gif_preview, null);
        GifImageView gif = (GifImageView) view.findViewById(R.id.gv_gif);

        int resId = expression.getGifResId();
        // A positive id means a bundled GIF; otherwise the expression is decoded from its file
        // path.
        if (resId > 0) {
            gif.setImageResource(resId);
        } else {
        	Bitmap bmp = BitmapFactory.decodeFile(expression.getExpressPath());
        	gif.setImageBitmap(bmp);
        }
        int h = (int) mContext.getResources().getDimension(R.dimen.gif_preview_win);
        mPreview = new PopupWindow(view, h, h);
        mPreview.setBackgroundDrawable(getResources().getDrawable(R.drawable.express_preview));
        // Centres the square popup over the item, with its bottom edge at the item's top. Example:
        // item left 100, width 60, h 120 gives x = 100 + (60-120)/2 = 70 and y = top - 120.
        mPreview.showAtLocation(parent, Gravity.NO_GRAVITY,
            location[0] + (parent.getWidth() - h) / 2, location[1] - h);
        mShowExpressionPreview.ShowExpressionPreview();
    }

    private void reset() {
        mPrePressItemIndex = -1;
        mIsLongPress = false;
        if(mPreview != null) {mPreview.dismiss(); mPreview = null;}
        mShowExpressionPreview.HideExpressionPreview();
    }

    // 判断按下坐标是否在Menu_Res表情项上，若坐标在表情项上，返回表情项索引值，反之，返回负数
    private int isTouchOnImage(float x, float y) {
        // Touch x and y are relative to this grid, so this grid's window offset is added before
        // comparing with each child's window position. The comparisons are strict, so a touch
        // exactly on an edge misses. The result is a child index, not an adapter position.
        int index = -1,location[] = new int[2];
        for (int i = 0, size = this.getChildCount(); i < size; ++i) {
            final View image = this.getChildAt(i).findViewById(R.id.iv_face);
            image.getLocationInWindow(location);
            int width = image.getWidth();
            int height = image.getHeight();

			int location_this[] = new int[2];
			this.getLocationInWindow(location_this);

			int location_this_x = (int) (location_this[0]+x);
			int location_this_y = (int) (location_this[1]+y);
			if(location_this_y > location[1] && location_this_x > location[0]
            && location_this_x < location[0] + width && location_this_y < location[1] + height) {
                index = i;
                break;
            }
        }
        return index;
    }
    private boolean isTouchInView(float x, float y) {
    	boolean isIn = false;
        int location[] = new int[2];

		this.getLocationInWindow(location);
        int width = this.getWidth();
        int height = this.getHeight();

			// Same window-coordinate conversion, tested against the grid's own bounds.
			int location_this_x = (int) (location[0]+x);
			int location_this_y = (int) (location[1]+y);
			if(location_this_y > location[1] && location_this_x > location[0]
		            && location_this_x < location[0] + width && location_this_y < location[1] + height)
				isIn = true;

        return isIn;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a huge size lets the grid measure every row at full height, so it
        // can sit inside a scrolling parent. The shift keeps the value within the size bits of a
        // MeasureSpec.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2,
            MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
	public OnShowExpressionPreview getShowExpressionPreview() {
		return mShowExpressionPreview;
	}
	public void setShowExpressionPreview(OnShowExpressionPreview mShowExpressionPreview) {
		this.mShowExpressionPreview = mShowExpressionPreview;
	}
	/**
	 * Lets the host react while a preview popup is showing.
	 */
	public interface OnShowExpressionPreview
	{
		void ShowExpressionPreview();
		void HideExpressionPreview();
	}
}
