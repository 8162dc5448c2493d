/*
 * Shows a chat group's settings screen with a grid of members, and turns taps into socket requests
 * whose replies are handled later in onReceive. initData resolves the group and its owner id, and
 * init and GridAdapter compare that owner, the app user and the group master to decide which
 * controls appear. Deleting a member and quitting are only requested at first, and the database
 * and in-memory group change when the matching reply arrives. The mShowDelBtn flag is shared by
 * the click handlers, the touch handler and the adapter, and several taps only leave delete mode
 * while it is set.
 */
package com.elnolin.forwatch.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.leaking.slideswitch.ToggleButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.socket.WatchNetDefine;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.ChatGroup;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.view.NoScrollGridView;
import com.elnolin.forwatch.view.RoundImageView;
import com.elnolin.forwatch.view.TitleBar;

/**
 * Listens for socket packages from onCreate until onDestroy, so onReceive may get packages about
 * other groups, which is why some cases compare group ids.
 */
public class GroupDetailActivity extends AppBaseActivity implements SocketMessageReceiverListener {
	private NoScrollGridView mMembersView = null;
	private View mEditGroupName = null;
	private View mRmMemberBtn = null;
	private TextView mGroupName = null;
	private ChatGroup mGroup = null;
	private GridAdapter mAdapter = null;
	private View mQuitGroup = null;
	private View mDelChatHistory = null;
	/**
	 * Delete mode: the grid shows delete buttons on non-master members and hides the invite cell,
	 * and a member tap sends a delete request instead of opening details.
	 */
	private boolean mShowDelBtn = false;
	private View mShowNicname;
	private ToggleButton mToggleBtn;
	/**
	 * Either the app user's id or the id whose watch friend list holds this group; comparing it
	 * with UserManager's id tells the two kinds of group apart.
	 */
	private int mOwnerId = 0; // 所属用户id
	/**
	 * Written just before a delete request is sent and read when the reply arrives, because the
	 * reply handler uses this field to know which member to remove.
	 */
	private int mCurUserId = -1; //当前选中的用户id
	/**
	 * Request code for the rename screen, matched in onActivityResult.
	 */
	private static int EDIT_GROUP = 0;
	private TextView mTvDelMem = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run before init, because init and the adapter read mGroup and mOwnerId.
		initData(savedInstanceState);
		init();
		initEvent();
		SocketReceiverManager.getInstance().registerSocketListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_detail;
	}

	@Override
	public void onStart() {
		mGroupName.setText(mGroup.getShowName());
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SocketReceiverManager.getInstance().unregisterSocketListener(this);
	}

	private void init() {
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText(getResources().getString(R.string.title_edit_group_detail));
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

		mQuitGroup = findViewById(R.id.quit_group);
		mMembersView = (NoScrollGridView) findViewById(R.id.gv_members);
		mRmMemberBtn = findViewById(R.id.rl_del_mem);
		mEditGroupName = findViewById(R.id.rl_edit_name);
		mGroupName = (TextView) findViewById(R.id.tv_group_name);
		mDelChatHistory = findViewById(R.id.del_history);

		mAdapter = new GridAdapter();
		mMembersView.setAdapter(mAdapter);
		mShowNicname = findViewById(R.id.ll_show_nicname);
		mToggleBtn = (ToggleButton) findViewById(R.id.tb_onoff);
		mTvDelMem = (TextView) findViewById(R.id.tv_delmem);
		
		//只有手机端的群创建者能够删除成员
		if (mGroup.getGroupMasterId() == Integer.parseInt(UserManager.instance().getUserid()) && mOwnerId == UserManager.instance().getIntUserid()) {
			mRmMemberBtn.setVisibility(View.VISIBLE);
		}
		
		// For a group owned by another account, the member list is requested from the server with
		// the locally stored group version, and the reply is handled in onReceive.
		if (mOwnerId != UserManager.instance().getIntUserid()) {
			// 只有手机才能删除聊天记录
			mDelChatHistory.setVisibility(View.GONE);
			SendPackageManager.sendWatchGetGroupMembersReqPackage(UserManager.instance().getIntUserid(), mOwnerId, mGroup.getGrounpId(), ChatDbOperationManager.getInstance().getGroupVersion(mOwnerId, mGroup.getGrounpId()));
		} else {
			mShowNicname.setVisibility(View.VISIBLE);
			// Any value other than DO_SHOW_NICNAME shows the switch as off.
			if (mGroup.getShowNicnameType() == ChatFriend.DO_SHOW_NICNAME) {
				mToggleBtn.toggleOn();
			} else {
				mToggleBtn.toggleOff();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The public chat is saved without a group id, so on restore initData takes its fallback
		// branch and picks the public chat again; the owner id is always saved.
		if (mGroup != ChatDbOperationManager.getInstance().mPublicChat) {
			outState.putInt("group_id", mGroup.getGrounpId());
		}
		outState.putInt("user_id", mOwnerId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		initData(savedInstanceState);
	}

	private void initData(Bundle savedInstanceState) {
		// Intent extras take precedence over the saved bundle; this runs again from
		// onRestoreInstanceState and re-resolves mGroup.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = savedInstanceState;
		}

		// Example: extras holding group_id 5 and user_id 42 give group 5 from account 42's watch
		// friend list; with no group_id the public chat is used and the app user becomes owner.
		if (bundle.containsKey("group_id")) {
			int groupId = bundle.getInt("group_id");
			mOwnerId = bundle.getInt("user_id");
			mGroup = WatchFriendManger.getInstance().getWatchFriends(mOwnerId).getWatchGroup(groupId);
		} else {
			mGroup = ChatDbOperationManager.getInstance().mPublicChat;
			mOwnerId = Integer.parseInt(UserManager.instance().getUserid());
		}
		// Members are sorted here, before the adapter and click handler index them by position.
		mGroup.sort();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch release not consumed by a child view leaves delete mode and redraws the grid
		// without delete buttons.
		if (mShowDelBtn && event.getAction() == MotionEvent.ACTION_UP) {
			mShowDelBtn = false;
			mAdapter.notifyDataSetChanged();
		}
		return super.onTouchEvent(event);
	}

	private void initEvent() {
		mRmMemberBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips delete mode and its label; redrawing makes the adapter hide or
				// restore the invite cell and the delete buttons.
				if (!mShowDelBtn) {
					mTvDelMem.setText("取消删除");
					mShowDelBtn = true;
					mAdapter.notifyDataSetChanged();
				} else {
					mTvDelMem.setText("删除成员");
					mShowDelBtn = false;
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		mEditGroupName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The check uses the owner id, so it passes only when the account this group
				// belongs to is its master.
				if (mOwnerId != mGroup.getGroupMasterId()) {
					showToast("您不是群创建者,无法修改群名");
					return;
				}

				if (mShowDelBtn) {
					mShowDelBtn = false;
					mAdapter.notifyDataSetChanged();
				} else {
					Intent intent = new Intent();
					intent.setClass(GroupDetailActivity.this, EditMarkNameActivity.class);
					intent.putExtra("group", mGroup);
					intent.putExtra("user_id", mOwnerId);
					startActivityForResult(intent, EDIT_GROUP);
				}
			}
		});

		mMembersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the member count can only be the invite cell, which
				// getCount adds only when the app user is both owner and master.
				int count = mGroup.getMemberCount();
				
				if (position >= count) {
					Intent intent = new Intent();
					intent.putExtra("group_id", mGroup.getGrounpId());
					intent.setClass(GroupDetailActivity.this, AddGroupMemberActivity.class);
					startActivity(intent);
				} else {
					ChatFriend fd = mGroup.getMember(position);
					if (mShowDelBtn) {
						if (fd.getUserId() != mGroup.getGroupMasterId()) { // 删除人员
							mCurUserId = fd.getUserId();
							// The spinner shows only if the request was sent; the reply arrives as
							// trade code 2026 in onReceive.
							if (SendPackageManager.sendDelGroupMemberReqPackage(mOwnerId, fd.getUserId(), mGroup.getGrounpId())) {
								showProgressDialog(true);
							}
						}
					} else { // 调到好友详情
						Intent intent = new Intent();
						int appUserId = UserManager.instance().getIntUserid();
						WatchFriendManger watchMgr = WatchFriendManger.getInstance();
						// Cases are tried in order: the app user tapping itself in its own group
						// opens account settings; a member for whom WatchFriendManger holds a
						// friend list, or the owner tapped in another account's group, opens
						// friend detail as the app user; otherwise the owner's friend list decides
						// between friend detail and stranger detail.
						if (appUserId == mOwnerId && appUserId == fd.getUserId()) {
							intent.setClass(GroupDetailActivity.this, AccountSettingsActivity.class);
						} else if (watchMgr.getWatchFriends(fd.getUserId()) != null) {
							intent.setClass(GroupDetailActivity.this, FriendDetailActivity.class);
							int userid = Integer.parseInt(UserManager.instance().getUserid());
							intent.putExtra("user_id", userid);
							intent.putExtra("friend_id", fd.getUserId());
							intent.putExtra("send_msg", true);
						} else if (appUserId != mOwnerId && mOwnerId == fd.getUserId()) {
							intent.setClass(GroupDetailActivity.this, FriendDetailActivity.class);
							int userid = Integer.parseInt(UserManager.instance().getUserid());
							intent.putExtra("user_id", userid);
							intent.putExtra("friend_id", fd.getUserId());
							intent.putExtra("send_msg", true);
						} else {
							intent.putExtra("user_id", mOwnerId);
							intent.putExtra("friend_id", fd.getUserId());
							ChatFriend friend;
							// A phone-owned group looks the member up among phone friends, any
							// other owner among that owner's watch friends.
							if (mOwnerId == UserManager.instance().getIntUserid()) {
								friend = ChatDbOperationManager.getInstance().getPhoneFriend(fd.getUserId());
							} else {
								friend = watchMgr.getWatchFriends(mOwnerId).getWatchFriend(fd.getUserId());
							}

							if (friend != null) {
								intent.putExtra("send_msg", true);
								intent.setClass(GroupDetailActivity.this, FriendDetailActivity.class);
							} else {
								intent.putExtra("user_id", mOwnerId);
								intent.putExtra("friend", fd);
								intent.setClass(GroupDetailActivity.this, StrangerDetailActivity.class);
							}
						}
						startActivity(intent);
					}
				}
			}
		});

		mQuitGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mShowDelBtn) {
							mShowDelBtn = false;
							mAdapter.notifyDataSetChanged();
						} else {
							int appUserId = UserManager.instance().getIntUserid();
							// The dialog is hidden before sending; the group is only removed
							// locally when the quit reply arrives.
							hideDialog();
							if (SendPackageManager.sendQuitGroupReqPackage(appUserId, mGroup.getGrounpId(), mOwnerId)) {
								showProgressDialog(true);
							}
						}
					}
				}, "删除并退出后，将不再接收此群聊天消息。");
			}
		});

		mDelChatHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mShowDelBtn) {
					mShowDelBtn = false;
					mAdapter.notifyDataSetChanged();
				} else {
					showDialog(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Only local data changes here: stored messages are removed and an
							// open chat screen, if any, drops its shown history; nothing is sent
							// to the server.
							ChatDbOperationManager.getInstance().removeHistoryMsg(mGroup);
							if (ChatActivity.instance != null) {
								ChatActivity.instance.removeHistory();
							}

							hideDialog();
							showToast("清除成功");
						}
					}, "确定删除" + mGroup.getShowName() + "的聊天记录吗？");
				}
			}
		});
		
		// The new setting is stored in both the database and the in-memory
		// group.
		mToggleBtn.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
			
			@Override
			public void onToggle(boolean on) {
				if (on) {//true表示显示
					ChatDbOperationManager.getInstance().updateGroupShowNameState(mGroup.getGrounpId(), ChatFriend.DO_SHOW_NICNAME);
					mGroup.setShowNicnameType(ChatFriend.DO_SHOW_NICNAME);
				} else {
					mGroup.setShowNicnameType(ChatFriend.NO_SHOW_NICNAME);
					ChatDbOperationManager.getInstance().updateGroupShowNameState(mGroup.getGrounpId(), ChatFriend.NO_SHOW_NICNAME);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The new name is read from the "new name" extra and kept as the group's mark name;
		// cancelled or other results are ignored.
		if (requestCode == EDIT_GROUP && resultCode == RESULT_OK) {
			String markname = data.getStringExtra("new name");
			mGroup.setMarkName(markname);
			mGroupName.setText(markname);
		}
	}

	/**
	 * Removes the member recorded in mCurUserId from the database, then from memory. When the last
	 * member is gone the group is deleted but its chat messages are kept, and both this screen and
	 * any open chat close.
	 */
	private void deleteFriendFromGroup(int friendId) {
		ChatDbOperationManager instance = ChatDbOperationManager.getInstance();
		instance.deleteGroupMember(mGroup.getGrounpId(), mCurUserId);
		mGroup.removeMember(mCurUserId);
		mAdapter.notifyDataSetChanged();
		if (mGroup.getMemberCount() == 0) {
			instance.deleteGroupWithNoDelteChatMsgs(mGroup
					.getGrounpId());
			finish();
			if (ChatActivity.instance != null)
				ChatActivity.instance.finish();
		}
	}

	/**
	 * For a phone-owned group, deleteHistory chooses whether chat messages are deleted with the
	 * group, and the public chat object is cleared; for another owner the group is dropped from
	 * that owner's watch friend list and from the database. Either way this screen and any open
	 * chat screen finish.
	 */
	private void quitGroup(boolean deleteHistory) {
		ChatDbOperationManager instance = ChatDbOperationManager.getInstance();
		if (mOwnerId == UserManager.instance().getIntUserid()) {
			if (deleteHistory) {
				instance.deleteGroup(mGroup
						.getGrounpId());
			} else {
				instance.deleteGroupWithNoDelteChatMsgs(mGroup
						.getGrounpId());
			}
			instance.mPublicChat.clear();
		} else {
			WatchFriendManger
					.getInstance()
					.getWatchFriends(mOwnerId)
					.removeWatchGroup(
							mGroup);
			instance.deleteWatchGroup(mOwnerId,
					mGroup.getGrounpId());
		}
		finish();
		if (ChatActivity.instance != null)
			ChatActivity.instance.finish();
	}

	@Override
	public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
		// Cases that set no result, such as group notifications, pass -1 on to handleErrorCode.
		int errorCode = -1;
		switch (pkg.mTradeCode) {
		case 2026: // 删除群成员
		{
			WatchChatNetBaseStruct.DelMemberFromGroupRecv recv = (WatchChatNetBaseStruct.DelMemberFromGroupRecv) pkg;
			errorCode = recv.result;
			hideProgressDialog();
			// Result 0 means success; only then is the member removed locally.
			if (recv.result == 0) {
				deleteFriendFromGroup(mCurUserId);
			} else {
				showToast("删除失败");
			}
			break;
		}

		case 2024: // 添加群成员
		{
			WatchChatNetBaseStruct.AddMemberInGroupRecv ret = (WatchChatNetBaseStruct.AddMemberInGroupRecv) pkg;
			errorCode = ret.result;
			if (ret.result == 0) {
				// A member already in the group is not added twice; the new member is looked up
				// among phone friends.
				if (mGroup.getMemberByUserId(ret.friend_id) == null) {
					mGroup.addMember(ChatDbOperationManager.getInstance().getPhoneFriend(ret.friend_id));
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		}

		case 2045: // 群消息
		{
			WatchChatNetBaseStruct.GroupNotifyRecv msg = (WatchChatNetBaseStruct.GroupNotifyRecv) pkg;
			if (mGroup.getGrounpId() == msg.groupid) {
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
		case 2030: // 退出群
		{
			WatchChatNetBaseStruct.QuitGroupRecv result = (WatchChatNetBaseStruct.QuitGroupRecv) pkg;
			errorCode = result.result;
			hideProgressDialog();
			// Result 0 quits and deletes history; user-not-in-group quits but keeps history; any
			// other result shows a failure toast and the screen stays.
			if (result.result == 0) {
				quitGroup(true);
			} else if (result.result == WatchNetDefine.NET_ERROR_CODE_USER_NOT_IN_GROUP) { // 群已不存在,保留聊天记录
				quitGroup(false);
			} else {
				showToast("退群失败");
			}
			break;
		}
		case 2037: // 手表群成员列表
			WatchChatNetBaseStruct.GetWatchGroupMembersRecv getMembers = (WatchChatNetBaseStruct.GetWatchGroupMembersRecv) pkg;
			errorCode = getMembers.result;
			// Only result 1 redraws the grid; any result still goes through handleErrorCode.
			if (getMembers.result == 1) {
				mAdapter.notifyDataSetChanged();
			}
			break;
		case 2039: // 手机群成员列表
			WatchChatNetBaseStruct.GetGroupMembersRecv groupMembersRecv = (WatchChatNetBaseStruct.GetGroupMembersRecv) pkg;
			errorCode = groupMembersRecv.result;
			if (groupMembersRecv.result == 1) {
				if (groupMembersRecv.groupid == mGroup.getGrounpId()) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (groupMembersRecv.result == 0) {
				// With result 0 and an empty local member list, the phone group's member list is
				// requested again with version 0 instead of a stored version.
				if (mGroup.getMemberCount() == 0) {
					SendPackageManager.sendGetPhoneGroupMembersReqPackage(mOwnerId, groupMembersRecv.groupid, 0);
				}
			}
			break;
		default:
			break;
		}
		// Every package ends here, so group-gone errors are handled whatever request they answer.
		handleErrorCode(errorCode);

	}

	/**
	 * 处理错误码
	 * 
	 * @param errorCode
	 *            错误码
	 */
	public void handleErrorCode(int errorCode) {
		// Only groups owned by another account react: when the server reports no such group or
		// user not in group, that owner's friend list is re-requested with its stored address
		// version and this screen closes. The same codes for a phone-owned group are ignored.
		int appUserId = UserManager.instance().getIntUserid();
		if (mOwnerId != appUserId) {
			switch (errorCode) {
			case WatchNetDefine.NET_ERROR_CODE_NO_GROUP:
			case WatchNetDefine.NET_ERROR_CODE_USER_NOT_IN_GROUP:
				int version = ChatDbOperationManager.getInstance().getUserAddressVersion(mOwnerId);
				SendPackageManager.sendGetWacthFriendListReqPackage(appUserId, mOwnerId, version);
				finish();
				break;
			}
		}
	}

	public class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Example: with 4 members and the app user as owner and master there are 5 cells, the
			// last being invite; in any other case there are 4.
			if ((mGroup.getGroupMasterId() == mOwnerId) && (mOwnerId == UserManager.instance().getIntUserid())) {
				return mGroup.getMemberCount() + 1; // 加一个＋号键
			}
			return mGroup.getMemberCount();
		}

		@Override
		public Object getItem(int position) {
			// Null marks the invite position, which getView draws as the invite cell.
			if (position < mGroup.getMemberCount()) {
				return mGroup.getMember(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatFriend member = (ChatFriend) getItem(position);
			// Views are recycled, so each path sets its own visibility instead of relying on the
			// inflated state.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.group_member, null);
			}

			RoundImageView icon = (RoundImageView) convertView.findViewById(R.id.iv_pic);
			TextView name = (TextView) convertView.findViewById(R.id.tv_name);
			if (member == null) { // 显示邀请符号
				if (mShowDelBtn) {
					// The invite cell is hidden in delete mode.
					convertView.setVisibility(View.GONE);
				} else {
					convertView.setVisibility(View.VISIBLE);
					name.setText("邀请");
					// Cancels any image load still pending for this recycled view so it cannot
					// replace the invite icon.
					ImageLoader.getInstance().cancelDisplayTask(icon);
					name.setTextColor(getResources().getColor(R.color.titlebg));
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.add_forbidden);
					convertView.findViewById(R.id.bt_del).setVisibility(View.GONE);
					icon.setImageBitmap(bmp);
				}
			} else {
				convertView.setVisibility(View.VISIBLE);
				String memName = member.getShowName();
				name.setTextColor(getResources().getColor(R.color.black));
				
				//查看成员信息禁止删除
				convertView.findViewById(R.id.bt_del).setVisibility(View.GONE);
				// The app user's own cell takes head image and nickname from UserManager rather
				// than from the member data.
				if (member.getUserId() == UserManager.instance().getIntUserid()) {
					ImageLoader.getInstance().displayImage(UserManager.instance().getHeadUrl(), icon, ImageOptions.getHeadOptions());
					name.setText(UserManager.instance().getNickname());
				} else {
					ImageLoader.getInstance().displayImage(member.getIconUrl(), icon, ImageOptions.getHeadOptions());
					name.setText(memName);
				}

				// Matches the click handler: the master never gets a delete button.
				if (mShowDelBtn && (member.getUserId() != mGroup.getGroupMasterId())) {
					convertView.findViewById(R.id.bt_del).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.bt_del).setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}
}
