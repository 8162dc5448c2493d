/*
 * Draws the friend rows of a grouped list with the same three-state checkbox as the flat adapter,
 * using the group names, friend map, inflater and context that TreeAdapter holds. Only the child
 * row is drawn here. The check state map is shared with the caller, so its changes appear on the
 * next bind.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AddGroupMemberActivity;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.view.RoundImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckBoxTreeAdapter extends TreeAdapter {

	/**
	 * Maps user id to check state; shared with the caller and read on each child bind.
	 */
	private HashMap<Integer, Integer> mCheckBoxState = null;

	public CheckBoxTreeAdapter(Map<String, List<ChatFriend>> map, Context cxt,
			List<String> string, HashMap<Integer, Integer> onCheckBoxState) {
		super(map, cxt, string);
		mCheckBoxState = onCheckBoxState;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {


		// Takes the group name at groupPosition as the map key, then the friend at childPosition
		// in that group's list. If a group name is missing from the map, get returns null and this
		// call fails.
		ChatFriend friendInfo = map.get(mParentString.get(groupPosition)).get(
				childPosition);
		// A recycled row is reused as it is, and its child views are found again each time.
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.address_book_item, null);
		}

		RoundImageView icon = (RoundImageView) convertView
				.findViewById(R.id.friend_icon);
		TextView nicname = (TextView) convertView
				.findViewById(R.id.nicname);
		String iconUrl = friendInfo.getIconUrl();
		ImageLoader.getInstance().displayImage(iconUrl, icon,ImageOptions.getHeadOptions());
		String name = friendInfo.getShowName();
		nicname.setText(name);
		ImageView check = (ImageView) convertView
				.findViewById(R.id.checkBox);
		check.setVisibility(View.VISIBLE);
		// Same mapping as the flat list. A user id missing
		// from mCheckBoxState throws on unboxing.
		if (mCheckBoxState.get(friendInfo.getUserId()) == AddGroupMemberActivity.CHECK_BOX_CHECKED) {
			check.setImageBitmap(BitmapFactory.decodeResource(
					cxt.getResources(), R.drawable.icon_box_checked));
		} else if (mCheckBoxState.get(friendInfo.getUserId()) == AddGroupMemberActivity.CHECK_BOX_EMPTY) {
			check.setImageBitmap(BitmapFactory.decodeResource(
					cxt.getResources(), R.drawable.icon_box_empty));
		} else {
			check.setImageBitmap(BitmapFactory.decodeResource(
					cxt.getResources(), R.drawable.icon_box_disable));
		}
		return convertView;
	}
}
