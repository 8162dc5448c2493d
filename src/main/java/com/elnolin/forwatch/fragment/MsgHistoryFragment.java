/*
 * Shows the recent conversations under a search header and keeps them current. The adapter reads
 * ChatDbOperationManager's own history list, so refresh only asks the manager to rebuild it and
 * then redraws. refresh runs when BaseFragment reports the page shown, and when the socket reports
 * a sign-in reply or a new message; an address-book change only redraws. The view is inflated once
 * and handed back on later onCreateView calls, registering the socket listener each time and
 * removing it in onDestroyView. A row tap opens ChatActivity and the header opens message search.
 */
package com.elnolin.forwatch.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.HistoryMsgSearchActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.view.RoundImageView;

import java.util.List;

/**
 * 最近会话: the conversations of ChatDbOperationManager.mHistoryMsgs, newest first, each with its
 * name, head, last message, time and unread count. The list is read again from the chat database
 * when the page shows and when messages arrive.
 */
public class MsgHistoryFragment extends BaseFragment implements SocketMessageReceiverListener {

    private ListView list;
    private MsgHistoryAdapter adapter;
    /**
     * The manager's list object taken in initData, not a copy, so the adapter always sees its
     * current contents.
     */
    private List<ChatFriend> mMsgs;
    /**
     * Kept when the view is destroyed, so the same hierarchy, with its header and adapter, is
     * returned again.
     */
    private View mView;
    /**
     * Replaced on every onCreateView call; the header and rows are inflated with it.
     */
    private LayoutInflater mInflater;
    private Context mContext;
    private View headView;

    public MsgHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // As in AddrFragment, the view is built once and reused on later calls.
        if (mView == null) {
            // The activity at first creation, kept for starting activities later.
            mContext = getActivity();
            mView = inflater.inflate(R.layout.msg_history, null);
            initView();
            initData();
        }

        // A reused view can still sit in the container of an earlier call; a view can have only
        // one parent, so attaching it again would throw IllegalStateException.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        // Balanced by the unregister call in onDestroyView.
        SocketReceiverManager.getInstance().registerSocketListener(this);
        return mView;
    }

    private void initView() {
        headView = mInflater.inflate(R.layout.list_header_search, null);
        headView.findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startHistoryMsgSearchActivity();
            }
        });
        list = (ListView) mView.findViewById(R.id.msg_history_detail);
        // The header is not selectable, so tapping it fires only its own search click, never
        // onItemClick.
        list.addHeaderView(headView, null, false);
        list.setEmptyView(mView.findViewById(R.id.empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the header row.
                int index = position - list.getHeaderViewsCount();
                // E.g. with one header, position 0 gives -1 and is ignored, while position 3 opens
                // mMsgs.get(2).
                if (index >= 0 && index < mMsgs.size()) {
                    startChatActivity(mMsgs.get(index));
                }
            }
        });
    }

    /**
     * Shows the manager's own list object, which resetHistoryList fills and sorts in place.
     */
    private void initData() {
        mMsgs = ChatDbOperationManager.getInstance().mHistoryMsgs;
        adapter = new MsgHistoryAdapter();
        list.setAdapter(adapter);
    }

    /**
     * Reads the conversations and unread counts again from the database, then updates the list
     * and the unread badge of the talk tab.
     */
    private void refresh() {
        // The rebuild must finish before the redraw, or getCount and getView would still see the
        // old contents.
        ChatDbOperationManager.getInstance().resetHistoryList();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // instanceof is false for null, so a detached fragment skips the badge update instead of
        // crashing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateUnReadMsgCount();
        }
    }

    @Override
    protected void onFirstVisible() {
        // The first display also loads from the database, because initData only takes the list as
        // it stands.
        refresh();
        super.onFirstVisible();
    }

    @Override
    protected void onVisible() {
        refresh();
        super.onVisible();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView, so each view lifetime leaves the manager
        // with at most this one registration.
        SocketReceiverManager.getInstance().unregisterSocketListener(this);
        super.onDestroyView();
    }

    @Override
    public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
        switch (pkg.mTradeCode) {
            case 2002: // sign-in reply, carrying the offline messages
            case 2005: // a new message
                refresh();
                break;
            // Only names and heads change here, not the order or counts, so a redraw is enough
            // without a rebuild.
            case 2014: // the address book changed: names and heads
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Opens the chat with the same extras as the address book. A private chat whose peer is not in
     * the address book is handed over whole, as FriendDetailActivity does.
     */
    private void startChatActivity(ChatFriend info) {
        Intent intent = new Intent(mContext, ChatActivity.class);
        if (info.getGrounpId() <= 0
                && ChatDbOperationManager.getInstance().getPhoneFriend(info.getUserId()) == null) {
            intent.putExtra("friend", info);
        } else {
            intent.putExtra("user_id", info.getUserId());
            intent.putExtra("group_id", info.getGrounpId());
        }
        startActivity(intent);
    }

    private void startHistoryMsgSearchActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, HistoryMsgSearchActivity.class);
        startActivity(intent);
    }

    public class MsgHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMsgs.size();
        }

        @Override
        public Object getItem(int position) {
            return mMsgs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder viewHolder;
            ChatFriend fd = mMsgs.get(position);

            if (convertView == null) {
                // There is one row layout, so any recycled convertView already carries a
                // HistoryViewHolder.
                convertView = mInflater.inflate(R.layout.friend_msg_item, null);
                viewHolder = new HistoryViewHolder();
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_msg);
                viewHolder.tvNicname = (TextView) convertView.findViewById(R.id.tv_nicname);
                viewHolder.tvIcon = (RoundImageView) convertView.findViewById(R.id.friend_icon);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_msg_time);
                viewHolder.tvCount = (TextView) convertView.findViewById(R.id.tv_msg_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HistoryViewHolder) convertView.getTag();
            }

            viewHolder.tvContent.setText(fd.getLastMsg());
            viewHolder.tvNicname.setText(fd.getShowName());
            // Every case sets an image, so a recycled row does not keep the previous head.
            String iconUrl = fd.getIconUrl();
            if (!TextUtils.isEmpty(iconUrl)) {
                ImageLoader.getInstance().displayImage(iconUrl, viewHolder.tvIcon, ImageOptions.getHeadOptions());
            } else if (fd.getGrounpId() > 0) {
                viewHolder.tvIcon.setImageResource(R.drawable.ic_default_group_head);
            } else {
                viewHolder.tvIcon.setImageResource(R.drawable.default_head);
            }

            viewHolder.tvTime.setText(fd.getLastChatTime());
            // Group rows clear the drawable explicitly, so a recycled private row's phone or watch
            // icon does not stay.
            if (fd.getGrounpId() > 0) {
                viewHolder.tvNicname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else if (fd.getDeviceType() == ChatFriend.DEVICE_PHONE) {
                viewHolder.tvNicname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_phone2, 0);
            } else {
                viewHolder.tvNicname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_watch3, 0);
            }

            // As on the talk tab, more than 99 shows "99+".
            int msgCount = fd.getUnreadMsgCount();
            // A zero count hides the badge; e.g. 5 shows "5", 99 shows "99" and 100 shows "99+".
            if (msgCount == 0) {
                viewHolder.tvCount.setVisibility(View.GONE);
            } else {
                viewHolder.tvCount.setVisibility(View.VISIBLE);
                viewHolder.tvCount.setText(msgCount > 99 ? "99+" : Integer.toString(msgCount));
            }
            return convertView;
        }
    }

    /**
     * Static, so holders keep no reference to the fragment; one is attached to each row view
     * through setTag.
     */
    static class HistoryViewHolder {
        public TextView tvNicname;
        public TextView tvContent;
        public TextView tvTime;
        public RoundImageView tvIcon;
        public TextView tvCount;
    }
}
