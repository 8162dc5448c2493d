/*
 * Backs a two-level friend list in which group names come from an ordered list and each group's
 * friends are looked up in a map by that name. Rows are inflated only when no convertView is
 * offered, with no holder, so each bind looks up its views again. Every row view is tagged with a
 * click type and its positions, so a click handler can tell group rows from friend rows and find
 * the entry from the view alone.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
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
import com.elnolin.forwatch.view.RoundImageView;

import java.util.List;
import java.util.Map;

public class TreeAdapter extends BaseExpandableListAdapter {

	protected LayoutInflater mInflater;
	// 分组名称，即Map的Key
	protected List<String> mParentString;
	// 每个分组下的好友
	protected Map<String,List<ChatFriend>> map = null;
	protected Context cxt = null;

	public TreeAdapter(Map<String,List<ChatFriend>> mapparam, Context cxtpara,
			List<String> params) {
		map = mapparam;
		cxt = cxtpara;
		mParentString = params;
		mInflater = LayoutInflater.from(cxt);
	}

	@Override
	public int getGroupCount() {
		return mParentString.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		String key = mParentString.get(groupPosition);
		// Every name in mParentString must be a key in map; a missing key makes map.get return
		// null and size() throws.
		return map.get(key).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mParentString.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		String key = mParentString.get(groupPosition);
		return map.get(key).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so group 2 has id 2 and each child's id is its index inside its
		// own group.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friends_tree_parent, null);
		}

		// The arrow is set on every bind because a recycled group row may have been showing either
		// state.
		if (isExpanded) {
			((ImageView) convertView.findViewById(R.id.iv_arrow))
					.setImageResource(R.drawable.arrow_down);
		} else {
			((ImageView) convertView.findViewById(R.id.iv_arrow))
					.setImageResource(R.drawable.arrow_right);
		}

		TextView text = (TextView) convertView.findViewById(R.id.friendtree_parent_textview);
		text.setText(mParentString.get(groupPosition));
		
		// Click type 1 marks a group row and 0 marks a friend row (set in getChildView).
		// group_pos, plus child_pos for friends, locate the entry that was clicked.
		convertView.setTag(R.id.click_type,1);
		convertView.setTag(R.id.group_pos,groupPosition);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {
		// The friend is resolved before any inflation, so a bad group key fails here even for a
		// fresh row.
		ChatFriend friendInfo = map.get(mParentString.get(groupPosition)).get(childPosition);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.address_book_item, null);
		} 
			
		RoundImageView icon = (RoundImageView) convertView.findViewById(R.id.friend_icon);
		TextView nicname = (TextView) convertView.findViewById(R.id.nicname);
		String iconUrl = friendInfo.getIconUrl();
		if (!ZmStringUtil.isEmpty(iconUrl)) {
			ImageLoader.getInstance().displayImage(iconUrl, icon, ImageOptions.getHeadOptions());
		} else {
			// A null URI is still passed so a recycled icon view is rebound and does not show the
			// previous friend's picture.
			ImageLoader.getInstance().displayImage(null, icon, ImageOptions.getHeadOptions());
		}
		String name = friendInfo.getShowName();
		nicname.setText(name);

		convertView.setTag(R.id.click_type,0);
		convertView.setTag(R.id.group_pos,groupPosition);
		convertView.setTag(R.id.child_pos,childPosition);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
