/*
 * Lets the user tick friends from two lists, watch friends and phone friends, and then either open
 * a chat, create a new group, or add the ticked friends to the public group. The group_id extra
 * chooses the mode: below zero means "start", anything else means "add". One map from user id to
 * tick state is shared by the tree adapter and the search-result adapter, while mResultsIcons
 * keeps the ticked friends in click order and drives the avatar strip and the confirm button.
 * Creating a group is a socket round trip: the create reply leads to one add-member request per
 * friend, and the add-member replies are counted until all have arrived.
 */
package com.elnolin.forwatch.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.adapter.CheckBoxItemAdapter;
import com.elnolin.forwatch.adapter.CheckBoxTreeAdapter;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddMemberInGroupRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.CreateGroupRecv;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.ChatGroup;
import com.elnolin.forwatch.talk.PinyinComparator;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.ByteLimitWatcher;
import com.elnolin.forwatch.view.FriendsTreeView;
import com.elnolin.forwatch.view.HorizontalListView;
import com.elnolin.forwatch.view.RoundImageView;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * This activity may be used as start of group chat
 * it also may be used as add friends to existed group
 */
public class AddGroupMemberActivity extends AppBaseActivity implements
		SocketMessageReceiverListener {
	/**
	 * Tick-state values stored in mSelectState; changeSelectState swaps only CHECKED and EMPTY, so
	 * DISABLE never changes while the screen is open.
	 */
	public final static int CHECK_BOX_CHECKED = 0;
	public final static int CHECK_BOX_EMPTY = 1;
	public final static int CHECK_BOX_DISABLE = 2;// 已经是群成员的好友

	private ListView mResultView = null;
	private FriendsTreeView mDeltailView = null;
	private TextView mCreateBtn = null;
	private EditText mSearch = null;
	private HorizontalListView mIconList = null;
	private View mNotice = null;
	private LayoutInflater mInflate = null;
	
	/**
	 * Maps each friend's user id to a tick state. initSeleactState fills it for every friend in
	 * both lists, so the unboxing gets in the click handlers cannot meet a missing key for those
	 * friends.
	 */
	private HashMap<Integer, Integer> mSelectState = null;
	
	/**
	 * Filled in place by the search watcher; it is the same list given to mCheckAdapter, so it is
	 * cleared and refilled rather than replaced.
	 */
	private List<ChatFriend> mSearchArr = null;
	private CheckBoxItemAdapter mCheckAdapter = null;
	private CheckBoxTreeAdapter mTreeAdapter = null;
	private HorizontalListViewAdapter mPicAdapter = null;
	private List<ChatFriend> mWacthFriends = null;
	private List<ChatFriend> mAppFriends = null;
	/**
	 * Ticked friends in the order they were ticked; its size is the count shown on the confirm
	 * button and the number of add-member replies to wait for.
	 */
	private List<ChatFriend> mResultsIcons = null;
	/**
	 * Stays null in start mode until a create-group reply succeeds; sendAddGroupMembersReq and
	 * addFriendToGroupResult read its id.
	 */
	private ChatGroup mGroup;
	private PinyinComparator mComparator = null;
	private View popView = null;
	private PopupWindow mCreateDlg = null;// 点击"确定"列出新建群界面
	private EditText mGroupName = null;
	/**
	 * Counts every add-member reply, failed ones included, so the wait ends once each request has
	 * been answered.
	 */
	private int mAddSuccessMember = 0;

	/**
	 * Builds the title bar, the confirm button, both friend views and their adapters. It must run
	 * before initEvent and initData, which use these fields.
	 */
	@SuppressLint("UseSparseArrays")
	private void init() {

		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText(getResources().getString(R.string.title_add_friend));
		mCreateBtn = new TextView(this);
		mCreateBtn.setTextColor(getResources().getColor(R.color.white));
		mCreateBtn.setBackgroundResource(R.drawable.bg_text_create_group);
		int padding=(int)AbViewUtil.dip2px(this, 5f);
		mCreateBtn.setPadding(padding, padding, padding, padding);
		mTitleBar.addRightView(mCreateBtn);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		llp.gravity = Gravity.CENTER;
		llp.rightMargin = (int)AbViewUtil.dip2px(this, 5f);
		mCreateBtn.setLayoutParams(llp);
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		// getExtras() returns null when the intent has no extras, so the caller must supply them;
		// a missing group_id reads as 0 and selects add mode.
		int group_id = this.getIntent().getExtras().getInt("group_id");
		if (group_id < 0) {// 创建群
			mTitleBar.setTitleText(R.string.title_start_group);
		} else {// 向群内添加成员
			// In add mode the target is always the public group; the id value only chooses the
			// mode.
			mGroup = ChatDbOperationManager.getInstance().mPublicChat;// 向公共群添加成员
			mTitleBar.setTitleText(R.string.title_add_member);
		}

		mInflate = LayoutInflater.from(getApplicationContext());

		mResultView = (ListView) findViewById(R.id.search_result);
		mDeltailView = (FriendsTreeView) findViewById(R.id.friends_detail);
		mDeltailView.setGroupIndicator(null); // 用于去掉孩子前打的▲或▼图标
		mSearch = (EditText) findViewById(R.id.tv_search);
		// The search box stays unfocusable until the search bar is tapped, so the keyboard does
		// not open on entry.
		mSearch.setFocusable(false);
		mIconList = (HorizontalListView) findViewById(R.id.icon_view);

		mNotice = mInflate.inflate(R.layout.friend_text, null);
		// Passing false makes the notice header row unselectable, so taps on it do not reach the
		// child-click handler.
		mDeltailView.addHeaderView(mNotice, null, false);
		mSelectState = new HashMap<Integer, Integer>();
		mSearchArr = new ArrayList<ChatFriend>();
		mCheckAdapter = new CheckBoxItemAdapter(mSearchArr, this, mSelectState);
		mResultView.setAdapter(mCheckAdapter);

		String wacth = "手表好友";
		String app = "手机好友";
		mWacthFriends = ChatDbOperationManager.getInstance().mChatWacthFriends;
		mAppFriends = ChatDbOperationManager.getInstance().mChatAppFriends;

		initSeleactState();
		mDeltailView.put(wacth, mWacthFriends);
		mDeltailView.put(app, mAppFriends);
		mTreeAdapter = new CheckBoxTreeAdapter(mDeltailView.getMap(), this,
				mDeltailView.getParentStrings(), mSelectState);

		mDeltailView.setAdapter(mTreeAdapter);

		// Expands every section so all friends are visible without tapping the section titles.
		for (int i = 0; i < mTreeAdapter.getGroupCount(); i++) {
			mDeltailView.expandGroup(i);
		}

		mResultsIcons = new ArrayList<ChatFriend>();
		mPicAdapter = new HorizontalListViewAdapter();
		mIconList.setAdapter(mPicAdapter);

		mComparator = new PinyinComparator();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Reads the lists and, in add mode, mGroup, so it must follow their assignment in init.
	 * Friends already in the group get DISABLE, which leaves them untickable.
	 */
	private void initSeleactState() {
		int groupId = getIntent().getExtras().getInt("group_id");
		if (groupId < 0) {// 创建群,手表好友手机好友均默认未选中
			for (ChatFriend fd : mWacthFriends) {
				mSelectState.put(fd.getUserId(), CHECK_BOX_EMPTY);
			}
			for (ChatFriend fd : mAppFriends) {
				mSelectState.put(fd.getUserId(), CHECK_BOX_EMPTY);
			}
		} else {
			for (ChatFriend fd : mWacthFriends) {
				if ( mGroup.hasMember(fd.getUserId())) {
					mSelectState.put(fd.getUserId(), CHECK_BOX_DISABLE);
				} else {
					mSelectState.put(fd.getUserId(), CHECK_BOX_EMPTY);
				}
			}
			for (ChatFriend fd : mAppFriends) {
				if (mGroup.hasMember(fd.getUserId())) {
					mSelectState.put(fd.getUserId(), CHECK_BOX_DISABLE);
				} else {
					mSelectState.put(fd.getUserId(), CHECK_BOX_EMPTY);
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the socket listener that onCreate registered, so replies arriving after the
		// screen closes are not delivered here.
		SocketReceiverManager.getInstance().unregisterSocketListener(this);
	}

	/**
	 * Builds a new full-screen popup each time it is called; the confirm handler sends the create
	 * request and leaves the popup open while the reply is awaited.
	 */
	private void initCreateGroupDialog() {
		popView = getLayoutInflater().inflate(R.layout.dialog_add_contact,null);
		mGroupName = (EditText) popView.findViewById(R.id.valitate);
		mGroupName.addTextChangedListener(new ByteLimitWatcher(mGroupName, null, 32));
		TextView tipsView = (TextView) popView.findViewById(R.id.tv_tips);
		tipsView.setText("群名称");
		mCreateDlg = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, true);
		mCreateDlg.setOutsideTouchable(false);
		popView.setFocusableInTouchMode(true);
		
		popView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mCreateDlg.dismiss();
					}
				});
		
		View mButton = popView.findViewById(R.id.btn_confirm);
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String gname= mGroupName.getText().toString();
				if(ZmStringUtil.isEmpty(gname)){
					showToast("请输入群名称");
				}else{
					// The stored user id must be numeric, or parseInt throws
					// NumberFormatException.
					int nUserId = Integer.parseInt(UserManager.instance().getUserid());
					// The progress dialog is shown only when the send succeeds; createGroupResult
					// or a failure reply then takes over.
					if(SendPackageManager.sendCreateGroupReqPackage(nUserId, gname)){
						showProgressDialog(true);
					}else{
						showToast("操作失败");
					}
				}
			}
		});
	}

	/**
	 * Because initCreateGroupDialog runs first, mCreateDlg is a new, unshown popup, and mGroupName
	 * points to its field.
	 */
	private void showCreateGroupDialog() {
		initCreateGroupDialog();
		if (null != mCreateDlg && !mCreateDlg.isShowing()) {
			mCreateDlg.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			mCreateDlg.setFocusable(true);
		}
	}

	/**
	 * One of the two ids is -1 to mark the unused one: a single friend gives (friendId, -1), a
	 * group gives (-1, groupId). finish() removes the picker from the back stack.
	 */
	private void goToChatActivity(int nUserId,int nGroupId) {
		Intent intent = new Intent();		
		intent.putExtra("user_id", nUserId);
		intent.putExtra("group_id", nGroupId);
		intent.setClass(this, ChatActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends one request per selected friend, reading mGroup's id, so mGroup must be set first. The
	 * send results are not checked. A new group's screen stays until the replies have come in
	 * (addFriendToGroupResult), as its listener goes at onDestroy; an open group's detail page
	 * takes the replies itself.
	 */
	private void sendAddGroupMembersReq() {
		for (ChatFriend fd : mResultsIcons) {
			int appUserId = Integer.parseInt(UserManager.instance().getUserid());
			SendPackageManager.sendAddFriendToGroupReqPackage(appUserId,
					fd.getUserId(), mGroup.getGrounpId());
		}
	}
	
	/**
	 * Wires three ways to toggle a friend (the avatar strip, search results and the tree), the
	 * confirm button and the search box. Each toggle keeps mSelectState and mResultsIcons in step.
	 */
	private void initEvent() {

		mIconList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Strip items are always CHECKED, so this toggle sets EMPTY. The friend is read
				// before the removal shifts the positions.
				ChatFriend fd = mResultsIcons.get(position);
				changeSelectState(fd.getUserId());
				removeSelectPicByPosition(position);
			}
		});

		mResultView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChatFriend fd = mSearchArr.get(position);
				// The state is read before the toggle: CHECKED means the friend leaves the strip
				// and EMPTY means it joins. DISABLE matches neither branch, and changeSelectState
				// ignores it.
				int state = mSelectState.get(fd.getUserId());
				ImageView check = (ImageView) findViewById(R.id.checkBox);
				if (state == CHECK_BOX_CHECKED) {
					check.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_box_checked));
					removeSelectPicById(fd.getUserId());
				} else if (state == CHECK_BOX_EMPTY) {
					check.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_box_empty));
					addSelectPic(fd);
				}
				changeSelectState(fd.getUserId());
			}

		});

		mDeltailView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				ChatFriend info = mDeltailView.getCurFriendInfo(groupPosition,
						childPosition);
				int state = mSelectState.get(info.getUserId());
				ImageView check = (ImageView) findViewById(R.id.checkBox);
				if (state == CHECK_BOX_CHECKED) {
					check.setImageBitmap(BitmapFactory.decodeResource(
							getResources(),
							R.drawable.icon_box_checked));
					removeSelectPicById(info.getUserId());
				} else if (state == CHECK_BOX_EMPTY) {
					check.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_box_empty));
					addSelectPic(info);
				}
				changeSelectState(info.getUserId());
				// Returning false leaves the click unconsumed, so the list's default child-click
				// handling still runs.
				return false;
			}
		});

		mCreateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int group_id = AddGroupMemberActivity.this.getIntent().getExtras().getInt("group_id");
				// Start mode: two or more friends lead to the group-name dialog, and exactly one
				// opens a direct chat with group id -1. With zero, nothing happens.
				if (group_id < 0) {
					if(mResultsIcons.size() > 1){
						showCreateGroupDialog();
					}else if(mResultsIcons.size() == 1){
						goToChatActivity(mResultsIcons.get(0).getUserId(), -1);
					}
				} else {
					// Add mode sends the requests and closes at once.
					if(mResultsIcons.size() > 0){
						showProgressDialog();
						sendAddGroupMembersReq();
						finish();
					}
				}
			}

		});

		findViewById(R.id.ll_constact_serach).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						v.setVisibility(View.GONE);
						mSearch.setFocusable(true);
						mSearch.setFocusableInTouchMode(true);
						mSearch.requestFocus();
						// 开启软键盘
						InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);

					}
				});

		mSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text switches back to the tree and refreshes it, so ticks made in search
				// mode show there.
				if (TextUtils.isEmpty(s)) {
					mResultView.setVisibility(View.GONE);
					mDeltailView.setVisibility(View.VISIBLE);
					mTreeAdapter.notifyDataSetChanged();

				} else {
					mResultView.setVisibility(View.VISIBLE);
					mDeltailView.setVisibility(View.GONE);
					/*
					 * 清空之前搜索结果
					 */
					mSearchArr.clear();
					/*
					 * 搜索手表好友
					 */
					for (ChatFriend fd : mWacthFriends) {
						String name = fd.getPinYin();
						// Pattern.quote makes the typed text literal, so characters such as '.' or
						// '*' match only themselves; the match ignores case.
						Pattern pattern = Pattern.compile(Pattern.quote(s.toString()),Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(name);
						// lookingAt() requires a prefix match: typing "ab" matches "Abc" but not
						// "xab". Pinyin is tried first and the display name only if pinyin fails,
						// so a friend is added once per list. A friend present in both lists can
						// appear twice.
						if (matcher.lookingAt()) {
							mSearchArr.add(fd);
						} else {
							name = fd.getShowName();
							matcher = pattern.matcher(name);
							if (matcher.lookingAt()) {
								mSearchArr.add(fd);
							}
						}
					}
					/*
					 * 搜索手机好友
					 */
					for (ChatFriend fd : mAppFriends) {
						String name = fd.getPinYin();
						Pattern pattern = Pattern.compile(Pattern.quote(s.toString()),Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(name);
						if (matcher.lookingAt()) {
							mSearchArr.add(fd);
						} else {
							name = fd.getShowName();
							matcher = pattern.matcher(name);
							if (matcher.lookingAt()) {
								mSearchArr.add(fd);
							}
						}
					}
				}
				// Runs in both branches; when the text is empty the list is not shown, but it is
				// still sorted.
				Collections.sort(mSearchArr, mComparator);
				mCheckAdapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * Updates the value of an existing key only and never adds a key. The Integer key is unboxed,
	 * so == compares numbers.
	 */
	private void changeMapValue(int key, int value) {
		Iterator<Entry<Integer, Integer>> iterator = mSelectState.entrySet().iterator();  
        while (iterator.hasNext())   
        {    
            Entry<Integer, Integer> entry = iterator.next();    
            if(entry.getKey() == key){
            	entry.setValue(value);
            	break;
            }
        }
	}

	/**
	 * DISABLE returns before any refresh. Otherwise CHECKED and EMPTY swap, and both adapters
	 * redraw because both read the same map.
	 */
	private void changeSelectState(int nUserId) {
		Integer value = mSelectState.get(nUserId);
		if (value == CHECK_BOX_DISABLE) {// 不可用的
			return;
		}
		if (value == CHECK_BOX_CHECKED) {// 已选
			value = CHECK_BOX_EMPTY;
		} else if (value == CHECK_BOX_EMPTY) {// 未选中
			value = CHECK_BOX_CHECKED;
		}
		changeMapValue(nUserId, value);
		mCheckAdapter.notifyDataSetChanged();
		mTreeAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the first friend with this id and updates the confirm button. For example, going
	 * from three ticked to two changes its text to "确定(2)", and reaching none hides it.
	 */
	private void removeSelectPicById(int nUserId) {
		for (ChatFriend tmp : mResultsIcons) {
			if (tmp.getUserId() == nUserId) {
				mResultsIcons.remove(tmp);
				mPicAdapter.notifyDataSetChanged();
				if (mResultsIcons.size() == 0) {
					mCreateBtn.setVisibility(View.GONE);
					mCreateBtn.setText("确定");
				} else {
					mCreateBtn.setVisibility(View.VISIBLE);
					mCreateBtn.setText("确定(" + mResultsIcons.size() + ")");
				}
				// Leaving the for-each right after the removal avoids the
				// ConcurrentModificationException that continuing the iteration would throw.
				break;
			}
		}
	}

	/**
	 * Same button update as removeSelectPicById, but by strip position, which matches
	 * mResultsIcons order.
	 */
	private void removeSelectPicByPosition(int nPos) {
		mResultsIcons.remove(nPos);
		mPicAdapter.notifyDataSetChanged();
		if (mResultsIcons.size() == 0) {
			mCreateBtn.setVisibility(View.GONE);
			mCreateBtn.setText("确定");
		} else {
			mCreateBtn.setVisibility(View.VISIBLE);
			mCreateBtn.setText("确定(" + mResultsIcons.size() + ")");
		}
	}

	/**
	 * Appends without a duplicate check; callers add only when the state was EMPTY, which keeps
	 * each friend in the list once.
	 */
	private void addSelectPic(ChatFriend fd) {
		if(mResultsIcons.size() == 0){
			mCreateBtn.setVisibility(View.VISIBLE);
		}
		mResultsIcons.add(fd);
		mCreateBtn.setText("确定(" + mResultsIcons.size() + ")");
		mPicAdapter.notifyDataSetChanged();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_create_group_chat;
	}

	/**
	 * The listener is registered after the views and data are ready, since a reply handler reads
	 * mGroupName and mResultsIcons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		initEvent();
		initData();
		SocketReceiverManager.getInstance().registerSocketListener(this);
	}

	/*
	 * 设置手表好友和手机好友的拼音
	 */
	private void initData() {
		// Stores pinyin of each display name on the friend objects, which the search watcher
		// matches against; these lists come from ChatDbOperationManager, so the shared objects are
		// changed.
		for (ChatFriend fd : mWacthFriends) {
			String strPin = null;
			/*
			 * 设置手表好友的拼音
			 */
			strPin = ChangeToPinYinUtil.ChineseChangeToPinYing(fd.getShowName());
			fd.setPinYin(strPin);
		}
		for(ChatFriend fd : mAppFriends){
			String strPin = null;
			strPin = ChangeToPinYinUtil.ChineseChangeToPinYing(fd.getShowName());
			fd.setPinYin(strPin);		
		}
	}

	/**
	 * Reads mResultsIcons directly, so callers must notify it after every change to that list.
	 */
	public class HorizontalListViewAdapter extends BaseAdapter {
		public HorizontalListViewAdapter() {
		}

		@Override
		public int getCount() {
			return mResultsIcons.size();
		}

		@Override
		public Object getItem(int position) {
			return mResultsIcons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, as the list has no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatFriend fd = mResultsIcons.get(position);
			// Reuses a recycled row when one is given and inflates only when none is; the avatar
			// is always reloaded for the current friend.
			if (convertView == null) {
				convertView = mInflate.inflate(R.layout.group_search_result_item, null);
			}
			RoundImageView view = (RoundImageView) convertView.findViewById(R.id.iv_pic);
			ImageLoader.getInstance().displayImage(fd.getIconUrl(), view,ImageOptions.getHeadOptions());
			return convertView;
		}

	}

	@Override
	public void onReceive(Context context, BasePackage pkg) {
		// Trade code 2022 carries a create-group reply and 2024 an add-member reply; other codes
		// are ignored here.
		switch (pkg.mTradeCode) {
		case 2022:
			CreateGroupRecv createGroupRes = (CreateGroupRecv) pkg;
			createGroupResult(createGroupRes);
			break;
		case 2024:
			addFriendToGroupResult((AddMemberInGroupRecv) pkg);
			break;
		default:
			break;
		}
	}

	private void createGroupResult(CreateGroupRecv pkg){
		// Only result 0 proceeds; any other result ends the wait (SocketMessageReceiver shows its
		// text).
		if(pkg.result == 0){
			//加入到群列表中
			ChatDbOperationManager dbManager = ChatDbOperationManager.getInstance();
			// The new group takes its id and version from the reply, its name from the dialog
			// field, and the current user as master. It is stored, added to the shared list and
			// re-sorted before members are requested.
			ChatGroup newGroup = new ChatGroup();
			newGroup.setGrounpId(pkg.groupid);
			newGroup.setVersion(pkg.version);
			newGroup.setMarkName(mGroupName.getText().toString());
			newGroup.setGroupMasterId(Integer.parseInt(UserManager.instance().getUserid()));
			dbManager.createGroup(newGroup);
			dbManager.mChatGroups.add(newGroup);
			ChangeToPinYinUtil.changeToPinyinName(newGroup);
			dbManager.sortGroups();
			// mGroup must be set before sendAddGroupMembersReq, which reads its id; the progress
			// dialog stays up until the member replies are counted.
			mGroup = newGroup;
			sendAddGroupMembersReq();
		}else{
			hideProgressDialog();
		}
	}
	
	private void addFriendToGroupResult(AddMemberInGroupRecv pkg){
		// Counted before the result check, so failures still advance toward the total.
		++mAddSuccessMember;
		if(pkg.result == 0){
			//加入到群成员中
			mList:
			for(ChatFriend fd : mResultsIcons){
				if(fd.getUserId() == pkg.friend_id){
					ChatDbOperationManager.getInstance().insertGroupMember(mGroup.getGrounpId(), fd);
					mGroup.addMember(fd);
					// The labeled break exits only the search loop once the matching friend has
					// been stored and added to mGroup.
					break mList;
				}
			}
		}
		// Once every request has been answered, for example three sent with replies ok, failed and
		// ok, the counter reaches 3 and the group chat opens with two members added.
		if(mAddSuccessMember == mResultsIcons.size()){
			hideProgressDialog();
			goToChatActivity(-1, mGroup.getGrounpId());
		}
	}
	
}
