/*
 * Builds the pay-method picker entirely in code. It is a rounded, bordered panel with a close
 * label at the top right, a bold title, a divider, an item line, a price line with the amount in
 * bold italic, a second divider, a label and a two-column grid of pay buttons. The rows are
 * stacked with RelativeLayout BELOW rules that refer to the fixed ids declared below. MyAdapter
 * fills the grid with one MyImageButton per channel. Grid taps go straight to the listener the
 * caller passes in, keyed by position.
 */
package com.evletix.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Pay-method picker built entirely in code as a RelativeLayout; it is added as content to the
 * AlertDialog window that EvletixSDK.showPayDialog creates.
 */
public class PaymentDialog extends RelativeLayout{
	public static final String DIALOG_BG_COLOR="#e0e0e0";
	public static final String LIGHT_COLOR="#0967b1";
	public static final String GRAY_COLOR="#b4b4b4";
	public static final String MM_BTN_TEXT_COLOR="#ffffff";
	public static final String CONTENT_TEXT_COLOR="#ffec980f";
	/**
	 * Grid positions of the three channels, matching the array order in MyAdapter and the position
	 * checks in the caller.
	 */
	public static final int ALIPAYTPE=0;
	public static final int WXINPAYTPE=1;
	public static final int WEPAYTPE = 2;
	
	public static final int DIALOG_STYLE_DEFAULT=0;
	public static final int DIALOG_STYLE_MM=1;
	
	/**
	 * Sibling ids for the BELOW rules. These values and the instance ids below are all distinct,
	 * which lets each rule resolve to exactly one sibling.
	 */
	private static int TV_ID2=3;
	private static int TV_ID3=4;
	private static int TV_ID4=8;
	private static int TV_ID5=11;
	public static final int LEFT_BUTTON_ID=10000;
	public static final int RIGHT_BUTTON_ID=10001;
	/**
	 * Public handle to the item line's id, the same value as TV_ID2.
	 */
	public static final int CONTENT_TEXT_ID=TV_ID2;
	
	private int TV_ID=1;
	private int RL_ID=2;
	private int RL_ID2=7;
	private int BT_ID1=5;
	private int BT_ID2=6;
	private int RL_ID3=9;
	private int GRIDVIEW_ID3=10;
	private Context context;
	private AlertDialog mDlg;
	
	public PaymentDialog(Context context,AlertDialog dlg,String tipText,String amount,AdapterView.OnItemClickListener payItemOnClickListener,View.OnClickListener cancelOnClickListener,int style) {
		super(context);
		this.context=context;
		mDlg=dlg;
		// the default style is always used, whatever style is passed
		int payTpye[]=new int[]{ALIPAYTPE,WXINPAYTPE};
		initDefaultStyle(context, dlg, tipText,amount, payTpye, payItemOnClickListener, cancelOnClickListener);
	}
	
	
	
	/**
	 * Default提示对话框样式
	 * @param context
	 * @param payTpye 支付方式
	 */
	private void initDefaultStyle(Context context,final AlertDialog dlg,String tipText,String amount,int chargeTpye[],AdapterView.OnItemClickListener payItemOnClickListener,View.OnClickListener cancelOnClickListener){
		context.getAssets();
		int strokeWidth = 3; // 边框宽度
		int roundRadius = 10; // 圆角半径
		int strokeColor = Color.parseColor("#525252");//边框颜色
		int fillColor = Color.parseColor("#e0e1e3");//内部填充颜色
		GradientDrawable gd = new GradientDrawable();//创建drawable
		gd.setColor(fillColor);
		gd.setCornerRadius(roundRadius);
		gd.setStroke(strokeWidth, strokeColor);
		// Rounded, bordered background for the whole panel; the 10-pixel padding keeps the
		// children inside the border.
		setBackgroundDrawable(gd);
		
		setPadding(10, 10, 10, 10);
		TextView cacel=new TextView(context);
		cacel.setText("关闭");
		cacel.setTextColor(Color.parseColor("#000000"));
		cacel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		LayoutParams lp1=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Close label pinned to the top right; a click on it goes to the caller's cancel listener.
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp1.setMargins(5, 5, 5, 5);
		addView(cacel, lp1);
		cacel.setOnClickListener(cancelOnClickListener);
		
		
		TextView tv=new TextView(context);
		tv.setText("支付中心");
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setId(TV_ID);
		// The title spans the full width at the top, and the first divider hangs from its id.
		LayoutParams lp2=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(tv, lp2);
		
		ImageView img=new ImageView(context);
		img.setBackgroundColor(Color.parseColor("#c8c8c8"));
		img.setId(RL_ID);
		// Full-width divider two pixels high, placed under the title.
		LayoutParams lp3=new LayoutParams(LayoutParams.MATCH_PARENT,2);
		lp3.addRule(RelativeLayout.BELOW, TV_ID);
		addView(img, lp3);
		
		TextView tv2=new TextView(context);
		// String concatenation turns a null tipText into the text "null".
		tv2.setText("商品:"+tipText);
		tv2.setTextColor(Color.parseColor("#ff333333"));
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv2.setPadding(10, 10, 10, 10);
		tv2.setId(TV_ID2);
		LayoutParams lp4=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp4.addRule(RelativeLayout.BELOW, RL_ID);
		lp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(tv2, lp4);
		
		TextView tv3=new TextView(context);
		String price="金额:"+amount+"(元)";
		SpannableString ss=new SpannableString(price); 
		// The span skips the three-character prefix and the three-character suffix, so only the
		// amount is styled. Amount "6.00" gives a 10-character string and a span from 3 to 7. A
		// null amount prints as "null", and that word gets the style.
		ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 3, price.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv3.setText(ss);
		tv3.setTextColor(Color.parseColor("#ff333333"));
		tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv3.setPadding(10, 0, 10, 10);
		tv3.setId(TV_ID3);
		LayoutParams lp5=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp5.addRule(RelativeLayout.BELOW, TV_ID2);
		lp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(tv3, lp5);
		
		ImageView img2=new ImageView(context);
		img2.setBackgroundColor(Color.parseColor("#c8c8c8"));
		img2.setId(RL_ID2);
		LayoutParams lp7=new LayoutParams(LayoutParams.MATCH_PARENT,2);
		lp7.addRule(RelativeLayout.BELOW, TV_ID3);
		// The second divider sits under the price line and anchors the pay-method label.
		addView(img2, lp7);
				
		
		TextView tv4=new TextView(context);
		tv4.setText("支付方式:");
		tv4.setTextColor(Color.parseColor("#ff333333"));
		tv4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tv4.setPadding(10, 10, 10, 10);
		tv4.setId(TV_ID4);
		LayoutParams lp8=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp8.addRule(RelativeLayout.BELOW, RL_ID2);
		lp8.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(tv4, lp8);
		
		LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    GridView listHands=new GridView(context);
	    listHands.setId(GRIDVIEW_ID3);
	    // Two columns hold three items, so the third button sits alone on a second row.
	    listHands.setNumColumns(2);
	    // A transparent selector leaves press feedback to each button's own StateListDrawable.
	    listHands.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    listHands.setPadding(15, 15, 15, 15);
	    listHands.setHorizontalSpacing(10);
	    listHands.setVerticalSpacing(10);
	    listHands.setLayoutParams(params);
	    listHands.setAdapter(new MyAdapter(context));
	    // The listener receives the grid position. Item order in MyAdapter must match the position
	    // checks in EvletixSDK.doPayment: 0 AlipayNewCharge, 1 WXinCharge, 2 WePayCharge.
	    listHands.setOnItemClickListener(payItemOnClickListener);
	    LayoutParams lp6=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	    lp6.addRule(RelativeLayout.BELOW,TV_ID4);
	    lp6.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    addView(listHands, lp6);
	}
	
	
	   /**
	    * Parallel arrays indexed by grid position: imgs names the drawable, payText the label, and
	    * colors the normal, pressed and selected fills of each button. getCount follows imgs, so
	    * all three arrays need the same length.
	    */
	   class MyAdapter extends BaseAdapter{
			private Context context;
		    private String imgs[] = {"zm_pay_logo_alipay","zm_pay_logo_wxpay","zm_pay_logo_unionpay"};
		     
		    private String payText[] = {"支付宝支付","微信支付","京东支付"};
		    private String colors[][]={{"#01a0e2","#016f9f","#016f9f"},{"#9ad82f","#6c9821","#6c9821"},{"#b2b2b2","#7d7d7d","#7d7d7d"}};
		    MyAdapter(Context context){
		    	this.context=context;
		    }
			@Override
			public int getCount() {
				return imgs.length;
			}

			@Override
			public Object getItem(int item) {
				// Both the item and the id are just the position.
				return item;
			}

			@Override
			public long getItemId(int id) {
				return id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MyImageButton linearLayout;
				// Recycled views come from this grid and are always MyImageButton. The background,
				// text and icon are rebuilt on every call, so a reused button takes the colours of
				// its new position.
				if(convertView==null){
					linearLayout=new MyImageButton(context);
				}else{
					linearLayout=(MyImageButton) convertView;
				}
				// The three drawables share a 10-pixel corner radius and differ only in fill
				// colour.
				int roundRadius = 10;
				GradientDrawable gd_normal = new GradientDrawable();
				gd_normal.setCornerRadius(roundRadius);
				gd_normal.setColor(Color.parseColor(colors[position][0]));
				
				GradientDrawable gd_pressed = new GradientDrawable();
				gd_pressed.setCornerRadius(roundRadius);
				gd_pressed.setColor(Color.parseColor(colors[position][1]));
				
				GradientDrawable gd_selected = new GradientDrawable();
				gd_selected.setCornerRadius(roundRadius);
				gd_selected.setColor(Color.parseColor(colors[position][2]));
				linearLayout.setLayoutBackground(gd_normal, gd_pressed, gd_selected);
				linearLayout.setText(payText[position]);
				linearLayout.setTextColor(Color.parseColor("#ffffffff"));
				// The icon is looked up by name among the app's drawable resources.
				linearLayout.setImageResource(getResId(context, imgs[position], "drawable"));
				return linearLayout;
			}
	   }
			 /**
			  * Vertical LinearLayout with the icon on top and the label below, both centred, each
			  * with 10 pixels of padding.
			  */
			 class MyImageButton extends LinearLayout{
				  ImageView mButtonImage;
				  TextView mButtonText;
				  
				  public MyImageButton( Context context){
					  super(context);
					  mButtonImage = new ImageView(context);
					  mButtonText = new TextView(context);
					  
					  mButtonImage.setPadding(10,10,10,10);
					  mButtonText.setPadding(10,10,10,10);
					  mButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					  
					  this.setOrientation(LinearLayout.VERTICAL);
					  int buttonWidth = px2dip(context, 140);
					  int buttonHeight = px2dip(context, 80);
			 
					  LayoutParams layoutFrame = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					  
					  layoutFrame.gravity = Gravity.CENTER;
					  this.addView(mButtonImage,layoutFrame);
					  layoutFrame = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					  layoutFrame.gravity=Gravity.CENTER;
					  this.addView(mButtonText,layoutFrame);
				  }
				     
				  public void setLayoutBackground(Drawable normal, Drawable pressed, Drawable selected){
					  // StateListDrawable uses the first state set that matches, in the order
					  // added. Focused or pressed states show the pressed drawable, and every
					  // other state falls through to normal by way of the enabled set or the empty
					  // catch-all. The empty set must stay last, because placed earlier it would
					  // match every state.
					  StateListDrawable bg = new StateListDrawable();
					  bg.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused} , pressed);
					  bg.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled} , pressed);
					  bg.addState(new int[] { android.R.attr.state_focused} , pressed);
					  bg.addState(new int[] { android.R.attr.state_pressed} , pressed);
					  bg.addState(new int[] { android.R.attr.state_enabled} , normal);
					  bg.addState(new int[] { } , normal);
					  this.setBackgroundDrawable(bg);
				 }
				     
				 public void setImageResource(int resId){
					  
					 mButtonImage.setImageResource(resId);
				}
				     
				 public void setImageResource(Bitmap bm){
				  mButtonImage.setImageBitmap(bm);
				 }
				 
				 public void setText(int resId){
				  mButtonText.setText(resId);
				 }
				     
				 public void setText(CharSequence buttonText){
				  mButtonText.setText(buttonText);
				 }
				 
				 public void setTextColor(int color){
				  mButtonText.setTextColor(color);
				 }
				}
			
	
	/**
	 * px（当前手机屏幕分辨率） 转换为 dip(倍率大小)
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int px2dip(Context context, float pxValue) { 
	    // Divides by the screen density and rounds half up by adding 0.5 before truncating. 140 at
	    // density 2.0 gives 70.5, returned as 70; at density 3.0 it gives 47.
	    final float scale = context.getResources().getDisplayMetrics().density; 
	    return (int) (pxValue / scale + 0.5f); 
	}
	
	/**
	 * 通过文件名称获得Android资源文件id
	 * 
	 * @param name
	 *            资源文件名
	 * @param type
	 *            资源文件类型
	 * @return 0 : error
	 */
	private int getResId(Context ctx, String name, String type) {
		// Uses this view's resources with the package name from ctx; getIdentifier returns 0 when
		// no resource of that name and type exists.
		Resources res = getResources();
		return res.getIdentifier(name, type, ctx.getPackageName());
	}
}
