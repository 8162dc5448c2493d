/*
 * Shows a paged list of learning apps for the watch user passed in the launching Intent and opens
 * a detail screen for a tapped row. onStart issues the first 20-row request only once, then
 * scrolling to the end of the list fetches the next block through loadData(boolean). The isLoading
 * flag stops overlapping fetches; each listener's onEnd clears it. The ForwatchMoreApp singleton
 * holds the server's total count and the loaded apps across calls and is cleared in onDestroy. The
 * title bar also shows the watch's free space, read from a per-user DataKeeper.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.elnolin.forwatch.adapter.MiGuAppListAdapter;
import com.elnolin.forwatch.data.MiGuAppInfo;
import com.elnolin.forwatch.data.MiGuAppList;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.soft.ForwatchMoreApp;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;

public class MiGuAppListActivity extends AppBaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private MiGuAppListAdapter mAdapter;
    private String             mWatchUserid;
    private ListView           mListView;
    private View               mFooterView;
    /**
     * True from the moment a page request is sent until its listener's onEnd, so scroll events
     * during a fetch do not start a second one.
     */
    private boolean            isLoading;
    /**
     * Set in onCreate and cleared after the first onStart, so returning to this screen does not
     * reload page one or re-add its rows.
     */
    private boolean            firstRequest;
    private TitleBar    mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if ((intent = getIntent()) != null) {
            mWatchUserid = intent.getStringExtra("watch_userid");
        }
        firstRequest = true;
        initView();
    }

    @Override
    protected void onStart() {
        if (firstRequest) {
            getTime();
            firstRequest = false;
        }
        super.onStart();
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
        mTitleBar.setTitleText("咪咕学习专区");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        mListView = (ListView)findViewById(R.id.soft_list);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        // The footer is added with isSelectable false, so tapping it never reaches onItemClick; it
        // starts hidden and MoreAppListener shows or hides it per page.
        mFooterView = LayoutInflater.from(this).inflate(R.layout.list_footer_more, null);
        mListView.addFooterView(mFooterView, null, false);
        mFooterView.setVisibility(View.GONE);
        mFooterView.setPadding(0, -mFooterView.getHeight(), 0, 0);
        mListView.setFooterDividersEnabled(false);

        mAdapter = new MiGuAppListAdapter(MiGuAppListActivity.this);
        mListView.setAdapter(this.mAdapter);
    }
    private void initData() {
        loadData();
    }

    /**
     * Sends nothing when the Intent carried no watch_userid. Unlike loadData(boolean), it does not
     * check isLoading first.
     */
    private void loadData(){
        if (mWatchUserid!=null){
            isLoading=true;
            showProgressDialog();
            AppManageProxy.getMiGuAppList(mWatchUserid,"0","20", new MiGuAppListListener());
        }
    }
    private void loadData(boolean clear) {
        int totalCount = ForwatchMoreApp.instance().getTotalCount();    //服务器返回的app总数
        int currentCount = mAdapter.getCount(); //已加载的数量

        // Fetches only when no total is known yet (0 or less) or fewer rows are loaded than the
        // total. The first page's listener does not record a total, so the first scroll-triggered
        // fetch always passes this check.
        if ((totalCount <= 0 || currentCount < totalCount) && isLoading == false) {
            isLoading = true;

            showProgressDialog();
            // Uses the loaded row count as the start and count+20 as the end, in the same shape as
            // the first page's "0","20". With 20 rows loaded it sends "20" and "40".
            AppManageProxy.getMiGuAppList(mWatchUserid, //从已加载的下一条开始取，每次取20条
                                                  Integer.toString(mAdapter.getCount()),
                                                  Integer.toString(mAdapter.getCount()+20),
                                                  new MoreAppListener(false));
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null) {
            // The list position counts header rows, so their number is subtracted to get the
            // adapter index.
            MiGuAppInfo app = (MiGuAppInfo) mAdapter.getItem(position - mListView.getHeaderViewsCount());

            Intent intent = new Intent(this, MiGuAppDetailActivity.class);
            intent.putExtra("watch_userid", mWatchUserid);
            intent.putExtra("app_id", app.getApp_id());
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the shared singleton so its total count and app list do not carry over into the
        // next opening of this screen.
        ForwatchMoreApp.instance().clear();

        super.onDestroy();
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling settles with the last row visible; that row is the footer, since
        // one is always added in initView.
        if (view.getLastVisiblePosition() == view.getCount() - 1
            && mListView.getFooterViewsCount() > 0) {
            loadData(false);
        }

    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
    /**
     * free_space is stored as a decimal string of bytes under the key "u" + watch user id. An
     * empty value hides the space indicator.
     */
    public void reSpace() {
        DataKeeper spaceKeeper = DataKeeper.getInstance(this, "u" + mWatchUserid);

        String space = spaceKeeper.getString("free_space", "");
        if(ZmStringUtil.isEmpty(space)){
            mTitleBar.setSpace(View.GONE);
        }else{

            mTitleBar.setSpace(View.VISIBLE);

            // For example, 3145728 bytes gives 3072 KB. That is not under 1024, so it becomes 3
            // MB, which is shown in red because it is below 4.
            long space_size = Long.parseLong(space) / 1024;//单位:KB

            // Any value under 1 MB is shown in KB and always in red. For example, 524288 bytes
            // shows as 512 KB.
            if (space_size < 1024) {
                mTitleBar.setSpaceTextKB(space_size);
                mTitleBar.setSpaceColor(getResources().getColor(R.color.red));

            } else {
                space_size = space_size / 1024;//单位:MB
                mTitleBar.setSpaceColor(getResources().getColor(R.color.white));
                mTitleBar.setSpaceText(space_size);
                if (space_size<4){
                    mTitleBar.setSpaceColor(getResources().getColor(R.color.red));
                }
            }
        }
    }
    public void getTime(){
        initData();
        reSpace();
    }
    /**
     * Handles only the first page. It adds rows with clear set to true and shows a network error
     * toast on failure.
     */
    public class MiGuAppListListener extends BaseHttpListener<MiGuAppList> {
        @Override
        public void onSuccess(MiGuAppList data, Response<MiGuAppList> response) {

            super.onSuccess(data, response);
            if (data != null && data.getResult() > 0) {
                mAdapter.addItems(data.getWatch_apps(), true);
            }
        }
        @Override
        public void onFailure(HttpException e, Response<MiGuAppList> response) {
            super.onFailure(e, response);
            hideProgressDialog();
            showToast(getResources().getString(R.string.error_network));
        }

        @Override
        public void onEnd(Response<MiGuAppList> response) {
            isLoading = false;
            hideProgressDialog();
            super.onEnd(response);
        }
    }
    /**
     * Handles the later pages. With clear false, the footer serves as the loading indicator and
     * new rows are appended to the ones already loaded.
     */
    private class MoreAppListener extends BaseHttpListener<MiGuAppList> {
        private boolean clear;

        public MoreAppListener(boolean clear) {
            this.clear = clear;
        }

        @Override
        public void onStart(AbstractRequest<MiGuAppList> request) {
            if (clear) {
                showProgressDialog();
            }
            else if (mFooterView.getVisibility() == View.GONE) {
                mFooterView.setVisibility(View.VISIBLE);
            }

            super.onStart(request);
        }

        @Override
        public void onSuccess(MiGuAppList data, Response<MiGuAppList> response) {
            String msg = null;
            if (data != null && data.getResult() > 0) {
                // Records the server total and the new apps on the shared singleton, which
                // loadData(boolean) and onEnd compare with the adapter count.
                ForwatchMoreApp.instance().setTotalCount(data.getTotal_count());
                ForwatchMoreApp.instance().addMiGuApps(data.getWatch_apps());
                mAdapter.addItems(data.getWatch_apps(), clear);
            } else {
                Integer result = null;
                String errMsg = null;
                if(data != null) {
                    result = data.getResult();
                    errMsg = data.getErrMsg();
                }
                if (!ZmStringUtil.isEmpty(errMsg)) {
                    msg = "获取数据失败！[" + errMsg + "]";
                } else {
                    msg = "获取数据失败！";
                }
                showToast(msg);
            }

            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<MiGuAppList> response) {
            // 100 is shown when the failure carries no HTTP status, for example when there is no
            // response at all.
            int status = 100;
            if(response != null && response.getHttpStatus() != null) {
                status = response.getHttpStatus().getCode();
            }

            String msg = "获取数据失败，请检查网络！" + status;
            showToast(msg);
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<MiGuAppList> response) {
            // Runs after success and after failure alike, so the next scroll can fetch again even
            // after an error.
            isLoading = false;
            hideProgressDialog();

            if (!clear) {
                // When every row is loaded, the footer is hidden so scrolling to the end stops
                // showing it. Otherwise it is made visible again with its padding restored.
                if (ForwatchMoreApp.instance().getTotalCount() <= mAdapter.getCount()) {
                    if (mFooterView.getVisibility() == View.VISIBLE) {
                        mFooterView.setVisibility(View.GONE);
                    }
                    mFooterView.setPadding(0, -mFooterView.getHeight(), 0, 0);
                }
                else if (mFooterView.getVisibility() == View.GONE) {
                    mFooterView.setVisibility(View.VISIBLE);
                    mFooterView.setPadding(0, 0, 0, 0);
                }
            }

            super.onEnd(response);
        }
    }

}
