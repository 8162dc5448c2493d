/*
 * Lists the chat contacts that can be added as friends of one watch, split into a watch-friends
 * group and a phone-friends group, and sends add-friend requests for them. onCreate gets the watch
 * user id from the intent or saved state. It builds the groups from ChatDbOperationManager's
 * cached friend lists, marks members already among the watch's contacts, and binds everything to a
 * pinned-header expandable list. Tapping a member's add button opens a popup for a verification
 * message; confirming sends a control package and remembers the target in mCurUserid. When the
 * matching socket reply succeeds, that member is set to awaiting verification and its visible row
 * is redrawn.
 */
package com.elnolin.forwatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.talk.WatchFriends;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.ByteLimitWatcher;
import com.elnolin.forwatch.view.PinnedHeaderExpandableListView;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WatchAddMyContactActivity extends AppBaseActivity implements
		SocketMessageReceiverListener {
	private static final String TAG = "WatchAddMyContactActivity";
	/**
	 * Maps each child row holder to the user id of the member it shows now. The list reuses
	 * holders and put replaces the value for an existing key, so each holder keeps only its latest
	 * member; updateListView searches this map to find the on-screen row.
	 */
	private Map<ChildViewHolder,Integer> mChildViewHolders = new HashMap<ChildViewHolder,Integer>();
	private View headView;
	private MyAdapter adapter;
	private PinnedHeaderExpandableListView listView;
	private List<GroupItem> groupOfFriendData;
	private PopupWindow addContactDialog;
	private View popView;
	/**
	 * Id of the watch whose contacts are edited. It stays 0 when neither the intent nor the saved
	 * state gives a non-empty value, and a non-numeric string makes Integer.valueOf throw.
	 */
	private int mWatchUserid;
	/**
	 * Target of the last add request, set in addContact and read when the reply arrives, so only
	 * one pending request is tracked at a time.
	 */
	private Integer mCurUserid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is read before the intent, so an intent extra wins when both are present.
		initData(savedInstanceState);
		Intent intent = getIntent();
		if(intent != null){
			String watchUserid = intent.getStringExtra("watch_userid");
			if(!ZmStringUtil.isEmpty(watchUserid)){
				mWatchUserid = Integer.valueOf(watchUserid);
			}
		}
		// initView must come first because initData() uses listView and expects the header view
		// already added.
		initView();
		initData();
		// Paired with the unregister call in onDestroy.
		SocketReceiverManager.getInstance().registerSocketListener(this);
	}
	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG,"onRestoreInstanceState():watch_userid=" + mWatchUserid);
		// Runs after onCreate, so it only refreshes the field; the list already built is not
		// rebuilt.
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}


	private void initData(Bundle savedInstanceState){
		if(savedInstanceState != null){
			String watchUserid = savedInstanceState.getString("watch_userid");
			if(!ZmStringUtil.isEmpty(watchUserid)){
				mWatchUserid = Integer.valueOf(watchUserid);
			}
		}

		Log.i(TAG,"initData():watch_userid=" + mWatchUserid);

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG,"onSaveInstanceState():watch_userid=" + mWatchUserid);
		// Saved as a string because initData reads it back with getString and parses it.
		outState.putString("watch_userid", String.valueOf(mWatchUserid));
		super.onSaveInstanceState(outState);
	}

  @Override
  protected int getLayoutId() {
    return R.layout.activity_watch_add_my_contact;
  }

	private void initView() {
	    TitleBar mTitleBar = getTitleBar();
      mTitleBar.setTitleBarBackground(R.color.titlebg);
      mTitleBar.setLogo(R.drawable.btn_back);
      mTitleBar.setLogoBackground(R.drawable.btn_common);
	    mTitleBar.setTitleText("添加联系人");
	    mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

	    // header view
	    headView = LayoutInflater.from(this).inflate(R.layout.list_header_search, null);
	    // The search screen gets the watch id as an int extra under "user_id".
	    headView.findViewById(R.id.tv_search).setOnClickListener(
          new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              Log.i(TAG,"进入搜索页面");
              Intent intent = new Intent(WatchAddMyContactActivity.this,AddFriendActivity.class);
              intent.putExtra("user_id", mWatchUserid);
              startActivity(intent);
            }
          });

		listView = (PinnedHeaderExpandableListView) findViewById(R.id.explistview);
		// Added as non-selectable, and before initData sets the adapter.
		listView.addHeaderView(headView, null, false);
		listView.setDivider(getResources().getDrawable(R.drawable.divider_line));
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Log.i(TAG, groupPosition + "," + childPosition);
				// Returning false leaves the click unconsumed; this handler only logs.
				return false;
			}
		});
	}

	private void initData() {
		// Falls back to an empty list so the adapter never reads a null list.
		groupOfFriendData = getSignTalkContacts();
		if(groupOfFriendData == null){
			groupOfFriendData = new ArrayList<GroupItem>();
		}
		View group_head = getLayoutInflater().inflate(R.layout.group_head, listView, false);
		listView.setHeaderView(group_head);
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		// expand all Groups
		int groupCount = groupOfFriendData.size();
		// Every group starts expanded so all members are visible at once.
		for (int i = 0; i < groupCount; i++) {
			listView.expandGroup(i);
		}
	}

  @Override
  protected void onDestroy() {
    SocketReceiverManager.getInstance().unregisterSocketListener(this);
    super.onDestroy();
  }

	/**
	 * Merges the watch's watch-side and app-side friends from WatchFriendManger; returns an empty
	 * list, never null, when no record exists.
	 */
	private List<ChatFriend> getWatchContacts(int userId) {
		List<ChatFriend> data = new ArrayList<ChatFriend>();
		WatchFriends wf = WatchFriendManger.getInstance().getWatchFriends(userId);
		if(wf != null){
			if(wf.getWatchFriends() != null){
				data.addAll(wf.getWatchFriends());
			}
			
			if(wf.getAppFriends() != null){
				data.addAll(wf.getAppFriends());
			}
		}
		return data;
	}

	/**
	 * 获取除当前手表外的聊天联系人
	 */
	private List<GroupItem> getTalkContactsWithoutCurrentWatch(final int watchUserid) {
		GroupItem group = null;
		List<GroupItem> contacts = new ArrayList<GroupItem>();
	
		// 初始化第一个栏目(手表好友)
		group = new GroupItem();
		group.groupName = "手表好友";
		group.groupMembers = new ArrayList<Member>();
		Member m = null;
		Iterator<ChatFriend> iterator = ChatDbOperationManager.getInstance().mChatWacthFriends
				.iterator();
		ChatFriend f = null;
		// Skips the current watch (compared with the field mWatchUserid) so it never appears in
		// its own list; every other watch friend starts as a STRANGER member.
		while (iterator.hasNext()) {
			f = iterator.next();
			if (f.getUserId() == mWatchUserid) {
				continue;
			}
			m = new Member(f,false);
			group.groupMembers.add(m);
		}
		contacts.add(group);
	
		// 初始化第二个栏目(手机好友)
		group = new GroupItem();
		group.groupName = "手机好友";
		group.groupMembers = new ArrayList<Member>();
		iterator = ChatDbOperationManager.getInstance().mChatAppFriends
				.iterator();
		// Phone friends are copied without filtering, all as STRANGER.
		while (iterator.hasNext()) {
			f = iterator.next();
			m = new Member(f,false);
			group.groupMembers.add(m);
		}
		contacts.add(group);
		return contacts;
	}
	
	private List<GroupItem> getSignTalkContacts(){
		//step1.获取除当前手表外的聊天联系人
		List<GroupItem> talkContacts = getTalkContactsWithoutCurrentWatch(mWatchUserid);
		if(talkContacts == null){
			return null;
		}
		
		//step2.获取当前手表的联系人
		List<ChatFriend> watchContacts = getWatchContacts(mWatchUserid);
		if(watchContacts == null){
			return null;
		}
		
		//step3.遍历设置某手表联系人是否已经为当前手表好友
		for(GroupItem g : talkContacts){
			List<Member> groupMembers = g.groupMembers;
			for(Member m : groupMembers){
				if(watchContacts != null){
					for(ChatFriend wf : watchContacts){
						if(m.friend.getUserId() == wf.getUserId()){
							//已经为好友
							m.state = State.FRIEND;
							break;
						}
					}
				}
			}
		}
		return talkContacts;
	}
	
	private void initAddContactDialog(final int userId) {
		final EditText edit;

		popView = getLayoutInflater().inflate(R.layout.dialog_add_contact,
				null);
		// A new full-screen, focusable popup is built on every show.
		addContactDialog = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		addContactDialog.setOutsideTouchable(false);
		popView.setFocusableInTouchMode(true);
		// valitate and edit refer to the same EditText; the confirm handler reads valitate.
		final EditText valitate = (EditText) popView.findViewById(R.id.valitate);
		edit = (EditText) popView.findViewById(R.id.valitate);
		// Caps the verification text with ByteLimitWatcher at a limit of 64.
		edit.addTextChangedListener(new ByteLimitWatcher(edit, null, 64));

		// 获取当前手表名称作为验证信息的默认值
		String name = null;
		// The default verification text is "我是" plus the trimmed nickname of the watch found in
		// the cached watch friends.
		for (ChatFriend ownfd : ChatDbOperationManager
				.getInstance().mChatWacthFriends) {
			if (ownfd.getUserId() == mWatchUserid) {
				name = ownfd.getNicName().trim();
				break;
			}
		}
		edit.setText("我是" + name);

		popView.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideAddContactDialog();
					}
				});
		popView.findViewById(R.id.btn_confirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The popup is dismissed before the request is sent, and the text is read
						// after dismissal from the same view.
						hideAddContactDialog();
						String verify = valitate.getText().toString();
						addContact(userId, verify);
					}
				});
	}

	private void showAddContactDialog(final int userId) {
		initAddContactDialog(userId);
		if (addContactDialog != null && !addContactDialog.isShowing()) {
			// Centered over the whole window through the decor view.
			addContactDialog.showAtLocation(getWindow().getDecorView(),
					Gravity.CENTER, 0, 0);
			addContactDialog.setFocusable(true);
		}
	}

	private void hideAddContactDialog() {
		if (addContactDialog != null && addContactDialog.isShowing()) {
			addContactDialog.setFocusable(false);
			addContactDialog.dismiss();
		}
	}

	/**
	 * Looks up the watch and the chosen contact with getPhoneFriend, takes the first pinyin
	 * spelling of each nickname, and sends them with the app user id, watch id, target id, two
	 * empty strings and the verification text.
	 */
	protected void addContact(int userId, String verify) {
		mCurUserid = userId;
		
		/*
		 * step1.获取选中手表及其联系人的首字母
		 */
		//获取选中手表的信息
		ChatFriend watchFd = ChatDbOperationManager.getInstance().getPhoneFriend(mWatchUserid);
		//获取手表名称的第一个拼音缩写
		String watchPinYin = ChangeToPinYinUtil.getFristSpelling(watchFd.getNicName());
		
		//获取选中联系人的信息
		ChatFriend fd = ChatDbOperationManager.getInstance().getPhoneFriend(userId);
		//获取联系人名称的第一个拼音缩写
		String friendPinYin = ChangeToPinYinUtil.getFristSpelling(fd.getNicName());
		
		//获取当前用户号
		int appuserId = UserManager.instance().getIntUserid();
		
		//step2.发送添加好友请求
		if (SendPackageManager.sendControlWacthAddAppFriendPackage(appuserId, mWatchUserid, userId, "", "", verify, watchPinYin, friendPinYin)) {
			// The progress dialog appears only when the send reports success; onReceive hides it.
			showProgressDialog();
		}
	}

	/**
	 * The model member is updated first so rows rebuilt later by getChildView show the new state;
	 * only the one visible holder mapped to mCurUserid is redrawn at once.
	 */
	private void updateListView(State state) {
		Member m = getMember(mCurUserid);
		m.state = state;
		Set<Map.Entry<ChildViewHolder, Integer>> entrySet = mChildViewHolders.entrySet();
		for(Map.Entry<ChildViewHolder, Integer> e : entrySet){
			if(e.getValue().equals(mCurUserid)){
				ChildViewHolder holder = e.getKey();
				holder.refreshView();
				break;
			}
		}
	}

	/**
	 * Returns the first member with this id, searching the watch-friends group before the
	 * phone-friends group, or null when none matches.
	 */
	private Member getMember(Integer userid) {
		for (GroupItem g : groupOfFriendData) {
			for (Member m : g.groupMembers) {
				// userid is unboxed here, so the comparison is by numeric value.
				if (userid == m.friend.getUserId()) {
					return m;
				}
			}
		}
		return null;
	}

	private static class GroupItem {
		public String groupName;
		public List<Member> groupMembers;
	}

	private static class Member {
		public ChatFriend friend;
		public State state;
		/**
		 * The flag picks FRIEND when true and STRANGER when false.
		 */
		public Member(ChatFriend f,boolean b) {
			friend = f;
			state = b ? State.FRIEND : State.STRANGER;
		}

		public String getName(){
			return friend.getShowName();
				}
	}

	private class MyAdapter extends BaseExpandableListAdapter implements
			PinnedHeaderExpandableListView.HeaderAdapter {
		/**
		 * Click status per group position, written by the list view through setGroupClickStatus.
		 */
		private SparseIntArray groupStatusMap = new SparseIntArray();
		private Context context;
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupOfFriendData.get(groupPosition).groupMembers
					.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every child reports id 0, alongside hasStableIds returning false.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder = null;
			// Reused rows carry their holder in the view tag; new rows create one, whose
			// constructor sets that tag.
			if(convertView != null){
				holder = (ChildViewHolder)convertView.getTag();
			}else{
				holder = new ChildViewHolder(inflater);
			}
			Member m = groupOfFriendData.get(groupPosition).groupMembers.get(childPosition);
			holder.setData(m);
			// Records which member this holder now shows, overwriting any earlier id for the same
			// holder.
			mChildViewHolders.put(holder, m.friend.getUserId());
			convertView = holder.getRootView();
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupOfFriendData.get(groupPosition).groupMembers.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupOfFriendData.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupOfFriendData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder = null;
			if(convertView != null){
				holder = (GroupViewHolder)convertView.getTag();
			}else{
				holder = new GroupViewHolder(inflater);
			}
			
			holder.setData(groupOfFriendData.get(groupPosition), isExpanded, groupOfFriendData.get(groupPosition).groupMembers.size());
			convertView = holder.getRootView();
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Decides how the pinned group header behaves for the top visible row. Example: in a group
		 * of 3 children, child 2 is last and gives pushed-up; the group row itself (child -1)
		 * gives gone when collapsed; other rows give visible. In an empty group, childCount - 1 is
		 * -1, so the group row gives pushed-up.
		 */
		@Override
		public int getHeaderState(int groupPosition, int childPosition) {
			// A negative group position always gives 0.
			int c = PINNED_HEADER_GONE;
			if (groupPosition >= 0) {
				int childCount = getChildrenCount(groupPosition);
				if (childPosition == childCount - 1) {
					c = PINNED_HEADER_PUSHED_UP;
				} else if (childPosition == -1
						&& !listView.isGroupExpanded(groupPosition)) {
					c = PINNED_HEADER_GONE;
				} else {
					c = PINNED_HEADER_VISIBLE;
				}
			}
			return c;
		}

		@Override
		public void configureHeader(View header, int groupPosition,
				int childPosition, int alpha) {
			// Only the group name is shown; alpha is not used.
			String groupData = groupOfFriendData.get(groupPosition).groupName;
			((TextView) header.findViewById(R.id.groupto)).setText(groupData);
		}

		@Override
		public void setGroupClickStatus(int groupPosition, int status) {
			groupStatusMap.put(groupPosition, status);
		}

		@Override
		public int getGroupClickStatus(int groupPosition) {
			// Groups never set report status 0.
			return groupStatusMap.indexOfKey(groupPosition) >= 0 ? groupStatusMap
					.get(groupPosition) : 0;
		}
	}

	/**
	 * Wraps one group row; storing itself as the tag lets getGroupView reuse it.
	 */
	private class GroupViewHolder{
		private View rootView;
		private ImageView ivGroupIcon;
		private TextView tvGroupText;
		private TextView tvCount;
		private GroupItem groupItem;
		private int count;
		
		public GroupViewHolder(LayoutInflater inflater){
			rootView = inflater.inflate(R.layout.group, null);
			rootView.setTag(this);
			
			ivGroupIcon = (ImageView)rootView.findViewById(R.id.groupIcon);
			tvGroupText = (TextView)rootView.findViewById(R.id.groupto);
			tvCount = (TextView)rootView.findViewById(R.id.tv_count);
		}
		
		public View getRootView(){
			return rootView;
		}
		
		public void setData(GroupItem groupItem,boolean isExpanded,int count){
			this.groupItem = groupItem;
			this.count = count;
			refreshView(isExpanded);
		}
		
		public void refreshView(boolean isExpanded){ 
			// The arrow points down for expanded groups and right for collapsed ones.
			ivGroupIcon.setImageResource(isExpanded ? R.drawable.arrow_down : R.drawable.arrow_right);
			tvGroupText.setText(groupItem.groupName);
			tvCount.setText(""+count);
		}
	}
	private class ChildViewHolder{
		private View rootView;
		private ImageView ivHead;
		public TextView tvName;
		public Button btnAdd;
		private Member member;
		
		public ChildViewHolder(LayoutInflater inflater){
			rootView = inflater.inflate(R.layout.listitem_add_contact, null);
			rootView.setTag(this);
			
			ivHead = (ImageView)rootView.findViewById(R.id.iv_head);
			tvName = (TextView)rootView.findViewById(R.id.tv_name);
			btnAdd = (Button)rootView.findViewById(R.id.btn_add);
			btnAdd.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Button btn = (Button) v;
					// Only a row labelled "添加", which refreshView sets for STRANGER, opens the
					// dialog; rows showing "已添加" (FRIEND) or "等待验证" (VERIFY) ignore taps.
					if (btn.getText().equals("添加")) {
						showAddContactDialog(member.friend.getUserId());
					}
				}
			});
		}
		
		public View getRootView(){
			return rootView;
		}
		
		public void setData(Member member){
			this.member = member;
			refreshView();
		}
		
		private void refreshView(){
			// Loads the remote avatar when a URL exists, otherwise decodes the default head
			// drawable on every refresh.
			if(!ZmStringUtil.isEmpty(member.friend.getIconUrl())){
				ImageLoader.getInstance().displayImage(member.friend.getIconUrl(), ivHead, ImageOptions.getHeadOptions());
			}else{
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_head);
				ivHead.setImageBitmap(bmp);
			}
			
			tvName.setText(member.getName());
			
			if(member.state == State.FRIEND){
				btnAdd.setText("已添加");
			}else if(member.state == State.VERIFY){
				btnAdd.setText("等待验证");
			}else{
				btnAdd.setText("添加");
			}
		}
	}
	
	/**
	 * STRANGER is the starting state, FRIEND comes from the watch's contact list, and VERIFY is
	 * set after a successful add reply.
	 */
	private static enum State {
		STRANGER, FRIEND, VERIFY
	}

	@Override
	public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
		// Packages are ignored unless AppManager reports an instance of this activity as the
		// current one.
		Activity  currentActivity = AppManager.instance().currentActivity();
	
		if(!(currentActivity instanceof WatchAddMyContactActivity
				))
			return;
		switch (pkg.mTradeCode) {
		// For this trade code the progress dialog is always hidden, but the row changes only when
		// the package is an AddFriendForWatchRecv with result 0; other results show nothing.
		case 2016:
			hideProgressDialog();
			if (pkg instanceof WatchChatNetBaseStruct.AddFriendForWatchRecv) {
				WatchChatNetBaseStruct.AddFriendForWatchRecv r = (WatchChatNetBaseStruct.AddFriendForWatchRecv) pkg;
				if (r.result == 0) {
					showToast("等待验证！");
					updateListView(State.VERIFY);
				}
			}
			break;
		default:
			break;
	}
	}
	
}
