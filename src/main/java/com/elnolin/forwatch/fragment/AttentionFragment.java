/*
 * Shows the arrival and departure reminder history of one watch, read from the application's
 * NewRail object, in a ListView below a title bar. The watch user id comes from the "watch_userid"
 * fragment argument, and that argument has to be present because onCreateView reads it on every
 * call. The view and adapter are built only once. Each time the fragment becomes visible, the
 * history is fetched again and the adapter, which reads the attentionList field directly, is told
 * to redraw.
 */
package com.elnolin.forwatch.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Attention;
import com.elnolin.forwatch.history.NewRail;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;

public class AttentionFragment extends LBSFragment {

    private View mView;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * One holder field is shared by all rows; getView points it at the current row's holder before
     * filling it.
     */
    private ViewHolder holder;
    private ArrayList<Attention> attentionList;
    private NewRail newRail;
    private String watchUserid;
    private ListView lvAttention;
    private BaseAdapter attentionAdapter;

    public AttentionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        this.inflater = inflater;
        // Read before the cached-view check, so a new argument changes watchUserid, but the shown
        // list keeps the old data until onVisible fetches again.
        watchUserid = getArguments().getString("watch_userid");
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_attention, null);
            initView();
            initData();
            showData();
        }
        return mView;
    }

    private void initView() {
        TitleBar mTitleBar = new TitleBar(getActivity(), (RelativeLayout) mView.findViewById(R.id.ll_title_root));
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("定位提醒");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
        lvAttention = (ListView) mView.findViewById(R.id.lv_attention);
    }

    private void initData() {
        // newRail is kept in a field because onVisible queries it again later.
        newRail = FWApplication.getApplication().getNewRail();
        attentionList = newRail.getAttentionHistory(watchUserid);
    }

    private void showData() {
        attentionAdapter = new AttentionAdapter();
        lvAttention.setAdapter(attentionAdapter);
    }


    @Override
    public void onVisible() {
        // Replaces the list reference. Because the adapter reads the field on every call, the
        // notify that follows shows the new data. This assumes initData has already run and set
        // newRail.
        attentionList = newRail.getAttentionHistory(watchUserid);
        attentionAdapter.notifyDataSetChanged();
        super.onVisible();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private final class ViewHolder {
        private TextView tvAttentionType;
        private TextView tvAttentionTime;
        private TextView tvAttentionInfo;
    }

    private class AttentionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null history counts as zero rows.
            return attentionList == null ? 0 : attentionList.size();
        }

        @Override
        public Object getItem(int position) {
            return attentionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.listitem_attention, null);
                holder.tvAttentionType = (TextView) convertView.findViewById(R.id.tv_attention_type);
                holder.tvAttentionTime = (TextView) convertView.findViewById(R.id.tv_attention_time);
                holder.tvAttentionInfo = (TextView) convertView.findViewById(R.id.tv_attention_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Type "1" is shown as an arrival, and any other type value is shown as a departure.
            if (attentionList.get(position).getType().equals("1")) {
                holder.tvAttentionType.setText("到达提醒");
                holder.tvAttentionInfo.setText(attentionList.get(position).getWatchName() + "到达"
                        + attentionList.get(position).getRailName());
            } else {
                holder.tvAttentionType.setText("离开提醒");
                holder.tvAttentionInfo.setText(attentionList.get(position).getWatchName() + "从"
                        + attentionList.get(position).getRailName() + "离开");
            }
            // The time cell joins the start and end times with " -- ", for example "08:00 --
            // 09:30".
            holder.tvAttentionTime.setText(attentionList.get(position).getStartTime()
                    + " -- " + attentionList.get(position).getEndTime());
            return convertView;
        }
    }
}
