/*
 * Shows a list of apps for one column, or the apps already on a watch when the column id is
 * "local", and lets the user open, install, update, uninstall or buy watch apps. The normal column
 * is fetched 20 items at a time: the first page comes from loadData(), and later pages come from
 * loadData(boolean) when scrolling reaches the footer. The ForwatchMoreApp singleton holds the
 * total and loaded counts that stop paging, and isLoading allows only one page request at a time.
 * Server replies to watch commands and purchases update the adapter's button types. The title bar
 * shows the watch's free space.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.adapter.AppListOldAdapter;
import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.BuyWatchApp;
import com.elnolin.forwatch.data.MoreAppList;
import com.elnolin.forwatch.data.SetWatchCmd;
import com.elnolin.forwatch.data.WatchAppCmd;
import com.elnolin.forwatch.data.WatchAppFeePoint;
import com.elnolin.forwatch.data.WatchAppInfo;
import com.elnolin.forwatch.data.WatchSpace;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.receiver.PackageReceiver;
import com.elnolin.forwatch.soft.ActionCallbackListener;
import com.elnolin.forwatch.soft.AppCenterSource;
import com.elnolin.forwatch.soft.AppCenterWatchLocal;
import com.elnolin.forwatch.soft.AppManageAction;
import com.elnolin.forwatch.soft.ForwatchMoreApp;
import com.elnolin.forwatch.soft.SpaceTimerTask;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.FeePointPopupWindow;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 软件列表
 */
public class SoftListActivity extends AppBaseActivity implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, AppListOldAdapter.OnBuyAppCallback, AppListOldAdapter.OnHandleAppCallback {
	private static final String TAG = SoftListActivity.class.getName();
	private TitleBar mTitleBar;
	private ListView mListView;
	/**
	 * Watch id from the intent or restored state; it goes to the adapter, every server call, the
	 * watch detail screen and the DataKeeper key "u" + id.
	 */
	private String mWatchUserid;
	/**
	 * The value "local" switches several places to watch-local mode: the adapter flag, the
	 * one-shot load, no scroll paging, and the source passed to detail screens.
	 */
	private String mColumnId;
	private String mColumnName;
	private View mFooterView;
	private AppListOldAdapter mAdapter;
	private ArrayList<AppInfo> mAppList;
	/**
	 * Handle of the latest paging request; loadData() and onDestroy cancel it.
	 */
	private AESJsonRequest<MoreAppList> moreApp;
	/**
	 * Set when a page request is sent and cleared in MoreAppListener.onEnd; loadData(boolean)
	 * checks it so scroll events cannot send overlapping requests. The local load does not use it.
	 */
	private boolean isLoading;
	private PackageReceiver packageReceiver;
	private FeePointPopupWindow feePointWindow;
	/**
	 * Makes onStart load the list only once per instance, so coming back from a detail screen
	 * keeps the loaded pages.
	 */
	private boolean firstRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read before initView because the title and the adapter's local flag depend on
		// them.
		Intent intent = getIntent();
		if (intent != null) {
			mWatchUserid = intent.getStringExtra("watch_userid");
			mColumnId = intent.getStringExtra("column_id");
			mColumnName = intent.getStringExtra("column_name");
		}
		initView();
		// Created here but only started by getStart.
		task = new SpaceTimerTask(this);
		firstRequest = true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid);
		// Android calls this after onStart, so the load started in onStart has already run with
		// the intent's values.
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void initData(Bundle savedInstanceState) {
		// A null bundle leaves the fields as they were.
		if (savedInstanceState != null) {
			mWatchUserid = savedInstanceState.getString("watch_userid");
			mColumnId = savedInstanceState.getString("column_id");
		}
		Log.i(TAG, "initData():watch_userid=" + mWatchUserid);
	}

	@Override
	protected void onStart() {
		if (firstRequest) {
			// getTime loads the list and shows the cached free space.
			getTime();
			firstRequest = false;
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid);
		// The column name is not saved; on recreation the title comes from the intent again.
		outState.putString("watch_userid", mWatchUserid);
		outState.putString("column_id", mColumnId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_soft_list;
	}

	private void initView() {
		mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		if (!TextUtils.isEmpty(mColumnName)) {
			mTitleBar.setTitleText(mColumnName);
		} else {
			mTitleBar.setTitleText("更多应用");
		}
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

		// 1. 加载列表
		mListView = (ListView) findViewById(R.id.soft_list);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		// 2. 设置panel
		mFooterView = LayoutInflater.from(this).inflate(R.layout.list_footer_more, null);
		// Passing false for selectable keeps footer taps out of onItemClick. onScrollStateChanged
		// also requires a footer to be present before paging.
		mListView.addFooterView(mFooterView, null, false);
		mFooterView.setVisibility(View.GONE);
		// Negative top padding equal to the footer's height collapses it; MoreAppListener.onEnd
		// uses the same trick.
		mFooterView.setPadding(0, -mFooterView.getHeight(), 0, 0);
		mListView.setFooterDividersEnabled(false);

		// 3. 初始化适配器
		mAdapter = new AppListOldAdapter(this, mWatchUserid);
		mAdapter.setOnBuyAppCallback(this);
		mAdapter.setOnHandleAppCallback(this);
		// Puts the adapter in watch-local mode, matching the one-shot load in loadData().
		if ("local".equals(mColumnId)) {
			mAdapter.setWatchLocalApp(true);
		}
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Starts a full reload; both getTime and the space task's success callback call it.
	 */
	private void initData() {
		loadData();
	}

	@Override
	protected void onDestroy() {
		// Closes the fee popup before the window goes away, so the popup is not left attached to a
		// dead activity.
		hideFeePointDialog();
		if (moreApp != null) {
			moreApp.cancel();
		}
		// Resets the shared counts so the next list screen does not start with this screen's total
		// and count.
		ForwatchMoreApp.instance().clear();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen may return the app's new button type. A missing app_id reads as 0.
		// requestCode is not checked because only one request code, 0, is used.
		if (data != null) {
			int appId = data.getIntExtra("app_id", 0);
			String buttonType = data.getStringExtra("button_type");
			mAdapter.setButtonType(appId, buttonType);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter != null) {
			// The position includes header rows, so the header count is subtracted. The footer is
			// not selectable and never arrives here.
			AppInfo appInfo = (AppInfo) mAdapter.getItem(position - mListView.getHeaderViewsCount());
			Log.i(TAG, "appName=" + appInfo.getAppName() + ", appId=" + appInfo.getAppId());
			Intent intent = null;
			// Watch apps open the watch detail screen, which also needs the watch id. Other apps
			// open the phone detail screen.
			if (appInfo.getType() == AppInfo.Type.WATCH) {
				intent = new Intent(this, WatchAppDetailActivity.class);
				intent.putExtra("watch_userid", mWatchUserid);
			} else {
				intent = new Intent(this, SoftDetailActivity.class);
			}
			intent.putExtra("app_id", appInfo.getAppId());
			intent.putExtra("app_name", appInfo.getAppName());
			if ("local".equals(mColumnId)) {
				intent.putExtra("from_activity", AppCenterSource.APP_WATCH_LOCAL);
			} else {
				intent.putExtra("from_activity", AppCenterSource.APP_MORE);
			}
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the footer, so with 20 items the count is 21 and a last visible
		// position of 20 triggers the next page. This fires on every scroll-state change, which is
		// why loadData(boolean) guards against repeats. Local mode never pages.
		if (view.getLastVisiblePosition() == view.getCount() - 1 && mListView.getFooterViewsCount() > 0) {
			if (!"local".equalsIgnoreCase(mColumnId)) {
				loadData(false);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Full reload. In local mode one call replaces the adapter items. Otherwise any pending page
	 * request is cancelled and the first page, indices 0 to 20, is requested with clear=true.
	 */
	private void loadData() {
		// Resets the shared counts before the new first page. The adapter items are replaced only
		// when the response arrives.
		clearSearchResult();
		UserManager userManger = UserManager.instance();
		String mobile = userManger.getMobile();
		String userid = userManger.getUserid();

		if ("local".equalsIgnoreCase(mColumnId)) {
			showProgressDialog();
			AppCenterWatchLocal.instance().loadData(mWatchUserid, new ActionCallbackListener<ArrayList<WatchAppInfo>>() {

				@Override
				public void onSuccess(ArrayList<WatchAppInfo> data) {
					hideProgressDialog();
					ArrayList<AppInfo> list = new ArrayList<AppInfo>();
					list.addAll(data);
					// WatchAppInfo items are copied into an AppInfo list because addItems takes
					// that element type. Passing true replaces the current rows.
					mAdapter.addItems(list, true);
				}

				@Override
				public void onFailure(String errorEvent, String message) {
					hideProgressDialog();
					showToast(getResources().getString(R.string.error_network));
				}
			});
		} else {
			if (moreApp != null) {
				moreApp.cancel();
			}
			isLoading = true;
			moreApp = AppManageProxy.getMoreApp(mobile, userid, mWatchUserid, mColumnId, 0, 20,
					new MoreAppListener(true));
		}
	}

	private void clearSearchResult() {
		if (mAppList != null && mAppList.size() > 0) {
			mAppList.clear();
		}
		ForwatchMoreApp.instance().clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Requests the next page unless the server total is known and reached. A total of 0 means
	 * unknown, so paging is allowed. Example: total 45 with 40 loaded asks for 40 to 60; once 45
	 * are loaded, requests stop.
	 */
	private void loadData(boolean clear) {
		int total = ForwatchMoreApp.instance().getTotalCount();
		int count = ForwatchMoreApp.instance().getCount();
		boolean can = true;
		if (total > 0 && count >= total) {
			can = false;
		}
		if (can && !isLoading) {
			UserManager userManger = UserManager.instance();
			String mobile = userManger.getMobile();
			String userid = userManger.getUserid();
			isLoading = true;
			// The offset comes from the adapter's row count, so it matches what is shown.
			moreApp = AppManageProxy.getMoreApp(mobile, userid, mWatchUserid, mColumnId, mAdapter.getCount(),
					mAdapter.getCount() + 20, new MoreAppListener(clear));
		}
	}

	/**
	 * Builds 20 local sample entries, starting after mAppList's size (0 when null), and sets the
	 * total to 100. MoreAppListener.onFailure calls it when Global.isTestHttp() is true.
	 */
	public void loadTestData(boolean clear) {
		boolean isWatchApp = true;
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
		String button_type1[] = { "free", "buy", "month", "installed", "update", "renew" };
		isWatchApp = ZmStringUtil.isEmpty(mWatchUserid) ? false : true;
		int c = mAppList != null ? mAppList.size() : 0;
		for (int i = c; i < c + 20; i++) {
			AppInfo appInfo = new AppInfo(String.valueOf(i), (isWatchApp ? "手表" : "手机") + "应用" + i, "");
			if (isWatchApp) {
				// Cycles through the six button types. Indices whose remainder is 3 or more are
				// marked installed. Example: i = 7 gives 7 % 6 = 1, so "buy" and not installed.
				appInfo.setButtonType(button_type1[i % button_type1.length]);
				appInfo.setInstalled(((i % button_type1.length) >= 3) ? "1" : "0");
			} else {
				appInfo.setPackageName("com.example.demoapp");
			}
			appInfo.setAppSize(28686217l);
			appInfo.setDescription(appInfo.getAppName());
			appInfo.setDeveloper("test" + i);
			appInfo.setDownloadCount(100 + i);
			// Builds the rating from a string. Example: i = 7 gives "2.7", and i = 12 gives
			// "2.12", which parses as 2.12.
			appInfo.setMark(Float.valueOf((i % 5) + "." + i).floatValue());
			appList.add(appInfo);
		}
		ForwatchMoreApp.instance().setTotalCount(100);
		ForwatchMoreApp.instance().addApps(appList);
		mAdapter.addItems(appList, clear);
	}

	/**
	 * Every adapter callback acts only on WATCH items; phone items are ignored here.
	 */
	@Override
	public void onInstallApp(final AppInfo appInfo) {
		if (appInfo.getType() == AppInfo.Type.WATCH) {
			sendWatchAppCmd(appInfo, "install");
		}
	}

	/**
	 * Asks for confirmation before sending the uninstall command.
	 */
	private void uninstallAppWatch(final AppInfo appInfo) {
		showDialog(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideDialog();
				sendWatchAppCmd(appInfo, "uninstall");
			}
		}, "要卸载" + appInfo.getAppName() + "吗？");
	}

	@Override
	public void onUpdateApp(final AppInfo appInfo) {
		if (appInfo.getType() == AppInfo.Type.WATCH) {
			sendWatchAppCmd(appInfo, "update");
		}
	}

	@Override
	public void onUninstallApp(AppInfo appInfo) {
		if (appInfo.getType() == AppInfo.Type.WATCH) {
			uninstallAppWatch(appInfo);
		}
	}

	@Override
	public void onBuyApp(AppInfo appInfo) {
		if (appInfo.getType() == AppInfo.Type.WATCH) {
			// An empty fee id marks a one-off purchase. Monthly purchases pass the fee id picked
			// in the popup instead.
			buyWatchApp(appInfo, "");
		}
	}

	@Override
	public void onBuyAppMonth(final AppInfo appInfo) {
		if (appInfo.getType() == AppInfo.Type.WATCH) {
			getFeePoint(appInfo);
		}
	}

	/**
	 * Fetches the monthly fee options. An empty or null list hides the progress dialog and shows
	 * nothing.
	 */
	private void getFeePoint(final AppInfo appInfo) {
		showProgressDialog();
		AppManageAction.getWatchAppFeePoint(mWatchUserid, appInfo.getAppId(),
				new ActionCallbackListener<List<WatchAppFeePoint.FeePoint>>() {

					@Override
					public void onSuccess(List<WatchAppFeePoint.FeePoint> data) {
						hideProgressDialog();
						if (data != null && data.size() > 0) {
							showFeePointDialog(appInfo, data);
						}
					}

					@Override
					public void onFailure(String errorEvent, String message) {
						hideProgressDialog();
						showToast(message);
					}
				});
	}

	protected void showFeePointDialog(final AppInfo appInfo, List<WatchAppFeePoint.FeePoint> data) {
		// The popup is rebuilt on every call, so it always carries the app and fee list of the
		// current request.
		initFeePointDialog(appInfo, data);
		if (feePointWindow != null && !feePointWindow.isShowing()) {
			View v = findViewById(android.R.id.content);
			feePointWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}

	private void hideFeePointDialog() {
		if (feePointWindow != null && feePointWindow.isShowing()) {
			feePointWindow.dismiss();
		}
	}

	/**
	 * Picking a fee point closes the popup and buys the app with that point's fee id.
	 */
	private void initFeePointDialog(final AppInfo appInfo, List<WatchAppFeePoint.FeePoint> data) {
		feePointWindow = new FeePointPopupWindow(this, appInfo.getAppId(), data);
		feePointWindow.setOnBuyWatchApp(new FeePointPopupWindow.OnBuyWatchApp() {

			@Override
			public void onBuyWatchApp(String appId, WatchAppFeePoint.FeePoint feePoint) {
				hideFeePointDialog();
				buyWatchApp(appInfo, feePoint.getFeeId());
			}
		});
	}

	/**
	 * The progress dialog is shown in onStart and hidden in onEnd, so it covers the whole request
	 * whatever the outcome.
	 */
	private void buyWatchApp(final AppInfo appInfo, String buyMonths) {
		String mobile = UserManager.instance().getMobile();
		String userid = UserManager.instance().getUserid();
		AppManageProxy.buyWatchApp(mobile, userid, mWatchUserid, appInfo.getAppId(), buyMonths,
				new BaseHttpListener<BuyWatchApp>() {
					@Override
					public void onStart(AbstractRequest<BuyWatchApp> request) {
						showProgressDialog();
						super.onStart(request);
					}

					@Override
					public void onEnd(Response<BuyWatchApp> response) {
						hideProgressDialog();
						super.onEnd(response);
					}

					@Override
					public void onFailure(HttpException e, Response<BuyWatchApp> response) {
						if (Global.isTestHttp()) {
							if (mAdapter.isInstalled(appInfo)) {
								showToast("[测试]续费成功");
							} else {
								showToast("[测试]购买成功，请等待手表完成操作");
							}
						} else {
							// 100 is shown when the response has no HTTP status to report.
							int code = 100;
							if (response != null && response.getHttpStatus() != null) {
								code = response.getHttpStatus().getCode();
							}
							showToast("购买/续费失败，请检查网络！" + code);
						}
						super.onFailure(e, response);
					}

					@Override
					public void onSuccess(BuyWatchApp data, Response<BuyWatchApp> response) {
						// A result above 0 means success. An installed app was rebought or
						// renewed, so the near-deadline list is refreshed. An app not yet
						// installed still has to be installed by the watch.
						if (data != null && data.getResult() > 0) {
							if (mAdapter.isInstalled(appInfo)) {
								if ("rebuy".equals(appInfo.getButtonType())) {
									showToast("购买成功");
								} else {
									showToast("续费成功");
								}
								WatchManager.instance().loadWatchAppNearDeadline(null);
							} else {
								showToast("购买成功，请等待手表完成操作");
							}
							// Applies the button type the server returns so the row shows the
							// app's new state.
							mAdapter.setButtonType(appInfo.getId(), data.getButton_type());
						} else {
							// With a null body, result and message stay null and the plain failure
							// toast is shown.
							Integer result = null;
							String errMsg = null;
							if (data != null) {
								result = data.getResult();
							}
							if (data != null) {
								errMsg = data.getErrMsg();
							}
							if (Global.isTestHttp()) {
								showToast("购买/续费失败！[appid=" + appInfo.getAppId() + ", resutl=" + result + ", msg=" + errMsg
										+ "]");
							} else {
								if (!ZmStringUtil.isEmpty(errMsg)) {
									showToast("购买/续费失败！[" + errMsg + "]");
								} else {
									showToast("购买/续费失败！");
								}
							}
						}
						super.onSuccess(data, response);
					}
				});
	}

	/**
	 * Wraps one app id and command into the single-item list that setWatchCmd takes. The progress
	 * dialog covers the request as in buyWatchApp.
	 */
	private void sendWatchAppCmd(final AppInfo appInfo, String cmd) {
		String mobile = UserManager.instance().getMobile();
		String userid = UserManager.instance().getUserid();
		ArrayList<WatchAppCmd> cmdList = new ArrayList<WatchAppCmd>();
		WatchAppCmd watchAppCmd = new WatchAppCmd(appInfo.getAppId(), cmd);
		cmdList.add(watchAppCmd);
		AppManageProxy.setWatchCmd(mobile, userid, mWatchUserid, cmdList, new BaseHttpListener<SetWatchCmd>() {
			@Override
			public void onStart(AbstractRequest<SetWatchCmd> request) {
				showProgressDialog();
				super.onStart(request);
			}

			@Override
			public void onEnd(Response<SetWatchCmd> response) {
				hideProgressDialog();
				super.onEnd(response);
			}

			@Override
			public void onFailure(HttpException e, Response<SetWatchCmd> response) {
				if (Global.isTestHttp()) {
					showToast("[测试]操作成功，请等待手表上完成操作");
				} else {
					int code = 100;
					if (response != null && response.getHttpStatus() != null) {
						code = response.getHttpStatus().getCode();
					}
					showToast("操作失败，请检查网络！" + code);
				}
				super.onFailure(e, response);
			}

			@Override
			public void onSuccess(SetWatchCmd data, Response<SetWatchCmd> response) {
				if (data != null && data.getResult() > 0) {
					ArrayList<SetWatchCmd.AppButtonTypeModel> buttons = data.getButtons();
					if (buttons != null) {
						// The server may return new button types for several apps; entries with an
						// empty app_id are skipped.
						for (SetWatchCmd.AppButtonTypeModel m : buttons) {
							if (!TextUtils.isEmpty(m.app_id)) {
								mAdapter.setButtonType(m.app_id, m.button_type);
							}
						}
					}
					showToast("操作成功，请等待手表上完成操作");
				} else {
					Integer result = null;
					String errMsg = null;
					if (data != null) {
						result = data.getResult();
					}
					if (data != null) {
						errMsg = data.getErrMsg();
					}
					if (Global.isTestHttp()) {
						showToast("操作失败！[appid=" + appInfo.getAppId() + ", resutl=" + result + ", msg=" + errMsg + "]");
					} else {
						if (!ZmStringUtil.isEmpty(errMsg)) {
							showToast("操作失败！[" + errMsg + "]");
						} else {
							showToast("操作失败！");
						}
					}
				}
				super.onSuccess(data, response);
			}
		});
	}

	private SpaceTimerTask task;

	/**
	 * Starts the free-space timer. Each success reloads the list, then shows the watch's free
	 * space. A free-space value of "NULL" hides the space display. An error code of "1" shows the
	 * server message.
	 */
	public void getStart() {
		task.start(mWatchUserid, new ActionCallbackListener<WatchSpace>() {

			@Override
			public void onSuccess(WatchSpace data) {
				initData();
				if (data != null) {
					if (!data.getFree_space().equals("NULL")) {
						mTitleBar.setSpace(View.VISIBLE);
						// Bytes are shown in KB when below 1024 KB, always in red; otherwise in
						// MB, in red below 4 MB. Example: 3,000,000 bytes gives 2929 KB, then 2
						// MB, shown in red.
						long space = Long.parseLong(data.getFree_space()) / 1024;
						if (space < 1024) {
							mTitleBar.setSpaceTextKB(space);
							mTitleBar.setSpaceColor(getResources().getColor(R.color.red));
						} else {
							space = space / 1024;
							mTitleBar.setSpaceColor(getResources().getColor(R.color.white));
							mTitleBar.setSpaceText(space);
							if (space < 4) {
								mTitleBar.setSpaceColor(getResources().getColor(R.color.red));
							}
						}
					} else {
						mTitleBar.setSpace(View.GONE);
					}
					if (!data.getErr_code().equals("-1")) {
						if (data.getErr_code().equals("1")) {
							showToast(data.getErrMsg());
						}
					}
				}
			}

			@Override
			public void onFailure(String errorEvent, String message) {
			}
		});

	}

	public void reSpace() {
		// Uses the same KB/MB thresholds as getStart, but reads the cached value stored under "u"
		// + watch id. An empty value hides the space display.
		String free_space = DataKeeper.getInstance(this, "u" + mWatchUserid).getString("free_space",
				"");
		if (ZmStringUtil.isEmpty(free_space)) {
			mTitleBar.setSpace(View.GONE);
		} else {
			mTitleBar.setSpace(View.VISIBLE);
			long space = Long.parseLong(free_space) / 1024;
			if (space < 1024) {
				mTitleBar.setSpaceTextKB(space);
				mTitleBar.setSpaceColor(getResources().getColor(R.color.red));
			} else {
				space = space / 1024;
				mTitleBar.setSpaceColor(getResources().getColor(R.color.white));
				mTitleBar.setSpaceText(space);
				if (space < 4) {
					mTitleBar.setSpaceColor(getResources().getColor(R.color.red));
				}
			}
		}
	}

	/**
	 * Called once from onStart: loads the list, then shows the cached free space.
	 */
	public void getTime() {
		initData();
		reSpace();
	}

	/**
	 * With clear=true, the first page shows the progress dialog and replaces the rows. With
	 * clear=false, a later page appends rows and uses the footer as a loading indicator.
	 */
	private class MoreAppListener extends BaseHttpListener<MoreAppList> {
		private boolean clear;

		public MoreAppListener(boolean clear) {
			this.clear = clear;
		}

		@Override
		public void onStart(AbstractRequest<MoreAppList> request) {
			if (clear) {
				showProgressDialog();
			} else {
				if (mFooterView.getVisibility() == View.GONE) {
					mFooterView.setVisibility(View.VISIBLE);
				}
			}
			super.onStart(request);
		}

		@Override
		public void onEnd(Response<MoreAppList> response) {
			// Cleared on every outcome, so a failed page does not block later scroll paging.
			isLoading = false;
			if (clear) {
				hideProgressDialog();
			} else {
				// Hides and collapses the footer when the singleton reports the last page;
				// otherwise it restores the footer.
				if (ForwatchMoreApp.instance().isLastPage()) {
					if (mFooterView.getVisibility() == View.VISIBLE) {
						mFooterView.setVisibility(View.GONE);
					}
					mFooterView.setPadding(0, -mFooterView.getHeight(), 0, 0);
				} else {
					if (mFooterView.getVisibility() == View.GONE) {
						mFooterView.setVisibility(View.VISIBLE);
						mFooterView.setPadding(0, 0, 0, 0);
					}
				}
			}
			super.onEnd(response);
		}

		@Override
		public void onFailure(HttpException e, Response<MoreAppList> response) {
			// In test mode a failed request falls back to sample data so the list still fills.
			if (Global.isTestHttp()) {
				loadTestData(clear);
			} else {
				int code = 100;
				if (response != null && response.getHttpStatus() != null) {
					code = response.getHttpStatus().getCode();
				}
				showToast("获取数据失败，请检查网络！" + code);
			}
			super.onFailure(e, response);
		}

		@Override
		public void onSuccess(MoreAppList data, Response<MoreAppList> response) {
			if (data != null && data.getResult() > 0) {
				// The total and loaded apps go into the singleton first, because loadData(boolean)
				// and isLastPage read them, and then into the adapter.
				ForwatchMoreApp.instance().setTotalCount(data.getTotalCount());
				ForwatchMoreApp.instance().addApps(data.getApps());
				mAdapter.addItems(data.getApps(), clear);
			} else {
				Integer result = null;
				String errMsg = null;
				if (data != null) {
					result = data.getResult();
				}
				if (data != null) {
					errMsg = data.getErrMsg();
				}
				if (Global.isTestHttp()) {
					showToast("获取数据失败！[columnId=" + mColumnId + ", resutl=" + result + ", msg=" + errMsg + "]");
				} else {
					if (!ZmStringUtil.isEmpty(errMsg)) {
						showToast("获取数据失败！[" + errMsg + "]");
					} else {
						showToast("获取数据失败！");
					}
				}
			}
			super.onSuccess(data, response);
		}
	}
}
