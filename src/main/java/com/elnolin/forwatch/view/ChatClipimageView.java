package com.elnolin.forwatch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elnolin.forwatch.R;

/**
 * The picture of a chat message, cut to the shape of the chat bubble: the bubble (chatfrom for the
 * left side, chatto for the right) is stretched to the view size and the picture is kept only where
 * the bubble is opaque (SRC_IN), as ChatClipTextView does for the bubble outline.
 */
public class ChatClipimageView extends ImageView {
    private boolean isLeftMode = false;/** 是否是左边的view .需要知道自己是左边还是右边**/

    public ChatClipimageView(Context context) {
        super(context);
    }

    public ChatClipimageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatClipimageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Bitmap.createBitmap rejects zero sizes, and without a picture there is nothing to cut.
        if (width == 0 || height == 0 || getDrawable() == null) {
            return;
        }
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        super.onDraw(new Canvas(picture));

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas outCanvas = new Canvas(output);
        Drawable bubble = getResources().getDrawable(
                isLeftMode ? R.drawable.chatfrom_bg_normal : R.drawable.chatto_bg_normal);
        bubble.setBounds(0, 0, width, height);
        bubble.draw(outCanvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        outCanvas.drawBitmap(picture, 0, 0, paint);
        picture.recycle();
        canvas.drawBitmap(output, 0, 0, null);
    }

    public boolean isLeftMode() {
        return isLeftMode;
    }

    /** Selects the chatfrom (left) or chatto (right) bubble. */
    public void setLeftMode(boolean isLeftMode) {
        this.isLeftMode = isLeftMode;
        invalidate();
    }
}
