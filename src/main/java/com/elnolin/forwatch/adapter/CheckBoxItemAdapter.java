/*
 * Shows a flat list of friends, each with an avatar, a display name and a checkbox image chosen
 * from a state map keyed by user id. The map is shared with the caller, so changing a state there
 * and calling notifyDataSetChanged redraws that friend's box.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class CheckBoxItemAdapter extends BaseAdapter {

	private List<ChatFriend> mFriends = null;
	private Context mContext = null;
	/**
	 * Maps each user id to a check state constant from AddGroupMemberActivity; the caller owns and
	 * updates it.
	 */
	private HashMap<Integer, Integer> mCheckBoxState = null;

	public CheckBoxItemAdapter(List<ChatFriend> friendInfos, Context cxt,
			HashMap<Integer, Integer> onCheckBoxState) {
		mFriends = friendInfos;
		mContext = cxt;
		mCheckBoxState = onCheckBoxState;
	}


	@Override
	public int getCount() {
		return mFriends.size();
	}

	@Override
	public Object getItem(int position) {
		return mFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatFriend friendInfo = mFriends.get(position);
		// Recycled rows are reused as they come, and every child view is looked up again on each
		// call because no holder is kept.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.address_book_item, null);
		}

		RoundImageView icon = (RoundImageView) convertView
				.findViewById(R.id.friend_icon);
		TextView nicname = (TextView) convertView.findViewById(R.id.nicname);
		ImageView check = (ImageView) convertView
				.findViewById(R.id.checkBox);
		check.setVisibility(View.VISIBLE);
		// Any other value means disabled. Every listed
		// friend's id must be in the map: a missing key gives null, and unboxing it throws.
		if (mCheckBoxState.get(friendInfo.getUserId()) == AddGroupMemberActivity.CHECK_BOX_CHECKED) {
			// The box bitmap is decoded from resources again on every bind.
			check.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.icon_box_checked));
		} else if (mCheckBoxState.get(friendInfo.getUserId()) == AddGroupMemberActivity.CHECK_BOX_EMPTY) {
			check.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.icon_box_empty));
		} else {
			check.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.icon_box_disable));
		}
		String name = friendInfo.getShowName();
		nicname.setText(name);
		// The avatar loads asynchronously through the shared image loader, using the head display
		// options.
		ImageLoader.getInstance().displayImage(friendInfo.getIconUrl(),
				icon,ImageOptions.getHeadOptions());
		return convertView;
	}

}
