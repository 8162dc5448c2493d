/*
 * Searches an app catalogue by keyword, for either the watch or the phone, and shows the results
 * as a paged list where watch apps can be bought, installed, updated or uninstalled. The search
 * button calls loadData(field, keyword), which clears the old results and requests the first page.
 * Scrolling to the footer calls loadData(false) to fetch further pages. Both use
 * SearchAppListener, which drops replies for an outdated search and feeds accepted pages into the
 * adapter and the ForwatchMoreApp singleton, which tracks totals and the last page. Adapter
 * callbacks send watch actions to the buy, fee-point or watch-command requests, and a
 * PackageReceiver updates the installed flags of phone apps.
 */
package com.elnolin.forwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.receiver.PackageReceiver;
import com.elnolin.forwatch.soft.ActionCallbackListener;
import com.elnolin.forwatch.soft.AppCenterSource;
import com.elnolin.forwatch.soft.AppManageAction;
import com.elnolin.forwatch.soft.ForwatchMoreApp;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.FeePointPopupWindow;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

public class SearchAppActivity extends AppBaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, PackageReceiver.PackageListener, AppListOldAdapter.OnBuyAppCallback, AppListOldAdapter.OnHandleAppCallback {

	private static final String TAG = SoftListActivity.class.getName();

	private ListView mListView;
	private AppListOldAdapter mAdapter;
	private ArrayList<AppInfo> mAppList;
	private View mFooterView;
	/**
	 * Set true when a search request is sent and reset in SearchAppListener.onEnd;
	 * loadData(boolean) returns early while it is true, so repeated scroll events do not stack
	 * page requests.
	 */
	private boolean isLoading;

	/**
	 * Handle of the latest search request, kept so that a new search or onDestroy can cancel it.
	 */
	private AESJsonRequest<MoreAppList> moreApp;
	
	/**
	 * Target watch user id, passed to the adapter and to every server call; when it is empty,
	 * package broadcasts update the installed flags of phone apps instead.
	 */
	private String mWatchUserid;
	private PackageReceiver packageReceiver;
	
	/**
	 * Field ("android" or "watch") and keyword of the current search; later pages reuse them, and
	 * listeners compare against them to drop stale replies.
	 */
	private String mField;
	private String mKeyword;
	
	private FeePointPopupWindow feePointWindow;
	
	private EditText etSearch;
	private Spinner appOrWatch;
	private String[] spinnerArray = {"手表", "手机"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// initData runs before the intent is read, so when an intent is present its "watch_userid"
		// extra takes precedence over a saved value.
		initData(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null) {
			mWatchUserid = intent.getStringExtra("watch_userid");
		}
		
		// Must run after mWatchUserid is set, because the id is handed to the adapter constructor.
		initView();
		
		registerPackageReceiver();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid);
		// Runs after onCreate, so the saved id replaces whatever value the intent supplied.
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void initData(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			mWatchUserid = savedInstanceState.getString("watch_userid");
		}
		Log.i(TAG, "initData():watch_userid=" + mWatchUserid);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid);
		// Saved so that a recreated activity can restore the watch target through initData.
		outState.putString("watch_userid", mWatchUserid);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_app;
	}
	
	private void initView() {

		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		
		// The inflated search layout replaces the title bar's middle view and holds both the
		// keyword box and the watch/phone spinner.
		View midView = getLayoutInflater().inflate(R.layout.layout_search, null);		
		etSearch = (EditText) midView.findViewById(R.id.edit_search);
		etSearch.setHint("应用名称");
		
		
		mTitleBar.replaceMidView(midView);
		
		
		appOrWatch = (Spinner) midView.findViewById(R.id.app_watch);        		
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,  R.layout.spinner_search_app, spinnerArray);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_listitem);        		       
        appOrWatch.setAdapter(spinnerAdapter);        
		
		
		

		View rightView = getLayoutInflater().inflate(R.layout.layout_search_button, null);
		mTitleBar.addRightView(rightView);
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		
		rightView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//关闭软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isActive())
				{
					imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				String field = "";
				// Maps the selected label to the server field: position 1 ("手机") gives "android",
				// and any other position gives "watch".
				field = spinnerArray[appOrWatch.getSelectedItemPosition()].equals("手机") ? "android" : "watch";
		        
		        String keyword = etSearch.getText().toString();
		        // Repeating the current search (same field, keyword equal ignoring case) is
		        // ignored, so the list is not reloaded.
		        if(field != null && field.equals(mField) && keyword != null && keyword.equalsIgnoreCase(mKeyword)) {
		        	return;
		        }
		        
		        // An empty keyword is rejected with a toast and no request is sent.
		        if(TextUtils.isEmpty(keyword)) {
		        	showToast("搜索内容不能为空！");
					return;
		        }
		        
		        loadData(field, keyword);
			}
		});
		
		mListView = (ListView) findViewById(R.id.soft_list);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		
		mFooterView = LayoutInflater.from(this).inflate(R.layout.list_footer_more, null);
		// The footer is added before setAdapter and is not selectable; it starts hidden, and
		// SearchAppListener shows or hides it while pages load.
		mListView.addFooterView(mFooterView, null, false);
		mFooterView.setVisibility(View.GONE);
		// A negative top padding equal to the footer's height pulls it out of view, in addition to
		// GONE.
		mFooterView.setPadding(0, -mFooterView.getHeight(), 0, 0);
		mListView.setFooterDividersEnabled(false);
		
		mAdapter = new AppListOldAdapter(this, mWatchUserid);
		mAdapter.setOnBuyAppCallback(this);
		mAdapter.setOnHandleAppCallback(this);		

		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		// Cancels any pending search and clears the shared ForwatchMoreApp paging state, so counts
		// from this search are not left behind.
		unregisterPackageReceiver();
		
		if (moreApp != null) {
			moreApp.cancel();
		}

		ForwatchMoreApp.instance().clear();
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that carries data, whatever the request or result code, updates the row's
		// button from "app_id" and "button_type"; a missing app_id defaults to 0.
		if(data != null) {
			int appId = data.getIntExtra("app_id", 0);
			String buttonType = data.getStringExtra("button_type");
			mAdapter.setButtonType(appId, buttonType);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * ListView#OnItemClickListener
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if(mAdapter != null) {
			//position是列表数据的序号，从0开始，但需要去除到ListView前面的HeaderView
			AppInfo appInfo = (AppInfo) mAdapter.getItem(position - mListView.getHeaderViewsCount());
			Log.i(TAG, "appName=" + appInfo.getAppName() + ", appId=" + appInfo.getAppId());
			Intent intent = null;
			// Watch apps open the watch detail screen with the watch user id, and other apps open
			// the phone detail screen; both start for a result so onActivityResult can refresh the
			// row.
			if(appInfo.getType() == AppInfo.Type.WATCH) {
				intent = new Intent(this, WatchAppDetailActivity.class);
				intent.putExtra("watch_userid", mWatchUserid);
			} else {
				intent = new Intent(this, SoftDetailActivity.class);
			}
			intent.putExtra("app_id", appInfo.getAppId());
			intent.putExtra("app_name", appInfo.getAppName());
			intent.putExtra("from_activity", AppCenterSource.APP_SEARCH);
			startActivityForResult(intent, 0);
		}
	}

	/*
	 * ListView#OnScrollListener
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the footer, so count - 1 is the footer's position; for example 20 rows
		// plus a footer give count 21, and a last visible position of 20 requests the next page.
		if (view.getLastVisiblePosition() == view.getCount() - 1 && mListView.getFooterViewsCount() > 0) {
			loadData(false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Starts a fresh search: clears the old rows and paging state, records the field and keyword
	 * as current, cancels any pending search, then requests the first page with clear set to true.
	 */
	private void loadData(String field, String keyword) {
		clearSearchResult();
		
		mField = field;
		mKeyword = keyword;
		
		UserManager userManger = UserManager.instance();
		String mobile = userManger.getMobile();
		String appUserid = userManger.getUserid();
				
		// The "android" default applies only to this request; mField keeps the value that was
		// passed in.
		if(TextUtils.isEmpty(field)) {
			field = "android";
		}
		
		if (moreApp != null) {
			moreApp.cancel();
		}
		
		isLoading = true;
		// Requests the range 0 to 20, the same start/end pattern that later pages use as count and
		// count + 20.
		moreApp = AppManageProxy.searchApp(mobile, appUserid, mWatchUserid, field, mKeyword, 0, 20, new SearchAppListener(field, mKeyword, true));
	}
	
	/**
	 * Empties the list last taken from the adapter and resets ForwatchMoreApp, then refreshes the
	 * adapter so old rows vanish before the new results arrive.
	 */
	private void clearSearchResult() {
		if(mAppList != null && mAppList.size() > 0) {
			mAppList.clear();
		}
		
		ForwatchMoreApp.instance().clear();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 获取更多应用
	 * @param clear 是否清空列表
	 */
	private void loadData(boolean clear) {
		int total = ForwatchMoreApp.instance().getTotalCount();
		int count = ForwatchMoreApp.instance().getCount();
		// Stops when every known result is loaded or a request is in flight; for example total 45
		// with count 45 returns, while total 0 (no reply yet) does not block on the first test.
		if ((total > 0 && count >= total) || (isLoading)) {// 加载完毕或者正在加载
			return;
		}

		UserManager userManger = UserManager.instance();
		String mobile = userManger.getMobile();
		String appUserid = userManger.getUserid();

		isLoading = true;
		
		// The next page starts at the adapter's row count, so with 40 rows shown it asks for 40 to
		// 60 and reuses mField and mKeyword; clear is false, so the rows are appended.
		moreApp = AppManageProxy.searchApp(mobile, appUserid, mWatchUserid, mField, mKeyword, mAdapter.getCount(), mAdapter.getCount() + 20, new SearchAppListener(mField, mKeyword, false));

	}
	
	/**
	 * Remembers the field and keyword a request was sent with, and whether it was a first page;
	 * clear chooses the progress dialog or the footer as the loading indicator and tells the
	 * adapter to replace or append.
	 */
	private class SearchAppListener extends BaseHttpListener<MoreAppList> {
		private String field;
		private String keyword;
		private boolean clear;
		
		public SearchAppListener(String field, String keyword, boolean clear) {
			this.field = field;
			this.keyword = keyword;
			this.clear = clear;
		}
		
		@Override
		public void onStart(AbstractRequest<MoreAppList> request) {
			if(clear) {
				showProgressDialog();
			} else {
				if (mFooterView.getVisibility() == View.GONE) {
					mFooterView.setVisibility(View.VISIBLE);
				}
			}
			super.onStart(request);
		}

		@Override
		public void onSuccess(MoreAppList data, Response<MoreAppList> response) {
			// Replies whose field or keyword no longer equals the current search are ignored; for
			// example, a slow page from an earlier keyword that arrives after a new search.
			if(field != null && field.equals(mField) && keyword != null && keyword.equals(mKeyword)) {
				// A result above zero counts as success: the paging totals and the adapter are
				// updated, and mAppList is refreshed from the adapter.
				if (data != null && data.getResult() > 0) {
					ForwatchMoreApp.instance().setTotalCount(data.getTotalCount());
					ForwatchMoreApp.instance().addApps(data.getApps());
					mAdapter.addItems(data.getApps(), clear);
					mAppList = mAdapter.getAppList();
				} else {
					// In test HTTP mode the toast shows the keyword, result code and message;
					// otherwise it shows only the server's message, if there is one.
					Integer result = data != null ? data.getResult() : null;
					String errMsg = data != null ? data.getErrMsg() : null;
					if (Global.isTestHttp()) {
						showToast("获取数据失败！[keyword=" + mKeyword + ", resutl=" + result + ", msg=" + errMsg + "]");
					} else {
						if (!ZmStringUtil.isEmpty(errMsg)) {
							showToast("获取数据失败！[" + errMsg + "]");
						} else {
							showToast("获取数据失败！");
						}
					}
				}
			}

			super.onSuccess(data, response);
		}

		@Override
		public void onFailure(HttpException error, Response<MoreAppList> response) {
			if (Global.isTestHttp()) {
				// In test HTTP mode a network failure fills in 20 generated rows instead of
				// showing an error.
				loadTestData(clear);
			} else {
				// 100 is shown when the response carries no HTTP status.
				int result = 100;
				if(response != null && response.getHttpStatus() != null) {
					result = response.getHttpStatus().getCode();
				}
				showToast("获取数据失败，请检查网络！" + result);
			}

			super.onFailure(error, response);
		}

		@Override
		public void onEnd(Response<MoreAppList> response) {
			// Always cleared here, on success or failure, so a later scroll can request the next
			// page again.
			isLoading = false;
			if(clear) {
				hideProgressDialog();
			} else {
				// For follow-up pages the footer is hidden and collapsed once the last page is
				// reached; otherwise it stays visible with normal padding.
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
	}
	
	/**
	 * Builds 20 fake rows numbered from the current list size and adds them as a real page would,
	 * with a total of 100; with 20 rows already shown, the new ids run from 20 to 39.
	 */
	public void loadTestData(boolean clear) {
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
		String button_type[] = { "free", "buy", "month", "installed", "update" , "renew"};
		boolean isWatchApp = "watch".equals(mField);
		
		int c = 0;
		if(mAppList != null) {
			c = mAppList.size();
		}
		
		for (int i = c; i < c + 20; i++) {
			AppInfo appInfo = new AppInfo(String.valueOf(i), (isWatchApp ? "手表" : "手机") + "应用" + i, "");
			
			if(isWatchApp) {
				// Watch rows cycle through the six button types, and a remainder of 3 or more
				// marks the row installed; for example i = 9 gives remainder 3, so "installed"
				// with flag "1".
				appInfo.setButtonType(button_type[i % button_type.length]);			
				appInfo.setInstalled(i % button_type.length >= 3 ? "1" : "0");
			} else {			
				appInfo.setPackageName("com.zmebook.elnolin");
			}
			
			appInfo.setAppSize(28686217L);
			appInfo.setDescription(appInfo.getAppName());
			appInfo.setDeveloper("test" + i);
			appInfo.setDownloadCount(100 + i);			
			// The mark is parsed from the text "<i%5>.<i>", so i = 7 gives 2.7 and i = 12 gives
			// 2.12.
			appInfo.setMark(Float.valueOf(i % 5 + "." + i).floatValue());
			
			appList.add(appInfo);
		}

		ForwatchMoreApp.instance().setTotalCount(100);
		ForwatchMoreApp.instance().addApps(appList);
		mAdapter.addItems(appList, clear);
		mAppList = mAdapter.getAppList();
	} 

	@Override
	public void onInstallApp(AppInfo appInfo) {
		// Only watch apps are handled here; phone app rows do nothing.
		if(appInfo.getType() == AppInfo.Type.WATCH) {			
			sendWatchAppCmd(appInfo, "install");
		}
	}
	
	private void uninstallAppWatch(final AppInfo appInfo) {
		// Asks for confirmation first; the uninstall command is sent only from the dialog's
		// confirm click.
		showDialog(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideDialog();
				sendWatchAppCmd(appInfo, "uninstall");
			}
		}, "要卸载" + appInfo.getAppName() + "吗？");		
	}

	/* (non-Javadoc)
	 * @see com.elnolin.forwatch.adapter.AppListAdapter.OnHandleAppCallback#onUpdateApp(com.elnolin.forwatch.data.AppInfo)
	 */
	@Override
	public void onUpdateApp(AppInfo appInfo) {
		if(appInfo.getType() == AppInfo.Type.WATCH) {			
			sendWatchAppCmd(appInfo, "update");
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.elnolin.forwatch.adapter.AppListAdapter.OnHandleAppCallback#onUninstallApp(com.elnolin.forwatch.data.AppInfo)
	 */
	@Override
	public void onUninstallApp(AppInfo appInfo) {
		if(appInfo.getType() == AppInfo.Type.WATCH) {			
			uninstallAppWatch(appInfo);
		}
	}

	/*
	 * AppListAdapter.OnBuyAppCallback
	 */
	@Override
	public void onBuyApp(AppInfo appInfo) {
		if(appInfo.getType() == AppInfo.Type.WATCH) {
			// A plain purchase sends an empty buyMonths value, while monthly purchases go through
			// the fee-point popup.
			buyWatchApp(appInfo, "");
		}
	}

	@Override
	public void onBuyAppMonth(AppInfo appInfo) {
		if(appInfo.getType() == AppInfo.Type.WATCH) {
			getFeePoint(appInfo);
		}
	}
	
	/**
	 * Fetches the app's price options; the popup opens only when at least one option comes back,
	 * otherwise the progress dialog just closes.
	 */
	private void getFeePoint(final AppInfo appInfo) {
		showProgressDialog();
		
		AppManageAction.getWatchAppFeePoint(mWatchUserid, appInfo.getAppId(), new ActionCallbackListener<List<WatchAppFeePoint.FeePoint>>() {
			
			@Override
			public void onSuccess(List<WatchAppFeePoint.FeePoint> data) {
				hideProgressDialog();
				if(data != null && data.size() > 0) {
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
		// Builds a new popup on each call, replacing the previous reference, then shows it at the
		// bottom of the content view if it is not already showing.
		initFeePointDialog(appInfo, data);
		if(feePointWindow != null && !feePointWindow.isShowing()) {
        	View v = findViewById(android.R.id.content);
        	feePointWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}

	private void hideFeePointDialog() {
		if(feePointWindow != null && feePointWindow.isShowing()) {
        	feePointWindow.dismiss();
		}
	}
	
	private void initFeePointDialog(final AppInfo appInfo, List<WatchAppFeePoint.FeePoint> data) {
		feePointWindow = new FeePointPopupWindow(this, appInfo.getAppId(), data);
		feePointWindow.setOnBuyWatchApp(new FeePointPopupWindow.OnBuyWatchApp() {
			
			@Override
			public void onBuyWatchApp(String appId, WatchAppFeePoint.FeePoint feePoint) {
				hideFeePointDialog();
				// The chosen fee point's id is sent as the buyMonths value.
				buyWatchApp(appInfo, feePoint.getFeeId());
			}
		});
	}

	/**
	 * Sends the purchase for the current watch; the request's start and end show and hide the
	 * progress dialog around the reply handling.
	 */
	private void buyWatchApp(final AppInfo appInfo, String buyMonths) {
		String mobile = UserManager.instance().getMobile();
		String appUserid = UserManager.instance().getUserid();

		AppManageProxy.buyWatchApp(mobile, appUserid, mWatchUserid, appInfo.getAppId(), buyMonths,
				new BaseHttpListener<BuyWatchApp>() {

					@Override
					public void onStart(AbstractRequest<BuyWatchApp> request) {
						showProgressDialog();
						super.onStart(request);
					}

					@Override
					public void onSuccess(BuyWatchApp data, Response<BuyWatchApp> response) {
						if (data != null && data.getResult() > 0) {
							// The toast wording depends on whether the adapter reports the app
							// installed and on its "rebuy" button type; for installed apps the
							// watch's near-deadline list is also reloaded.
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

							// The button type returned by the server updates the row, keyed by
							// appInfo.getId().
							mAdapter.setButtonType(appInfo.getId(), data.getButton_type());
						} else {
							Integer result = data != null ? data.getResult() : null;
							String errMsg = data != null ? data.getErrMsg() : null;
							if (Global.isTestHttp()) {
								showToast("购买/续费失败！[appid=" + appInfo.getAppId() + ", resutl=" + result + ", msg=" + errMsg + "]");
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

					@Override
					public void onFailure(HttpException error, Response<BuyWatchApp> response) {
						// In test HTTP mode a failed request still shows a success toast, but no
						// button is changed.
						if (Global.isTestHttp()) {
							if (mAdapter.isInstalled(appInfo)) {
								showToast("[测试]续费成功");
							} else {
								showToast("[测试]购买成功，请等待手表完成操作");
							}
						} else {
							int result = 100;
							if (response != null && response.getHttpStatus() != null) {
								result = response.getHttpStatus().getCode();
							}
							showToast("购买/续费失败，请检查网络！" + result);
						}
						super.onFailure(error, response);
					}

					@Override
					public void onEnd(Response<BuyWatchApp> response) {
						hideProgressDialog();
						super.onEnd(response);
					}

				});
	}

	/**
	 * 向手表发送指令
	 * 
	 * @param appInfo
	 * @param cmd
	 *            "install", "update" or "uninstall"
	 */
	private void sendWatchAppCmd(final AppInfo appInfo, String cmd) {
		String mobile = UserManager.instance().getMobile();
		String appUserid = UserManager.instance().getUserid();

		ArrayList<WatchAppCmd> cmdList = new ArrayList<WatchAppCmd>();
		WatchAppCmd watchAppCmd = new WatchAppCmd(appInfo.getAppId(), cmd);
		cmdList.add(watchAppCmd);

		AppManageProxy.setWatchCmd(mobile, appUserid, mWatchUserid, cmdList, new BaseHttpListener<SetWatchCmd>() {

			@Override
			public void onStart(AbstractRequest<SetWatchCmd> request) {
				showProgressDialog();
				super.onStart(request);
			}

			@Override
			public void onSuccess(SetWatchCmd data, Response<SetWatchCmd> response) {
				if (data != null && data.getResult() > 0) {
					ArrayList<SetWatchCmd.AppButtonTypeModel> buttons = data.getButtons();
					if (buttons != null) {
						for (SetWatchCmd.AppButtonTypeModel m : buttons) {
							if (!TextUtils.isEmpty(m.app_id)) {
								mAdapter.setButtonType(Integer.valueOf(m.app_id), m.button_type);
							}
						}
					}
					showToast("操作成功，请等待手表上完成操作");
				} else {
					Integer result = data != null ? data.getResult() : null;
					String errMsg = data != null ? data.getErrMsg() : null;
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

			@Override
			public void onFailure(HttpException error, Response<SetWatchCmd> response) {
				
				if (Global.isTestHttp()) {
					showToast("[测试]操作成功，请等待手表上完成操作");
				} else {
					int result = 100;
					if (response != null && response.getHttpStatus() != null) {
						result = response.getHttpStatus().getCode();
					}
					showToast("操作失败，请检查网络！" + result);
				}
				super.onFailure(error, response);
			}

			@Override
			public void onEnd(Response<SetWatchCmd> response) {
				hideProgressDialog();
				super.onEnd(response);
			}

		});
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so package events reach this activity
	 * only while it exists.
	 */
	private void registerPackageReceiver() {
        packageReceiver = new PackageReceiver();
        packageReceiver.register(this, this);
    }

    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            packageReceiver.unregister(this);
        }
    }
    
    /*
     * PackageReceiver.PackageListener
     */
	@Override
	public void onPackageAdded(String packageName) {
		Log.i(TAG, "onPackageAdded():" + packageName);
		// Applies only when no watch user id is set; the broadcast value is compared with
		// "package:" plus each row's package name, so a row "a.b" matches "package:a.b", and each
		// match is marked installed and refreshed.
		if(ZmStringUtil.isEmpty(mWatchUserid) && !ZmStringUtil.isEmpty(packageName) && mAppList != null) {
			for(AppInfo ai : mAppList) {
				if(packageName.equals("package:" + ai.getPackageName())) {
					ai.setInstalled("1");
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onPackageRemoved(String packageName) {
		Log.i(TAG, "onPackageRemoved():" + packageName);
		// Same match as onPackageAdded, but each matching row is marked not installed ("0").
		if(ZmStringUtil.isEmpty(mWatchUserid) && !ZmStringUtil.isEmpty(packageName) && mAppList != null) {
			for(AppInfo ai : mAppList) {
				if(packageName.equals("package:" + ai.getPackageName())) {
					ai.setInstalled("0");
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
