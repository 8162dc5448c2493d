/*
 * Shows the account page: a header with the user's nickname, mobile number and avatar, followed by
 * eight fixed rows for balance, recharge, consumption records, help, about, feedback, version
 * check and settings. The view is inflated and filled once, then cached in mView and reattached on
 * later onCreateView calls. Each row is a DataHolder in mDataList; PartAdapter draws it and
 * onItemClick dispatches to that row's own callback. The balance row is refreshed from the server
 * when the visibility hooks fire, and the version row asks UpdateManager and hands the outcome to
 * MainActivity dialogs or a toast.
 */
package com.elnolin.forwatch.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.account.AccountManager;
import com.elnolin.forwatch.activity.AboutActivity;
import com.elnolin.forwatch.activity.AccountSettingsActivity;
import com.elnolin.forwatch.activity.ConsumptionRecordActivity;
import com.elnolin.forwatch.activity.FeedbackActivity;
import com.elnolin.forwatch.activity.HelpActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.activity.RechargeActivity;
import com.elnolin.forwatch.activity.WatchCmdSettingActivity;
import com.elnolin.forwatch.data.CheckVersion;
import com.elnolin.forwatch.data.QueryBalance;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.AccountProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.user.UpdateManager;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.ChannelUtil;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    protected static final String TEST_UPDATE_APK_URL = "http://203.0.113.10/novel/apk/20151010/11302250284215240.apk";

    /**
     * Update tips passed to the update dialog when a check answers 0 while Global.isTestHttp() is
     * on.
     */
    protected static final String TEST_UPDATE_APK_TIPS = "版本测试";

    /**
     * A no-argument callback private to this fragment and separate from View.OnClickListener, so
     * each row can run its action without a view.
     */
    private interface OnClickListener {
        public void onClick();
    }

    /**
     * One list row. The divider flag picks which of the two divider views is shown, iconId and
     * name are fixed, and text is optional trailing text that may be set after construction.
     */
    private final class DataHolder {
        boolean divider;
        int iconId;
        String name;
        String text;
        OnClickListener onClickListener;

        public DataHolder(boolean divider, int iconId, String name, OnClickListener onClick) {
            this.divider = divider;
            this.iconId = iconId;
            this.name = name;
            this.onClickListener = onClick;
        }

        /**
         * Rows built with a null listener, such as the balance row, ignore taps here.
         */
        public void onClick() {
            if (this.onClickListener != null) {
                onClickListener.onClick();
            }
        }
    }

    private final class ViewHolder {
        private View divider;
        private View divider2;
        private ImageView icon;
        private TextView name;
        private TextView text;
    }

    private class PartAdapter extends BaseAdapter {
        public PartAdapter() {
        }

        @Override
        public int getCount() {
            // Counts only the data rows. The ListView places the header view before them itself,
            // so the positions seen in this adapter start at the balance row.
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A null convertView means no recycled row is available, so a new one is inflated and
            // its child views are looked up once.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_account, null);
                holder = new ViewHolder();
                holder.divider = convertView.findViewById(R.id.divider);
                holder.divider2 = convertView.findViewById(R.id.divider2);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.name = (TextView) convertView.findViewById(R.id.itemname);
                holder.text = (TextView) convertView.findViewById(R.id.itemtext);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataHolder data = mDataList.get(position);

            // Rows flagged divider show the divider view and hide divider2, and the other rows do
            // the opposite, so exactly one of the two is visible in every row.
            if (data.divider) {
                holder.divider.setVisibility(View.VISIBLE);
                holder.divider2.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.GONE);
                holder.divider2.setVisibility(View.VISIBLE);
            }

            holder.icon.setImageResource(data.iconId);

            holder.name.setText(data.name);
            if (!TextUtils.isEmpty(data.text)) {
                // Position 0 is always the balance row because initData adds it first, so only
                // that row gets the yuan sign; for example, text "12.5" shows as ￥12.5.
                if (position == 0) {
                    holder.text.setText("￥" + data.text);
                    holder.text.setTextColor(Color.rgb(255, 87, 88));
                    holder.text.setVisibility(View.VISIBLE);
                } else {
                    holder.text.setText(data.text);
                    holder.text.setTextColor(Color.rgb(255, 87, 88));
                    holder.text.setVisibility(View.VISIBLE);
                }
            } else {
                // Empty or null text hides the view, as with the balance row before any balance is
                // known.
                holder.text.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    private View mView;

    private LayoutInflater mInflater;

    private Context mContext;

    private TextView tvNickname;
    private TextView tvUsername;

    private ListView mListView;

    private PartAdapter mAdapter;

    private List<DataHolder> mDataList = new ArrayList<DataHolder>();

    private ImageView ivHead;

    private DataHolder balanceHolder;

    private AESJsonRequest<CheckVersion> checkVersionRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        // mView survives view destruction, so the layout is inflated and initView and initData run
        // only on the first call. Running initData again would append a second set of rows, since
        // mDataList is never cleared.
        if (null == mView) {
            mContext = getActivity();
            mView = inflater.inflate(R.layout.fragment_account, null, false);
            initView();
            initData();
        }
        // A cached view may still be attached to the container from the previous round, and a view
        // that has a parent cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (null != parent) {
            parent.removeView(mView);
        }

        return mView;
    }

    private void initView() {
        new TitleBar(getActivity(), (RelativeLayout) mView.findViewById(R.id.ll_title_root))
                .setMidTitleText("帐户管理");
        View headView = mInflater.inflate(R.layout.list_header_account, null);

        tvNickname = (TextView) headView.findViewById(R.id.tv_nickname);
        tvUsername = (TextView) headView.findViewById(R.id.tv_phone_number);
        ivHead = (ImageView) headView.findViewById(R.id.iv_head);
        setupUserInfo();

        mListView = (ListView) mView.findViewById(R.id.account_list);
        // The header is added before initData calls setAdapter, which is the order older ListView
        // versions require for headers.
        mListView.addHeaderView(headView);
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(0);
    }

    private void setupUserInfo() {
        tvNickname.setText(UserManager.instance().getNickname());
        tvUsername.setText("手机号：" + UserManager.instance().getMobile());

        String url = UserManager.instance().getHeadUrl();
        // With no head URL, the ImageView keeps whatever image the layout gives it.
        if (!ZmStringUtil.isEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, ivHead, ImageOptions.getHeadOptions());
        }
    }

    private void initData() {
        // The balance row has no click action and must stay first in mDataList, because getView
        // keys the currency sign on position 0.
        balanceHolder = new DataHolder(true, R.drawable.ic_balance, "余额", null);
        // AccountManager keeps the balance in fen, as get_balance gave it; the row shows yuan.
        String balance = AccountManager.instance().getBalance();
        // A missing balance leaves text null, so the row hides its text until the server answers.
        // For example, "1250" gives 1250 / 100.0f = 12.5, shown as "12.5", and "1200" shows as
        // "12.0".
        balanceHolder.text = balance == null ? null : String.valueOf(Integer.valueOf(balance).intValue() / 100.0f);
        mDataList.add(balanceHolder);

        DataHolder data = new DataHolder(false, R.drawable.ic_recharge, "充值", new OnClickListener() {
            @Override
            public void onClick() {
                startRechargeActivity();
            }
        });
        mDataList.add(data);

        data = new DataHolder(false, R.drawable.ic_consume, "消费记录", new OnClickListener() {
            @Override
            public void onClick() {
                startConsumptionRecordActivity();
            }
        });
        mDataList.add(data);

        data = new DataHolder(true, R.drawable.ic_help, "帮助说明", new OnClickListener() {
            @Override
            public void onClick() {
                startHelpActivity();
            }
        });
        mDataList.add(data);

        data = new DataHolder(false, R.drawable.ic_about, "关于我们", new OnClickListener() {
            @Override
            public void onClick() {
                startAboutActivity();
            }
        });
        mDataList.add(data);

        data = new DataHolder(false, R.drawable.ic_feedback, "用户反馈", new OnClickListener() {
            @Override
            public void onClick() {
                startFeedbackActivity();
            }
        });
        mDataList.add(data);

        data = new DataHolder(false, R.drawable.ic_check_version, "检测新版本", new OnClickListener() {
            @Override
            public void onClick() {
                checkNewVersion();
            }
        });
        // The installed version name fills this row's trailing text, shown without the yuan sign.
        data.text = EvleTixUtil.getVersionName(getActivity());
        mDataList.add(data);
        
        data = new DataHolder(false, R.drawable.ic_watch_cmd, "设置", new OnClickListener() {
            @Override
            public void onClick() {
                startWatchCmdSettingActivity();
            }
        });
        mDataList.add(data);

        mAdapter = new PartAdapter();
        // PartAdapter reads mDataList live, so later changes to a row's text appear only after
        // notifyDataSetChanged.
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        // Refreshes the header each time the fragment resumes, so values changed in UserManager
        // while another screen was open show on return.
        setupUserInfo();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (checkVersionRequest != null) {
            checkVersionRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        if (position == 0) {
            startSettingActivity();
        } else if (position > 0) {
            // List positions count the header, so one is subtracted to index mDataList; tapping
            // the recharge row gives position 2 and index 1.
            mDataList.get(position - 1).onClick();
        }
    }

    @Override
    protected void onFirstInvisible() {
        // Both visibility hooks from BaseFragment start a fresh balance request before delegating
        // to super.
        getBalanceFromServer();
        super.onFirstInvisible();
    }

    @Override
    protected void onVisible() {
        getBalanceFromServer();
        super.onVisible();
    }

    private void getBalanceFromServer() {
        String appMobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        // The listener changes only the balance row; its other callbacks just pass through to
        // BaseHttpListener.
        AccountProxy.getBalance(appMobile, appUserid, new BaseHttpListener<QueryBalance>() {
            @Override
            public void onStart(AbstractRequest<QueryBalance> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(QueryBalance data, Response<QueryBalance> response) {
                // Only a non-null response with a positive result is applied. The new balance is
                // stored in AccountManager, so later getBalance reads match, then it is converted
                // to yuan the same way as in initData and redrawn through notifyDataSetChanged.
                if (null != data && data.getResult() > 0) {
                    AccountManager.instance().setBalance(data.getBalance());
                    balanceHolder.text = String.valueOf(Integer.valueOf(data.getBalance())
                            .intValue() / 100.0f);
                    mAdapter.notifyDataSetChanged();
                }

                super.onSuccess(data, response);
            }

            @Override
            public void onFailure(HttpException e, Response<QueryBalance> response) {
                super.onFailure(e, response);
            }

            @Override
            public void onEnd(Response<QueryBalance> response) {
                super.onEnd(response);
            }
        });
    }

    private void startSettingActivity() {
        // mContext is set only on the first onCreateView, so each start method does nothing before
        // that.
        if (mContext != null) {
            Intent intent = new Intent(mContext, AccountSettingsActivity.class);
            mContext.startActivity(intent);
        }
    }

    private void startRechargeActivity() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, RechargeActivity.class);
            mContext.startActivity(intent);
        }
    }

    private void startConsumptionRecordActivity() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, ConsumptionRecordActivity.class);
            mContext.startActivity(intent);
        }
    }
    
    protected void startWatchCmdSettingActivity() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, WatchCmdSettingActivity.class);
            mContext.startActivity(intent);
        }
    }

    private void startHelpActivity() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, HelpActivity.class);
            mContext.startActivity(intent);
        }
    }

    private void startAboutActivity() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, AboutActivity.class);
            mContext.startActivity(intent);
        }
    }

    private void startFeedbackActivity() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, FeedbackActivity.class);
            mContext.startActivity(intent);
        }
    }

    private void checkNewVersion() {
        String appUserid = UserManager.instance().getUserid();
        String appMobile = UserManager.instance().getMobile();
        String versionCode = String.valueOf(EvleTixUtil.getVersionCode(mContext));
        String versionType = ChannelUtil.getUmengChannel(mContext);
        
        // Debug builds report version code "10" and type "test" in place of the real values.
        if (Global.isDebug()) {
            versionCode = "10";
            versionType = "test";
        }
        
        UpdateManager.instance().checkVersion(appUserid, appMobile, versionCode, versionType,
                new UpdateManager.OnCheckVersionListener() {
                    @Override
                    public void onCheckVersion(CheckVersion data) {
                        // A null answer or result -201 ends the check without any message.
                        if (data == null || data.getResult() == -201) {
                            return;
                        }
                        if (data.getResult() == 0) {
                            // Result 0 with Global.isTestHttp() on still opens the update dialog,
                            // using the test tips; otherwise the user only gets a toast.
                            if (Global.isTestHttp()) {
                                MainActivity activity = (MainActivity) getActivity();
                                if (activity != null) {
                                    activity.showUpdateDialog(data, TEST_UPDATE_APK_TIPS, false);
                                }
                            } else {
                                showToast("当前是最新版本");
                            }
                        } else if (data.getResult() == 1) {
                            MainActivity activity = (MainActivity) getActivity();
                            if (activity != null) {
                                // For result 1, compareVersion is given the server version as an
                                // int, so "25" becomes 25. A true answer shows the install dialog
                                // instead of the update dialog.
                                if (activity.compareVersion(Integer.parseInt(data.getVersion()))) {
                                    activity.showInstallDialog();
                                } else {
                                    activity.showUpdateDialog(data, data.getUpdateTips(), false);
                                }
                            }
                        } else if (data.getResult() == 2) {
                            MainActivity activity = (MainActivity) getActivity();
                            if (activity != null) {
                                // Result 2 differs from result 1 only in skipping compareVersion
                                // and passing true instead of false as the dialog's last argument.
                                activity.showUpdateDialog(data, data.getUpdateTips(), true);
                            }
                        } else {
                            showToast("检查新版本失败！");
                        }
                    }
                });
    }
}
