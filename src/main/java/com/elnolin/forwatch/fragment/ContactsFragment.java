/*
 * Shows the contact book of one watch: phone contacts, watch friends, groups and app friends, in a
 * pinned-header expandable list. The header has rows for adding contacts to the watch. The watch
 * id has to be set through setWatchUserid before onCreateView, because initView, initData and the
 * click handler all parse it. The lists come from WatchFriendManger for that watch, and a watch
 * the manager does not know yet is first added with an empty list. The view is built once and
 * reused. While it exists the fragment listens to socket packages, and when a phone-friend add for
 * this watch arrives while the fragment is visible, it asks for the watch's friend list again.
 */
package com.elnolin.forwatch.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.FriendDetailActivity;
import com.elnolin.forwatch.activity.GroupDetailActivity;
import com.elnolin.forwatch.activity.PhoneFriendActivity;
import com.elnolin.forwatch.activity.WatchAddContactActivity;
import com.elnolin.forwatch.activity.WatchAddMyContactActivity;
import com.elnolin.forwatch.adapter.WatchContactsAdapter;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.view.PinnedHeaderExpandableListView;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseFragment implements SocketMessageReceiverListener {
    private static final String TAG = "ContactsFragment";

    private PinnedHeaderExpandableListView list;
    private WatchContactsAdapter adapter;
    /**
     * Four titles; the title at index i names the list at index i of groupOfFriendData.
     */
    private String[] groupData = new String[4];
    private List<List<ChatFriend>> groupOfFriendData;
    private String mWatchUserid;
    private View mView;
    private LayoutInflater mInflater;
    private Context mContext;
    private View headView;
    /**
     * Starts true and follows onVisible and onInvisible. onReceive uses it so the list refresh
     * request is sent only while the page is shown.
     */
    private boolean isVisible = true;

    public ContactsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        if (mView == null) {
            mContext = getActivity();
            mView = inflater.inflate(R.layout.fragment_contacts, null);
            initView();
            initData();
        }

        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        SocketReceiverManager.getInstance().registerSocketListener(this);
        return mView;
    }

    private void initView() {
        headView = mInflater.inflate(R.layout.list_header_watch_contacts, null);
        ((TextView) headView.findViewById(R.id.tv_child_friend)).setText(WatchManager.instance().getNameByWatchUserid(mWatchUserid) + "的好友");
        headView.findViewById(R.id.ll_add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWatchAddContactActivity();
            }
        });
        headView.findViewById(R.id.ll_add_my_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWatchAddMyContactActivity();
            }
        });
        list = (PinnedHeaderExpandableListView) mView.findViewById(R.id.explistview);
        list.setChildDivider(getResources().getDrawable(R.drawable.divider_line));
        list.setDivider(getResources().getDrawable(R.drawable.divider_line));
        list.addHeaderView(headView, null, false);
        list.setOnChildClickListener(
                new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // The child index is checked against the group's current list size before
                        // reading, because the list belongs to the manager and can change at any
                        // time.
                        if (childPosition >= 0 && childPosition < groupOfFriendData.get(groupPosition).size()) {
                            ChatFriend info = groupOfFriendData.get(groupPosition).get(childPosition);
                            if (info != null) {
                                Log.i(TAG, groupPosition + "," + childPosition);
                                Intent intent = null;
                                // A group id above zero opens group details, with the watch as the
                                // user. Note this test is stricter than the >= 0 test in
                                // AddrFragment.
                                if (info.getGrounpId() > 0) {
                                    int watchid = Integer.parseInt(mWatchUserid);
                                    intent = new Intent(mContext, GroupDetailActivity.class);
                                    intent.putExtra("group_id", info.getGrounpId());
                                    intent.putExtra("user_id", watchid);
                                } else if (info.getUserId() == 0) {
                                    int watchid = Integer.parseInt(mWatchUserid);
                                    intent = new Intent(mContext, PhoneFriendActivity.class);
                                    intent.putExtra("watch_id", watchid);
                                    intent.putExtra("friend_name", info.getMarkName());
                                    intent.putExtra("friend_number", info.getPhoneNumber());
                                } else {
                                    // Any other entry opens friend details, with the watch id as
                                    // user_id.
                                    intent = new Intent(mContext, FriendDetailActivity.class);
                                    intent.putExtra("friend_id", info.getUserId());
                                    intent.putExtra("user_id", Integer.parseInt(mWatchUserid));
                                }
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        }
                        // Returns false so the click is left unconsumed.
                        return false;
                    }
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        // In the fragment lifecycle onCreateView runs before onStart, so adapter exists here, and
        // each start redraws from the shared lists to show changes made on other screens.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        SocketReceiverManager.getInstance().unregisterSocketListener(this);
        super.onDestroyView();
    }

    private void initData() {
        // Throws NumberFormatException if the watch id is not a number.
        int watchId = Integer.parseInt(mWatchUserid);
        WatchFriendManger data = WatchFriendManger.getInstance();
        groupOfFriendData = new ArrayList<List<ChatFriend>>();
        // Adds the watch with an empty list when the manager does not contain it yet, before the
        // four per-watch lists are read.
        if (!data.isContainWatch(watchId)) {
            data.addNewWatch(watchId, new ArrayList<ChatFriend>());
        }
        // Group order is phone, watch, group, app, matching the titles set below.
        groupOfFriendData.add(data.getWatchPhoneFriends(watchId));
        groupOfFriendData.add(data.getWatchWatchFriends(watchId));
        groupOfFriendData.add(data.getWatchGroups(watchId));
        groupOfFriendData.add(data.getWatchAppFriends(watchId));
        groupData[0] = "电话好友";
        groupData[1] = "手表好友";
        groupData[2] = "群组";
        groupData[3] = "手机好友";
        list.setHeaderView(mInflater.inflate(R.layout.group_head, list, false));
        adapter = new WatchContactsAdapter(groupOfFriendData, groupData, mContext, list);
        list.setAdapter(adapter);
        int groupCount = groupData.length;
        // Expands all four groups so every contact is shown right away.
        for (int i = 0; i < groupCount; i++) {
            list.expandGroup(i);
        }
    }

    private void startWatchAddContactActivity() {
        Intent intent = new Intent(mContext, WatchAddContactActivity.class);
        intent.putExtra("watch_userid", getWatchUserid());
        startActivity(intent);
    }

    private void startWatchAddMyContactActivity() {
        Intent intent = new Intent(mContext, WatchAddMyContactActivity.class);
        intent.putExtra("watch_userid", getWatchUserid());
        startActivity(intent);
    }

    public String getWatchUserid() {
        return mWatchUserid;
    }

    public void setWatchUserid(String mWatchUserid) {
        this.mWatchUserid = mWatchUserid;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        isVisible = true;
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        isVisible = false;
    }

    @Override
    public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
        switch (pkg.mTradeCode) {
            case 2010:
                // Redraws the list for this code whether or not the fragment is visible.
                adapter.notifyDataSetChanged();
                break;
            case 2032:
                // Packages that arrive while the fragment is hidden are dropped here, with no
                // request sent.
                if (isVisible) {
                    WatchChatNetBaseStruct.WatchAddPhoneFriendRecv recv = (WatchChatNetBaseStruct.WatchAddPhoneFriendRecv) pkg;
                    int watchId = Integer.parseInt(mWatchUserid);
                    // Acts only when the package's watch id matches the watch this fragment shows.
                    if (watchId == recv.watchId) {
                        int appUserId = UserManager.instance().getIntUserid();
                        // The locally stored address version for this watch is sent along with the
                        // app user id in the friend-list request.
                        int version = ChatDbOperationManager.getInstance().getUserAddressVersion(watchId);
                        SendPackageManager.sendGetWacthFriendListReqPackage(appUserId, watchId, version);
                    }
                }
                break;
        }
    }

}
