/*
 * Renames a chat group or sets a friend's mark name, either in the app user's own contact list or
 * in that of a watch user being followed. The change is sent over the chat socket and applied once
 * the matching reply arrives. Inputs come from the intent extras, or from saved state when there
 * are none, and onSaveInstanceState writes the same keys back. The activity registers as a socket
 * listener in onCreate and unregisters in onDestroy. On success, onReceive updates the database
 * and the in-memory lists, re-sorts them by pinyin, uploads the watch's mark name over HTTP when a
 * watch id is present, and finishes with the new name.
 */
package com.elnolin.forwatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.talk.WatchFriends;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.ByteLimitWatcher;
import com.elnolin.forwatch.view.EmojiFilterWatcher;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.Collections;

public class EditMarkNameActivity extends AppBaseActivity implements SocketMessageReceiverListener {

	/**
	 * Read only from the extras; a non-empty value makes a successful rename also call
	 * uploadWatchInfo.
	 */
	private String mWatchUserid;
	private EditText mEdit = null;
	private Button mComplete = null;
	private boolean mClearPressed = false;
	/**
	 * Owner of the contact list being edited: the app user's own id for their own contacts,
	 * otherwise the id of a followed watch user.
	 */
	private int mOwnerId = 0;
	private ChatFriend mFd = null;
	/**
	 * Set by whether the bundle holds a "group" key; it picks the title, the request type and the
	 * key used when saving state.
	 */
	private boolean mIsGroup = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
		init();
		initEvent();
		SocketReceiverManager.getInstance().registerSocketListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_name_setting;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mIsGroup) {
			outState.putSerializable("group", mFd);
		} else {
			outState.putSerializable("friend", mFd);
		}
		outState.putInt("user_id", mOwnerId);
	}

	private void initData(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		// Intent extras win; the saved-state bundle is used only when the activity was started
		// with no extras.
		if (null == bundle) {
			bundle = savedInstanceState;
		}
		if (bundle.containsKey("group")) {
			mIsGroup = true;
			mFd = (ChatFriend) bundle.getSerializable("group");
		} else {
			mIsGroup = false;
			mFd = (ChatFriend) bundle.getSerializable("friend");
		}

		// getInt yields 0 when "user_id" is missing.
		mOwnerId = bundle.getInt("user_id");
		mWatchUserid = bundle.getString("watch_userid");
	}

	/**
	 * 界面控件初始化
	 */
	private void init() {
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		if (mIsGroup) {
			mTitleBar.setTitleText(getResources().getString(R.string.title_edit_group_name));
		} else {
			mTitleBar.setTitleText(getResources().getString(R.string.title_edit_mark_name));
		}
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		mEdit = (EditText) findViewById(R.id.et_group_name);
		mComplete = (Button) findViewById(R.id.bt_complete);
		mEdit.setText(mFd.getMarkName());
		// Puts the cursor after the existing name so typing appends to it.
		if (!TextUtils.isEmpty(mFd.getMarkName())) {
			mEdit.setSelection(mFd.getMarkName().length());
		}
		mEdit.addTextChangedListener(new ByteLimitWatcher(mEdit, new EmojiFilterWatcher(mEdit, null), 32));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SocketReceiverManager.getInstance().unregisterSocketListener(this);
	}

	private void initEvent() {
		mEdit.setOnTouchListener(new View.OnTouchListener() {
			// 点击右侧清除图标时清空输入框
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 is the right-hand compound drawable, since Android orders them left,
				// top, right, bottom.
				Drawable drawable = mEdit.getCompoundDrawables()[2];

				if (drawable != null) {
					// Hit test for the clear icon at the right edge. For example, with width 600,
					// right padding 20 and an icon 40 wide, only touches with x greater than 540
					// count. Both the DOWN and the UP must land there for the text to be cleared.
					if (event.getX() > mEdit.getWidth() - mEdit.getPaddingRight() - drawable.getIntrinsicWidth()) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							mClearPressed = true;
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if (mClearPressed) {
								mEdit.setText("");
							}
						}
					}

					// Any UP resets the flag, so a press that started on the icon and ended
					// elsewhere does not clear the text.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						mClearPressed = false;
					}
				}
				// Returning false lets the EditText handle the touch as usual: focus, cursor and
				// keyboard.
				return false;
			}
		});
		mComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatDbOperationManager.getInstance();
				String newName = mEdit.getText().toString();
				// Checked before the empty check, so clearing a name that was already empty
				// reports "与原备注一样", not "名字不能为空".
				if (newName.equals(mFd.getMarkName())) {
					showToast("与原备注一样");
				} else if (TextUtils.isEmpty(newName)) {
					showToast("名字不能为空");
				} else {
					boolean ret = false;
					// There are three routes. A group rename goes by owner id. An own friend's
					// mark name uses the owner id. A followed watch's friend is sent with the app
					// user's id as requester and mOwnerId as the watch.
					if (mIsGroup) {
						ret = SendPackageManager.sendUpdateGroupNameReqPackage(mOwnerId, mFd.getGrounpId(), newName);
					} else {
						int appId = UserManager.instance().getIntUserid();
						if (mOwnerId == appId) {
							ret = SendPackageManager.sendUpdatePhoneFriendMarknameReqPackage(mOwnerId, mFd.getUserId(), newName);
						} else {
							ret = SendPackageManager.sendUpdateWacthFriendMarkNamePackage(appId, mOwnerId, mFd.getUserId(), newName);
						}
					}
					// The progress dialog appears only when the send call reports true; otherwise
					// nothing is shown and the user may press again.
					if (ret) {
						showProgressDialog(true);
					}
				}
			}
		});
		mEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.i("addTextChangedListener", "count=" + count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void uploadWatchInfo() {
		// 获取已设置了的手表信息
		WatchInfo watchInfo = WatchManager.instance().getWatch(mWatchUserid);
		// 获取当前使用的mobile和userid
		String appMobile = UserManager.instance().getMobile();
		String appUserid = UserManager.instance().getUserid();

		watchInfo.setMarkName(mEdit.getText().toString().trim()); // 设置手表备注名
		DevManageProxy.setWatchInfo(appMobile, appUserid, watchInfo, new UploadWatchInfoListener(watchInfo));
	}

	@Override
	public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
		// Starts at -1, so packages with other trade codes leave the screen untouched; a non-zero
		// server result only hides the progress dialog.
		int ret = -1;
		switch (pkg.mTradeCode) {
		case 2028: // 修改群名称
			WatchChatNetBaseStruct.AlterGroupNameRecv msg = (WatchChatNetBaseStruct.AlterGroupNameRecv) pkg;
			if (msg.result == 0) {
				ret = 0;
				// Passes -1 as the user id for a group update, while the friend case below passes
				// -1 as the group id.
				ChatDbOperationManager.getInstance().updateFriendMarkname(-1, mFd.getGrounpId(), mEdit.getText().toString());
			} else {
				ret = msg.result;
			}
			break;
		case 2035: // 修改手表好友备注名
			if (((WatchChatNetBaseStruct.AlterWatchMarkRecv) pkg).result == 0) {
				ret = 0;
				ChatDbOperationManager.getInstance().updateWatchFriendMarkName(mOwnerId, mFd.getUserId(), mEdit.getText().toString());
			} else {
				ret = ((WatchChatNetBaseStruct.AlterWatchMarkRecv) pkg).result;
			}
			break;
		case 2047: // 修改好友备注名
			if (((WatchChatNetBaseStruct.AlterMarkRecv) pkg).result == 0) {
				ret = 0;
				ChatDbOperationManager.getInstance().updateFriendMarkname(mFd.getUserId(), -1, mEdit.getText().toString());
			} else {
				ret = ((WatchChatNetBaseStruct.AlterMarkRecv) pkg).result;
			}
			break;
		}
		if (ret == 0) {
			hideProgressDialog();
			showToast("修改成功");
			mFd.setMarkName(mEdit.getText().toString());
			ChatDbOperationManager manager = ChatDbOperationManager.getInstance();
			// Chooses between the app user's own lists and a followed user's lists held by
			// WatchFriendManger; a group id above 0 means the entry is a group.
			if (mOwnerId == UserManager.instance().getIntUserid()) {
				if (mFd.getGrounpId() > 0) {
					// 自己的群
					ChatFriend group = manager.getPhoneGroup(mFd.getGrounpId());
					if (null != group) {
						group.setMarkName(mEdit.getText().toString());
						// The pinyin name is rebuilt before sorting so that the renamed entry
						// moves to its new place in the order.
						ChangeToPinYinUtil.changeToPinyinName(group);
						manager.sortGroups();
					}
				} else {
					// 自己的好友
					ChatFriend fd = manager.getPhoneFriend(mFd.getUserId());
					if (null != fd) {
						fd.setMarkName(mEdit.getText().toString());
						ChangeToPinYinUtil.changeToPinyinName(fd);
						// Phone contacts and watch contacts live in separate lists, so only the
						// list holding this device type is re-sorted.
						if (fd.getDeviceType() == ChatFriend.DEVICE_PHONE) {
							Collections.sort(manager.mChatAppFriends, manager.getPinyinComparator());
						} else {
							Collections.sort(manager.mChatWacthFriends, manager.getPinyinComparator());
						}
					}
				}
			} else {
				// 关注用户的
				WatchFriendManger wfManager = WatchFriendManger.getInstance();
				WatchFriends friends = wfManager.getWatchFriends(mOwnerId);
				if (null != friends) {
					if (mFd.getGrounpId() > 0) {
						// 关注用户的群
						ChatFriend group = friends.getWatchGroup(mFd.getGrounpId());
						if (null != group) {
							group.setMarkName(mEdit.getText().toString());
							ChangeToPinYinUtil.changeToPinyinName(group);
							Collections.sort(friends.getWatchGroups(), manager.getPinyinComparator());
						}
					} else {
						// 关注用户的好友
						ChatFriend fd = friends.getWatchFriend(mFd.getUserId());
						if (null != fd) {
							fd.setMarkName(mEdit.getText().toString());
							ChangeToPinYinUtil.changeToPinyinName(fd);
							if (fd.getDeviceType() == ChatFriend.DEVICE_PHONE) {
								Collections.sort(friends.getAppFriends(), manager.getPinyinComparator());
							} else {
								Collections.sort(friends.getWatchFriends(), manager.getPinyinComparator());
							}
						}
					}
				}
			}
			// A watch's mark name is also kept by the watch server (set_watch_dev_info).
			if (!ZmStringUtil.isEmpty(mWatchUserid)) {
				uploadWatchInfo();
			}
			// The caller receives the new name under the "new name" extra along with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("new name", mEdit.getText().toString());
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		} else if (ret != -1) {
			hideProgressDialog();
		}
	}

	/**
	 * 手表信息上传的接口监听器
	 */
	private class UploadWatchInfoListener extends BaseHttpListener<Common> {

		private WatchInfo watchDevInfo;

		public UploadWatchInfoListener(WatchInfo watchDevInfo) {
			this.watchDevInfo = watchDevInfo;
		}

		@Override
		public void onStart(AbstractRequest<Common> request) {
			// The progress dialog opened here is closed in onEnd, which also runs after a failure.
			showProgressDialog();
			super.onStart(request);
		}

		@Override
		public void onSuccess(Common data, Response<Common> response) {
			// A null body or a result of 0 or less counts as failure. In test HTTP mode the raw
			// result and message are both shown; otherwise the server message is shown when
			// present.
			if (data == null || data.getResult() <= 0) {
				Integer result = data != null ? data.getResult() : null;
				String msg = data != null ? data.getErrMsg() : null;

				if (Global.isTestHttp()) {
					showToast("修改备注名失败！[result=" + result + ", msg=" + msg + "]");
				} else if (!ZmStringUtil.isEmpty(msg)) {
					showToast("修改备注名失败！[" + msg + "]");
				} else {
					showToast("修改备注名失败！");
				}
			} else {
				showToast("修改备注名成功！");

				// After a successful upload, the app friend list is requested again, passing the
				// stored address version for this user.
				int userId = UserManager.instance().getIntUserid();
				SendPackageManager.sendGetAppFriendListReqPackage(userId, ChatDbOperationManager.getInstance()
						.getUserAddressVersion(userId));
			}

			super.onSuccess(data, response);
		}

		@Override
		public void onFailure(HttpException e, Response<Common> response) {
			showToast("修改备注名失败，可能是网络问题！");
			super.onFailure(e, response);
		}

		@Override
		public void onEnd(Response<Common> response) {
			hideProgressDialog();
			// Response details are printed only when the connection itself succeeded.
			if (response.isConnectSuccess()) {
				response.printInfo();
			}
			super.onEnd(response);
		}
	}
}
