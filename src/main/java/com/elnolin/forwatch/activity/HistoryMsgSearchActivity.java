/*
 * Searches the chat history for contacts whose pinyin or display name contains the typed text,
 * shows the matches in the inherited result list, and opens the chat for a tapped match. onCreate
 * takes the history list from ChatDbOperationManager and binds MyHistoryAdapter to mResult.
 * filterData, called with the search text, replaces the results list. The adapter and the click
 * listener both read that list, so a row position always points at the entry shown there. A tap
 * builds a ChatActivity intent from that entry's user and group ids and then closes this screen.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HistoryMsgSearchActivity extends CommonSearchActivity {

	private MyHistoryAdapter mAdapter;
	private List<ChatFriend> mMsgs;
	/**
	 * Starts empty, so the list shows no rows until a search finds at least one match.
	 */
	private List<ChatFriend> results = new ArrayList<ChatFriend>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps a reference to the manager's history list rather than a copy; filterData walks it
		// on every search.
		mMsgs = ChatDbOperationManager.getInstance().mHistoryMsgs;
		mAdapter = new MyHistoryAdapter();
        mResult.setAdapter(mAdapter);
        initEvent();

	}

	private void initEvent() {
		mResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes results, the same list the adapter draws, so the tapped row and
                // the opened chat agree.
                ChatFriend info = results.get(position);
                if (info != null) {
                    Intent intent = new Intent(HistoryMsgSearchActivity.this, ChatActivity.class);
                    intent.putExtra("user_id", info.getUserId());
                    intent.putExtra("group_id", info.getGrounpId());
                    startActivity(intent);
                    // finish() removes the search screen, so leaving the chat does not come back
                    // to these results.
                    finish();
                }
            }
        });
	}
	
	 /**
	  * Reads the outer results field on every call, so assigning a new list and calling
	  * notifyDataSetChanged is enough to redraw.
	  */
	 public class MyHistoryAdapter extends BaseAdapter {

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
	            // The id is just the row position, so ids change whenever a new search reorders
	            // the rows.
	            return position;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            HistoryViewHolder viewHolder;
	            ChatFriend fd = results.get(position);

	            // A recycled row already carries its HistoryViewHolder as its tag; only a new row
	            // is inflated and has its views looked up.
	            if (convertView == null) {
	                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.friend_msg_item, null);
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
	            String name = fd.getShowName();
	            viewHolder.tvNicname.setText(name);
	            String iconUrl = fd.getIconUrl();
	            // Avatar choice: a non-empty icon URL is loaded by ImageLoader. Otherwise user id
	            // 0 gets the default head, a positive group id gets the group head, and anything
	            // else gets the default head.
	            if (!TextUtils.isEmpty(iconUrl)) {
	                ImageLoader.getInstance().displayImage(iconUrl, viewHolder.tvIcon, ImageOptions.getHeadOptions());
	            } else {
	                if (fd.getUserId() == 0) {
	                    viewHolder.tvIcon.setImageResource(R.drawable.default_head);
	                }else if(fd.getGrounpId() > 0){
	            		viewHolder.tvIcon.setImageResource(R.drawable.ic_default_group_head);
	            	}else {
	            		viewHolder.tvIcon.setImageResource(R.drawable.default_head);
	            	}
	            }

	            viewHolder.tvTime.setText(fd.getLastChatTime());
	            // Group rows show no icon beside the name; single contacts show a phone or watch
	            // icon at the right end, chosen by device type.
	            if(fd.getGrounpId() > 0){
	            	viewHolder.tvNicname.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
	            }else {
	            	if (fd.getDeviceType() == ChatFriend.DEVICE_PHONE) {
		                viewHolder.tvNicname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_phone2, 0);
		            }else {
		            	viewHolder.tvNicname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_watch3, 0);
		            }
				}
	            
	            int msgCount = fd.getUnreadMsgCount();
	            // A zero unread count hides the badge; any other count is shown as its decimal
	            // text.
	            if(msgCount == 0){
	            	viewHolder.tvCount.setVisibility(View.GONE);
	            }else {
	            	viewHolder.tvCount.setVisibility(View.VISIBLE);
	                viewHolder.tvCount.setText(Integer.toString(msgCount));
				}

	            return convertView;
	        }
	    }

	    static class HistoryViewHolder {
	        public TextView tvNicname;
	        public TextView tvContent;
	        public TextView tvTime;
	        public RoundImageView tvIcon;
	        public TextView tvCount;
	    }

	@Override
	protected Object filterData(String filterStr) {
		List<ChatFriend> listData = null;
        List<ChatFriend> filterDateList = new ArrayList<ChatFriend>();
        if (TextUtils.isEmpty(filterStr)) {
            listData = null;
        } else {
            filterDateList.clear();
            for (ChatFriend chatMsg : mMsgs) {

                String name = chatMsg.getPinYin();
                Pattern firstLetterMatcher = Pattern.compile(Pattern.quote(filterStr), Pattern.CASE_INSENSITIVE);

                // Pinyin is tried first. When it is null or does not match, the display name is
                // tested, and an entry is added at most once.
                if(name != null && firstLetterMatcher.matcher(name).find()){
                	filterDateList.add(chatMsg);
                }else {
                	name = chatMsg.getShowName();
                	if(firstLetterMatcher.matcher(name).find()){
                		filterDateList.add(chatMsg);
                    }
				}
               
            }
        }

        // When nothing matches, results and the adapter keep the previous matches, so the old rows
        // stay on screen while null is returned.
        if(filterDateList.size() != 0){
        	results = filterDateList;
            mAdapter.notifyDataSetChanged();
            listData = filterDateList;
        }

        return listData;
	}

}
