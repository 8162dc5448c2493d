/*
 * Drives an expandable contact list whose group titles sit in an array parallel to a list of
 * friend lists. It also serves a pinned-header list view: it decides whether the floating header
 * is shown, hidden or pushed up, and it writes the group title into that header. A per-group click
 * status is kept in a sparse map that the list view sets and reads. Group and friend rows use
 * holders that inflate their layout once and then rebind on reuse.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.PinnedHeaderExpandableListView;

import java.util.List;

public class WatchContactsAdapter extends BaseExpandableListAdapter
        implements PinnedHeaderExpandableListView.HeaderAdapter {

    /**
     * Parallel to groupData: index i holds the friends of the group titled groupData[i], so both
     * must have the same length and order.
     */
    private List<List<ChatFriend>> groupOfFriendData;
    private String[] groupData;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Maps a group position to its click status; positions never set read back as 0.
     */
    private SparseIntArray groupStatusMap = new SparseIntArray();
    private PinnedHeaderExpandableListView listView;

    public WatchContactsAdapter(List<List<ChatFriend>> groupOfFriendData, String[] groupData,
            Context context, PinnedHeaderExpandableListView listView) {
        this.groupOfFriendData = groupOfFriendData;
        this.groupData = groupData;
        this.context = context;
        this.listView = listView;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupOfFriendData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child and group id is 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView != null) {
            holder = (ChildViewHolder) convertView.getTag();
        } else {
            holder = new ChildViewHolder(inflater);
        }

        // A child position past the group's list yields null instead of throwing an index error.
        if (childPosition >= groupOfFriendData.get(groupPosition).size())
            return null;
        ChatFriend friend = groupOfFriendData.get(groupPosition).get(childPosition);
        holder.setData(friend);
        return holder.getRootView();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        // A null outer list or a null group list counts as zero children. getGroupView calls
        // size() without this check, so it needs a non-null list for each group.
        if (groupOfFriendData != null) {
            List<ChatFriend> groupIdOfFriendDatas = groupOfFriendData.get(groupPosition);
            if (groupIdOfFriendDatas != null) {
                count = groupOfFriendData.get(groupPosition).size();
            }
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupData[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupData != null ? groupData.length : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView != null) {
            holder = (GroupViewHolder) convertView.getTag();
        } else {
            holder = new GroupViewHolder(inflater);
        }
        // The child count is passed along so the group row can show how many contacts it holds.
        holder.setData(groupData[groupPosition], isExpanded, groupOfFriendData.get(groupPosition)
                .size());
        return holder.getRootView();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        int groupPos = groupPosition;
        int childPos = childPosition;
        // childPosition -1 means the group row itself. With 3 children, child 2 is the last one
        // and returns PUSHED_UP, so the next header can slide this one away. An empty group gives
        // childCount - 1 = -1, so its own group row also returns PUSHED_UP, because that test runs
        // before the collapsed check. A negative group position always hides the header.
        if (groupPos >= 0) {
            final int childCount = getChildrenCount(groupPosition);
            if (childPos == childCount - 1)
                return PINNED_HEADER_PUSHED_UP;
            else if (childPos == -1 && !listView.isGroupExpanded(groupPos))
                return PINNED_HEADER_GONE;
            else
                return PINNED_HEADER_VISIBLE;
        } else {
            return PINNED_HEADER_GONE;
        }
    }

    @Override
    public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {
        // The header layout is expected to hold the same groupto text view as the group row. The
        // alpha argument is not used.
        String groupName = groupData[groupPosition];
        TextView groupNameText = (TextView) header.findViewById((R.id.groupto));
        groupNameText.setText(groupName);
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        // Negative positions are ignored, so the map only holds real group indexes.
        if (groupPosition >= 0) {
            groupStatusMap.put(groupPosition, status);
        }
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        // A negative position clears every stored status as a side effect before returning 0.
        if (groupPosition < 0) {
            groupStatusMap.clear();
            return 0;
        }
        // The indexOfKey check gives 0 for unset groups, the same result SparseIntArray.get
        // returns by default.
        if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }

    private class GroupViewHolder {
        private View rootView;
        private String groupData;
        private int count;
        private ImageView ivGroupIcon;
        private TextView tvGroupText;
        private TextView tViewcount;

        public GroupViewHolder(LayoutInflater inflater) {
            // Inflating with a null parent leaves the row without parent layout params until the
            // list view attaches it.
            rootView = inflater.inflate(R.layout.group, null);
            rootView.setTag(this);
            ivGroupIcon = (ImageView) rootView.findViewById(R.id.groupIcon);
            tvGroupText = (TextView) rootView.findViewById(R.id.groupto);
            tViewcount = (TextView) rootView.findViewById(R.id.tv_count);
        }

        public View getRootView() {
            return rootView;
        }

        public void setData(String data, boolean isExpanded, int count) {
            groupData = data;
            this.count = count;
            refreshView(isExpanded);
        }

        public void refreshView(boolean isExpanded) {
            ivGroupIcon.setImageResource(isExpanded ? R.drawable.arrow_down:R.drawable.arrow_right);
            tvGroupText.setText(groupData);
            // Appending to an empty string turns the count into text; an int passed to setText
            // would be read as a resource id.
            tViewcount.setText(count + "");
        }
    }

    private class ChildViewHolder {
        private View rootView;
        private ChatFriend friend;
        private ImageView ivHead;
        public TextView tvName;

        public ChildViewHolder(LayoutInflater inflater) {
            rootView = inflater.inflate(R.layout.address_book_item, null);
            rootView.setTag(this);
            ivHead = (ImageView) rootView.findViewById(R.id.friend_icon);
            tvName = (TextView) rootView.findViewById(R.id.nicname);
        }

        public View getRootView() {
            return rootView;
        }

        public void setData(ChatFriend data) {
            friend = data;
            refreshView();
        }

        private void refreshView() {
            // 显示图片
            if (!ZmStringUtil.isEmpty(friend.getIconUrl())) {
                ImageLoader.getInstance().displayImage(friend.getIconUrl(), ivHead,
                        ImageOptions.getHeadOptions());
            } else {
                // userId 0 is tested first, so a record with userId 0 and a positive group id
                // still gets the phone-contact icon.
                if (friend.getUserId() == 0) {// 手机联系人
                    ivHead.setImageResource(R.drawable.ic_phone_friend);
                } else {
                    if (friend.getGrounpId() > 0) {// 群组
                        ivHead.setImageResource(R.drawable.ic_default_group_head);
                    } else {// 朋友
                        ivHead.setImageResource(R.drawable.default_head);
                    }
                }

            }

            String account = String.valueOf(friend.getUserId());
            String name = friend.getShowName();
            tvName.setText(name);
        }

    }
}
