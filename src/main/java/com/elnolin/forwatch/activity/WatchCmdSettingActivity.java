/*
 * Shows three on/off settings for watch commands in a list, each read from and written back
 * through WatchCmdKeeper. initData builds one DataHolder per setting, holding its label, its
 * current value and an OnSaveListener that calls the matching WatchCmdKeeper put method. When a
 * row's toggle changes, the adapter updates that DataHolder and calls save, which forwards the new
 * value to its listener. initView adds the header view before initData sets the adapter.
 */
package com.elnolin.forwatch.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.leaking.slideswitch.ToggleButton;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.keeper.WatchCmdKeeper;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 指令设置页面
 */
public class WatchCmdSettingActivity extends AppBaseActivity
{
    private static final String TAG = WatchCmdSettingActivity.class.getName();
    private ListView mListView;
    private PartAdapter mAdapter;
    /**
     * One entry per settings row, in display order; the adapter reads it by position.
     */
    private List<DataHolder> mItemTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // initView must come first, because initData sets the adapter on mListView.
        initView();
        initData();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_watch_cmd_settings;
    }

    private void initView()
    {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("设置");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        View headerView = getLayoutInflater().inflate(R.layout.list_header_watch_cmd, null);
        mListView = (ListView) findViewById(R.id.lv_account_settings);
        // The header is added before any adapter is set and is passed as not selectable, so taps
        // on it are ignored.
        mListView.addHeaderView(headerView, null, false);

    }

    private void initData()
    {
        mItemTexts = new ArrayList<WatchCmdSettingActivity.DataHolder>();
        // Each row starts from the value stored in WatchCmdKeeper, and its listener writes back
        // through the matching put method, so a toggle is saved as soon as it changes.
        DataHolder dataHolder = new DataHolder("应用权限", WatchCmdKeeper.getAppSwitch(this), new OnSaveListener()
        {

            @Override
            public void onSave(boolean open)
            {
                WatchCmdKeeper.putAppSwitch(WatchCmdSettingActivity.this, open);
            }
        });
        mItemTexts.add(dataHolder);

        DataHolder dataHolder1 = new DataHolder("课程表", WatchCmdKeeper.getCourseForbidden(this), new OnSaveListener()
        {

            @Override
            public void onSave(boolean open)
            {
                WatchCmdKeeper.putCourseForbidden(WatchCmdSettingActivity.this, open);
            }
        });
        mItemTexts.add(dataHolder1);

        DataHolder dataHolder2 = new DataHolder("通讯录防火墙", WatchCmdKeeper.getContactFirewall(this), new OnSaveListener()
        {

            @Override
            public void onSave(boolean open)
            {
                WatchCmdKeeper.putContactFirewall(WatchCmdSettingActivity.this, open);
            }
        });
        mItemTexts.add(dataHolder2);
        mAdapter = new PartAdapter();
        mListView.setAdapter(mAdapter);
    }

    private class PartAdapter extends BaseAdapter
    {

        public PartAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return mItemTexts == null ? 0 : mItemTexts.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mItemTexts.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(WatchCmdSettingActivity.this).inflate(
                        R.layout.listitem_watch_cmd_setting, null);
                holder = new ViewHolder();
                holder.divider = convertView.findViewById(R.id.divider);
                holder.divider2 = convertView.findViewById(R.id.divider2);
                holder.name = (TextView) convertView.findViewById(R.id.itemtext);
                holder.slide = (ToggleButton) convertView.findViewById(R.id.btn_slide);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            boolean show = false;
            if (show)
            {
                holder.divider.setVisibility(View.VISIBLE);
                holder.divider2.setVisibility(View.GONE);
            }
            else
            {
                holder.divider.setVisibility(View.GONE);
                holder.divider2.setVisibility(View.GONE);
            }

            DataHolder item = mItemTexts.get(position);
            final int pos = position;
            holder.name.setText(item.text);
            // The state is set without firing the listener, so binding or recycling a row does not
            // save a value the user never changed.
            holder.slide.setToggleWithoutListener(item.open);
            // A new listener capturing pos is attached on every getView call, so a recycled toggle
            // writes to the item it currently shows.
            holder.slide.setOnToggleChanged(new ToggleButton.OnToggleChanged()
            {

                @Override
                public void onToggle(boolean on)
                {
                    mItemTexts.get(pos).open = on;
                    mItemTexts.get(pos).save();
                }
            });
            return convertView;
        }

    }

    private final class ViewHolder
    {
        private TextView name;
        public ToggleButton slide;

        private View divider;

        private View divider2;

    }

    /**
     * Row model holding a label, the current switch state and the listener that stores it.
     */
    private final class DataHolder
    {
        private String text;
        private boolean open;
        private OnSaveListener listener;

        public DataHolder(String text, boolean open, OnSaveListener listener)
        {
            super();
            this.text = text;
            this.open = open;
            this.listener = listener;

        }

        /**
         * Passes the current open value to the listener; with no listener, the change stays only
         * in memory.
         */
        public void save()
        {
            if (listener != null)
            {
                listener.onSave(open);
            }
        }
    }

    /**
     * Storage callback for one setting, called with the toggle's new state.
     */
    public interface OnSaveListener
    {
        public void onSave(boolean open);
    }
}
