/*
 * Shows the details of one app from the catalogue and drives download, install, update, open and
 * uninstall for Android-type apps. onCreate looks up the AppInfo from one of three sources chosen
 * by intent extras, then requests full details over HTTP. On success it copies them into that same
 * AppInfo, fills the layout and sets up the FileDownloader listener. The download id and status
 * are kept in SharedPreferences under keys suffixed with the app id, so a download left in the
 * started state is started again when the screen reopens. The install button's text doubles as
 * state: needStartOrPause reads it to choose between start, pause and install, and a package
 * receiver refreshes the buttons when the package is added or removed.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.AppDetail;
import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.receiver.PackageReceiver;
import com.elnolin.forwatch.soft.AppCenterSource;
import com.elnolin.forwatch.soft.AppCenterWatchLocal;
import com.elnolin.forwatch.soft.ForwatchAppManager;
import com.elnolin.forwatch.soft.ForwatchMoreApp;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.PackageUtil;
import com.elnolin.forwatch.utils.PathUtils;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

/**
 * Handles its own button clicks and receives the package added and removed callbacks from
 * PackageReceiver.
 */
public class SoftDetailActivity extends AppBaseActivity implements View.OnClickListener, PackageReceiver.PackageListener {

	private static final String TAG = SoftDetailActivity.class.getName();
	private ImageButton btnUpdate;
	private TextView tvDescription;
	private TextView tvMoreDescription;
	/**
	 * Line limit for the expanded description; MIN is the collapsed limit and the threshold for
	 * showing the toggle.
	 */
	private static final int MAX = 50;
	private static final int MIN = 4;
	private LinearLayout llContent;
	private AppInfo mAppInfo;
	private int mFromActivity;
	private String mWatchUserid;
	private String mAppId;
	private AESJsonRequest<AppDetail> mAppDetailRequest;
	private Button btnInstall;// 安装/继续
	private ImageButton btnUninstall;
	private PackageReceiver packageReceiver;
	// FileDownloader
	private BaseDownloadTask downloadTask;
	/**
	 * Its callbacks do nothing; it is kept only so it can be removed before being replaced and
	 * again in onDestroy.
	 */
	private FileDownloadConnectListener listener;
	private ProgressBar proInstall;
	private float progress;
	/**
	 * Sent with the completion report: "download" after a start from the install button, "update"
	 * after a start from the update button.
	 */
	private String action = "download";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved values are read before the intent, so the intent lookups that follow overwrite
		// them whenever an intent is present.
		initData(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			mAppId = intent.getStringExtra("app_id");
			// A missing source extra falls back to the app center source.
			mFromActivity = intent.getIntExtra("from_activity", AppCenterSource.APP_CENTER);
		}

		// Each source is keyed by the watch user id; only the app center source also needs a
		// column id, and the more and search sources share one lookup.
		if (mFromActivity == AppCenterSource.APP_CENTER) {
			String columnId = intent.getStringExtra("column_id");
			mWatchUserid = intent.getStringExtra("watch_userid");
			mAppInfo = ForwatchAppManager.instance().getAppInfo(columnId, mAppId, mWatchUserid);
		} else if (mFromActivity == AppCenterSource.APP_WATCH_LOCAL) {
			mWatchUserid = intent.getStringExtra("watch_userid");
			mAppInfo = AppCenterWatchLocal.instance().getAppInfo(mAppId, mWatchUserid);
		} else if (mFromActivity == AppCenterSource.APP_MORE || mFromActivity == AppCenterSource.APP_SEARCH) {
			mWatchUserid = intent.getStringExtra("watch_userid");
			mAppInfo = ForwatchMoreApp.instance().getAppInfo(mAppId, mWatchUserid);
		}

		// 重新开始上次未完成的下载
		restartFileDownload();

		// No matching app in the chosen source closes the screen without setting a result.
		if (mAppInfo == null) {
			finish();
			return;
		}

		// Views must exist before loadData, because its callbacks fill them and showData makes the
		// content visible.
		initView();
		initData();

		registerPackageReceiver();
	}

	/**
	 * Acts only when the stored status for this app is started: it pauses the old task id and
	 * starts a new task for the same URL and path with the shared listener. With no stored values
	 * the id defaults to 0 and the status to paused, so nothing happens. Only the status is
	 * written back, not the new id.
	 */
	private void restartFileDownload() {
		if (mAppInfo != null) {
			// 下载id
			int id = SharedPreferencesUtils.getInstance(this).getInt("FileDownloadId_" + mAppId, 0);
			int status = SharedPreferencesUtils.getInstance(this).getInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.paused);
			if (status == FileDownloadStatus.started) { // 重新加入下载队列
				FileDownloader.getImpl().pause(id);
				FileDownloader.getImpl().create(mAppInfo.getDownloadUrl()).setPath(PathUtils.getDownloadDir() + getApkFileName(mAppInfo))
						.setListener(fileDownLoadListener).start();
				SharedPreferencesUtils.getInstance(this).putInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.started);// 保存状态
			}
		}
	}

	private void initFileDownloader(final AppInfo mAppInfo) {
		FileDownloader.getImpl().bindService();
		// Dropping the previous listener first keeps a single registered connect listener if this
		// runs again.
		if (listener != null) {
			FileDownloader.getImpl().removeServiceConnectListener(listener);
		}
		listener = new FileDownloadConnectListener() {
			@Override
			public void connected() {

			}

			@Override
			public void disconnected() {

			}
		};

		FileDownloader.getImpl().addServiceConnectListener(listener);
		// 如果之前下载过
		int id = SharedPreferencesUtils.getInstance(this).getInt("FileDownloadId_" + mAppId, 0);
		if (id != 0) {
			FileDownloader.getImpl().create(mAppInfo.getDownloadUrl()).setPath(PathUtils.getDownloadDir() + getApkFileName(mAppInfo))
					.setListener(fileDownLoadListener);
		}
	}

	/**
	 * 恢复界面状态时重新读取应用id与来源
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate, so re-reading the id and source here updates only those
		// fields, not the AppInfo that was already looked up.
		Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid);
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Restores only the app id and the source; the watch user id and the column id are not saved
	 * and come from the intent alone.
	 */
	private void initData(Bundle savedInstanceState) {
		// 在切屏(屏幕大小发生变化，从竖屏切换到横屏，或者从横屏切换到竖屏)时，activity销毁重建
		if (savedInstanceState != null) {
			mAppId = savedInstanceState.getString("app_id");
			mFromActivity = savedInstanceState.getInt("from_activity", AppCenterSource.APP_CENTER);
		}
		// savedInstanceState为空有两种可能：1、第一次启动；2、非切屏
		Log.i(TAG, "initData():watch_userid=" + mWatchUserid);
	}

	/**
	 * 保存应用id与来源，供重建时恢复
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid);
		outState.putString("app_id", mAppId);
		outState.putInt("from_activity", mFromActivity);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_soft_detail;
	}

	/**
	 * The content area stays hidden until showData makes it visible after the details arrive.
	 */
	private void initView() {
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText("应用详情");
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		ImageView logoView = mTitleBar.getLogoView();
		logoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		llContent = (LinearLayout) findViewById(R.id.ll_content);
		llContent.setVisibility(View.GONE);
		btnInstall = (Button) findViewById(R.id.btn_install);
		proInstall = (ProgressBar) findViewById(R.id.progress_download);
		btnUninstall = (ImageButton) findViewById(R.id.btn_uninstall);
		btnUpdate = (ImageButton) findViewById(R.id.btn_update);
		btnInstall.setOnClickListener(this);
		btnUninstall.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
	}

	/**
	 * Returns the AppInfo's id, not the raw app_id extra, to the caller with RESULT_OK.
	 */
	private void back() {
		Intent intent = new Intent();
		intent.putExtra("app_id", mAppInfo.getId());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void initData() {
		loadData();
	}

	@Override
	protected void onDestroy() {
		// Cancels a detail request that is still pending when the screen goes away.
		if (mAppDetailRequest != null) {
			mAppDetailRequest.cancel();
		}
		if (mAppInfo != null) {
			FileDownloader.getImpl().removeServiceConnectListener(listener);
			listener = null;
			// 不是下载中/下载完成/安装中
			int status = SharedPreferencesUtils.getInstance(this).getInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.paused);
			// Tasks tied to the shared listener are paused only when the stored status is paused;
			// a download stored as started is left alone here and picked up again by
			// restartFileDownload.
			if (status == FileDownloadStatus.paused) {
				FileDownloader.getImpl().pause(fileDownLoadListener);
			}
		}
		unregisterPackageReceiver();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_uninstall:
			// Every button action applies only to apps of the Android type.
			if (mAppInfo.getType() == AppInfo.Type.ANDROID) {
				uninstallAppMobile(mAppInfo);
			}
			break;
		case R.id.btn_install:
			if (mAppInfo.getType() == AppInfo.Type.ANDROID) {
				// Records that this install was not an update; onPackageAdded reads the flag to
				// report "install", and the update button sets it to false to get "upinstall".
				if (btnInstall.getText().toString().equals("安装")) {
					SharedPreferencesUtils.getInstance(this).putBoolean(mAppInfo.getAppId() + "isInstall", true);
				}
				// The path argument is used only when the button text selects the install branch.
				installAppMobile(mAppInfo, "/sdcard/forwatch/download/" + getApkFileName(mAppInfo));
			}
			break;
		case R.id.btn_update:
			if (mAppInfo.getType() == AppInfo.Type.ANDROID) {
				SharedPreferencesUtils.getInstance(this).putBoolean(mAppInfo.getAppId() + "isInstall", false);
				updateAppMobile(mAppInfo);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// 返回键且不是长按连续触发
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/** 获取应用详情 */
	private void loadData() {
		// The listener shows a progress dialog in onStart and hides it in onEnd, which wraps both
		// the success and failure callbacks.
		String mobile = UserManager.instance().getMobile();
		String appUserid = UserManager.instance().getUserid();
		mAppDetailRequest = AppManageProxy.getAppDetail(mobile, appUserid, mWatchUserid, mAppInfo.getAppId(), new BaseHttpListener<AppDetail>() {

			@Override
			public void onStart(AbstractRequest<AppDetail> request) {
				showProgressDialog();
				super.onStart(request);
			}

			@Override
			public void onSuccess(AppDetail data, Response<AppDetail> response) {
				// Only a positive result counts as success; the details are copied into the
				// existing AppInfo rather than replacing it, then shown, and the downloader is
				// wired up after that.
				if (data != null && data.getResult() > 0) {
					mAppInfo.copy(data.getAppInfo());
					showData();
					initFileDownloader(mAppInfo);
				} else {
					String errMsg = null;
					Integer result = (data != null ? data.getResult() : null);
					errMsg = (data != null ? data.getErrMsg() : null);

					// In test HTTP mode the toast includes the app id, result code and message;
					// otherwise it shows only the server's message, when there is one.
					if (Global.isTestHttp()) {
						showToast("获取详情失败！[appid=" + mAppInfo.getAppId() + ", resutl=" + result + ", msg=" + errMsg + "]");
					} else {
						if (!ZmStringUtil.isEmpty(errMsg)) { // 服务器填充给客户端的错误信息
							showToast("获取详情失败！[" + errMsg + "]");
						} else {
							showToast("获取详情失败！");
						}
					}
				}
				super.onSuccess(data, response);
			}

			@Override
			public void onFailure(HttpException e, Response<AppDetail> response) {
				if (Global.isTestHttp()) {
					// In test HTTP mode a network failure falls back to local sample data.
					loadTestData();
				} else {
					// 100 is used when no HTTP status is available; otherwise the status code is
					// appended, so a 404 ends the toast with "404".
					int result = 100/* 未知服务器异常 */;
					if (response != null && response.getHttpStatus() != null) {
						result = response.getHttpStatus().getCode();
					}
					showToast("获取详情失败，请检查网络！" + result);
				}
				super.onFailure(e, response);
			}

			@Override
			public void onEnd(Response<AppDetail> response) {
				hideProgressDialog();
				super.onEnd(response);
			}

		});
	}

	private void loadTestData() {
		// new Handler() binds to the calling thread's Looper, and the sample description appears
		// after 1000 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// An empty watch user id selects the phone sample text; anything else selects the
				// watch text.
				if (ZmStringUtil.isEmpty(mWatchUserid)) { // 手机应用
					mAppInfo.setDescription("手机应用描述！");
				} else { // 手表应用
					mAppInfo.setDescription("手表应用描述！");
				}
				showData();
			}
		}, 1000);
	}

	/** 加载数据 */
	private void showData() {
		// Each setup step reads the current mAppInfo, so it has to be filled in before this is
		// called.
		if (mAppInfo != null) {
			llContent.setVisibility(View.VISIBLE);
			setupBaseInfo();
			setupScreenshotlayout();
			setupDescriptionLayout();
			setupChargeLayout();
			setupVersionLayout();
			setupBottomButton();
		}
	}

	/** 基本信息 */
	private void setupBaseInfo() {
		ImageView ivAppCover = (ImageView) findViewById(R.id.iv_app_cover);
		if (!ZmStringUtil.isEmpty(mAppInfo.getIconUrl())) {
			ImageLoader.getInstance().displayImage(mAppInfo.getIconUrl(), ivAppCover);
		}

		TextView tvAppName = (TextView) findViewById(R.id.tv_app_name);
		tvAppName.setText(mAppInfo.getAppName());

		RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
		ratingBar.setRating(mAppInfo.getMark());

		TextView tvAppSize = (TextView) findViewById(R.id.tv_size_and_count);
		tvAppSize.setText(formatDownloadCount(mAppInfo.getDownloadCount()) + "次下载" + "•" + formatFileSize(mAppInfo.getAppSize()));
	}

	/**
	 * Uses a strict greater-than, so 1024 stays "1024B". For 1500 it computes 1500/1024 =
	 * 1.46484375 and rounds half up to "1.46KB"; for 3000000 the MB branch overrides that with
	 * 2.861… to give "2.86MB".
	 */
	public static String formatFileSize(long size) {
		String appSize = String.valueOf(size) + "B";
		if (size > 1024) {
			BigDecimal bd = new BigDecimal(String.valueOf(size / 1024.0f));
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			appSize = bd.toString() + "KB";
			if (size > 1024 * 1024) {
				BigDecimal bd2 = new BigDecimal(String.valueOf(size / 1024.0f / 1024.0f));
				bd2 = bd2.setScale(2, BigDecimal.ROUND_HALF_UP);
				appSize = bd2.toString() + "MB";
			}
		}
		return appSize;
	}

	/**
	 * Thresholds are 10,000 (万), 10,000,000 (千万) and 100,000,000 (亿), all strict, with the highest
	 * matching unit winning. 12345 gives 1.2345 and then "1.23万"; 25,000,000 gives 2.5 and,
	 * because setScale pads the value, "2.50千万".
	 */
	public static String formatDownloadCount(long count) {
		String appSize = String.valueOf(count);
		if (count > 10000) {
			BigDecimal bd1 = new BigDecimal(String.valueOf(count / 10000.0f));
			bd1 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
			appSize = bd1.toString() + "万";
			if (count > 10000 * 1000) {
				BigDecimal bd2 = new BigDecimal(String.valueOf(count / (10000.0f * 1000)));
				bd2 = bd2.setScale(2, BigDecimal.ROUND_HALF_UP);
				appSize = bd2.toString() + "千万";
				if (count > 10000 * 10000) {
					BigDecimal bd3 = new BigDecimal(String.valueOf(count / (10000.0f * 10000)));
					bd3 = bd3.setScale(2, BigDecimal.ROUND_HALF_UP);
					appSize = bd3.toString() + "亿";
				}
			}
		}
		return appSize;
	}

	/** 截图 */
	private void setupScreenshotlayout() {
		List<String> urls = mAppInfo.getScreenshotUrls();
		// The section is hidden when the list is null or empty, or when its first URL contains
		// "NULL".
		if (urls != null && !urls.isEmpty() && !urls.get(0).contains("NULL")) {
			LinearLayout llScreenshot = (LinearLayout) findViewById(R.id.ll_screenshot);
			llScreenshot.setVisibility(View.VISIBLE);
			// Each screenshot is a new 160x266 dp ImageView with 5 dp margins and a placeholder
			// background, and an image is loaded only for a non-empty URL. Views are appended to
			// whatever the layout already holds.
			for (int i = 0; i < urls.size(); i++) {
				int w = (int) AbViewUtil.dip2px(this, 160);
				int h = (int) AbViewUtil.dip2px(this, 266);
				int margin = (int) AbViewUtil.dip2px(this, 5);
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
				params.setMargins(margin, margin, margin, margin);
				imageView.setLayoutParams(params);
				imageView.setBackgroundResource(R.drawable.def_appcenter_screen_hot);
				if (!ZmStringUtil.isEmpty(urls.get(i))) {
					ImageLoader.getInstance().displayImage(urls.get(i), imageView, ImageOptions.getAppScreenShotOptions());
				}
				llScreenshot.addView(imageView);
			}
		} else {
			findViewById(R.id.ll_screenshot).setVisibility(View.GONE);
		}
	}

	/** 应用描述 */
	private void setupDescriptionLayout() {
		tvDescription = (TextView) findViewById(R.id.tv_description);
		ViewTreeObserver viewTreeObserver = tvDescription.getViewTreeObserver();
		// On each pre-draw the line count is compared with the last one seen; the first time, or
		// after a change, the toggle is shown as 展开 when there are more than MIN lines and hidden
		// otherwise, and the text is limited to MIN lines. Returning true lets the draw go ahead.
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			private boolean hasMesure = false;
			private int maxLines;

			@Override
			public boolean onPreDraw() {
				int lines = tvDescription.getLineCount();
				if (!hasMesure || maxLines != lines) {
					maxLines = lines;
					if (maxLines > MIN) {
						tvMoreDescription.setVisibility(View.VISIBLE);
						tvMoreDescription.setText("展开");
					} else {
						tvMoreDescription.setVisibility(View.GONE);
						tvMoreDescription.setText("收起");
					}
					tvDescription.setMaxLines(MIN);
					hasMesure = true;
				}
				return true;
			}
		});
		// Assigned after the listener is registered; that works because the listener only runs at
		// draw time.
		tvMoreDescription = (TextView) findViewById(R.id.tv_more_description);
		tvMoreDescription.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle's label is its state: 展开 expands to MAX lines, and any other label
				// collapses to MIN.
				if (tvMoreDescription.getText().toString().contains("展开")) {
					tvMoreDescription.setText("收起");
					tvDescription.setMaxLines(MAX);
				} else {
					tvMoreDescription.setText("展开");
					tvDescription.setMaxLines(MIN);
				}
			}
		});
		if (!ZmStringUtil.isEmpty(mAppInfo.getDescription())) {
			tvDescription.setText(mAppInfo.getDescription());
		} else {
			tvDescription.setText("暂无简介");
		}
	}

	/** 费用详情 */
	private void setupChargeLayout() {
		// Only watch apps show charges. The section appears when either the charge or the deadline
		// is non-empty, but the fee line is built from getFee.
		if (mAppInfo.getType() == AppInfo.Type.WATCH) {
			LinearLayout llCharge = (LinearLayout) findViewById(R.id.ll_charge);
			if (ZmStringUtil.isEmpty(mAppInfo.getCharge()) && ZmStringUtil.isEmpty(mAppInfo.getMonthDeadline())) {
				llCharge.setVisibility(View.GONE);
			} else {
				llCharge.setVisibility(View.VISIBLE);
				if (!ZmStringUtil.isEmpty(mAppInfo.getFee())) {
					TextView tvCharge = (TextView) findViewById(R.id.tv_charge);
					// The fee is divided by 100 before display, so "250" shows as "费用：2.5元"; a
					// non-numeric fee makes Double.valueOf throw NumberFormatException.
					tvCharge.setText("费用：" + String.valueOf((Double.valueOf(mAppInfo.getFee()) / 100.0)) + "元");
					tvCharge.setVisibility(View.VISIBLE);
				}
				if (!ZmStringUtil.isEmpty(mAppInfo.getMonthDeadline())) {
					TextView tvDeadline = (TextView) findViewById(R.id.tv_month_deadline);
					tvDeadline.setText("有效期：" + mAppInfo.getMonthDeadline());
					tvDeadline.setVisibility(View.VISIBLE);
				}
			}
		} else {
			LinearLayout llCharge = (LinearLayout) findViewById(R.id.ll_charge);
			llCharge.setVisibility(View.GONE);
		}
	}

	/** 版本信息 */
	private void setupVersionLayout() {
		LinearLayout llVersion = (LinearLayout) findViewById(R.id.ll_version);
		// The whole block is hidden only when all three fields are empty; otherwise each empty
		// field keeps whatever the layout already shows.
		if (ZmStringUtil.isEmpty(mAppInfo.getVersion()) && ZmStringUtil.isEmpty(mAppInfo.getUpdateTips())
				&& ZmStringUtil.isEmpty(mAppInfo.getDeveloper())) {
			llVersion.setVisibility(View.GONE);
		} else {
			if (!ZmStringUtil.isEmpty(mAppInfo.getVersion())) {
				TextView tvVersion = (TextView) findViewById(R.id.tv_version);
				tvVersion.setText(mAppInfo.getVersion());
			}
			if (!ZmStringUtil.isEmpty(mAppInfo.getUpdateTips())) {
				TextView tvUpdateTips = (TextView) findViewById(R.id.tv_update_tips);
				tvUpdateTips.setText(mAppInfo.getUpdateTips());
			}
			if (!ZmStringUtil.isEmpty(mAppInfo.getDeveloper())) {
				TextView tvUpdateTips = (TextView) findViewById(R.id.tv_developer);
				tvUpdateTips.setText(mAppInfo.getDeveloper());
			}
		}
	}

	/** 右下角安装按扭 */
	private void setupBottomButton() {
		// 手机应用
		if (mAppInfo.getType() == AppInfo.Type.ANDROID) {
			setupBottomButtonMobile(mAppInfo);
		}
	}

	/**
	 * Installed apps show uninstall and 打开, plus update when the store version is newer. Otherwise
	 * a parseable APK at the download path shows 安装. Failing that, the stored download id is asked
	 * for its status and progress; INVALID_STATUS means no known download and shows 下载.
	 */
	private void setupBottomButtonMobile(final AppInfo appInfo) {
		if (isInstalled(appInfo)) { // 已安装
			btnUninstall.setVisibility(View.VISIBLE);
			btnInstall.setText("打开");
			btnInstall.setBackgroundResource(R.drawable.btn_common);

			// 2.更新
			boolean update = isNeddUpdateMobile(appInfo);
			btnUpdate.setVisibility(update ? View.VISIBLE : View.GONE);
		} else { // 未安装
			btnUninstall.setVisibility(View.GONE);
			btnUpdate.setVisibility(View.GONE);
			if (isApkExists(appInfo)) { // apk文件已存在
				btnInstall.setText("安装");
				btnInstall.setBackgroundResource(R.drawable.btn_common);
			} else {
				int id = SharedPreferencesUtils.getInstance(this).getInt("FileDownloadId_" + mAppId, 0);
				int status = FileDownloader.getImpl().getStatus(id);
				float soFar = FileDownloader.getImpl().getSoFar(id);
				float total = FileDownloader.getImpl().getTotal(id);
				// 下载状态与进度分别刷新
				if (status != FileDownloadStatus.INVALID_STATUS) { // 下载过
					refreshState(status, soFar / total);
				} else { // 未下载过
					btnInstall.setText("下载");
					btnInstall.setBackgroundResource(R.drawable.btn_common);
				}
			}
		}
	}

	/** FileDownloader State */
	protected void refreshState(int state, float progress) {
		Log.i(TAG, "state=" + state + ", progress=" + progress);
		switch (state) {
		case FileDownloadStatus.completed:
			btnInstall.setText("安装");
			btnInstall.setBackgroundResource(R.drawable.btn_common);
			proInstall.setProgress(100);
			break;
		case FileDownloadStatus.paused: {
			btnInstall.setText("继续");
			btnInstall.setBackgroundResource(android.R.color.transparent);
			// A paused callback with zero progress keeps the bar's previous value.
			if (progress != 0.0f) {
				proInstall.setProgress((int) (100 * progress));
			}
		}
			break;
		case FileDownloadStatus.connected:
			btnInstall.setText((int) (100 * progress) + "%");
			btnInstall.setBackgroundResource(android.R.color.transparent);
			proInstall.setProgress((int) (100 * progress));
			break;
		case FileDownloadStatus.progress: {
			btnInstall.setText((int) (100 * progress) + "%");
			btnInstall.setBackgroundResource(android.R.color.transparent);
			proInstall.setProgress((int) (100 * progress));
			Log.i(TAG, btnInstall.getText().toString());
		}
			break;
		case FileDownloadStatus.pending:
			btnInstall.setText("等待中");
			btnInstall.setBackgroundResource(R.drawable.btn_common);
			break;
		case FileDownloadStatus.error:// 重试
			btnInstall.setText("重试");
			btnInstall.setBackgroundResource(android.R.color.transparent);
			proInstall.setProgress((int) (100 * progress));
			break;
		case FileDownloadStatus.started:
			btnInstall.setText((int) (100 * progress) + "%");
			btnInstall.setBackgroundResource(android.R.color.transparent);
			proInstall.setProgress((int) (100 * progress));
			break;
		default:
			break;
		}
	}

	/**
	 * True when the server flag is "1" (case-insensitive) or the package manager finds the
	 * package, so marking it "0" leaves only the package lookup.
	 */
	private boolean isInstalled(AppInfo appInfo) {
		String s = appInfo.getInstalled();
		boolean result = (!ZmStringUtil.isEmpty(s) && s.equalsIgnoreCase("1"))
				|| PackageUtil.getPackageInfo(this, appInfo.getPackageName()) != null;
		return result;
	}

	/**
	 * The store version must be an integer and is compared with the installed versionCode: "12"
	 * against an installed 10 gives true. A non-numeric version makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private boolean isNeddUpdateMobile(AppInfo appInfo) {
		String version = appInfo.getVersion();
		if (!ZmStringUtil.isEmpty(version)) {
			int v = Integer.valueOf(version);
			PackageInfo pi = PackageUtil.getPackageInfo(this, appInfo.getPackageName());
			if (pi != null && pi.versionCode < v) {
				return true;
			}
		}
		return false;
	}

	/** 安装应用 */
	protected void installAppMobile(final AppInfo appInfo, String path) {
		int status = 0;
		if (isInstalled(appInfo)) { // 已安装
			startAppMobile(appInfo); // 打开应用
		} else {
			status = needStartOrPause();
			switch (status) {
			case 1: // 开始下载，下载中需点击暂停
				downloadTask = FileDownloader.getImpl().create(appInfo.getDownloadUrl())
						.setPath(PathUtils.getDownloadDir() + getApkFileName(appInfo)).setListener(fileDownLoadListener);
				int id = downloadTask.start();
				// 保存下载id与状态
				SharedPreferencesUtils.getInstance(this).putInt("FileDownloadId_" + mAppId, id);
				SharedPreferencesUtils.getInstance(this).putInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.started);
				action = "download";
				break;
			case -1: // 暂停--继续
				downloadTask = FileDownloader.getImpl().create(appInfo.getDownloadUrl())
						.setPath(PathUtils.getDownloadDir() + getApkFileName(appInfo)).setListener(fileDownLoadListener);
				downloadTask.pause();
				action = "download";
				SharedPreferencesUtils.getInstance(this).putInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.paused);
				break;
			case 0:// 安装
				PackageUtil.installApk(this, new File(path));
				break;
			}
		}

	}

	/** 根据按钮文字决定操作：1 开始下载，0 安装，-1 暂停 */
	private int needStartOrPause() {
		String str = btnInstall.getText().toString();
		if (!ZmStringUtil.isEmpty(str) && !str.equals("继续")
				&& !str.equals("重试") && !str.equals("下载")) {
			if (str.equals("安装")) {
				return 0;
			} else {
				return -1;
			}
		} else {
			return 1;
		}
	}

	/** 打开应用 */
	private void startAppMobile(AppInfo appInfo) {
		PackageUtil.startAppByPackageName(this, appInfo.getPackageName());
	}

	/** 卸载 */
	private void uninstallAppMobile(AppInfo appInfo) {
		PackageUtil.uninstallApk(this, appInfo.getPackageName());
	}

	/** 安装包文件名（仅取名称部分，不含目录） */
	private static String getApkFileName(AppInfo appInfo) {
		// Uses the app name as the file name; getName drops any directory part, so "a/b" becomes
		// "b", and a null name becomes "null".
		return new File(String.valueOf(appInfo.getAppName())).getName();
	}

	/** 安装包是否存在 */
	private boolean isApkExists(AppInfo appInfo) {
		String filePath = PathUtils.getDownloadDir() + getApkFileName(appInfo);
		PackageManager packageManager = getPackageManager();
		// getPackageArchiveInfo returns null for a missing or unparseable file, so a partial
		// download counts as not present.
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
		return packageInfo != null;
	}

	/** 更新 */
	private void updateAppMobile(AppInfo appInfo) {
		int status = 0;
		// The 打开 label, shown for an installed app, always starts a fresh download; any other
		// label is mapped as on the install button, for example "45%" pauses.
		status = btnInstall.getText().toString().equals("打开") ? 1 : needStartOrPause();
		switch (status) {
		case 1: // 开始下载，下载中需点击暂停
			downloadTask = FileDownloader.getImpl().create(appInfo.getDownloadUrl())
					.setPath(PathUtils.getDownloadDir() + getApkFileName(appInfo)).setListener(fileDownLoadListener);
			int id = downloadTask.start();
			// 保存下载id与状态
			SharedPreferencesUtils.getInstance(this).putInt("FileDownloadId_" + mAppId, id);
			SharedPreferencesUtils.getInstance(this).putInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.started);
			action = "update";
			break;
		case -1: // 暂停--继续
			downloadTask = FileDownloader.getImpl().create(appInfo.getDownloadUrl())
					.setPath(PathUtils.getDownloadDir() + getApkFileName(appInfo)).setListener(fileDownLoadListener);
			downloadTask.pause();
			action = "update";
			SharedPreferencesUtils.getInstance(this).putInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.paused);
			break;
		case 0:// 安装
			// Unlike installAppMobile, this always installs from the PathUtils download directory.
			PackageUtil.installApk(this, new File(PathUtils.getDownloadDir() + getApkFileName(appInfo)));
			break;
		}
	}

	/**
	 * Shared by every task created on this screen: each callback turns a library event into a
	 * refreshState call, and the error and completed callbacks also save the status.
	 */
	FileDownloadListener fileDownLoadListener = new FileDownloadListener() {

		@Override
		protected void warn(BaseDownloadTask task) {
			showToast("已在下载队列中");
		}

		// 传递下载进度，界面
		@Override
		protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			float progress = soFarBytes / (float) totalBytes;
			refreshState(FileDownloadStatus.progress, progress);
		}

		@Override
		protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			float progress = totalBytes != 0 ? soFarBytes / (float) totalBytes : 0.0f;
			refreshState(FileDownloadStatus.pending, progress);
		}

		@Override
		protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			// Uses the task's own small-file counters instead of the callback arguments, and
			// guards against a zero total so the ratio stays finite.
			float progress = task.getSmallFileTotalBytes() != 0 ? task.getSmallFileSoFarBytes() / (float) task.getSmallFileTotalBytes() : 0.0f;
			refreshState(FileDownloadStatus.paused, progress);
		}

		@Override
		protected void error(BaseDownloadTask task, Throwable e) {
			refreshState(FileDownloadStatus.error, 0.0f);
			// Saving error rather than started means restartFileDownload will not restart this
			// download when the screen reopens.
			SharedPreferencesUtils.getInstance(SoftDetailActivity.this).putInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.error);
		}

		@Override
		protected void completed(BaseDownloadTask task) {
			refreshState(FileDownloadStatus.completed, 1.0f);
			SharedPreferencesUtils.getInstance(SoftDetailActivity.this).putInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.completed);
			// 上报到服务器
			AppManageProxy.uploadReqAppstat(mAppInfo.getAppId(), mAppInfo.getAppName(), action,
					new BaseHttpListener<com.elnolin.forwatch.data.Common>() {
						public void onSuccess(Common data, Response<com.elnolin.forwatch.data.Common> response) {
							super.onSuccess(data, response);
						}
					});
		}
	};

	/** 动态注册广播接收者 */
	private void registerPackageReceiver() {
		packageReceiver = new PackageReceiver();
		// Registers this activity as both the context and the package listener.
		packageReceiver.register(this, this);
	}

	private void unregisterPackageReceiver() {
		// Null when onCreate finished early without finding the app, because onDestroy still runs
		// in that case.
		if (packageReceiver != null) {
			packageReceiver.unregister(this);
		}
	}

	/** 应用被安装 */
	@Override
	public void onPackageAdded(String packageName) {
		Log.i(TAG, "onPackageAdded():" + packageName);
		// The receiver passes a "package:"-prefixed string, so the stored package name is compared
		// with that prefix added.
		if (mAppInfo.getType() == AppInfo.Type.ANDROID && !ZmStringUtil.isEmpty(packageName)
				&& packageName.equals("package:" + mAppInfo.getPackageName())) {
			mAppInfo.setInstalled("1");
			setupBottomButton();

			// 安装状态上传
			if (SharedPreferencesUtils.getInstance(this).getBoolean(mAppInfo.getAppId() + "isInstall", true)) {
				AppManageProxy.uploadReqAppstat(mAppInfo.getAppId(), mAppInfo.getAppName(), "install",
						new BaseHttpListener<com.elnolin.forwatch.data.Common>() {
						});
			} else {
				AppManageProxy.uploadReqAppstat(mAppInfo.getAppId(), mAppInfo.getAppName(), "upinstall",
						new BaseHttpListener<com.elnolin.forwatch.data.Common>() {
						});
			}
		}
	}

	/** 应用被卸载 */
	@Override
	public void onPackageRemoved(String packageName) {
		Log.i(TAG, "onPackageRemoved():" + packageName);
		if (mAppInfo.getType() == AppInfo.Type.ANDROID && !ZmStringUtil.isEmpty(packageName)
				&& packageName.equals("package:" + mAppInfo.getPackageName())) {
			// Clears the server flag so that isInstalled falls back to the package lookup alone.
			mAppInfo.setInstalled("0");
			setupBottomButton();
		}
	}
}
