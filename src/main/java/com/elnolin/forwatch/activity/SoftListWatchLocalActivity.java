/*
 * Shows a watch user's app list for one column and lets the user install, update, uninstall, buy
 * or renew apps on the watch. When the column id is "local", AppCenterWatchLocal loads the watch's
 * local apps in one call. Any other column is loaded 20 items at a time through
 * AppManageProxy.getMoreApp and MoreAppListener, which record totals in the shared ForwatchMoreApp
 * singleton and feed the adapter. The isLoading flag keeps page requests from overlapping. The
 * first onStart runs getTime, which loads the list and starts the free-space timer shown in the
 * title bar. Adapter callbacks send watch commands or purchase requests and write the returned
 * button types back into the rows.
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

public class SoftListWatchLocalActivity extends AppBaseActivity implements AdapterView.OnItemClickListener,
                     AbsListView.OnScrollListener, PackageReceiver.PackageListener,
                     AppListOldAdapter.OnBuyAppCallback, AppListOldAdapter.OnHandleAppCallback {
    
    /**
     * The log tag is taken from SoftListActivity's class name, so this screen's log lines appear
     * under that class.
     */
    private static final String TAG = SoftListActivity.class.getName();
    
    private ListView mListView; // 应用列表
    private AppListOldAdapter mAdapter;
    private ArrayList<AppInfo> mAppList;
    
    private View mFooterView;
    
    private PackageReceiver packageReceiver;
    
    private TitleBar mTitleBar; // 标题栏
    
    private String mWatchUserid;
    private String mColumnId;
    private String mColumnName;
    
    /**
     * Holds the most recent paging request so a full reload or onDestroy can cancel it.
     */
    private AESJsonRequest<MoreAppList> moreApp;
    
    /**
     * Set when a page request is issued and cleared in MoreAppListener.onEnd, whether the request
     * succeeds or fails; while it is set, scroll-triggered paging does nothing.
     */
    private boolean isLoading;
    
    //fee point
    private FeePointPopupWindow feePointWindow;
    
    /**
     * Timer task that fetches the watch's free space. It is started by getStart and reports back
     * through the callback there.
     */
    private SpaceTimerTask task;
    
    /**
     * Makes onStart run the initial load only once per instance, so returning from a detail screen
     * does not reload the list.
     */
    private boolean firstRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before initView because the title text, the local-app flag and the
        // adapter's watch user id all come from them.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mWatchUserid = intent.getStringExtra("watch_userid");
            mColumnId = intent.getStringExtra("column_id");
            mColumnName = intent.getStringExtra("column_name");
        }
        initView();
        task = new SpaceTimerTask(this);
        firstRequest = true;
        // 注册应用安装/卸载广播
        registerPackageReceiver();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onStart, so the first load has already run with the intent
        // values by the time these saved ids are restored.
        Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid);
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mWatchUserid = savedInstanceState.getString("watch_userid");
            mColumnId = savedInstanceState.getString("column_id");
        }
        Log.i(TAG, "initData():watch_userid=" + mWatchUserid);
    }
    
    @Override
    protected void onStart() {
        // The initial load runs before super.onStart; the flag is cleared right after so later
        // restarts skip it.
        if (firstRequest) {
            getTime();
            firstRequest = false;
        }
        super.onStart();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid);
        // Only the watch user id and column id are saved; the column name is not, so the title
        // after recreation depends on the intent extras again.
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
        
        mListView = (ListView) findViewById(R.id.soft_list);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        
        // 定义列表底部留空的更多标识
        mFooterView = LayoutInflater.from(this).inflate(R.layout.list_footer_more, null);
        // The footer is added as non-selectable, hidden, and pulled up by a negative top padding
        // of its own height. MoreAppListener shows or hides it to mark that another page is
        // loading.
        mListView.addFooterView(mFooterView, null, false);
        mFooterView.setVisibility(View.GONE);
        mFooterView.setPadding(0, -mFooterView.getHeight(), 0, 0);
        mListView.setFooterDividersEnabled(false);
        
        // The adapter receives the watch user id and this activity as its buy and handle
        // callbacks, so every row action comes back through the on*App methods below.
        mAdapter = new AppListOldAdapter(this, mWatchUserid);
        mAdapter.setOnBuyAppCallback(this);
        mAdapter.setOnHandleAppCallback(this);
        // For the "local" column the adapter is switched into its watch-local mode; the same test
        // decides the loading path and disables paging.
        if ("local".equals(mColumnId)) {
            mAdapter.setWatchLocalApp(true); // 新增本地应用
        }
        mListView.setAdapter(mAdapter);
       
    }
    
    /**
     * 初始化数据
     */
    private void initData() {
        // The no-argument overload only reloads the list; it is unrelated to initData(Bundle).
        loadData(); // 第一次加载数据
    }
    
    @Override
    protected void onDestroy() {
        // Dismisses the fee popup, stops package broadcasts and cancels any in-flight page
        // request. It then empties the shared singleton so the next list screen does not inherit
        // this screen's counts.
        hideFeePointDialog();
        unregisterPackageReceiver();
        if (moreApp != null) {
            moreApp.cancel();
        }
        ForwatchMoreApp.instance().clear();
        super.onDestroy();
    }
    
    // ========== 处理结果回调 ========== //
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // The detail screen returns the app id (default 0 if absent) and the new button type,
            // and the matching row is updated in place.
            int appId = data.getIntExtra("app_id", 0);
            String buttonType = data.getStringExtra("button_type");
            
            mAdapter.setButtonType(appId, buttonType);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mAdapter != null) {
            // The header count is subtracted to turn the ListView position into an adapter index.
            AppInfo appInfo = (AppInfo) mAdapter.getItem(position - mListView.getHeaderViewsCount());
            Log.i(TAG, "appName=" + appInfo.getAppName() + ", appId=" + appInfo.getAppId());
            Intent intent = null;
            // Watch apps open WatchAppDetailActivity, or MiGuAppDetailActivity for MiGu apps, and
            // both receive the watch user id. Other apps open SoftDetailActivity without it.
            if (appInfo.getType() == AppInfo.Type.WATCH) {
                if(!appInfo.isMiGuApp()){
                    intent = new Intent(this, WatchAppDetailActivity.class);
                    intent.putExtra("watch_userid", mWatchUserid);
                }else{
                    intent = new Intent(this, MiGuAppDetailActivity.class);
                    intent.putExtra("watch_userid", mWatchUserid);
                }
            } else {
                intent = new Intent(this, SoftDetailActivity.class);
            }
            intent.putExtra("app_id", appInfo.getAppId());
            intent.putExtra("app_name", appInfo.getAppName());
            // Tells the detail screen which list it came from: the local-app column or the general
            // more-apps list.
            if ("local".equals(mColumnId)) {
                intent.putExtra("from_activity", AppCenterSource.APP_WATCH_LOCAL);
            } else {
                intent.putExtra("from_activity", AppCenterSource.APP_MORE);
            }
            startActivityForResult(intent, 0);
        }
    }
    
    // ========== 下部列表滚动处理 ========== //
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
        // 未出现底部留空时，判断滚动条滑动到底部时继续加载数据
        if (view.getLastVisiblePosition() == (view.getCount() - 1) && mListView.getFooterViewsCount() > 0) {
            // Only non-local columns page; loadData(false) appends and uses the footer indicator
            // rather than the progress dialog.
            if (!"local".equalsIgnoreCase(mColumnId)) { // 取消“新增本地”应用的分页机制
                loadData(false);
            }
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
    
    // ========== 应用操作处理 ========== //
    
    /**
     * 清除查询结果
     */
    private void clearSearchResult() {
        // Empties the local list if present, resets the shared paging counts, and refreshes the
        // adapter before a full reload.
        if (mAppList != null && mAppList.size() > 0) {
            mAppList.clear();
        }
        ForwatchMoreApp.instance().clear();
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * 加载数据
     */
    private void loadData() {
        // 清除查询结果
        clearSearchResult();
        
        // load data
        UserManager userManger = UserManager.instance();
        String mobile = userManger.getMobile();
        String appUserid = userManger.getUserid();
        // The column id comparison here ignores case, while initView and onItemClick use an exact
        // "local" match.
        if ("local".equalsIgnoreCase(mColumnId)) { // 加载手表本地应用
            // 显示加载进度动画
            showProgressDialog();
            AppCenterWatchLocal.instance().loadData(mWatchUserid,
                    new ActionCallbackListener<ArrayList<WatchAppInfo>>() {
                        
                        @Override
                        public void onSuccess(ArrayList<WatchAppInfo> data) {
                            hideProgressDialog();
                            ArrayList<AppInfo> list = new ArrayList<AppInfo>();
                            // WatchAppInfo items are copied into an AppInfo list so the adapter,
                            // which takes AppInfo, can hold them.
                            list.addAll(data);
                            
                            // 设置应用列表数据
                            mAdapter.addItems(list, true);
                        }
                        
                        @Override
                        public void onFailure(String errorEvent, String message) {
                            hideProgressDialog();
                            showToast(getResources().getString(R.string.error_network));
                            
                        }
                    });
        } else {
            // 加载其它应用
            if (moreApp != null) {
                // A pending page request is cancelled so its late response cannot append to the
                // list that is being rebuilt.
                moreApp.cancel();
            }
            isLoading = true;
            // Requests items 0 to 20. MoreAppListener(true) shows the progress dialog and replaces
            // the adapter contents on success.
            moreApp = AppManageProxy.getMoreApp(mobile, appUserid, mWatchUserid, mColumnId, 0,
                    20, new MoreAppListener(true));
        }
    }
    
    private void loadData(boolean clear) {
        // Stops once the server total is known and reached. For example, total 45 with count 40
        // loads more, while count 45 stops. A total of 0 means the total is not yet known, so
        // loading continues.
        int total = ForwatchMoreApp.instance().getTotalCount();
        int count = ForwatchMoreApp.instance().getCount();
        if ((total > 0) && (count >= total)) {
            return;
        }
        if (isLoading) {
            return;
        }
        
        // load data
        UserManager userManger = UserManager.instance();
        String mobile = userManger.getMobile();
        String appUserid = userManger.getUserid();
        isLoading = true;
        // The page window starts at the current adapter count: with 40 rows loaded it asks for 40
        // to 60. Unlike loadData(), the previous moreApp is not cancelled here; the isLoading
        // check above is what prevents overlap.
        moreApp = AppManageProxy.getMoreApp(mobile, appUserid, mWatchUserid, mColumnId, mAdapter.getCount(),
                mAdapter.getCount() + 20, new MoreAppListener(clear));
    }
    
    // ========== 加载测试数据 ========== //
    
    public void loadTestData(boolean clear) {
        // Builds 20 fake rows numbered from the current list size (0 when mAppList is null) and
        // reports a total of 100 so paging keeps going.
        ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
        String[] button_type1 = { "free", "buy", "month", "installed", "update", "renew" };
        boolean isWatchApp = !ZmStringUtil.isEmpty(mWatchUserid);
        int c = 0;
        if (mAppList != null) {
            c = mAppList.size();
        }
        for (int i = c; i < (c + 20); i++) {
            AppInfo appInfo = new AppInfo(String.valueOf(i), (isWatchApp ? "手表" : "手机") + "应用" + i, "");
            if (isWatchApp) {
                // Button types cycle over the six values. Rows whose index mod 6 is 3 or more
                // (installed, update, renew) are marked installed.
                appInfo.setButtonType(button_type1[i % button_type1.length]);
                appInfo.setInstalled(i % button_type1.length >= (button_type1.length - 3) ? "1" : "0");
            } else {
                appInfo.setPackageName("com.zmebook.elnolin");
            }
            appInfo.setAppSize(28686217L);
            appInfo.setDescription(appInfo.getAppName());
            appInfo.setDeveloper("test" + i);
            appInfo.setDownloadCount(i + 100);
            // The rating string is the index mod 5, a dot, then the index: i=7 gives "2.7" and
            // i=12 gives "2.12".
            appInfo.setMark(Float.valueOf(i % 5 + "." + i).floatValue());
            appList.add(appInfo);
        }
        ForwatchMoreApp.instance().setTotalCount(100);
        ForwatchMoreApp.instance().addApps(appList);
        mAdapter.addItems(appList, clear);
    }
    
    // ========== 应用处理 ========== //
    
    /**
     * 安装手表应用
     * 
     * @param appInfo
     *            应用信息
     */
    @Override
    public void onInstallApp(AppInfo appInfo) {
        // Only watch apps are handled; for other types the tap does nothing.
        if (appInfo.getType() == AppInfo.Type.WATCH) {
            sendWatchAppCmd(appInfo, "install");
        }
    }
    
    /**
     * 卸载手表应用
     * 
     * @param appInfo
     *            应用信息
     */
    private void uninstallAppWatch(final AppInfo appInfo) {
        // Uninstall needs confirmation: the command is sent only from the dialog's button, which
        // first closes the dialog.
        showDialog(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                hideDialog();
                sendWatchAppCmd(appInfo, "uninstall");
            }
        }, "要卸载" + appInfo.getAppName() + "吗？");
        
    }
    
    @Override
    public void onUpdateApp(AppInfo appInfo) {
        // Non-MiGu watch apps get an update command straight away. MiGu apps open their detail
        // screen with auto_update set, and that screen handles the update.
        if((appInfo.getType() == AppInfo.Type.WATCH) && !appInfo.isMiGuApp()){
            sendWatchAppCmd(appInfo, "update");
        }else if((appInfo.getType() == AppInfo.Type.WATCH) && appInfo.isMiGuApp()){
            Intent intent = new Intent(this, MiGuAppDetailActivity.class);
            intent.putExtra("watch_userid", mWatchUserid);
            intent.putExtra("app_id", appInfo.getAppId());
            intent.putExtra("app_name", appInfo.getAppName());
            if ("local".equals(mColumnId)) {
                intent.putExtra("from_activity", AppCenterSource.APP_WATCH_LOCAL);
            } else {
                intent.putExtra("from_activity", AppCenterSource.APP_MORE);
            }
            intent.putExtra("auto_update", true);
            startActivityForResult(intent, 0);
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
            // A one-off purchase passes an empty string as the fee option, unlike the monthly
            // path, which passes a chosen fee id.
            buyWatchApp(appInfo, "");
        }
    }
    
    @Override
    public void onBuyAppMonth(AppInfo appInfo) {
        if (appInfo.getType() == AppInfo.Type.WATCH) {
            // Monthly purchase first fetches the fee options, lets the user pick one, and only
            // then buys.
            getFeePoint(appInfo);
        }
    }

    
    private void getFeePoint(final AppInfo  appInfo) {
        // The progress dialog covers the fee lookup. If the list is empty or null, the dialog
        // closes and nothing else happens.
        showProgressDialog();
        AppManageAction.getWatchAppFeePoint(mWatchUserid, appInfo.getAppId(), new ActionCallbackListener<List<WatchAppFeePoint.FeePoint>>() {
            
            @Override
            public void onSuccess(List<WatchAppFeePoint.FeePoint> data) {
                hideProgressDialog();
                if (data!=null && data.size()>0) {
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
    
    protected void showFeePointDialog(AppInfo appInfo, List<WatchAppFeePoint.FeePoint> data) {
        // A new popup is built on every call, replacing any earlier one; it is shown at the bottom
        // of the content view only if not already showing.
        initFeePointDialog(appInfo,data);
        if(feePointWindow !=null && !feePointWindow.isShowing()) {
            View v = findViewById(android.R.id.content);
            feePointWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        }
        
    }
    
    private void hideFeePointDialog(){
        if(feePointWindow !=null && feePointWindow.isShowing()) {
            feePointWindow.dismiss();
        }
    }
    
    private void initFeePointDialog(final AppInfo appInfo, List<WatchAppFeePoint.FeePoint> data) {
        feePointWindow  = new FeePointPopupWindow(this, appInfo.getAppId(), data);
         feePointWindow.setOnBuyWatchApp(new FeePointPopupWindow.OnBuyWatchApp() {
             @Override
             public void onBuyWatchApp(String appId, WatchAppFeePoint.FeePoint feePoint ) {
                 // The chosen fee point's id is passed as the buyMonths argument of buyWatchApp.
                 hideFeePointDialog();
                 buyWatchApp(appInfo, feePoint.getFeeId());
             }
         });
    }
    
    private void buyWatchApp(final AppInfo appInfo, String buyMonths) {
        String mobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        // The progress dialog opens in onStart and closes in onEnd, so it is hidden whether the
        // request succeeds or fails.
        AppManageProxy.buyWatchApp( mobile, appUserid,
                mWatchUserid, appInfo.getAppId(), buyMonths, new BaseHttpListener<BuyWatchApp>() {
                    
                    @Override
                    public void onStart(AbstractRequest<BuyWatchApp> request) {
                        showProgressDialog();
                        super.onStart(request);
                    }
                    
                    @Override
                    public void onSuccess(BuyWatchApp data, Response<BuyWatchApp> response) {
                        // A result above 0 means success. Installed apps get "purchase succeeded"
                        // when their button was "rebuy" and "renewal succeeded" otherwise, and the
                        // watch's nearest app expiry is reloaded. Uninstalled apps get a message
                        // to wait for the watch.
                        if (data != null && data.getResult() > 0) {
                            if (mAdapter.isInstalled(appInfo)) {
                                if ("rebuy".equals(appInfo.getButtonType())) {
                                    showToast("购买成功");
                                }else{
                                    showToast("续费成功");
                                }
                                // 获取手表上应用最快到期的时间
                                WatchManager.instance().loadWatchAppNearDeadline(null);
                            } else {
                                showToast("购买成功，请等待手表完成操作");
                            }
                            // The row is looked up by getId here, whereas onActivityResult and
                            // sendWatchAppCmd pass app ids.
                            mAdapter.setButtonType(appInfo.getId(), data.getButton_type());
                        } else {
                            Integer result = null;
                            String errMsg = null;
                            if (data != null) {
                                result = data.getResult();
                            }
                            if (data != null) {
                                errMsg = data.getErrMsg();
                            }
                            // Test-HTTP mode shows the app id, result and message. Otherwise the
                            // server message is shown when present, or a generic failure text.
                            if(Global.isTestHttp()) {
                                showToast("购买/续费失败！[appid=" +appInfo.getAppId()+", resutl=" + result + ", msg="+errMsg+"]");
                            }else  if (!ZmStringUtil.isEmpty(errMsg)) {
                                showToast("购买/续费失败！[" + errMsg + "]");
                            }else{
                                showToast("购买/续费失败！");
                            }
                        }
                        super.onSuccess(data, response);
                    }
                    
                    @Override
                    public void onFailure(HttpException e, Response<BuyWatchApp> response) {
                        // In test-HTTP mode a network failure is shown as a simulated success.
                        // Otherwise the HTTP status code is appended, or 100 when no status is
                        // available.
                        if(Global.isTestHttp()) {
                            if (mAdapter.isInstalled(appInfo)) {
                                showToast("[测试]续费成功");
                            }else{
                                showToast("[测试]购买成功，请等待手表完成操作");
                            }
                        } else {
                            int code = 100;
                            if (response != null && response.getHttpStatus() != null) {
                                code = response.getHttpStatus().getCode();
                            }
                            showToast("购买/续费失败，请检查网络！" + code);
                        }
                        super.onFailure(e, response);
                    }
                    
                    @Override
                    public void onEnd(Response<BuyWatchApp> response) {
                        hideProgressDialog();
                        super.onEnd(response);
                    }
                    
                });
    }
    
    /**
     * 发送手表应用操作命令
     * 
     * @param appInfo
     *            应用信息
     * @param cmd
     *            命令
     */
    private void sendWatchAppCmd(final AppInfo appInfo, final String cmd) {
        // Wraps a single app command ("install", "update" or "uninstall") in a list, the form
        // setWatchCmd accepts.
        String mobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        ArrayList<WatchAppCmd> cmdList = new ArrayList<WatchAppCmd>();
        WatchAppCmd watchAppCmd = new WatchAppCmd(appInfo.getAppId(), cmd);
        cmdList.add(watchAppCmd);
        
        AppManageProxy.setWatchCmd( mobile, appUserid, mWatchUserid,
                cmdList, new BaseHttpListener<SetWatchCmd>() {
                    
                    @Override
                    public void onStart(AbstractRequest<SetWatchCmd> request) {
                        showProgressDialog();
                        super.onStart(request);
                    }
                    
                    @Override
                    public void onSuccess(SetWatchCmd data, Response<SetWatchCmd> response) {
                        if (data != null && data.getResult() > 0) {
                            // On success the server returns button types for the affected apps,
                            // and each entry with a non-empty app id updates its row.
                            ArrayList<SetWatchCmd.AppButtonTypeModel> buttons = data.getButtons();
                            if(buttons!=null) {
                                for(SetWatchCmd.AppButtonTypeModel m : buttons) {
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
                            // Failure messages follow the same three-way choice as in buyWatchApp:
                            // test details, server message, or generic text.
                            if(Global.isTestHttp()) {
                                showToast("操作失败！[appid=" +appInfo.getAppId()+", resutl=" + result + ", msg="+errMsg+"]");
                            }else  if (!ZmStringUtil.isEmpty(errMsg)) {
                                showToast("操作失败！[" + errMsg + "]");
                            }else{
                                showToast("操作失败！");
                            }
                        }
                        super.onSuccess(data, response);
                    }
                    
                    @Override
                    public void onFailure(HttpException e, Response<SetWatchCmd> response) {
                        if(Global.isTestHttp()) {
                            showToast("[测试]操作成功，请等待手表上完成操作");
                        } else {
                            // 100 is shown as the code when the response carries no HTTP status.
                            int code = 100;
                            if (response != null && response.getHttpStatus() != null) {
                                code = response.getHttpStatus().getCode();
                            }
                            showToast("操作失败，请检查网络！" + code);
                        }
                        super.onFailure(e, response);
                    }
                    
                    @Override
                    public void onEnd(Response<SetWatchCmd> response) {
                        hideProgressDialog();
                        super.onEnd(response);
                    }
                    
                });
    }
    
    // ========== 应用安装/卸载广播 ========== //
    
    private void registerPackageReceiver() {
        packageReceiver = new PackageReceiver();
        // Registers with this activity as both the context and the listener; onDestroy unregisters
        // it.
        packageReceiver.register(this, this);
    }
    
    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            packageReceiver.unregister(this);
        }
    }
    
    @Override
    public void onPackageAdded(String packageName) {
        Log.i(TAG, "onPackageAdded():" + packageName);
        // Acts only for phone lists (no watch user id) and only when mAppList is non-null.
        // Broadcast data arrives as "package:" plus the name, so the stored name is given that
        // prefix before comparing.
        if (ZmStringUtil.isEmpty(mWatchUserid) && !ZmStringUtil.isEmpty(packageName) && mAppList != null) {
            for (AppInfo ai : mAppList) {
                if (packageName.equals("package:" + ai.getPackageName())) {
                    // Every matching row is marked installed, and the adapter is refreshed once
                    // per match.
                    ai.setInstalled("1");
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    @Override
    public void onPackageRemoved(String packageName) {
        Log.i(TAG, "onPackageRemoved():" + packageName);
        if (ZmStringUtil.isEmpty(mWatchUserid) && !ZmStringUtil.isEmpty(packageName) && mAppList != null) {
            for (AppInfo ai : mAppList) {
                if (packageName.equals("package:" + ai.getPackageName())) {
                    // Mirrors onPackageAdded, marking matching rows as not installed.
                    ai.setInstalled("0");
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public  void getStart() {
        // Free space arrives in bytes. "NULL" hides the indicator. Below 1024 KB it is shown in
        // red KB; otherwise in MB, red under 4 MB and white above. For example, 3145728 bytes
        // gives 3072 KB, then 3 MB, shown in red.
        task.start(mWatchUserid, new ActionCallbackListener<WatchSpace>() {
            @Override
            public void onSuccess(WatchSpace data) {
                if (data!=null) {
                    if (data.getFree_space().equals("NULL")) {
                        mTitleBar.setSpace(View.GONE);
                    } else {
                        mTitleBar.setSpace(View.VISIBLE);
                        long space = Long.parseLong(data.getFree_space()) / 1024;
                        if (space < 1024) {
                            mTitleBar.setSpaceTextKB(space);
                            mTitleBar.setSpaceColor(getResources().getColor(R.color.red));
                         } else {
                            space/=1024;
                             mTitleBar.setSpaceColor(getResources().getColor(R.color.white));
                             mTitleBar.setSpaceText(space);
                            if (space < 4) {
                                mTitleBar.setSpaceColor(getResources().getColor(R.color.red));
                            }
                        }
                    }
                    // An error code of "-1" is ignored; only "1" shows the server message as a
                    // toast.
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
        // Repeats getStart's display rules using the free space cached per watch under the key "u"
        // plus the watch user id.
        String free_space = DataKeeper.getInstance(this, "u" + mWatchUserid).getString("free_space", "");
        if (free_space!=null) {
            if (free_space.equals("NULL")) {
                mTitleBar.setSpace(View.GONE);
            } else {
                mTitleBar.setSpace(View.VISIBLE);
                long space = Long.parseLong(free_space) / 1024;
                if (space < 1024) {
                    mTitleBar.setSpaceTextKB(space);
                    mTitleBar.setSpaceColor(getResources().getColor(R.color.red));
                 } else {
                    space/=1024;
                    mTitleBar.setSpaceColor(getResources().getColor(R.color.white));
                    mTitleBar.setSpaceText(space);
                    if (space < 4) {
                        mTitleBar.setSpaceColor(getResources().getColor(R.color.red));
                    }
                }
            }
        }
    }

    public  void getTime() {
       // Loads the list first, then starts the free-space timer; onStart calls this only once.
       initData();
       getStart();
    }
    
    /**
     * The clear flag picks the mode. True means a full reload with the progress dialog that
     * replaces the rows; false means a page append that shows the footer instead.
     */
    private class MoreAppListener extends BaseHttpListener<MoreAppList> {
        
        private boolean clear;
        
        public MoreAppListener(boolean clear) {
            this.clear = clear;
        }
        
        @Override
        public void onStart(AbstractRequest<MoreAppList> request) {
            if(clear) {
                showProgressDialog();
            }else if(mFooterView.getVisibility() == View.GONE){
                mFooterView.setVisibility(View.VISIBLE);
            }
            super.onStart(request);
        }
        
        @Override
        public void onSuccess(MoreAppList data, Response<MoreAppList> response) {
            if (data != null && data.getResult() > 0) {
                // The server total and the new apps go into the shared singleton, whose counts
                // loadData(boolean) and isLastPage rely on, before the adapter is updated.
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
                if(Global.isTestHttp()) {
                    showToast("获取数据失败！[columnId="+mColumnId+", resutl=" + result + ", msg="+errMsg+"]");
                }else  if (!ZmStringUtil.isEmpty(errMsg)) {
                    showToast("获取数据失败！[" + errMsg + "]");
                }else{
                    showToast("获取数据失败！");
                }
            }
            super.onSuccess(data, response);
        }
        
        @Override
        public void onFailure(HttpException e, Response<MoreAppList> response) {
            if(Global.isTestHttp()) {
                 // In test-HTTP mode a failed page is filled with generated rows so scrolling can
                 // still be exercised.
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
        public void onEnd(Response<MoreAppList> response) {
            // Cleared in onEnd so that paging unlocks after both success and failure.
            isLoading = false;
            if(clear) {
                hideProgressDialog();
            } else if (ForwatchMoreApp.instance().isLastPage()) {
                if(mFooterView.getVisibility() == View.VISIBLE) {
                    mFooterView.setVisibility(View.GONE);
                }
                mFooterView.setPadding(0, -mFooterView.getHeight(), 0, 0);
            }else if (mFooterView.getVisibility() == View.GONE) {
                mFooterView.setVisibility(View.VISIBLE);
                mFooterView.setPadding(0, 0, 0, 0);
            }
            super.onEnd(response);
        }
        
    }
    
    
}
