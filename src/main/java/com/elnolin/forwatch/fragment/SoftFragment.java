/*
 * Builds the app-center screen: a title bar with search, a header for the selected watch, and rows
 * of watch and phone apps grouped by column. The two load methods take a cached list from
 * ForwatchAppManager or fetch it, chaining the watch fetch into the phone fetch so that showData
 * runs once after both finish. A later load is refused until showData clears isLoading. Each time
 * the fragment becomes visible it reloads the lists and then shows the watch's free space, from a
 * recent cache or a timed fetch. Picking another watch in the popup grid repeats both steps for
 * that watch.
 */
package com.elnolin.forwatch.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.MiGuAppListActivity;
import com.elnolin.forwatch.activity.SearchAppActivity;
import com.elnolin.forwatch.activity.SoftDetailActivity;
import com.elnolin.forwatch.activity.SoftListActivity;
import com.elnolin.forwatch.activity.WatchAppDetailActivity;
import com.elnolin.forwatch.data.AppClassification;
import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.data.WatchSpace;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.soft.ActionCallbackListener;
import com.elnolin.forwatch.soft.AppCenterSource;
import com.elnolin.forwatch.soft.ForwatchAppManager;
import com.elnolin.forwatch.soft.SpaceTimerTask;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.view.progress.ProgressActivity;
import com.elnolin.forwatch.watch.WatchManager;
import com.elnolin.forwatch.watch.WatchSpaceManger;

import java.util.ArrayList;
import java.util.List;

public class SoftFragment extends BaseFragment implements OnItemSelectedListener {

    private static final String TAG = SoftFragment.class.getName();

    /**
     * Shared manager that holds the cached watch and phone lists; the show methods read it
     * directly rather than relying only on the fields below.
     */
    private ForwatchAppManager mManager;
    /**
     * Root view inflated in onCreateView, used both for lookups and for switching between the
     * loading and content states.
     */
    private ProgressActivity mContentView;//视图的容器
    private LayoutInflater mInflater;

    private LinearLayout llContent;
    private LinearLayout mobileAppLayout;
    private LinearLayout watchAppLayout;
    private RelativeLayout spinnerLayout;
    private TextView changeWatch;
    private ImageButton btnSearch;

    /**
     * Watch whose app list is shown; it also keys the space cache and is passed to the detail,
     * list, search and MiGu screens. loadData(String) sets it before any network reply arrives.
     */
    private String mWatchUserid;
    /**
     * Watch chosen in the header; setupWatchSpinner overwrites it from sposition, and
     * getWatchSpace sends it in the request.
     */
    private String mWatchUseridSelected;

    private List<AppClassification> mMobileAppList;
    private List<AppClassification> mWatchAppList;
    /**
     * Filled by setupWatchSpinner and read by PartAdapter, so the grid shows the watches as they
     * were at the last loadData.
     */
    private List<WatchInfo> mWatchList;
    /**
     * Set when a load starts and cleared only in showData, which stops a second visibility event
     * from starting overlapping loads.
     */
    private boolean isLoading = false;
    private PartAdapter mAdapter;

    private GridView watchList;
    private Context mContext;
    private PopupWindow watchListDialog;
    private View watchListView;
    private View warnDialog;
    private PopupWindow warningDiag;
    private ImageView headview;
    private TextView markName;
    private TextView freeSpace;
    private LinearLayout ll_space;
    /**
     * Created in onCreateView and used by getStart; the memory interval on this class decides
     * between the cache and a fetch in getTime.
     */
    private SpaceTimerTask task;
    private ActionCallbackListener<WatchSpace> listener;
    private AESJsonRequest<WatchSpace> spaceRequest;
    private TextView tv_space;
    /**
     * Index in WatchManager's list of the watch shown in the header; itemload stores it so that
     * the next setupWatchSpinner keeps the same watch.
     */
    private int sposition = 0;
    private ImageView ivMiGu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // skipIds must exist before super.onCreate, because every showLoading and showContent call
        // passes it. The title bar id is the only entry.
        mManager = ForwatchAppManager.instance();
        skipIds = new ArrayList<Integer>();
        skipIds.add(R.id.ll_title);
        super.onCreate(savedInstanceState);
    }

    private ArrayList<Integer> skipIds;

    /**
     * The root layout is cast to ProgressActivity, so fragment_soft must use that view as its
     * root. The space task is built here, so getStart only works once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mContext = getActivity();
        mContentView = (ProgressActivity) inflater.inflate(R.layout.fragment_soft, null);
        initView();
        task = new SpaceTimerTask(mContext);
        return mContentView;
    }

    private void initView() {
        TitleBar mTitleBar = new TitleBar(getActivity(), (RelativeLayout) mContentView.findViewById(R.id.ll_title_root));
        mTitleBar.setMidTitleText("应用中心");

        // The search button is created in code and added to the right of the title bar; loadData
        // hides it when no watch is bound.
        btnSearch = new ImageButton(mContext);
        btnSearch.setBackground(mContext.getResources().getDrawable(R.drawable.btn_common));
        btnSearch.setImageResource(R.drawable.ic_app_search);
        btnSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearchActivity();
            }
        });
        btnSearch.setScaleType(ScaleType.CENTER_INSIDE);
        mTitleBar.addRightView(btnSearch);
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        llContent = (LinearLayout) mContentView.findViewById(R.id.ll_content);
        mobileAppLayout = (LinearLayout) mContentView.findViewById(R.id.ll_mobile_app);
        watchAppLayout = (LinearLayout) mContentView.findViewById(R.id.ll_watch_app);
        spinnerLayout = (RelativeLayout) mContentView.findViewById(R.id.ll_watch_spinner);
        changeWatch = (TextView) mContentView.findViewById(R.id.tv_changeWatch);
        markName = (TextView) mContentView.findViewById(R.id.markName);
        headview = (ImageView) mContentView.findViewById(R.id.iv_head);
        freeSpace = (TextView) mContentView.findViewById(R.id.t_space_text);
        tv_space = (TextView) mContentView.findViewById(R.id.t_space);
        ll_space = (LinearLayout) mContentView.findViewById(R.id.l_space);
        // Opens a new watch-picker popup on each tap; the picker changes the header and reloads
        // through itemload.
        changeWatch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showGirdViewDialog();
            }
        });
        ivMiGu = (ImageView) mContentView.findViewById(R.id.iv_migu);
        ivMiGu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startMiGuActivity();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.i("SoftFragmentonDestroy", "销毁");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Loads the lists first so that mWatchUserid holds the current watch before getTime reads the
     * space cache for it.
     */
    @Override
    protected void onFirstVisible() {
        initData();
        getTime();
        Log.i("SoftFragmentonFirstVisible", "第一次可见");
        super.onFirstVisible();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs the same reload as the first showing, so each return to the fragment rebuilds the rows
     * and refreshes free space.
     */
    @Override
    protected void onVisible() {
        initData();
        getTime();
        Log.i("SoftFragmentonVisible", "可见");
        super.onVisible();
    }

    /**
     * Looks up per-watch storage named "u" plus mWatchUserid. A saved fetch time of 0 means no
     * fetch was recorded, so getStart runs. Otherwise reSpace shows the cached value while the
     * time is inside the interval. Example: with a 120000 ms interval, a saved time 90000 ms old
     * shows the cache, and one 130000 ms old starts a new fetch.
     */
    public void getTime() {
        long curTime = System.currentTimeMillis();
        DataKeeper dataKeeper;
        dataKeeper = DataKeeper.getInstance(mContext, "u" + mWatchUserid);
        long time = dataKeeper.getLong("time", 0);

        // cached space is reused for two minutes
        if (time != 0 && curTime - time <= SpaceTimerTask.MEMORY_SPACE_INTVAL) {
            reSpace();
        } else {
            getStart();
        }

    }

    private void initData() {
        loadData();
    }

    /**
     * Rebuilds the header from WatchManager's current list. An out-of-range saved index falls back
     * to the first watch; for example, sposition 3 with 2 watches becomes 0. The change button
     * shows only when there is more than one watch. The chosen watch's id becomes
     * mWatchUseridSelected, which loadData then loads.
     */
    private void setupWatchSpinner() {
        mWatchList = WatchManager.instance().getAllWatch();
        if (sposition >= mWatchList.size()) {
            sposition = 0;
        }
        if (mWatchList != null && mWatchList.size() > 0) {
            if (mWatchList.size() == 1) {
                changeWatch.setVisibility(View.GONE);
            } else {
                changeWatch.setVisibility(View.VISIBLE);
            }
            // headview can be lost only through a null field, so it is looked up again before
            // images are set.
            if (headview == null)
                headview = (ImageView) mContentView.findViewById(R.id.iv_head);
            if (!ZmStringUtil.isEmpty(mWatchList.get(sposition).getHeadUrl())) {
                ImageLoader.getInstance().displayImage(mWatchList.get(sposition).getHeadUrl(), headview, ImageOptions.getHeadOptions());
            } else {
                headview.setImageResource(R.drawable.default_head);
            }
            markName.setText(mWatchList.get(sposition).getShowName());
            mWatchUseridSelected = mWatchList.get(sposition).getUserid();
            spinnerLayout.setVisibility(View.VISIBLE);

        } else {
            spinnerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for each visible event. If a load is already running, only the loading state is
     * shown again. With watches bound, the header is built and that watch's lists load, and the
     * MiGu entry, watch section and search are shown. With none, only phone apps load and those
     * three are hidden.
     */
    private void loadData() {
        if (!isLoading) {
            isLoading = true;
            mContentView.showLoading(skipIds);
            // Reads the watch list separately here to choose the branch; setupWatchSpinner reads
            // it again to fill the header.
            List<WatchInfo> watchList = WatchManager.instance().getAllWatch();
            if (watchList != null && watchList.size() > 0) {
                setupWatchSpinner();
                loadData(mWatchUseridSelected);
                mContentView.findViewById(R.id.iv_migu).setVisibility(View.VISIBLE);
                mContentView.findViewById(R.id.ll_watch_app).setVisibility(View.VISIBLE);
                if (btnSearch != null) {
                    btnSearch.setVisibility(View.VISIBLE);
                }
            } else {
                loadMobileApp();
                mContentView.findViewById(R.id.iv_migu).setVisibility(View.GONE);
                mContentView.findViewById(R.id.ll_watch_app).setVisibility(View.GONE);
                if (btnSearch != null) {
                    btnSearch.setVisibility(View.GONE);
                }
            }
        } else {
            mContentView.showLoading(skipIds);
        }
    }

    /**
     * A non-null cached list for this watch is shown at once. Otherwise mWatchUserid is set before
     * the fetch so that getTime, called right after, reads the space cache for the new watch. Both
     * branches end in showData, at once or after the fetch chain.
     */
    private void loadData(String watchUserid) {
        List<AppClassification> appList = mManager.getWatchAppList(watchUserid);
        if (appList != null) {
            mWatchUserid = watchUserid;
            mWatchUseridSelected = watchUserid;
            Log.i(TAG, "loadData():watch userid=" + mWatchUserid);
            showData();
        } else {
            mWatchUserid = watchUserid;
            loadWatchApp(watchUserid);
        }
    }

    /**
     * The field acts as the cache, so a non-empty list skips the network. Both success and failure
     * end in showData, so the loading state is always cleared and isLoading reset.
     */
    private void loadMobileApp() {
        if (mMobileAppList != null && mMobileAppList.size() > 0) {
            showData();
        } else {
            mManager.loadMobileAppList(new ActionCallbackListener<ArrayList<AppClassification>>() {

                @Override
                public void onSuccess(ArrayList<AppClassification> data) {
                    mMobileAppList = data;
                    showData();
                }

                @Override
                public void onFailure(String errorEvent, String message) {
                    showData();
                }
            });
        }

    }

    /**
     * The phone list loads after the watch fetch finishes, whether it succeeded or failed. That
     * sequencing means showData runs once, after both lists are settled.
     */
    private void loadWatchApp(String watchUserid) {
        mContentView.showLoading(skipIds);
        mManager.loadWatchAppList(watchUserid, new ActionCallbackListener<ArrayList<AppClassification>>() {

            @Override
            public void onSuccess(ArrayList<AppClassification> data) {
                mWatchAppList = data;
                loadMobileApp();
            }

            @Override
            public void onFailure(String errorEvent, String message) {
                loadMobileApp();
            }
        });
    }

    /**
     * True only when both lists are null or empty; one non-empty list is enough to show the
     * content area.
     */
    private boolean isEmpty() {
        return (mMobileAppList == null || mMobileAppList.size() <= 0) && (mWatchAppList == null || mWatchAppList.size() <= 0);
    }

    /**
     * Shows an error toast and hides the content area when both lists are empty. isLoading is
     * cleared before the redraw, so a visibility event during the redraw can start a new load.
     */
    private void showData() {
        if (isEmpty()) {
            showToast("获取数据失败，请重试！");
            llContent.setVisibility(View.GONE);
        } else {
            llContent.setVisibility(View.VISIBLE);
        }
        isLoading = false;
        showWatchApp();
        showMobileApp();
        mContentView.showContent(skipIds);
    }

    /**
     * Takes the list from the manager, not the field filled by the callback, and stores it back in
     * the field. The section is hidden when there is nothing to show.
     */
    private void showMobileApp() {
        mMobileAppList = mManager.getMobileAppList();
        if (mMobileAppList != null && mMobileAppList.size() > 0) {
            showAppList(mobileAppLayout, mMobileAppList, false);
            mobileAppLayout.setVisibility(View.VISIBLE);
        } else {
            mobileAppLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses a local watch list that shadows the field, so it does not change what PartAdapter
     * shows.
     */
    private void showWatchApp() {
        List<WatchInfo> mWatchList = WatchManager.instance().getAllWatch();
        if (mWatchList != null && mWatchList.size() > 0) {
            spinnerLayout.setVisibility(View.VISIBLE);
        } else {
            spinnerLayout.setVisibility(View.GONE);
        }
        showWatchAppList();
    }

    private void showWatchAppList() {
        // The list is keyed by mWatchUserid, so rows appear only for the watch the last loadData
        // targeted.
        mWatchAppList = mManager.getWatchAppList(mWatchUserid);
        if (mWatchAppList != null && mWatchAppList.size() > 0) {
            showAppList(watchAppLayout, mWatchAppList, true);
            watchAppLayout.setVisibility(View.VISIBLE);
        } else {
            watchAppLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the layout first so that redraws do not stack rows. Each column adds a title row and
     * then a row of app tiles. The "more" link gets a tag and listener only when the column id is
     * non-empty, and its tag has a null appId. Each tile's tag carries the column, the app id and
     * whether it is a watch app, and the shared listeners read that tag when tapped.
     */
    private void showAppList(LinearLayout layout, List<AppClassification> softList, boolean isWatch) {
        if (softList != null && (softList == null || softList.size() > 0)) {
            layout.removeAllViews();
            for (int i = 0; i < softList.size(); i++) {
                AppClassification classification = softList.get(i);
                View classificationView = mInflater.inflate(R.layout.listitem_classification, null, false);
                classificationView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                TextView name = (TextView) classificationView.findViewById(R.id.tv_name);
                name.setText(classification.getColumnName());
                layout.addView(classificationView);
                if (!ZmStringUtil.isEmpty(classification.getColumnId())) {
                    TextView tvMore = (TextView) classificationView.findViewById(R.id.tv_more);
                    tvMore.setTag(new AppFlag(isWatch, classification.getColumnId(), classification.getColumnName(), null));
                    tvMore.setOnClickListener(onClassificationClickListener);
                }

                View appListView = mInflater.inflate(R.layout.listitem_app_list, null, false);
                appListView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                LinearLayout llAppList = (LinearLayout) appListView.findViewById(R.id.ll_app_list);
                // Each column is expected to have a non-null app list, since size() is called on
                // it without a check.
                List<AppInfo> appList = classification.getApps();
                for (int j = 0; j < appList.size(); j++) {
                    AppInfo softInfo = appList.get(j);
                    LinearLayout llAppItem = (LinearLayout) mInflater.inflate(R.layout.listitem_app_item, null, false);
                    ImageView appCover = (ImageView) llAppItem.findViewById(R.id.iv_app_cover);
                    // Tiles without an icon URL keep the layout's default image.
                    if (!ZmStringUtil.isEmpty(softInfo.getIconUrl())) {
                        ImageLoader.getInstance().displayImage(softInfo.getIconUrl(), appCover, ImageOptions.getAppIconOptions());
                    }
                    TextView appName = (TextView) llAppItem.findViewById(R.id.tv_app_name);
                    appName.setText(softInfo.getAppName());
                    llAppItem.setTag(new AppFlag(isWatch, classification.getColumnId(), classification.getColumnName(), softInfo.getAppId()));
                    llAppItem.setOnClickListener(onAppItemClickListener);
                    llAppList.addView(llAppItem);
                }
                layout.addView(appListView);
            }
        }
    }

    /**
     * Shared by every "more" link; the column to open comes from the tag set in showAppList, not
     * from the view's position.
     */
    private OnClickListener onClassificationClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AppFlag flag = (AppFlag) v.getTag();
            startSoftListActivity(flag.columnId, flag.isWatch, flag.columnName);
        }
    };

    /**
     * Shared by every app tile; the tag tells it which app to open and whether to open it as a
     * watch app.
     */
    private OnClickListener onAppItemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AppFlag flag = (AppFlag) v.getTag();
            startSoftDetailActivity(flag.columnId, flag.appId, flag.isWatch);
        }
    };

    /**
     * Per-view tag tying a row or tile to its column and app, so that two shared listeners can
     * serve every item.
     */
    private static class AppFlag {
        boolean isWatch;
        String columnId;
        String columnName;
        String appId;

        public AppFlag(boolean isWatch, String columnId, String columnName, String appId) {
            this.isWatch = isWatch;
            this.columnId = columnId;
            this.columnName = columnName;
            this.appId = appId;
        }
    }

    /**
     * Reloads only when the picked watch differs from the one already shown. Positions outside the
     * current watch list are ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        List<WatchInfo> mWatchList = WatchManager.instance().getAllWatch();
        if (mWatchList != null && position < mWatchList.size()) {
            WatchInfo watchInfo = mWatchList.get(position);
            if (mWatchUserid == null || !mWatchUserid.equals(watchInfo.getUserid())) {
                loadData(watchInfo.getUserid());
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The watch id is added only for watch columns; phone columns open with only the column id and
     * name.
     */
    private void startSoftListActivity(String columnId, boolean isWatch, String columnName) {
        Intent intent = new Intent(mContext, SoftListActivity.class);
        if (isWatch) {
            intent.putExtra("watch_userid", mWatchUserid);
        }
        intent.putExtra("column_id", columnId);
        intent.putExtra("column_name", columnName);
        startActivity(intent);
    }

    /**
     * Watch apps open a watch detail screen that also receives the watch id; phone apps open the
     * general detail screen. Both receive the app-center source marker.
     */
    private void startSoftDetailActivity(String columnId, String appId, boolean isWatch) {
        Intent intent;
        if (isWatch) {
            intent = new Intent(mContext, WatchAppDetailActivity.class);
            intent.putExtra("watch_userid", mWatchUserid);
        } else {
            intent = new Intent(mContext, SoftDetailActivity.class);
        }
        intent.putExtra("app_id", appId);
        intent.putExtra("column_id", columnId);
        intent.putExtra("from_activity", AppCenterSource.APP_CENTER);
        startActivity(intent);
    }

    /**
     * Passes mWatchUserid as it stands, which is null until a watch list has been loaded.
     */
    private void startSearchActivity() {
        Intent intent = new Intent(mContext, SearchAppActivity.class);
        intent.putExtra("watch_userid", mWatchUserid);
        startActivity(intent);
    }

    /**
     * Sets only the header selection and starts no reload. setupWatchSpinner overwrites the value
     * from sposition on the next loadData.
     */
    public void setWatchUserid(String watchUserid) {
        mWatchUseridSelected = watchUserid;
    }

    /**
     * Shows the watch picker as a dialog with a fixed height of 650 px and a width of 60% of the
     * display. Example: a 1080 px wide display gives a width of 648. Picking a watch goes through
     * itemload, then the dialog closes.
     */
    public void showDialog() {
        View view = mInflater.inflate(R.layout.watch_gridview, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.common_dialog);
        dialog.setContentView(view);
        dialog.show();
        watchList = (GridView) view.findViewById(R.id.gridView1); // 找到对象
        mAdapter = new PartAdapter();
        watchList.setAdapter(mAdapter);
        watchList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                itemload(position);
                dialog.dismiss();

            }
        });
        WindowManager m = getActivity().getWindowManager();
        Window window = dialog.getWindow();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
        Log.i("width", "d.width=" + d.getWidth());
        Log.i("width", "d.height=" + d.getHeight());
        p.height = 650;
        p.width = (int) (d.getWidth() * 0.6);
        window.setAttributes(p);
        window.getAttributes().gravity = Gravity.CENTER;
    }

    /**
     * Builds a new popup and adapter on each call, so the grid reflects mWatchList from the last
     * setupWatchSpinner. Closing it restores full window opacity, undoing the dimming done in
     * showGirdViewDialog. With more than 6 watches the popup height is capped by a dimension
     * resource; otherwise it wraps its content.
     */
    private void initGirdViewDialog() {
        watchListView = mInflater.inflate(R.layout.watch_gridview, null);
        watchListDialog = new PopupWindow(watchListView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        watchListDialog.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_back_arrow_white_selector));
        watchListDialog.setOutsideTouchable(false);
        watchListView.setFocusableInTouchMode(true);
        watchList = (GridView) watchListView.findViewById(R.id.gridView1); // 找到对象
        mAdapter = new PartAdapter();
        watchList.setAdapter(mAdapter);
        watchList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                itemload(position);
                hideGirdViewDialog();
            }
        });
        watchListDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
        if (mAdapter.getCount() > 6) {
            float height = mContext.getResources().getDimension(R.dimen.change_watch_background_height);
            watchListDialog.setHeight((int) height);
        }
    }

    /**
     * The popup is rebuilt first, so isShowing checks the new one. The window is dimmed to 0.7
     * alpha while the popup is showing, and the dismiss listener brings it back to 1.
     */
    private void showGirdViewDialog() {
        initGirdViewDialog();
        if (!watchListDialog.isShowing()) {
            watchListDialog.setAnimationStyle(R.style.dialog_anim);
            watchListDialog.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            watchListDialog.setFocusable(true);

            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.alpha = 0.7f;
            getActivity().getWindow().setAttributes(lp);
        }
    }

    private void hideGirdViewDialog() {
        if (watchListDialog != null && watchListDialog.isShowing()) {
            watchListDialog.dismiss();
        }
    }

    /**
     * Does nothing when the position is out of range or the header image view is missing. The
     * header always updates. The reload, the saved position and the space refresh happen only when
     * the watch differs from the one shown. getTime runs after loadData(String), so it reads the
     * space cache of the new watch.
     */
    public void itemload(int position) {
        List<WatchInfo> mWatchList = WatchManager.instance().getAllWatch();
        if (mWatchList != null && position < mWatchList.size()) {
            WatchInfo watchInfo = mWatchList.get(position);
            if (headview != null) {
                if (!ZmStringUtil.isEmpty(watchInfo.getHeadUrl())) {
                    ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(), headview, ImageOptions.getHeadOptions());
                } else {
                    headview.setImageResource(R.drawable.default_head);
                }
                markName.setText(watchInfo.getShowName());
                mWatchUseridSelected = mWatchList.get(position).getUserid();
                if (mWatchUserid == null || !mWatchUserid.equals(watchInfo.getUserid())) {
                    loadData(watchInfo.getUserid());
                    sposition = position;
                    getTime();
                }
            }
        }
    }

    /**
     * Sends the header's selected watch with the user's mobile number and id. A reply updates the
     * shared space holder only when its result is positive. On a failed request, a toast shows the
     * HTTP status code, or 100 when the response has no status.
     */
    private void getWatchSpace() {
        String mobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        spaceRequest = AppManageProxy.getWatchSpace(mobile, appUserid, mWatchUseridSelected, new BaseHttpListener<WatchSpace>() {

            @Override
            public void onSuccess(WatchSpace data, Response<WatchSpace> response) {
                if (data != null) data.getErr_code();
                if (data != null && data.getResult() > 0) {
                    WatchSpaceManger.instance().setFree_space(data.getFree_space());
                    WatchSpaceManger.instance().setErr_code(data.getErr_code());
                    WatchSpaceManger.instance().setErr_msg(data.getErrMsg());
                }
                super.onSuccess(data, response);
            }

            @Override
            public void onFailure(HttpException e, Response<WatchSpace> response) {

                int result = 100;
                if (response != null && response.getHttpStatus() != null) {
                    result = response.getHttpStatus().getCode();
                }
                showToast("获取详情失败，请检查网络！" + result);
                super.onFailure(e, response);
            }

        });
    }

    /**
     * initWarnDialog always creates a new popup, so the isShowing check is made on the new window.
     */
    public void showWarnDialog() {
        initWarnDialog();
        if (!warningDiag.isShowing()) {
            warningDiag.setAnimationStyle(R.style.dialog_anim);
            warningDiag.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            warningDiag.setFocusable(true);
        }
    }

    /**
     * Dismisses any warning already shown before building a full-screen one, so that two never
     * stack. The "know" button closes the current popup.
     */
    public void initWarnDialog() {
        if (warningDiag != null && warningDiag.isShowing()) {
            warningDiag.dismiss();
        }
        warnDialog = mInflater.inflate(R.layout.warning_dialog, null);
        warningDiag = new PopupWindow(warnDialog, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        warningDiag.setOutsideTouchable(false);
        warningDiag.setFocusable(true);
        warnDialog.findViewById(R.id.lv_know).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (warningDiag != null && warningDiag.isShowing()) {
                    warningDiag.dismiss();
                }
            }
        });
    }

    /**
     * Caches a grid cell's views and the watch drawn in it; setData redraws the cell each time a
     * recycled view is bound.
     */
    private final class ViewHolder {
        private ImageView ivHead;
        private TextView name;
        private WatchInfo watchInfo;

        public void refreshView() {
            name.setText(watchInfo.getShowName());
            if (!ZmStringUtil.isEmpty(watchInfo.getHeadUrl())) {
                ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(), ivHead, ImageOptions.getHeadOptions());
            } else {
                ivHead.setImageResource(R.drawable.default_head);
            }
        }

        public void setData(WatchInfo w) {
            watchInfo = w;
            refreshView();
        }
    }

    /**
     * Opens the MiGu app list for the watch whose apps are shown.
     */
    private void startMiGuActivity() {
        Intent intent = new Intent(mContext, MiGuAppListActivity.class);
        intent.putExtra("watch_userid", mWatchUserid);
        startActivity(intent);

    }

    /**
     * Fetches free space for mWatchUserid and sets the space row. The value is treated as bytes
     * and shown in KB below 1024 KB, otherwise in MB, in red below 4 MB. Example: "5242880" gives
     * 5120 KB, then 5 MB, shown as "5MB" in the title colour. A value of 2047 MB or more shows the
     * over-2G text. A non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    public void getStart() {
        task.start(mWatchUserid, new ActionCallbackListener<WatchSpace>() {

            @Override
            public void onSuccess(WatchSpace data) {
                if (data != null) {
                    if (ZmStringUtil.isEmpty(data.getFree_space())) {
                        ll_space.setVisibility(View.GONE);
                    } else {

                        ll_space.setVisibility(View.VISIBLE);

                        long free_space = Long.parseLong(data.getFree_space()) / 1024; // KB
                        if (free_space < 1024) {
                            freeSpace.setText(free_space + "KB");
                            tv_space.setTextColor(getResources().getColor(R.color.red));
                            freeSpace.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            free_space = free_space / 1024; // MB

                            if (free_space < 4) {
                                tv_space.setTextColor(getResources().getColor(R.color.red));
                                freeSpace.setTextColor(getResources().getColor(R.color.red));
                                freeSpace.setText(free_space + "MB");
                            } else {
                                tv_space.setTextColor(getResources().getColor(R.color.titlebg));
                                freeSpace.setTextColor(getResources().getColor(R.color.titlebg));
                                if (free_space >= 2047) {
                                    freeSpace.setText("大于2G");
                                } else {
                                    freeSpace.setText(free_space + "MB");
                                }
                            }
                        }
                    }
                    // An error code of "-1" shows nothing; "1" shows the server's message as a
                    // toast, and other codes are ignored.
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

    /**
     * Shows the cached free-space string for mWatchUserid with the same thresholds as getStart.
     * The stored marker "NULL" hides the space row.
     */
    public void reSpace() {
        String free_space;
        DataKeeper dataKeeper;
        dataKeeper = DataKeeper.getInstance(mContext, "u" + mWatchUserid);
        free_space = dataKeeper.getString("free_space", "");

        if (free_space != null) {
            if (free_space.equals("NULL")) {
                ll_space.setVisibility(View.GONE);
            } else {
                ll_space.setVisibility(View.VISIBLE);
                long mspace = Long.parseLong(free_space) / 1024; // KB
                if (mspace < 1024) {
                    freeSpace.setText(mspace + "KB");
                    tv_space.setTextColor(getResources().getColor(R.color.red));
                    freeSpace.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mspace = mspace / 1024; // MB

                    if (mspace < 4) {
                        tv_space.setTextColor(getResources().getColor(R.color.red));
                        freeSpace.setTextColor(getResources().getColor(R.color.red));
                        freeSpace.setText(mspace + "MB");
                    } else {
                        tv_space.setTextColor(getResources().getColor(R.color.titlebg));

                        freeSpace.setTextColor(getResources().getColor(R.color.titlebg));

                        if (mspace >= 2047) {
                            freeSpace.setText("大于2G");
                        } else {
                            freeSpace.setText(mspace + "MB");
                        }
                    }
                }
            }
        }
    }

    /**
     * Feeds the watch picker grid from the mWatchList field; a null list gives an empty grid. Item
     * ids are just positions.
     */
    private class PartAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mWatchList == null ? 0 : mWatchList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWatchList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a cell only when there is no recycled view, keeping its holder in the view's
         * tag; every call then binds the watch at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.listitem_watch_grid, null);
                holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
                holder.name = (TextView) convertView.findViewById(R.id.tv_watch_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            WatchInfo watchInfo = mWatchList.get(position);
            holder.setData(watchInfo);
            return convertView;
        }
    }

}
