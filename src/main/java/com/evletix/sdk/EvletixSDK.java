/*
 * Entry point of a payment SDK, with a shared instance kept in a static field that holds the
 * context, session id and callback listeners. initSDK checks the network, starts the WXinCharge,
 * AlipayChargeEx, WePayCharge and AlipayNewCharge channels, and reports back through the init
 * listener. doPayment shows a PaymentDialog inside an AlertDialog. A tap on one of its grid
 * buttons passes the PaymentInfo, its order id and the caller's listener to the matching channel.
 * payCancel reports -2 to the listener stored by the latest doPayment call, and executeHttpGet is
 * a standalone blocking GET helper.
 */
package com.evletix.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.evletix.sdk.alipay.AlipayChargeEx;
import com.evletix.sdk.jdong.WePayCharge;
import com.evletix.sdk.new_alipay.AlipayNewCharge;
import com.evletix.sdk.wxin.WXinCharge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class EvletixSDK {
	public static final int MSG_ID_ON_MMX_PAYINFO=10000;
	public static final String PAY_SERVER="http://pay.example:9797/userCenter";
	/**
	 * Filled on the first defaultSDK call and returned by every later call.
	 */
	private static EvletixSDK sdk=null;
	/**
	 * The pay dialog currently on screen; doPayment dismisses the old one before it stores a new
	 * one.
	 */
	private AlertDialog mAlertDialog;
	private String mSid="";
	private Context mContext=null;
	private Dialog tipDialog;
	private SDKInfo mSDKInfo;
	private boolean mInit=false;
	private int mActive=0;
	private boolean mIsFasterPay=false;
	private FasterInfo mFasterInfo;
	
	SDKCallbackListener<String> mInitListener;
	SDKCallbackListener<String> mLoginListener;
	SDKCallbackListener<OrderInfo> mFasterListener;
	/**
	 * Set by doPayment and read by payCancel, so a cancel reaches the listener of the latest
	 * payment.
	 */
	SDKCallbackListener<OrderInfo> mPayListener;
	
	
	private final int MSG_ID_TIMEOUT=1000;
	private final int MSG_ID_DO_QUICK_PAY=3;
	private final int TIMEOUT=45000;
	
	private PayDialogMgr mPayDialogMgr=null;
	
	public static EvletixSDK defaultSDK(){
		if(sdk==null){
			sdk = new EvletixSDK();
		}
		return sdk;
	}
	
	public Context getContext(){
		return mContext;
	}
	
	public void setContext(Context context){
		if(context!=null){
			mContext=context;
		}
	}

	/**
	 * The listener is checked before anything else, so a null listener throws even when mInit is
	 * true.
	 */
	public void initSDK(Context ctx, boolean debugMode, SDKParam params, SDKCallbackListener<String> listener) throws CallbackListenerNullException {
		if(listener==null){
			throw new CallbackListenerNullException("回调函数为空");
		}
		if(!mInit){
			mActive=0;
			mContext=ctx;
			mInitListener=listener;
			// Without a network the listener gets -20000 and no channel is started.
			if(!NetworkUtil.checkNetworkAvailable(mContext)){
				listener.callback(-20000, "网络连接失败");
			}else{
				boolean wxInitRet=WXinCharge.getInstance().initSDK(mContext, listener);
				AlipayChargeEx.getInst().initSDK(mContext);
				WePayCharge.getInstance().setContext(mContext);
				// Success code 10000 is sent only when WXinCharge.initSDK returns true, and it is
				// sent before AlipayNewCharge is initialised.
				if(wxInitRet){
					listener.callback(10000,"初始化成功");
				}
				AlipayNewCharge.getInst().initSDK(mContext);
			}
		}
	}

	/**
	 * Reads the whole body with readLine, which drops line breaks, so a body of "a\nb" comes back
	 * as "ab". Any exception is printed and null is returned, including the one getInputStream
	 * throws for an error status. The call blocks the calling thread.
	 */
	public static String executeHttpGet(String strUrl) {
		URL url = null;
		HttpURLConnection Conn = null;
		String result = null;
		StringBuffer strBuffer = null;
		InputStreamReader in = null;
		try {
			url = new URL(strUrl);
			Conn = (HttpURLConnection) url.openConnection();
			in = new InputStreamReader(Conn.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(in);
			strBuffer = new StringBuffer();
			String lineString = null;
			while ((lineString = bufferedReader.readLine()) != null) {
				strBuffer.append(lineString);
			}
			result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (Conn != null)
                Conn.disconnect();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public void login(Context ctx, SDKCallbackListener<String> listener) throws CallbackListenerNullException {

	}
	
	
	/**
	 * Sends -2 with no order, and only when both a pay listener and a context are set.
	 */
	public void payCancel(){
		if(mPayListener!=null){
			if(mContext!=null){
				mPayListener.callback(-2, null);
			}
		}
	}
	
	public String getSid(){
		return mSid;
	}
	
	public void setSid(String sid){
		this.mSid=sid;
	}
	
	public SDKInfo getInfo(){
		return mSDKInfo;
	}
	
	public int getActive(){
		return mActive;
	}

	public void setActive(int active){
		this.mActive=active;
	}
	
	/**
	 * The field is cleared even when no dialog exists, so a second call does nothing.
	 */
	public void dismissProgress(){
		if(tipDialog!=null){
			tipDialog.dismiss();
		}
		tipDialog=null;
	}

	
	public void setDialogSytle(int style){
		if(mPayDialogMgr!=null){
			mPayDialogMgr.setPayDialogStyle(style);
		}
	}
	
	private void dismissDialog(){
		if(mAlertDialog!=null){
			mAlertDialog.dismiss();
		}
	}
	
	/**
	 * Shows the dialog first so that its window exists, then adds the PaymentDialog view and
	 * applies the size attributes last.
	 */
	private AlertDialog showPayDialog(Context context,AdapterView.OnItemClickListener payOnClickListener,View.OnClickListener cancelOnClickListener,String payTip,String amount){
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);
		AlertDialog.Builder b=new AlertDialog.Builder(context);
		AlertDialog dlg=b.create();
		if(!dlg.isShowing()){
			dlg.show();
		}
		dlg.setCanceledOnTouchOutside(false);
		Window window = dlg.getWindow();
		WindowManager.LayoutParams lp=window.getAttributes();
		window.setGravity(Gravity.CENTER);
		
		// width follows the shorter screen side
		int nWidth = dm.widthPixels;
		if (nWidth > dm.heightPixels) {
			nWidth = dm.heightPixels;
		}
		lp.x = 0;
		lp.x = 0;
		// A 1080x1920 screen gives nWidth 1080 and a dialog width of 1070 pixels; a 1920x1080
		// screen gives the same width.
		lp.width = nWidth-10;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		ViewGroup.LayoutParams lpContent=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		
		PaymentDialog paymentDialog=new PaymentDialog(context, dlg, payTip, amount, payOnClickListener,cancelOnClickListener,PaymentDialog.DIALOG_STYLE_MM);
		window.addContentView(paymentDialog,lpContent);
		window.setAttributes(lp);
		return dlg;
	}
	
	
	
	/**
	 * traceNo is read from the order id once, when the dialog is built.
	 */
	public void doPayment(final Context ctx, final PaymentInfo payInfo, final SDKCallbackListener<OrderInfo> listener){
		final String traceNo=payInfo.getOrderid();
		mPayListener=listener;
		if(mAlertDialog!=null){
			mAlertDialog.dismiss();
		}
		
		mAlertDialog=showPayDialog(ctx, new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(mAlertDialog!=null){
					mAlertDialog.dismiss();
				}
				// Positions other than 0, 1 and 2 close the dialog without starting a payment.
				if(arg2 == 0){
					AlipayNewCharge.getInst().alipay(payInfo, traceNo, listener);
				}else if(arg2 == 1){
					WXinCharge.getInstance().wxinpay(payInfo, traceNo, listener);
				}else if(arg2 == 2){
					WePayCharge.getInstance().doWePay(payInfo, traceNo, listener);
				}
			}
		}, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mAlertDialog!=null){
					mAlertDialog.dismiss();
				}
			}
		},payInfo.getPayTip(),payInfo.getAmount());
	}
}
