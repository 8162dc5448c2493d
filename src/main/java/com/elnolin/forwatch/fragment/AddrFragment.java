/*
 * The address-book tab of the main screen. It lists the app user's watch friends, groups and phone
 * friends in a pinned-header expandable list, with a header of shortcut rows for search, adding a
 * friend, adding a group member and pending verifications. The view is inflated and filled only on
 * the first onCreateView and reused after that. The three lists are the ChatDbOperationManager
 * singleton's own lists, so a notifyDataSetChanged call is enough to show their changes. The
 * fragment is a socket listener from onCreateView to onDestroyView, and incoming packages either
 * refresh the list or update the verification badge in the header.
 */
package com.elnolin.forwatch.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.jauker.widget.BadgeView;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AddFriendActivity;
import com.elnolin.forwatch.activity.AddGroupMemberActivity;
import com.elnolin.forwatch.activity.AddrSearchActivity;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.FriendDetailActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.activity.VerificationActivity;
import com.elnolin.forwatch.adapter.WatchContactsAdapter;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.view.PinnedHeaderExpandableListView;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

public class AddrFragment extends BaseFragment implements SocketMessageReceiverListener {

    private PinnedHeaderExpandableListView list;
    private WatchContactsAdapter adapter;
    /**
     * Group titles; the title at index i belongs to the list at index i of groupOfFriendData, so
     * both must be filled in the same order.
     */
    private String[] groupData = new String[3];
    /**
     * Holds the manager's list objects themselves, so changes made to them through
     * ChatDbOperationManager show up here without rebuilding this structure.
     */
    private List<List<ChatFriend>> groupOfFriendData;
    /**
     * Root view cached for the life of the fragment instance, so initView and initData run once
     * even when the view is requested again.
     */
    private View mView;
    private LayoutInflater mInflater;
    private Context mContext;
    private View headView;
    /**
     * Badge on the header's verification row showing the number of pending verification messages,
     * capped in text at "99+".
     */
    private BadgeView mBadge;

    public AddrFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Refreshed on every call because initView and initData take the inflater from this field
        // rather than from a parameter.
        mInflater = inflater;
        if (mView == null) {
            mContext = getActivity();
            mView = inflater.inflate(R.layout.fragment_addr, null);
            initView();
            initData();
        }

        // A reused view may still be attached to the container of an earlier onCreateView.
        // Removing it first avoids the framework's "child already has a parent"
        // IllegalStateException when the view is added again.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        // Registered on each view creation and removed in onDestroyView, so packages are only
        // handled while a view exists.
        SocketReceiverManager.getInstance().registerSocketListener(this);
        return mView;
    }

    /**
     * Builds the header and wires all click handlers. It must run before initData, because
     * initData uses the list field set here.
     */
    private void initView() {
        headView = mInflater.inflate(R.layout.list_header_addr, null);
        mBadge = new BadgeView(mContext);
        mBadge.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        View view = headView.findViewById(R.id.tv_ver);
        mBadge.setTargetView(view);
        headView.findViewById(R.id.ll_constact_serach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddrSearchActivity();
            }
        });
        headView.findViewById(R.id.ll_new_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddFriendActivity();
            }
        });
        headView.findViewById(R.id.ll_gruop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddGroupMemberActivity();
            }
        });
        headView.findViewById(R.id.ll_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVerifcationActivity();
            }
        });
        list = (PinnedHeaderExpandableListView) mView.findViewById(R.id.explistview);
        list.setChildDivider(getResources().getDrawable(R.drawable.divider_line));
        list.setDivider(getResources().getDrawable(R.drawable.divider_line));
        // The header is added as a non-selectable row, so list clicks skip it and only its own row
        // listeners react.
        list.addHeaderView(headView, null, false);
        list.setOnChildClickListener(
                new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // The child index is checked against the current size of the group's
                        // shared list, because that list can change between the last redraw and
                        // the click.
                        if (childPosition >= 0 && childPosition < groupOfFriendData.get(groupPosition).size()) {
                            ChatFriend info = groupOfFriendData.get(groupPosition).get(childPosition);
                            if (info != null) {
                                // A non-negative group id marks a group entry and opens the chat
                                // screen for that group. Entries with a negative group id open the
                                // friend detail page instead.
                                if (info.getGrounpId() >= 0) {
                                    Intent intent = new Intent(mContext, ChatActivity.class);
                                    intent.putExtra("user_id", info.getUserId());
                                    intent.putExtra("group_id", info.getGrounpId());
                                    startActivity(intent);
                                } else {
                                    WatchFriendManger watchMgr = WatchFriendManger.getInstance();
                                    WatchInfo watchInfo = WatchManager.instance().getWatch(Integer.toString(info.getUserId()));
                                    if (watchMgr.getWatchFriends(info.getUserId()) != null && watchInfo != null) {
                                        Intent intent = new Intent(mContext, FriendDetailActivity.class);
                                        // The stored user id is a string and is parsed for the
                                        // intent extra; a non-numeric id throws
                                        // NumberFormatException here.
                                        int userid = Integer.parseInt(UserManager.instance().getUserid());
                                        intent.putExtra("user_id", userid);
                                        intent.putExtra("friend_id", info.getUserId());
                                        intent.putExtra("send_msg", true);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(mContext, FriendDetailActivity.class);
                                        int userid = Integer.parseInt(UserManager.instance().getUserid());
                                        intent.putExtra("user_id", userid);
                                        intent.putExtra("friend_id", info.getUserId());
                                        intent.putExtra("send_msg", true);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                        // Returning false leaves the click unconsumed, so the list's default
                        // child-click handling still runs.
                        return false;
                    }
                }
        );
    }

    /**
     * Wires the list to the manager's three lists and expands every group, so all contacts are
     * visible without tapping a group header.
     */
    private void initData() {
        ChatDbOperationManager data = ChatDbOperationManager.getInstance();
        groupOfFriendData = new ArrayList<List<ChatFriend>>();
        groupOfFriendData.add(data.mChatWacthFriends);
        groupOfFriendData.add(data.mChatGroups);
        groupOfFriendData.add(data.mChatAppFriends);
        groupData[0] = "手表好友";
        groupData[1] = "群组";
        groupData[2] = "手机好友";
        // Inflated with the list as parent but not attached, so the pinned header gets layout
        // params from the list without being added as a row.
        list.setHeaderView(mInflater.inflate(R.layout.group_head, list, false));
        adapter = new WatchContactsAdapter(groupOfFriendData, groupData, mContext, list);
        list.setAdapter(adapter);
        // The loop length comes from the title array, so it expands exactly the three groups that
        // were added above.
        int groupCount = groupData.length;
        for (int i = 0; i < groupCount; i++) {
            list.expandGroup(i);
        }
    }

    @Override
    protected void onVisible() {
        // adapter is null until initData has run, so this guard keeps an early visibility callback
        // from failing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateVerMsgCount();
        super.onVisible();
    }

    @Override
    protected void onFirstVisible() {
        updateVerMsgCount();
        super.onFirstVisible();
    }

    /**
     * Reads the pending verification count for the logged-in user. For example, 150 shows as
     * "99+", while 42 is passed on unchanged as the badge count.
     */
    private void updateVerMsgCount() {
        int appUserId = UserManager.instance().getIntUserid();
        int count = ChatDbOperationManager.getInstance().getVerifivationMsgCountById(appUserId);
        if (count > 99) {
            mBadge.setText("99+");
        } else {
            mBadge.setBadgeCount(count);
        }
    }


    @Override
    public void onDestroyView() {
        SocketReceiverManager.getInstance().unregisterSocketListener(this);
        super.onDestroyView();
    }

    /**
     * Dispatches on the package's trade code. Codes not listed here are ignored.
     */
    @Override
    public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
        switch (pkg.mTradeCode) {
            case 2014:
                WatchChatNetBaseStruct.GetFriendsRecv msg = (WatchChatNetBaseStruct.GetFriendsRecv) pkg;
                // The list is redrawn only when the result is non-zero and the main screen is the
                // foreground activity.
                if (msg.result != 0) {
                    if (AppManager.instance().currentActivity() instanceof MainActivity) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 2017:
                WatchChatNetBaseStruct.WatchAddFriendConfirmReq r = (WatchChatNetBaseStruct.WatchAddFriendConfirmReq) pkg;
                // For a non-empty batch, the header badge is refreshed first, then the host's
                // unread count and its badge. The host is cast to MainActivity, so this fragment
                // has to be hosted by it.
                if (r.vers.size() > 0) {
                    updateVerMsgCount();
                    MainActivity cur = (MainActivity) getActivity();
                    cur.updateUnReadMsgCount();
                    cur.initBadgeView();
                }
                break;
            case 2048:
                WatchChatNetBaseStruct.AppAddFriendConfirmReq req = (WatchChatNetBaseStruct.AppAddFriendConfirmReq) pkg;
                // Unlike the 2017 case, this one looks up the foreground activity and only updates
                // the unread count when that activity is the main screen.
                if (req.vers.size() > 0) {
                    updateVerMsgCount();
                    Activity cur = AppManager.instance().currentActivity();
                    if (cur != null && cur instanceof MainActivity) {
                        MainActivity main = (MainActivity) cur;
                        main.updateUnReadMsgCount();
                    }
                }
                break;
        }
    }

    private void startAddrSearchActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, AddrSearchActivity.class);
        startActivity(intent);
    }

    private void startAddFriendActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, AddFriendActivity.class);
        startActivity(intent);
    }

    private void startAddGroupMemberActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, AddGroupMemberActivity.class);
        // -1 is passed as the group id, so the target screen is opened without an existing group.
        intent.putExtra("group_id", -1);
        startActivity(intent);
    }

    private void startVerifcationActivity() {
        startActivity(new Intent(mContext, VerificationActivity.class));
    }
}
