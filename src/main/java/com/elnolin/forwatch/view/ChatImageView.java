/*
 * Shows a chat image inside a bubble, with a placeholder and a progress bar while it loads. init
 * inflates a layout holding a clipped image view, a ChatClipTextView placeholder and a
 * ProgressBar. The attribute constructors then read left or right mode from XML and push it into
 * both bubble views. loadImage reads only the file's bounds and picks a sample size so the longer
 * side roughly fits the max dimension. It sizes the placeholder to match, then hands decoding to
 * Universal Image Loader. On success or failure the placeholder and spinner are hidden, and loadCb
 * is notified at most once per instance.
 */
package com.elnolin.forwatch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elnolin.forwatch.R;

public class ChatImageView extends RelativeLayout {
	public interface ImageLoadComplete
	{
		/**
		 * Called after the first load attempt finishes, whether it succeeded or failed.
		 */
		void ImageLoadOK();
	};
	private ImageLoadComplete loadCb;
	/**
	 * Counts finished loads only to guard the callback, so a later loadImage call on the same view
	 * does not notify again.
	 */
	private int mLoadCount = 0;
	private ChatClipimageView ivContent;/** 内容图片**/
	private ChatClipTextView tvBg;/** 用于显示边框背景的**/
	private ProgressBar pbLoading;/** 加载进度**/
	private Context mCxt;
	
	private boolean isLeftMode = false;/** 是否是左边的view .需要知道自己是左边还是右边**/

	
	public ChatImageView(Context context) {
		super(context);
		init(context);
	}

	public ChatImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
		setCustomAttributes(context, attrs);
		// The one-argument constructor skips this, leaving both children in their default
		// right-side mode.
		ivContent.setLeftMode(isLeftMode);
		tvBg.setLeftMode(isLeftMode);
	}

	public ChatImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
		setCustomAttributes(context, attrs);
		ivContent.setLeftMode(isLeftMode);
		tvBg.setLeftMode(isLeftMode);
	}
	
	/** 设置我们自己的属性， 和 xml的属性对应 **/
	private void setCustomAttributes(Context context,AttributeSet attrs){
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.ChatImageView);
		// Index 0 is the first attribute declared in the ChatImageView styleable.
		isLeftMode = a.getBoolean(0,false);
        a.recycle();
	}
	
	
	private void init(Context context){
		// attachToRoot is true, so the inflated children belong to this layout and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.view_chat_show_image,this,true);
		pbLoading = (ProgressBar) findViewById(R.id.pb_loading_vpp);
		ivContent = (ChatClipimageView) findViewById(R.id.iv_show_image);
		tvBg = (ChatClipTextView) findViewById(R.id.tv_show_bg);
		mCxt = context;
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Clicks are registered on the content image, not on this layout.
		ivContent.setOnClickListener(l);
	}
	
	public void loadImage(String path){
		BitmapFactory.Options newOpts = new BitmapFactory.Options();    
        newOpts.inJustDecodeBounds = true;    
        // With inJustDecodeBounds no pixels are decoded; only outWidth and outHeight are filled.
        BitmapFactory.decodeFile(path,newOpts);
        int width = newOpts.outWidth;    
        int hight = newOpts.outHeight;
		//计算我们需要的 width 和 hight 的最大值
		int maxWidth = (int) mCxt.getResources().getDimension(R.dimen.chat_image_maxwidth);
		int maxHeight = (int) mCxt.getResources().getDimension(R.dimen.chat_image_maxheight);

		int be = 1;
		// Example: a 1200x800 image with maxWidth 300 gives be = 1200/300 = 4. A square image
		// matches neither strict comparison and keeps be = 1. Integer division means 500 wide
		// against 300 also gives 1.
		if(width>hight&& width>maxWidth){    
			//如果图片的宽度 大于 高度， 并且 宽度大约 最大值。
			be = newOpts.outWidth/maxWidth; //得到压缩比例    
		}else if(width<hight && hight>maxHeight){    
			//如果图片的长度 大于 宽度， 并且 长度大约 最大值。
			be = newOpts.outHeight/maxHeight; //得到压缩比例   
		}    
		// Guards against a zero or negative ratio before it is used as inSampleSize and as a
		// divisor.
		if (be <=0 ) be = 1;    
		newOpts.inSampleSize = be;
        //进行返回一个缩放后的 图片大小
		newOpts.inJustDecodeBounds = false;
		//返回压缩之后的大小让tabBg来装载
		tvBg.setWidth(newOpts.outWidth/be);
		tvBg.setHeight(newOpts.outHeight/be);
        // newOpts, now carrying inSampleSize, is passed as the loader's decoding options, so the
        // same ratio is applied to the real decode.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
		   .showImageForEmptyUri(R.drawable.ic_picture_loadfailed)
		   .showImageOnFail(R.drawable.ic_picture_loadfailed)
		   .cacheInMemory(true)
		   .cacheOnDisk(false)
		   .considerExifParams(true)
		   .bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
		   .decodingOptions(newOpts)
		   .imageScaleType(ImageScaleType.EXACTLY)
		   .build();
        ImageLoader.getInstance().displayImage("file://"+path, ivContent ,options,  new SimpleImageLoadingListener(){

            @Override
            public void onLoadingComplete(String imageUri, View view,
                    Bitmap loadedImage) {
            	ivContent.setImageBitmap(loadedImage);
				tvBg.setVisibility(View.GONE);
				pbLoading.setVisibility(View.GONE);	
				// Only the first completion increments the counter and fires loadCb.
				if(mLoadCount == 0){
					mLoadCount += 1;
					if(loadCb!=null)
						loadCb.ImageLoadOK();
				}				
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                    FailReason failReason) {
            	ivContent.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_loadfailed));
            	pbLoading.setVisibility(View.GONE);
            	tvBg.setVisibility(View.GONE);
            	// Failure also counts as completion, so listeners are released even when the image
            	// cannot be shown.
            	if(mLoadCount == 0){
					mLoadCount += 1;
					if(loadCb!=null)
						loadCb.ImageLoadOK();
				}	
            }
        });

	}

	public void setLoadCb(ImageLoadComplete loadCb) {
		this.loadCb = loadCb;
	}
}
