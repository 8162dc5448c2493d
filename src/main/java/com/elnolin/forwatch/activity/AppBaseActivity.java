/*
 * Base activity for the app's screens. It registers each screen with AppManager, optionally sets
 * up a custom title bar, reports page views, and offers a progress dialog, toasts and full-screen
 * popup dialogs. Subclasses pick a title by overriding getLayoutId and unhide the bar by calling
 * getTitleBar. The shared dialog field is used by both the confirm popup and the network-error
 * popup, so showing one replaces the other. reloginIsShowing, set by popupHandler, stops repeated
 * network-error popups. onDestroy removes the pending popup message and closes every dialog before
 * the activity is finished.
 */
package com.elnolin.forwatch.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

/**
 * Activity基类，管理Title和ProgressDialog
 */
public class AppBaseActivity extends Activity {
	private TitleBar mTitleBar;
	private CustomProgressDialog mProgressDialog;

	/**
	 * Shared by showDialog and showNetErrorDialog; hideDialog sets it back to null.
	 */
	PopupWindow dialog;
	private PopupWindow warningDiag;
	private View warnDialog;
	/**
	 * Set only when popupHandler actually shows the network-error popup, and cleared by
	 * hideDialog.
	 */
	private boolean reloginIsShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.instance().addActivity(this);
		ZmCrashHandler crashHandler = ZmCrashHandler.getInstance();
		crashHandler.init(this);
		int layoutId = getLayoutId();
		// requestWindowFeature must come before setContentView, and the title layout can only be
		// set after it, so this order is required; a layout id of 0 or less skips the title
		// entirely.
		if (layoutId > 0) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(layoutId);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
			initTitleBar();
		}
		PushAgent.getInstance(this).onAppStart();
	}

	/**
	 * 如果返回值大于0，表示是带Title的基础页面，否则不带title。
	 */
	protected int getLayoutId() {
		return 0;
	}

	private void initTitleBar() {
		mTitleBar = new TitleBar(this, (RelativeLayout) findViewById(R.id.ll_title_root));
		mTitleBar.getLogoView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		// The bar stays hidden until a subclass calls getTitleBar, which also shows it.
		mTitleBar.hide();
	}

	protected TitleBar getTitleBar() {
		// 只有带title的页面才需要show
		if (null != mTitleBar) {
			mTitleBar.show();
		}
		return mTitleBar;
	}

	@Override
	protected void onDestroy() {
		// Drops a network-error popup still queued from showNetErrorDialog so it is not shown on a
		// destroyed window.
		popupHandler.removeMessages(0);
		hideDialog();
		if (null != warningDiag && warningDiag.isShowing()) {
			warningDiag.dismiss();
		}
		hideProgressDialog();
		AppManager.instance().finishActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		((NotificationManager) getSystemService("notification")).cancel(WatchNetDefine.SOCKET_NOTIFY_ID);
	}

	public void onBack() {
		finish();
	}

	/*
	 * 当自动初始化dialog配置调用不满足时，继承地调用这个方法，则可通过接口去初始化进度对话框
	 */
	public void initProgressDialog(final boolean isModel) {
		mProgressDialog = CustomProgressDialog.createDialog(this);
		if (isModel) {
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (!isModel) {
					if (onProgressDialogKey(dialog, keyCode, event)) {
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * 进度对话框中的按键的处理方法，默认对back键是取消对话框的显示
	 * 
	 * @return 是否已处理该按键事件，true表示已处理，后续事件不会被分发，false表示未处理，继续后续事件
	 */
	protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		return false;
	}

	/**
	 * 显示正在加载的等待框，避免调用者重复显示等待框
	 */
	public void showProgressDialog() {
		showProgressDialog(false);
	}

	/**
	 * 显示模态正在加载的等待框，避免调用者重复显示等待框
	 * 
	 * @param isModel
	 *            true表示模态显示
	 */
	public void showProgressDialog(boolean isModel) {
		// The dialog is built only once per activity, so the isModel of the first call fixes its
		// behaviour for later calls; none is created while finishing.
		if (null == mProgressDialog && !isFinishing()) {
			// 先初始化
			initProgressDialog(isModel);
		}

		if (null != mProgressDialog && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
			// The content view is set after show; the dialog's layout is applied on each display.
			mProgressDialog.setContentView(R.layout.dialog_progress_view);
		}
	}

	public void hideProgressDialog() {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * 显示Toast
	 */
	public void showToast(String text) {
		// Unlike the two-argument form, this one also drops empty text.
		if (!isFinishing() && !ZmStringUtil.isEmpty(text)) {
			showToast(text, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 显示Toast
	 */
	public void showToast(String text, int duration) {
		if (!isFinishing()) {
			ToastUtil.showMessage(this, text, duration);
		}
	}

	/**
	 * Created on the thread that builds the activity, so the delayed network-error popup is shown
	 * on that thread's looper; message 0 is the only one handled.
	 */
	private Handler popupHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.showAtLocation(AppBaseActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				dialog.setFocusable(true);
				reloginIsShowing = true;
				break;

			}
		}
	};

	/**
	 * 判断应用是否在前台运行 true 在前台 false 不在前台
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		boolean result = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return result;

		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result = true;

				break;
			}
		}
		return result;
	}

	public void initDialog(View.OnClickListener okClick, String message) {
		View popView = getLayoutInflater().inflate(R.layout.dialog_back, null);
		// Full-screen and focusable, so touches never reach the activity while it is shown; the OK
		// listener is the caller's and must close the popup itself if needed.
		dialog = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		dialog.setOutsideTouchable(false);
		popView.setFocusableInTouchMode(true);

		((TextView) popView.findViewById(R.id.tv_dialog)).setText(message);
		popView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});
		popView.findViewById(R.id.btn_ok).setOnClickListener(okClick);
	}

	public void showDialog(View.OnClickListener okClick, String message) {
		// Any popup already shown is closed first, so the dialog field holds a single window.
		hideDialog();
		initDialog(okClick, message);
		if (null != dialog && !dialog.isShowing()) {
			dialog.setAnimationStyle(R.style.dialog_anim);
			dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			dialog.setFocusable(true);
		}
	}

	public void initNetErrorDialog(String message) {
		if (dialog != null) {
			hideDialog();
		}
		
		View popView = getLayoutInflater().inflate(R.layout.dialog_back, null);
		dialog = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		dialog.setOutsideTouchable(false);
		popView.setFocusableInTouchMode(true);

		((TextView) popView.findViewById(R.id.tv_dialog)).setText(message);
		// No cancel button here: the only way out is OK, which closes the popup and starts a new
		// login.
		popView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		popView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideDialog();
				ReLoginReceiver.relogin();
			}
		});
	}

	public void showNetErrorDialog(String message) {
		// Skipped while a network-error popup is already up or the activity is finishing. The
		// popup appears 1000 ms later through popupHandler, and reloginIsShowing is only set then.
		if (!isFinishing() && !reloginIsShowing) {
			initNetErrorDialog(message);
			if (null != dialog && !dialog.isShowing()) {
				popupHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	}

	public void hideDialog() {
		// The field is kept when the popup is not showing, which lets a built but queued popup
		// still be shown by popupHandler.
		if (null != dialog && dialog.isShowing()) {
			dialog.setFocusable(false);
			dialog.dismiss();
			dialog = null;
			reloginIsShowing = false;
		}
	}

	@Override
	protected void onResume() {
		// The simple class name is used as the page name, so each subclass is reported as its own
		// page.
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * 显示警告对话框
	 */
	public void showWarnDialog() {
		if (!isFinishing()) {
			// initWarnDialog always builds a new window, so the check below sees a fresh, unshown
			// popup.
			initWarnDialog();
			if (!warningDiag.isShowing()) {
				warningDiag.setAnimationStyle(R.style.dialog_anim);
				warningDiag.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				warningDiag.setFocusable(true);
			}
		}

	}

	public void initWarnDialog() {
		// A warning already on screen is dismissed before being replaced, so at most one stays
		// visible.
		if (null != warningDiag && warningDiag.isShowing()) {
			warningDiag.dismiss();
		}
		warnDialog = LayoutInflater.from(AppBaseActivity.this).inflate(R.layout.warn_dialog_next, null);
		warningDiag = new PopupWindow(warnDialog, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		warningDiag.setOutsideTouchable(false);
		warningDiag.setFocusable(true);
		// The lv_know view is the warning popup's only dismiss action in this class.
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
