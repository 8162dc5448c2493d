/*
 * Base screen for fragment activities. On create it registers with AppManager and installs
 * ZmCrashHandler; when a subclass supplies a layout through getLayoutId, it also builds a custom
 * title bar that stays hidden until getTitleBar is called. Resume and pause are reported to
 * MobclickAgent, and each start cancels the socket notification. It also offers a lazily created
 * progress dialog, toasts and full-screen popups: the shared dialog field holds either a confirm
 * popup or a relogin popup shown one second later through popupHandler, while warningDiag holds a
 * separate warning popup. onDestroy cancels the pending popup message and dismisses every dialog
 * before unregistering.
 */
package com.elnolin.forwatch.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.receiver.ReLoginReceiver;
import com.elnolin.forwatch.socket.WatchNetDefine;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.ToastUtil;
import com.elnolin.forwatch.utils.ZmCrashHandler;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.CustomProgressDialog;
import com.elnolin.forwatch.view.TitleBar;

import java.util.List;

public class AppBaseFragmentActivity extends FragmentActivity{
	
	private TitleBar mTitleBar;
	
	private CustomProgressDialog mProgressDialog;
	
	/**
	 * Holds whichever of the confirm or relogin popup was built last; hideDialog sets it back to
	 * null after dismissing it.
	 */
	private PopupWindow dialog;
	
	private View warnDialog;
	
	private PopupWindow warningDiag;
	
	/***
	 * 过期标识
	 * */
	private boolean reloginIsShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.instance().addActivity(this);
		
		ZmCrashHandler crashHandler = ZmCrashHandler.getInstance();
        //注册crashHandler
        crashHandler.init(this);
		
		int layoutId = getLayoutId();
		// A return of 0, the default, skips setContentView and the title bar entirely, so
		// mTitleBar stays null and getTitleBar returns null. requestWindowFeature must run before
		// setContentView, which Android enforces by throwing otherwise.
		if (layoutId > 0) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(layoutId);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
			initTitleBar();
		}
		
		PushAgent.getInstance(this).onAppStart();
	}

	/**
	 * 此方法只可以返回一个布局文件的layout资源，不要去set一个View，否则会找不到title bar.
	 * @return 布局文件的layout资源
	 */
	protected int getLayoutId() {
		return 0;
	}

	private void initTitleBar() {
		mTitleBar = new TitleBar(this, (RelativeLayout) findViewById(R.id.ll_title_root));
		mTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		
		//默认不显示titlebar
		mTitleBar.hide();
	}
	/**
	 * 获取标题栏
	 * */
	protected TitleBar getTitleBar() {
		if (null != mTitleBar) {
			mTitleBar.show();
		}
		return mTitleBar;
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops a relogin popup still waiting in popupHandler so it is not shown on a destroyed
		// window.
		popupHandler.removeMessages(0);
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		hideDialog();
		if (null != warningDiag && warningDiag.isShowing()) {
			warningDiag.dismiss();
		}
		AppManager.instance().finishActivity(this);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		NotificationManager notificationManager = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(WatchNetDefine.SOCKET_NOTIFY_ID);
	}
	
	public void onBack() {
		finish();
	}
	
	public void initProgressDialog(boolean isModel) {
		mProgressDialog = CustomProgressDialog.createDialog(this);
		// Only outside touches are blocked here; in modal mode the key listener below returns
		// false for every key, which leaves back handling to the dialog itself.
		if (isModel) {
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Non-modal case: the subclass hook sees the key first; if it returns false, back
				// dismisses the dialog and other keys fall through unhandled.
				if (!isModel) {
					if (onProgressDialogKey(dialog, keyCode, event)) {
						// 子类自己处理按键
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						// 不管子类如何设定, 按back键, 总要隐藏dialog
						dialog.dismiss();
						return true;
					}
				}
				return false;
			}			
		});
	}

	/**
	 * 处理PrgoressDialog中的按键.
	 * <p>
	 * 可供子类重载，实现自己的处理按键方式。
	 * <p>
	 * 这个事件返回true时，本类不再进行处理. 返回false时，按back键会调用Dialog的dismiss()
	 */
	protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		return false;
	}
	
	/**
	 * 可供子类重载，实现自己的进度条提示框形式
	 */
	public void showProgressDialog() {
		showProgressDialog(false);
	}
	
	/**
	 * 显示进度条，不可取消时也不可以返回和点其他位置
	 * @param isModel
	 */
	public void showProgressDialog(boolean isModel) {
		if (!isFinishing()) {
			// The dialog is created once and then reused, so the isModel value of the first call
			// fixes its key and touch behaviour for all later calls.
			if(null == mProgressDialog && !isFinishing()){
				initProgressDialog(isModel);
			}
			
			if(null != mProgressDialog && !mProgressDialog.isShowing()){
				mProgressDialog.show();
				mProgressDialog.setContentView(R.layout.dialog_progress_view);
			}
		}
	}

	/**
	 * 可供子类重载，实现自己的隐藏进度条方式
	 */
	public void hideProgressDialog() {
		if(!isFinishing()){
			if (null != mProgressDialog && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * 判断app是否在前台运行
	 * @return true 在前台运行  false 不在前台运行
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// A null process list is treated as not being in the foreground.
		if (appProcesses == null)
			return false;
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// True only if a process named after the package has IMPORTANCE_FOREGROUND; a
			// background or cached process of this app yields false.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	public void showToast(String msg){
		if(!isFinishing()){
			// Empty messages are dropped here, while the two-argument overload passes any text
			// through.
			if(!ZmStringUtil.isEmpty(msg)){
				showToast(msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	public void showToast(String msg, int duration){
		if(!isFinishing()){
			ToastUtil.showMessage(this, msg, duration);
		}
	}
	
	public void initDialog(android.view.View.OnClickListener okClick, String text){
		// Any popup already showing in the shared field is dismissed before the field is replaced.
		if(null != dialog){
			hideDialog();
		}
		View popView = getLayoutInflater().inflate(R.layout.dialog_back, null);
		dialog = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		dialog.setOutsideTouchable(false);
		popView.setFocusableInTouchMode(true);
		
		((TextView)popView.findViewById(R.id.tv_dialog)).setText(text);
		
		popView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});
		
		// okClick is attached exactly as given, so closing the popup after OK is left to that
		// listener, for example by calling hideDialog.
		popView.findViewById(R.id.btn_ok).setOnClickListener(okClick);
	}
	
	public void initNetErrorDialog(String text){
		if(null != dialog){
			hideDialog();
		}
		View popView = getLayoutInflater().inflate(R.layout.dialog_back, null);
		dialog = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		dialog.setOutsideTouchable(false);
		popView.setFocusableInTouchMode(true);
		
		((TextView)popView.findViewById(R.id.tv_dialog)).setText(text);
		
		// With cancel hidden only OK remains, so this popup can be left only through the relogin
		// path.
		popView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		
		popView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissing first also resets reloginIsShowing before relogin runs.
				hideDialog();
				ReLoginReceiver.relogin();
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	public void showDialog(android.view.View.OnClickListener okClick, String text){
		if(!isFinishing()){
			initDialog(okClick, text);
			
			if (null != dialog && !dialog.isShowing()) {
				dialog.setAnimationStyle(R.style.dialog_anim);
				dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
						0);
				dialog.setFocusable(true);
			}
		}
	}
	
	/***
	 * 显示登录过期提示框
	 * */
	public void showNetErrorDialog(String text){
		// reloginIsShowing blocks a second relogin popup while one is on screen; the flag is set
		// only when the delayed message actually shows the popup.
		if(!isFinishing() && !reloginIsShowing){
			initNetErrorDialog(text);
			
			if (null != dialog && !dialog.isShowing()) {
				// The popup is posted 1000 ms later instead of being shown at once; handling that
				// message is what sets reloginIsShowing.
				popupHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	}
	
	private Handler popupHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Shows the popup built by the most recent initNetErrorDialog call.
				dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
						0);
				dialog.setFocusable(true);
				reloginIsShowing = true;
				break;
			}
		}

	};
	
	public void hideDialog(){
		// Does nothing unless a popup is showing. When one is, it clears the field and the relogin
		// flag so a new relogin popup can appear.
		if(null != dialog && dialog.isShowing()){
			dialog.setFocusable(false);
			dialog.dismiss();
			dialog = null;
			reloginIsShowing = false;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void showWarnDialog(){
		if(!isFinishing()){
			initWarnDialog();
			
			// initWarnDialog always builds a new popup, so this check passes on every call.
			if (!warningDiag.isShowing()) {
				warningDiag.setAnimationStyle(R.style.dialog_anim);
				warningDiag.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
						0);
				warningDiag.setFocusable(true);
			}
		}
	}
	
	public void initWarnDialog(){
		// The previous warning popup is dismissed before its reference is overwritten, which keeps
		// at most one on screen.
		if (null != warningDiag && warningDiag.isShowing()) {
			warningDiag.dismiss();
		}
		warnDialog = LayoutInflater.from(this).inflate(R.layout.warn_dialog_next, null);
		warningDiag = new PopupWindow(warnDialog, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		warningDiag.setOutsideTouchable(false);
		warningDiag.setFocusable(true);
		
		warnDialog.findViewById(R.id.lv_know).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != warningDiag && warningDiag.isShowing()) {
					warningDiag.dismiss();
				}
			}
		});
	}
}
