/*
 * Draws a chat-bubble silhouette in place of normal text. On each draw it decodes the left or
 * right nine-patch bubble, chosen by isLeftMode, and stretches it to the view's size on an
 * offscreen bitmap. It then fills that bubble shape with the paint colour and copies the result
 * onto the view's canvas. onDraw never calls super, so the TextView's own text and background are
 * not drawn.
 */
package com.elnolin.forwatch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnolin.forwatch.R;

public class ChatClipTextView extends TextView{
	private boolean isLeftMode = false;/** 是否是左边的view .需要知道自己是左边还是右边**/
	public ChatClipTextView(Context context) {
		super(context);
	}
	
	public ChatClipTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChatClipTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Bitmap.createBitmap throws for a zero width or height, so nothing is drawn until the
		// view has been laid out.
		if(getWidth()!=0 && getHeight()!=0){
			measure(0, 0);
			// A new ARGB_8888 bitmap of full view size is allocated on every draw.
			Bitmap roundBitmap = getCroppedBitmap(getWidth(), getHeight());
			canvas.drawBitmap(roundBitmap, 0, 0, null);
		}
	}
	public Bitmap getCroppedBitmap(int x,int y) {
		  Bitmap output = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		  Canvas canvas = new Canvas(output);
		  Paint paint = new Paint();
		  final Rect rect = new Rect(0, 0, x, y);
		  paint.setAntiAlias(true);
	      paint.setFilterBitmap(true);
	      paint.setDither(true);
	      // Starts from fully transparent pixels, so only the bubble's opaque area can survive the
	      // SRC_IN pass.
	      canvas.drawARGB(0, 0, 0, 0);
	      Bitmap dstBmp = null;
	      if(isLeftMode()){
	    	  dstBmp = BitmapFactory.decodeResource(getResources(),R.drawable.chatfrom_bg_normal); 
	      }else{
	    	  dstBmp = BitmapFactory.decodeResource(getResources(),R.drawable.chatto_bg_normal); 
	      }
	      Rect src = new Rect(0, 0, x, y);    
	      // The chunk from the decoded drawable tells NinePatch which bands stretch, so the bubble
	      // corners keep their size at any rect.
	      NinePatch ninePatch = new NinePatch(dstBmp, dstBmp.getNinePatchChunk(), null);    
	      ninePatch.draw(canvas, rect);
	      // SRC_IN keeps the source colour only where the destination has alpha. The paint's
	      // default colour therefore fills exactly the bubble shape, and everything else stays
	      // transparent.
	      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
          canvas.drawRect(src, paint);
          // Only output is returned, so the decoded resource bitmap is released at once.
          dstBmp.recycle();
          return output;
	}
	public boolean isLeftMode() {
		return isLeftMode;
	}
	/**
	 * Does not invalidate, so the change shows on the next draw.
	 */
	public void setLeftMode(boolean isLeftMode) {
		this.isLeftMode = isLeftMode;
	}
}
