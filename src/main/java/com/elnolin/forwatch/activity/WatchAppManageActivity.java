/*
 * Lets the user turn each app on a watch on or off and push those settings to the server and then
 * to the watch. The watch id comes from the launch intent or saved state. loadData fetches the app
 * list, and WatchListListener stores it in the shared ForwatchLocalApp cache and starts the
 * priority download. DownloadWatchAppPrioritListener merges priorities into that cache, and
 * showData copies the cache into mWatchAppList for PartAdapter. Toggles go only into mapState
 * until the user confirms. Then uploadWatchAppPriority sends every app's value, and on success
 * showImmediatelySetDialog may send the sync command to the watch.
 */
package com.elnolin.forwatch.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leaking.slideswitch.ToggleButton;
import com.leaking.slideswitch.ToggleButton.OnToggleChanged;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.WatchAppInfo;
import com.elnolin.forwatch.data.WatchAppPriority;
import com.elnolin.forwatch.data.WatchAppPriority.AppPriority;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.data.WatchLocalAppList;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.keeper.WatchCmdKeeper;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.soft.ForwatchLocalApp;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.WatchCmdUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Activity that also handles list row clicks; all state below lives only as long as this instance,
 * except the cached app list in ForwatchLocalApp and the sync preferences in WatchCmdKeeper.
 */
public class WatchAppManageActivity extends AppBaseActivity implements
        OnItemClickListener {
    private final static String TAG = WatchAppManageActivity.class.getName();

    // Dialog
    private PopupWindow backDialog;
    /**
     * Both popups are rebuilt by their init methods each time they are shown, so these fields
     * always refer to the newest instance.
     */
    private PopupWindow immediatelySetDialog;
    private View popView;
    private View immediatelySetView;
    private boolean isTipOfNext; // 是否下次还再提醒

    private ForwatchLocalApp mManager;

    private ListView mListView;
    private PartAdapter mAdapter;
    private TextView tvEditOrSave;

    private ArrayList<WatchAppInfo> mWatchAppList;

    /**
     * Pending, unsaved toggles: key is the app's index in mWatchAppList (adapter position without
     * the header), value is the new on/off state; an empty map means nothing to save, which is
     * what onBack, onBackPressed and the save button test.
     */
    private Map<Integer, Boolean> mapState = new HashMap<>();

    private String mWatchUserid;
    /**
     * Guards loadData; only false is read here, and nothing shown sets it.
     */
    private boolean mHasLoadOnce;

    /**
     * Kept so onDestroy can cancel whichever of the three requests is still in flight; the first
     * two come from the proxy's return value, the download request only from its listener's
     * onStart.
     */
    private AESJsonRequest<WatchLocalAppList> bindWatchList;
    private AESJsonRequest<Common> setWatchPriority;
    private AbstractRequest<WatchAppPriority> downloadWatchPriority;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the id from saved state first, but the intent extra read next replaces it whenever
        // an intent is present, even with null if the extra is missing.
        initData(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mWatchUserid = intent.getStringExtra("watch_userid");
        }
        // initView must run before initData because loadData's callbacks use mAdapter and
        // mListView.
        initView();
        initData();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the saved id is applied again here, after the first list request
        // was already started with the intent's id.
        Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid);
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mWatchUserid = savedInstanceState.getString("watch_userid");
        }
        Log.i(TAG, "initData():watch_userid=" + mWatchUserid);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid);
        // Keeps the watch id across process death so later requests and showData still target the
        // same watch.
        outState.putString("watch_userid", mWatchUserid);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_app_manage;
    }

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("应用权限");

        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        View llRight = getLayoutInflater().inflate(R.layout.layout_btn_upload,
                null);
        // Only the second button of the inflated bar is used as the save button; the first is
        // hidden for good.
        llRight.findViewById(R.id.btn_upload_forbidden).setVisibility(View.GONE);
        tvEditOrSave = (TextView) llRight.findViewById(R.id.btn_upload_course);
        tvEditOrSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendMessageDialog();
            }
        });
        mTitleBar.addRightView(llRight);
        // Called before mAdapter exists, which is why enableEditMode checks it for null; it leaves
        // the button hidden until a toggle creates a pending change.
        enableEditMode();

        View headerView = getLayoutInflater().inflate(R.layout.list_header_watch_app_manage, null);

        mListView = (ListView) findViewById(R.id.app_list);
        // Header is not selectable, and it shifts ListView positions by one, which onItemClick
        // undoes.
        mListView.addHeaderView(headerView, null, false);
        mListView.setOnItemClickListener(this);
        mAdapter = new PartAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * Labels the save button but keeps it hidden; only the toggle listener in PartAdapter makes it
     * visible.
     */
    protected void enableEditMode() {
        tvEditOrSave.setText("完成");
        tvEditOrSave.setVisibility(View.GONE);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops every pending toggle, so rows redraw from each app's stored priority.
     */
    private void disableEditMode() {
        tvEditOrSave.setVisibility(View.GONE);
        mapState.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initData() {
        mManager = ForwatchLocalApp.instance();
        loadData();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops callbacks into this finished activity; a null field just means that
        // request never started.
        if (bindWatchList != null) {
            bindWatchList.cancel();
        }
        if (setWatchPriority != null) {
            setWatchPriority.cancel();
        }
        if (downloadWatchPriority != null) {
            downloadWatchPriority.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBack() {
        // Title bar back and the system back key share one rule: pending changes ask before
        // leaving.
        if (mapState.size() > 0) {
            showBackDialog();
        } else {
            super.onBack();
        }
    }

    @Override
    public void onBackPressed() {
        if (mapState.size() > 0) {
            showBackDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        if (mWatchAppList != null) {
            // ListView positions count the header row, so subtracting getHeaderViewsCount maps,
            // for example, position 1 to index 0.
            WatchAppInfo Info = mWatchAppList.get(position
                    - mListView.getHeaderViewsCount());
            Log.i(TAG, "appId=" + Info.getAppId());
        }
    }

    private void loadData() {
        // Any earlier list request is cancelled before a new one is stored, so only one list load
        // runs at a time.
        if (!mHasLoadOnce) {
            UserManager userManager = UserManager.instance();
            String mobile = userManager.getMobile();
            String appUserid = userManager.getUserid();
            if (bindWatchList != null) {
                bindWatchList.cancel();
            }
            bindWatchList = AppManageProxy.getWatchLocalList(mobile,
                    appUserid, mWatchUserid, new WatchListListener());
        }
    }

    private void downloadWatchAppPriority() {
        UserManager userManager = UserManager.instance();
        String mobile = userManager.getMobile();
        String appUserid = userManager.getUserid();
        // The returned request is not stored here; DownloadWatchAppPrioritListener.onStart records
        // it so it can be cancelled.
        AppManageProxy.getWatchPriority(mobile, appUserid, mWatchUserid,
                new DownloadWatchAppPrioritListener());
    }

    private void uploadWatchAppPriority() {
        // Does nothing with no apps loaded; otherwise it sends a full list, one entry per app in
        // list order, not just the changed ones.
        if (mWatchAppList != null && mWatchAppList.size() > 0) {
            UserManager userManager = UserManager.instance();
            String mobile = userManager.getMobile();
            String appUserid = userManager.getUserid();
            ArrayList<WatchAppPriority.AppPriority> list = new ArrayList<WatchAppPriority.AppPriority>();

            for (int i = 0; i < mWatchAppList.size(); i++) {
                WatchAppInfo appInfo = mWatchAppList.get(i);
                WatchAppPriority.AppPriority priority = new WatchAppPriority.AppPriority();
                priority.setApp_id(appInfo.getAppId());
                // A pending toggle wins and is also written into the app object; other apps send
                // their stored value. Example: stored on, off, on with mapState {1=true} sends
                // "1","1","1" and app 1 now reads on.
                Boolean enabled = mapState.get(i);
                if (enabled != null) {
                    appInfo.setPriority(enabled ? "1" : "0");
                    priority.setPriority(enabled ? "1" : "0");
                } else {
                    priority.setPriority(appInfo.getPriority() ? "1" : "0");
                }
                list.add(priority);
            }
            // A new upload replaces any one still running.
            if (setWatchPriority != null) {
                setWatchPriority.cancel();
            }
            setWatchPriority = AppManageProxy.setWatchPriority(mobile,
                    appUserid, mWatchUserid, list,
                    new WatchAppPriorityListener());
        }
    }

    private void showData() {
        // If the cache has no list for this watch, mWatchAppList and the rows stay as they were.
        List<WatchAppInfo> list = mManager.getAppList(mWatchUserid);
        if (list != null) {
            if (mWatchAppList == null) {
                mWatchAppList = new ArrayList<WatchAppInfo>();
            }
            mWatchAppList.clear();
            mWatchAppList.addAll(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("ResourceAsColor")
    private void showSendMessageDialog() {

        TextView view = new TextView(this);
        view.setTextSize(18.0F);
        // 10dp padding is converted to pixels so the message keeps the same size on any screen
        // density.
        int padding = (int) AbViewUtil.dip2px(this, 10.0F);
        view.setPadding(padding, padding, padding, padding);
        view.setText(R.string.course_send_message);
        // Confirming uploads, and pending toggles stay until the server answers; declining
        // discards them at once.
        new AlertDialog.Builder(this).setTitle("应用权限更新 ").
                setView(view).setPositiveButton("立即更新",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uploadWatchAppPriority();
                        dialog.dismiss();
                    }
                }).setNegativeButton("以后再说",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After sendFail, showData reloads from the cache and disableEditMode
                        // clears mapState, so rows show the stored values again.
                        dialog.dismiss();
                        sendFail();
                        showData();
                        disableEditMode();
                    }
                }).show();

    }

    /**
     * For each index that has a pending entry, the app's priority is set from its own stored
     * value, not from mapState, so stored priorities keep their values.
     */
    private void sendFail() {//以后再说时状态重置
        for (int i = 0; i < mWatchAppList.size(); i++) {
            boolean s = mWatchAppList.get(i).getPriority();
            Iterator<Entry<Integer, Boolean>> iter =
                    mapState.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<Integer, Boolean> entry = iter.next();
                Integer key = entry.getKey();
                // key is an Integer and i an int, so this compares by value through unboxing, not
                // by reference.
                if (key == i) {
                    if (s) {
                        mWatchAppList.get(i).setPriority("1");
                    } else {
                        mWatchAppList.get(i).setPriority("0");
                    }
                }
            }
        }
    }

    /**
     * Builds the "sync to the watch now?" popup; both buttons save the answer and the checkbox
     * choice into WatchCmdKeeper, which decides how showImmediatelySetDialog acts next time.
     */
    private void initImmediatelySetDialog() {
        immediatelySetView = getLayoutInflater().inflate(R.layout.dialog_course_set, null);
        immediatelySetDialog = new PopupWindow(immediatelySetView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                true);
        immediatelySetDialog.setOutsideTouchable(false);
        immediatelySetView.setFocusableInTouchMode(true);
        TextView tvDialog = (TextView) immediatelySetView.findViewById(R.id.tv_dialog);
        tvDialog.setText(getResources().getString(R.string.dialog_watch_cmd));

        immediatelySetView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideImmediatelySetDialog();

                // not sent
                keepWatchCmdAppSwitch(false);
                keepWatchCmdAppSwitchNextTip(isTipOfNext);
            }
        });
        immediatelySetView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideImmediatelySetDialog();

                // sent now
                keepWatchCmdAppSwitch(true);
                keepWatchCmdAppSwitchNextTip(isTipOfNext);
                sendImmediatelySetMessage();
            }
        });

        // checkbox
        isTipOfNext = false;

        CheckBox checkbox = (CheckBox) immediatelySetView.findViewById(R.id.checkbox);
        // Example: leaving the box checked and pressing OK saves switch=true and tip=false, so
        // later saves sync with no popup; pressing Cancel saves switch=false and tip=false, so
        // later saves neither ask nor sync.
        checkbox.setChecked(!isTipOfNext);
        checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    isTipOfNext = false;
                } else {
                    isTipOfNext = true;
                }
            }
        });
    }

    /**
     * Three outcomes from the saved flags: sync on sends at once; sync off with next-tip on asks
     * with the popup; both off does nothing more.
     */
    private void showImmediatelySetDialog() {
        // send now or not
        boolean sync = WatchCmdKeeper.getAppSwitch(this);

        if (!sync && WatchCmdKeeper.getAppSwitchNextTip(this)) {
            initImmediatelySetDialog();
            if (immediatelySetDialog != null && !immediatelySetDialog.isShowing()) {
                immediatelySetDialog.setAnimationStyle(R.style.dialog_anim);
                immediatelySetDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                immediatelySetDialog.setFocusable(true);
            }
        } else if (sync) {
            sendImmediatelySetMessage();
        }
    }

    /**
     * Focus is dropped before dismissing, matching the focus set when shown.
     */
    private void hideImmediatelySetDialog() {
        if (immediatelySetDialog != null && immediatelySetDialog.isShowing()) {
            immediatelySetDialog.setFocusable(false);
            immediatelySetDialog.dismiss();
        }
    }

    private void keepWatchCmdAppSwitch(boolean enable) {
        WatchCmdKeeper.putAppSwitch(this, enable);
    }

    private void keepWatchCmdAppSwitchNextTip(boolean tip) {
        WatchCmdKeeper.putAppSwitchNextTip(this, tip);
    }

    /**
     * ret stays false when there is no watch id, the watch is unknown or has no mobile number, or
     * the send throws, so every one of these shows the failure toast.
     */
    private void sendImmediatelySetMessage() {
        boolean ret = false;
        if (!ZmStringUtil.isEmpty(mWatchUserid)) {
            WatchInfo watchInfo = WatchManager.instance().getWatch(mWatchUserid);
            if (watchInfo != null && !ZmStringUtil.isEmpty(watchInfo.getWatchMobile())) {
                try {
                    ret = WatchCmdUtil.sendWatchCmdAppManage(this, watchInfo.getWatchMobile(), watchInfo.getUserid());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // On failure the rows are rebuilt from the cache, which still holds what the server
        // accepted.
        if (!ret) {
            showToast("通知手表端同步数据失败！");
            showData();
        } else {
            showToast("设置成功。");
        }
        // Runs on both branches, so no pending toggles survive a send attempt.
        disableEditMode();
    }

    /**
     * Rows read mWatchAppList by position, with mapState laid over each app's stored priority.
     */
    private class PartAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until showData has filled the list at least once.
            return mWatchAppList == null ? 0 : mWatchAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWatchAppList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so the toggle listener is set again on every call to bind it to the
         * current position.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(WatchAppManageActivity.this,
                        R.layout.listitem_watch_app_manage, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.state = (TextView) convertView
                        .findViewById(R.id.tv_state);
                holder.onoff = (ToggleButton) convertView
                        .findViewById(R.id.tb_onoff);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position here already excludes the header because ListView wraps this adapter.
            WatchAppInfo appInfo = mWatchAppList.get(position);
            if (!ZmStringUtil.isEmpty(appInfo.getIconUrl())) {
                ImageLoader.getInstance().displayImage(appInfo.getIconUrl(),
                        holder.icon, ImageOptions.getAppIconOptions());
            } else {
                holder.icon.setImageResource(R.drawable.ic_default_app);
            }
            holder.name.setText(appInfo.getAppName());

            // show toggle
            holder.onoff.setVisibility(View.VISIBLE);
            holder.state.setVisibility(View.GONE);

            final int pos = position;
            holder.onoff.setOnToggleChanged(new OnToggleChanged() {

                @Override
                public void onToggle(boolean on) {

                    // Toggling a row back to its stored value removes its pending entry. Example:
                    // stored on, first toggle puts pos=false; second toggle sees false differs
                    // from on and removes it, leaving nothing to save.
                    Boolean enabled = mapState.get(pos);
                    if (enabled != null && enabled != mWatchAppList.get(pos).getPriority()) {
                        mapState.remove(pos);
                    } else {
                        mapState.put(pos, on);
                    }

                    // The save button shows only while at least one change is pending.
                    if (mapState.size() > 0) {
                        tvEditOrSave.setVisibility(View.VISIBLE);
                    } else {
                        tvEditOrSave.setVisibility(View.GONE);
                    }
                }
            });

            // Set without firing the listener, so binding a row never changes mapState; a pending
            // value wins over the stored one.
            if (mapState != null && mapState.get(pos) != null) {
                holder.onoff.setToggleWithoutListener(mapState.get(pos));
            } else {
                holder.onoff.setToggleWithoutListener(appInfo.getPriority());
            }
            return convertView;
        }
    }

    /**
     * Holds one row's child views on the row's tag, so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        private ImageView icon;
        private TextView name;
        public TextView state;
        public ToggleButton onoff;
    }

    /**
     * Handles the app list request; on success the progress dialog stays up, because the chained
     * priority download's onEnd hides it.
     */
    private class WatchListListener extends
            BaseHttpListener<WatchLocalAppList> {
        @Override
        public void onStart(AbstractRequest<WatchLocalAppList> request) {
            showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(WatchLocalAppList data,
                              Response<WatchLocalAppList> response) {
            // A result above zero counts as success; anything else, including null data, is
            // treated as a failure.
            if (data != null && data.getResult() > 0) {
                // reset data
                mManager.setAppList(mWatchUserid, data.getApps());

                // to download app priority
                downloadWatchAppPriority();
            } else {
                // This branch ends the chain, so it hides the progress dialog itself.
                hideProgressDialog();
                Integer result = data != null ? data.getResult() : null;
                String s = data != null ? data.getErrMsg() : null;
                showToast("获取手表本地应用失败！[result=" + result + ", msg="
                        + s + "]");
                Log.i(TAG, "it is failurl to get watch list");
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<WatchLocalAppList> response) {
            hideProgressDialog();
            showToast(getResources().getString(R.string.error_network));

            // In test mode five sample apps are cached and shown. Example: i=2 gives id "1002",
            // name "app1002" and priority "0", so priorities alternate 0,1,0,1,0.
            if (Global.isTestHttp()) {
                ArrayList<WatchAppInfo> list = new ArrayList<WatchAppInfo>();
                for (int i = 0; i < 5; i++) {
                    String userid = String.valueOf(i + 1000);
                    WatchAppInfo appInfo = new WatchAppInfo(userid, "app"
                            + userid, "1300000000" + i);
                    appInfo.setPriority(String.valueOf(i % 2));
                    list.add(appInfo);
                }
                mManager.setAppList(mWatchUserid, list);
                showData();
            }
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<WatchLocalAppList> response) {
            super.onEnd(response);
        }
    }

    private class DownloadWatchAppPrioritListener extends
            BaseHttpListener<WatchAppPriority> {
        @Override
        public void onStart(AbstractRequest<WatchAppPriority> request) {
            // Records the request here because downloadWatchAppPriority discards the proxy's
            // return value.
            downloadWatchPriority = request;
            super.onStart(request);
        }

        @Override
        public void onSuccess(WatchAppPriority data,
                              Response<WatchAppPriority> response) {
            // Merges by app id: each returned priority updates the first cached app with an equal
            // id; apps missing from the response keep their value, and ids with no cached app are
            // skipped.
            if (data != null && data.getResult() > 0) {
                ArrayList<AppPriority> appPriority = data.getAppPriority();
                List<WatchAppInfo> appList = mManager.getAppList(mWatchUserid);
                if (appPriority != null && appList != null) {
                    for (WatchAppPriority.AppPriority p : appPriority) {
                        for (WatchAppInfo info : appList) {
                            if (info.getAppId().equals(p.getAppId())) {
                                info.setPriority(p.getPriority());
                                break;
                            }
                        }
                    }
                }
                // Rows are shown only on this path, so after a failed download the list keeps
                // whatever it showed before.
                showData();
            } else {
                Integer result = data != null ? data.getResult() : null;
                String s = data != null ? data.getErrMsg() : null;
                showToast("获取手表本地应用权限失败！[result=" + result + ", msg="
                        + s + "]");
                Log.i(TAG, "it is failurl to get watch app priority");
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e,
                              Response<WatchAppPriority> response) {
            showToast(getResources().getString(R.string.error_network));
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<WatchAppPriority> response) {
            // Hides the dialog opened by the list request, whether the download succeeded or
            // failed.
            hideProgressDialog();
            super.onEnd(response);
        }
    }

    /**
     * After the server accepts the new priorities, the watch is told to sync as the SMS setting
     * says.
     */
    private class WatchAppPriorityListener extends BaseHttpListener<Common> {
        @Override
        public void onStart(AbstractRequest<Common> request) {
            showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(Common data, Response<Common> response) {
            // Success clears pending toggles before the sync step; on failure mapState is kept, so
            // the save button stays visible and the user can try again.
            if (data != null && data.getResult() > 0) {
                disableEditMode();
                showImmediatelySetDialog();
            } else {
                Integer result = data != null ? data.getResult() : null;
                String s = data != null ? data.getErrMsg() : null;
                showToast("设置失败！[result=" + result + ", msg="
                        + s + "]");
                Log.i(TAG, "it is failurl to set watch app priority");
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<Common> response) {
            // The network error toast is shown on every failure.
            showToast(getResources()
                    .getString(R.string.error_network));
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<Common> response) {
            // Hides the progress dialog after success and failure alike.
            hideProgressDialog();
            super.onEnd(response);
        }
    }

    /**
     * Builds the leave-with-unsaved-changes popup: Cancel discards the changes and closes the
     * activity, OK uploads them and keeps the activity open.
     */
    public void initBackDialog() {
        popView = getLayoutInflater()
                .inflate(R.layout.dialog_back, null);
        backDialog = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        backDialog.setOutsideTouchable(false);
        popView.setFocusableInTouchMode(true);

        popView.findViewById(R.id.btn_cancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideBackDialog();
                        // finish skips onBackPressed, so the unsaved-changes check does not run
                        // again.
                        finish();
                    }
                });
        popView.findViewById(R.id.btn_ok).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideBackDialog();
                        // The upload runs through the same confirm path as the save button, so its
                        // result still drives the watch sync step.
                        uploadWatchAppPriority();
                    }
                });

    }

    /**
     * Rebuilt every time, then shown centred over the whole window with focus so it takes touches.
     */
    private void showBackDialog() {
        initBackDialog();
        if (backDialog != null && !backDialog.isShowing()) {
            backDialog.setAnimationStyle(R.style.dialog_anim);
            backDialog.showAtLocation(getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);
            backDialog.setFocusable(true);
        }
    }

    /**
     * Safe to call when the popup is already hidden or was never built.
     */
    private void hideBackDialog() {
        if (backDialog != null && backDialog.isShowing()) {
            backDialog.setFocusable(false);
            backDialog.dismiss();
        }
    }
}
