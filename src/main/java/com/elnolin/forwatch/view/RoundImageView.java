/*
 * Draws the view's picture as a circle in place of ImageView's own drawing, with up to two rings
 * around it. onDraw turns the drawable into a bitmap. getCroppedRoundBitmap cuts out the centred
 * square, scales it to the circle's diameter and masks it to the circle, and onDraw draws that
 * centred in the view. Each ring colour that is set shrinks the picture's radius by one thickness,
 * which leaves room for the rings drawn outside it. The one-argument constructor reads no
 * attributes, so such an instance has no rings.
 */
package com.elnolin.forwatch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elnolin.forwatch.R;

/**
 * An ImageView that shows its picture cut to a circle, with an optional double ring around it
 * (attributes of R.styleable.roundedimageview: border_thickness, border_inside_color,
 * border_outside_color; no ring when the thickness is 0 or a colour is not given).
 */
public class RoundImageView extends ImageView {
    /**
     * Stroke width of each ring in pixels, and also how much the picture's radius shrinks for each
     * ring.
     */
    private int mBorderThickness = 0;
    /**
     * A colour of 0, fully transparent, counts as not set, so no ring is drawn in it.
     */
    private int mBorderInsideColor = 0;
    private int mBorderOutsideColor = 0;

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomAttributes(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomAttributes(context, attrs);
    }

    private void setCustomAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
        mBorderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
        mBorderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
        mBorderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
        // Returns the TypedArray to the system; it must not be used after this.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        if (drawable == null || width == 0 || height == 0) {
            return;
        }
        Bitmap bitmap = toBitmap(drawable, width, height);
        if (bitmap == null) {
            return;
        }
        // Example: a 200x120 view with thickness 6 and both colours gives diameter 120 and radius
        // 60 - 2 * 6 = 48.
        int diameter = Math.min(width, height);
        int rings = (mBorderInsideColor != 0 ? 1 : 0) + (mBorderOutsideColor != 0 ? 1 : 0);
        int radius = diameter / 2 - rings * mBorderThickness;
        // When the rings take the whole half diameter, nothing is drawn at all, not even the
        // rings.
        if (radius <= 0) {
            return;
        }
        Bitmap round = getCroppedRoundBitmap(bitmap, radius);
        // The top-left corner that centres the circle: for 200x120 and radius 48 it is (52, 12).
        canvas.drawBitmap(round, width / 2 - radius, height / 2 - radius, null);
        if (mBorderThickness > 0) {
            // The inside ring hugs the picture, the outside ring lies around it.
            if (mBorderInsideColor != 0) {
                // A stroke is centred on its circle, so radius plus half the thickness puts its
                // inner edge on the picture's edge: with radius 48 and thickness 6 the stroke
                // covers 48 to 54.
                drawRing(canvas, radius + mBorderThickness / 2f, mBorderInsideColor);
                // The outside ring starts where the inside ring ends; with only an outside colour
                // it lies against the picture.
                radius += mBorderThickness;
            }
            if (mBorderOutsideColor != 0) {
                drawRing(canvas, radius + mBorderThickness / 2f, mBorderOutsideColor);
            }
        }
    }

    private void drawRing(Canvas canvas, float radius, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mBorderThickness);
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }

    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            // Used at its own size; getCroppedRoundBitmap scales it later.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size, such as a colour, is rendered at the view's size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Its bounds are put back afterwards, so drawing it here does not move it anywhere else it
        // is used.
        Rect old = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        drawable.setBounds(old);
        return bitmap;
    }

    /**
     * The centred square of bmp, scaled to 2 * radius and cut to a circle of that radius.
     */
    public static Bitmap getCroppedRoundBitmap(Bitmap bmp, int radius) {
        int diameter = radius * 2;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int side = Math.min(w, h);
        // Example: a 300x200 bitmap gives side 200 and a crop starting at (50, 0).
        Bitmap square = Bitmap.createBitmap(bmp, (w - side) / 2, (h - side) / 2, side, side);
        // Scaling is skipped when the square already has the target size.
        Bitmap scaled = side == diameter ? square : Bitmap.createScaledBitmap(square, diameter, diameter, true);

        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Starts fully transparent, so the corners outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // Drawn with the paint's default opaque fill; only its coverage matters, as the mask for
        // the next draw.
        canvas.drawCircle(radius, radius, radius, paint);
        // SRC_IN keeps the picture only inside the circle just drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);
        return output;
    }
}
