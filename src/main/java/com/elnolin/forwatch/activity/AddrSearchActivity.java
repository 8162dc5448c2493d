/*
 * Searches the user's contacts, watch contacts and groups by pinyin or display name, and opens a
 * chat or a friend's detail page for the chosen row. onCreate merges the three lists from
 * ChatDbOperationManager into one sorted list. The inherited filterData hook narrows that list
 * into results. MyAddrAdapter and the click listener both read results by position, so results
 * must only be swapped together with notifyDataSetChanged.
 */
package com.elnolin.forwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.view.RoundImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddrSearchActivity extends CommonSearchActivity {
	/**
	 * Combined, pinyin-sorted copy of the three manager lists; built once in onCreate and only
	 * read afterwards.
	 */
	private List<ChatFriend> friends;
	/**
	 * Rows currently shown; starts empty, so the list shows nothing until filterData finds a
	 * match.
	 */
	private List<ChatFriend> results = new ArrayList<ChatFriend>();
	private MyAddrAdapter mAdapter;
	private Context cxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cxt = getApplicationContext();
		ChatDbOperationManager mgr = ChatDbOperationManager.getInstance();
		friends = new ArrayList<ChatFriend>();
		// Copied into a new list so that sorting here does not reorder the manager's own lists.
		friends.addAll(mgr.mChatAppFriends);
		friends.addAll(mgr.mChatWacthFriends);
		friends.addAll(mgr.mChatGroups);

		Collections.sort(friends, mgr.getPinyinComparator());
		mAdapter = new MyAddrAdapter();
		mResult.setAdapter(mAdapter);
		initEvent();
	}

	private void initEvent() {
		mResult.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexes results, which matches the adapter's rows because both read the same
				// list.
				ChatFriend info = results.get(position);
				if (info != null) {
					Intent intent;
					// A group id of 0 or more opens a chat; a negative id marks a single friend,
					// whose detail page opens instead, with send_msg set.
					if (info.getGrounpId() >= 0) {
						intent = new Intent(cxt, ChatActivity.class);
						intent.putExtra("user_id", info.getUserId());
						intent.putExtra("group_id", info.getGrounpId());
						startActivity(intent);
					} else {
						intent = new Intent(cxt, FriendDetailActivity.class);
						int userid = UserManager.instance().getIntUserid();
						intent.putExtra("user_id", userid);
						intent.putExtra("friend_id", info.getUserId());
						intent.putExtra("send_msg", true);
						startActivity(intent);
					}
					// The search page closes after any selection, so Back returns past it.
					finish();
				}
			}
		});
	}

	public class MyAddrAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatFriend friendInfo = results.get(position);

			// Rows are inflated only when there is no recycled view; a reused view keeps its old
			// icon until one of the branches below resets it.
			if (convertView == null)
				convertView = LayoutInflater.from(cxt).inflate(R.layout.address_book_item, null);
			RoundImageView icon = (RoundImageView) convertView.findViewById(R.id.friend_icon);
			TextView nicname = (TextView) convertView.findViewById(R.id.nicname);

			// 显示好友头像
			String iconUrl = friendInfo.getIconUrl();
			if (!TextUtils.isEmpty(iconUrl)) {
				ImageLoader.getInstance().displayImage(iconUrl, icon, ImageOptions.getHeadOptions());
			} else {
				// With no icon URL, user id 0 gets the default head, and a positive group id gets
				// the group head. Any other row also gets the default head.
				if (friendInfo.getUserId() == 0) {
					icon.setImageResource(R.drawable.default_head);
				} else if (friendInfo.getGrounpId() > 0) {
					icon.setImageResource(R.drawable.ic_default_group_head);
				} else {
					icon.setImageResource(R.drawable.default_head);
				}
			}

			String name = friendInfo.getShowName();
			nicname.setText(name);
			return convertView;
		}

	}

	@Override
	protected Object filterData(String filterStr) {
		Log.i("initFilterList", filterStr);
		List<ChatFriend> filterList = null;
		if (!TextUtils.isEmpty(filterStr)) {

			filterList = new ArrayList<ChatFriend>();
			filterList.clear();
			for (ChatFriend friend : friends) {
				String name = friend.getPinYin();
				// Pattern.quote makes the query literal, so "a.b" matches only that text and not
				// "axb"; with CASE_INSENSITIVE, "ZH" matches pinyin "zhangsan".
				Pattern mPattern = Pattern.compile(Pattern.quote(filterStr), Pattern.CASE_INSENSITIVE);
				Matcher matcher = mPattern.matcher(name);
				if (matcher.find()) {
					filterList.add(friend);
				} else {
					// The display name is checked only when the pinyin missed, so a friend
					// matching both is added once.
					name = friend.getShowName();
					mPattern = Pattern.compile(Pattern.quote(filterStr), Pattern.CASE_INSENSITIVE);
					matcher = mPattern.matcher(name);
					if (matcher.find()) {
						filterList.add(friend);
					}
				}

			}

			if (filterList.size() != 0) {
				results = filterList;
				mAdapter.notifyDataSetChanged();
			} else {
				filterList = null;
			}
		}
		return filterList;
	}
}
