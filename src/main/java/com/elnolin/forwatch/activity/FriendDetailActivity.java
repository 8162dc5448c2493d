/*
 * Shows one contact's profile (nickname, avatar, phone number, mark name) and offers actions that
 * depend on how the screen was opened: start a chat, clear chat history, delete the friend, or
 * edit the mark name. init reads the friend and owner ids from the launch extras, or from saved
 * state when there are none. It loads the contact from the watch-friend store, the phone-friend
 * store or the private chat, and decides which buttons stay visible. Deleting takes two steps: the
 * click sends a request package and shows progress, then onReceive handles the server reply and,
 * on result 0, removes the friend locally and closes. The socket listener is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.elnolin.forwatch.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.view.RoundImageView;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

public class FriendDetailActivity extends AppBaseActivity implements SocketMessageReceiverListener {

	private RoundImageView mUserIcon = null;
	private TextView mNicname = null;
	private ChatFriend mFriend = null;
	private TextView mMarkName = null;
	private TextView mTelephoneName = null;
	private Button mSendBtn = null;
	private Button mDeleteBtn = null;
	/**
	 * True in "send message" mode, either from the launch extra or because a group chat is open;
	 * false makes mSendBtn clear the history instead.
	 */
	private boolean mComFromIcon = false;
	private ImageButton mUpdateMarkname = null;
	/**
	 * Id of the user whose friend list holds mFriend: the local user for phone friends, or another
	 * owner id for watch friends.
	 */
	private int mOwnerId = 0;
	private int mRequestCode = 0;
	/**
	 * Chooses which delete request the delete button sends.
	 */
	private boolean isWatch = false;
	private ImageView mDeviceIcon = null;
	/**
	 * Set when the friend has its own watch-friend list or is a known watch; such friends cannot
	 * be deleted here.
	 */
	private boolean isBindWatch = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(savedInstanceState);
		initEvent();
		// Registered after init, so a delete reply can reach onReceive only once mFriend and
		// mOwnerId are set.
		SocketReceiverManager.getInstance().registerSocketListener(this);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys init reads, so the screen can be rebuilt when the restarting
		// intent carries no extras.
		outState.putBoolean("send_msg", mComFromIcon);
		if (null != mFriend) {
			outState.putInt("friend_id", mFriend.getUserId());
		}
		outState.putInt("user_id", mOwnerId);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_friend_ditail;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SocketReceiverManager.getInstance().unregisterSocketListener(this);
	}

	@SuppressLint("ResourceAsColor")
	private void init(Bundle savedInstanceState) {
		
		Bundle bundle = getIntent().getExtras();
		// Intent extras take priority; saved state is used only when the intent has none.
		if (null==bundle) {
			bundle=savedInstanceState;
		}
		if( null != bundle && bundle.containsKey("send_msg")){
			mComFromIcon = bundle.getBoolean("send_msg");
		}
		
		/******************************init title bar ********************************/
		TitleBar  mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText(getResources().getString(R.string.title_detail));
		mTitleBar.setTitleBarGravity(Gravity.LEFT,Gravity.RIGHT);
		/********************************************** end*****************************************/
		mUserIcon = (RoundImageView) findViewById(R.id.friend_icon);
		mNicname = (TextView) findViewById(R.id.nicname);
		mMarkName = (TextView) findViewById(R.id.markcname);
		mTelephoneName = (TextView) findViewById(R.id.tv_phone_number);
		mSendBtn = (Button) findViewById(R.id.send_message);
		mDeleteBtn = (Button) findViewById(R.id.delete_friend);
		mUpdateMarkname = (ImageButton) findViewById(R.id.ib_edit_markname);
		mDeviceIcon = (ImageView) findViewById(R.id.iv_device);
		
		// An open group chat forces message mode and hides delete, even if the extras said
		// otherwise.
		if(null != ChatActivity.instance && ChatActivity.instance.getGroupId() > 0) {
			mComFromIcon = true;
			mDeleteBtn.setVisibility(View.GONE);
		}
		if (mComFromIcon) {
			mSendBtn.setText(" 发消息");
		} else {
			mSendBtn.setText(" 清空聊天记录");
			mSendBtn.setBackground(getResources().getDrawable(R.drawable.bg_btn_red));
			mSendBtn.setPadding(0, dip2px(10), 0, dip2px(10));
			mDeleteBtn.setVisibility(View.GONE);
		}
		// Three cases: friend id equal to owner id is the owner's own profile; an owner other than
		// the local user means a watch friend in that owner's list; otherwise it is a phone friend
		// of the local user.
		if(null != bundle && bundle.containsKey("friend_id")) {
			int nUserId = bundle.getInt("user_id");
			mOwnerId = nUserId;
			int friendId = bundle.getInt("friend_id");
			if(nUserId == friendId) { // user's personnal message info, sendMsg and delete Btn all gone
				mSendBtn.setVisibility(View.GONE);
				mDeleteBtn.setVisibility(View.GONE);
				mUpdateMarkname.setVisibility(View.GONE);
			} else if(nUserId != UserManager.instance().getIntUserid()) {
				// send button is hidden for watch friends
				mSendBtn.setVisibility(View.GONE);
				isWatch = true;
				mFriend = WatchFriendManger.getInstance().getWatchFriend(mOwnerId, friendId);
			} else {
				isWatch = false;
				mFriend = ChatDbOperationManager.getInstance().getPhoneFriend(friendId);
				// Falls back to the chat record for this friend id when no phone friend with this id
				// exists.
				if (null == mFriend)
				 mFriend = ChatDbOperationManager.getInstance().getFriendMsg(friendId, -1);
			}
		} else {// local user personal information
			// Without a friend id the private-chat contact is shown, and the local user becomes
			// the owner.
			mFriend = ChatDbOperationManager.getInstance().mPrivateChat;
			mOwnerId = UserManager.instance().getIntUserid();
		}
		
		// check whether it's bind the watch?
		if(!isBindWatch && null != mFriend) {
			WatchFriendManger watchMgr = WatchFriendManger.getInstance();
			if((null != watchMgr.getWatchFriends(mFriend.getUserId())) ||
					(null != WatchManager.instance().getWatch(Integer.toString(mFriend.getUserId())))) {
				isBindWatch = true;
			}
		}
		
		// Delete is forced visible only when no chat screen is open; otherwise it keeps the
		// visibility chosen above.
		if (isBindWatch) {
			mDeleteBtn.setVisibility(View.GONE);
		}else if(null == ChatActivity.instance){
			mDeleteBtn.setVisibility(View.VISIBLE);
		}
		
		if (null != mFriend) {
			mNicname.setText(mFriend.getNicName());
			ImageLoader.getInstance().displayImage(mFriend.getIconUrl(), 
					mUserIcon, ImageOptions.getHeadOptions());
			mTelephoneName.setText(mFriend.getPhoneNumber());
			// A missing mark name shows a gray placeholder text instead of an empty field.
			if (null == mFriend.getMarkName()) {
				ColorStateList csl = getResources().getColorStateList(R.color.textcolor_gray);
				if (csl != null) {
					mMarkName.setTextColor(csl);
				}
				mMarkName.setText("备注名");
			}else{
				ColorStateList csl = getResources().getColorStateList(R.color.black);
				if (csl != null) {
					mMarkName.setTextColor(csl);
				}
				mMarkName.setText(mFriend.getMarkName());
			}
		}
		
	}
	
	private void initEvent() {
		mSendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mComFromIcon) {
					if (null!=ChatActivity.instance) {
						// Closes the current chat and any group detail screen so that the new chat
						// replaces them instead of stacking.
						ChatActivity.instance.finish();
						AppManager.instance().finishActivity(GroupDetailActivity.class);
					}
					Intent intent = new Intent();
					// A friend absent from the phone-friend store is passed whole; a stored friend
					// is passed by user and group id, so the chat screen loads it itself.
					if(null == ChatDbOperationManager.getInstance().getPhoneFriend(mFriend.getUserId())){
						intent.putExtra("friend", mFriend);
					}else{
						intent.putExtra("user_id", mFriend.getUserId());
						intent.putExtra("group_id", mFriend.getGrounpId());
					}
					intent.setClass(FriendDetailActivity.this.getApplicationContext(), ChatActivity.class);
			    FriendDetailActivity.this.startActivity(intent);
			    finish();
				} else {
					showDialog(new OnClickListener() {
						public void onClick(View v) {
							// Clears the stored history first, then the list of any open chat
							// screen, so both show the same empty state.
							ChatDbOperationManager.getInstance().removeHistoryMsg(mFriend);
							if (null!=ChatActivity.instance) {
								ChatActivity.instance.removeHistory();
							}
							
							hideDialog();
							showToast("清除成功");
						}
					}, "确定删除和" + mFriend.getShowName() + "的聊天记录吗？");
				}
			}
		});
		
		mDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(new OnClickListener() {
					public void onClick(View v) {
						hideDialog();
						boolean ret;
						if(isWatch) {
							int appuserId = Integer.parseInt(UserManager.instance().getUserid());
							// Watch deletion also needs the app user's id, parsed from its string
							// form, and the friend's phone number.
							ret = SendPackageManager.sendDelWacthFriendReqPackage(appuserId, 
									mOwnerId, mFriend.getUserId(), mFriend.getPhoneNumber());
						} else {
							ret = SendPackageManager.sendDelPhoneFriendReqPackage(mOwnerId, mFriend.getUserId());
						}
						// Progress is shown only when the request was actually sent; the reply in
						// onReceive hides it.
						if (ret) {
							showProgressDialog(true);
						}
					}
				}, "删除好友，将不再收到对方消息，并清除与对方的聊天记录。");
			}
		});
		
		mUpdateMarkname.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendDetailActivity.this, EditMarkNameActivity.class);
				intent.putExtra("user_id", mOwnerId);
				intent.putExtra("friend", mFriend);
				// The new name comes back through onActivityResult, which does not check the
				// request code.
				startActivityForResult(intent, mRequestCode);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves the mark name unchanged.
		if (RESULT_OK == resultCode) {
			// Updates both the label and the in-memory friend so that later screens opened from
			// here see the new name.
			mMarkName.setText(data.getExtras().getString("new name"));
			mFriend.setMarkName(data.getExtras().getString("new name"));
		}
	}

	private void deleteAppFriend() {
		// Removes the friend from the chat store, then closes this screen and any open chat with
		// that friend.
		ChatDbOperationManager.getInstance().removeAppFriend(mFriend);
		finish();
		if (null!=ChatActivity.instance) {
			ChatActivity.instance.finish();
		}
	}
	
	private void deleteWatchFriend() {
		// Removes the friend from the owner's watch-friend list only; no chat screen is closed
		// here.
		WatchFriendManger.getInstance().getWatchFriends(mOwnerId).removeWatchFriend(mFriend);
		finish();
	}
	
	private int dip2px(float dpValue) {  
        // Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 3.0 gives
        // 30.5, then 30.
        final float scale = getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    } 
	
	@Override
	public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
		// Every reply hides the progress dialog. Only result 0 triggers local removal, and any
		// other result leaves the friend in place without a message.
		switch(pkg.mTradeCode) {
		case 2020: // delete watch friend response
			hideProgressDialog();
			if(((WatchChatNetBaseStruct.DelWatchFriendRecv)pkg).result == 0) {
				showToast("删除成功");
				deleteWatchFriend();
			}
			break;
		case 2044: // delete app friend response
			hideProgressDialog();
			if(((WatchChatNetBaseStruct.DelFriendRecv)pkg).result == 0) {
				showToast("删除成功");
				deleteAppFriend();
			}
			break;
		default:
			break;
		}
	}
}
