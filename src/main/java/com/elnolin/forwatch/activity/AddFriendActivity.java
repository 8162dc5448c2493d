/*
 * Lets the user find another account by phone number or user number and send it a friend request
 * with a verification message, either for the logged-in user or for another owner id passed in. A
 * search starts from the search button or the Enter key, and startSearch sends a search package.
 * onReceive turns the matching reply into a ChatFriend at the top of mFriends, which ResultAdapter
 * shows as a row. A row's add button opens a popup, and its confirm button sends one of two add
 * packages. onReceive hides the progress dialog and closes the popup when the add reply succeeds.
 * The socket listener is registered in onCreate and removed in onDestroy, so replies reach
 * onReceive only while the activity exists.
 */
package com.elnolin.forwatch.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddFriendForWatchRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddFriendRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.SearchFriendRecv;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;
import com.elnolin.forwatch.view.ByteLimitWatcher;
import com.elnolin.forwatch.view.RoundImageView;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索添加好友
 */
public class AddFriendActivity extends AppBaseActivity implements
		SocketMessageReceiverListener {
	private ListView mResult = null;
	private EditText mSearchEdit = null;
	/**
	 * Search results backing ResultAdapter; cleared at the start of every search and filled only
	 * by onReceive.
	 */
	private List<ChatFriend> mFriends = null;
	private ResultAdapter mAdapter = null;

	/**
	 * Id the friend request is made for; it stays the logged-in user's id unless the intent extras
	 * or the saved state supply "user_id".
	 */
	private int mOwnerId = 0;

	private EditText mVerMsg = null;
	private View popView = null;

	private View btn_search = null;

	/**
	 * Rebuilt on each showPopDialog call; onReceive dismisses it when an add reply reports result
	 * 0.
	 */
	private PopupWindow mDlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// init must run before initEvent because the listeners are attached to views that init
		// looks up.
		initData(savedInstanceState);
		initEvent();
		SocketReceiverManager.getInstance().registerSocketListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search;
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so initData can fall back to it when the relaunching intent carries no extras.
		outState.putInt("user_id", mOwnerId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reruns the same resolution; intent extras still win over the saved bundle.
		initData(savedInstanceState);

	}

	/**
	 * Resolves mOwnerId in this order: intent extras, then the saved bundle, then the logged-in
	 * user id; a bundle without "user_id" also yields the logged-in id.
	 */
	private void initData(Bundle savedInstanceState) {
		Bundle bundle = null;

		bundle = getIntent().getExtras();
		if (null == bundle) {
			bundle = savedInstanceState;
		}
		if (null != bundle) {
			mOwnerId = bundle.getInt("user_id",
					UserManager.instance().getIntUserid());
		} else {
			mOwnerId = UserManager.instance().getIntUserid();
		}
	}

	private void init() {
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);

		// 左边的 按钮
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		View midView = getLayoutInflater().inflate(R.layout.layout_search, null);
		mTitleBar.replaceMidView(midView);
		View rightView = getLayoutInflater().inflate(
				R.layout.layout_search_button, null);
		mTitleBar.addRightView(rightView);
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		mTitleBar.setTitleText(getResources().getString(R.string.title_add_friend));
		findViewById(R.id.app_watch).setVisibility(View.GONE);

		mResult = (ListView) findViewById(R.id.lv_search_result);
		btn_search = (View) findViewById(R.id.btn_search);
		mSearchEdit = (EditText) findViewById(R.id.edit_search);
		mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Digits only, at most 16 characters; startSearch treats more than 10 characters as a
		// phone number and anything shorter as a user number.
		mSearchEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		mSearchEdit.setSingleLine();
		mSearchEdit.setPadding(10, 0, 0, 0);
		mSearchEdit.setFilters(new InputFilter[] { new LengthFilter(16) });
		mSearchEdit.setHint("手机号码/用户编号");
		mFriends = new ArrayList<ChatFriend>();
		mAdapter = new ResultAdapter();
		mResult.setAdapter(mAdapter);
	}

	/**
	 * Inflates a new popup for each call and prefills the message with "我是" plus the owner's
	 * nickname. That nickname comes from the watch-friend list when the owner is not the logged-in
	 * user.
	 */
	private void initPopDialog(final ChatFriend fd) {
		popView = getLayoutInflater().inflate(
				R.layout.dialog_add_contact, null);

		mVerMsg = (EditText) popView.findViewById(R.id.valitate);

		// Limits the verification message with ByteLimitWatcher at a limit of 64.
		mVerMsg.addTextChangedListener(new ByteLimitWatcher(mVerMsg, null, 64));
		String name = null;
		if (mOwnerId != UserManager.instance().getIntUserid()) {
			for (ChatFriend ownfd : ChatDbOperationManager.getInstance().mChatWacthFriends) {
				if (ownfd.getUserId() == mOwnerId) {
					name = ownfd.getNicName().trim();
					break;
				}
			}

		} else {
			name = UserManager.instance().getNickname();
		}
		mVerMsg.setText("我是" + name);

		// Full-screen and focusable, so it takes input until cancel, confirm success or dismissal.
		mDlg = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		mDlg.setOutsideTouchable(false);

		popView.setFocusableInTouchMode(true);
		popView.findViewById(R.id.btn_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mDlg.dismiss();

					}
				});

		popView.findViewById(R.id.btn_confirm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						int nUserId = UserManager.instance().getIntUserid();
						boolean ret = false;
						String verMsg = mVerMsg.getText().toString();
						// The requester is the logged-in user. The request carries the
						// first-letter spellings of both nicknames.
						if (nUserId == mOwnerId) {
							String appPinYin = ChangeToPinYinUtil
									.getFristSpelling(UserManager.instance()
											.getNickname());
							String friendPinYin = ChangeToPinYinUtil
									.getFristSpelling(fd.getNicName());

							ret = SendPackageManager
									.sendAddAppPhoneFriendReqPackage(
											mOwnerId,
											fd.getUserId(),
											null,
											verMsg,
											appPinYin,
											friendPinYin);
						} else {
							// Otherwise the package names the logged-in user as sender and
							// mOwnerId as the account adding fd, with the owner's nickname taken
							// from getPhoneFriend.
							ChatFriend watchFd = ChatDbOperationManager.getInstance().getPhoneFriend(mOwnerId);

							String watchPinYin = ChangeToPinYinUtil
									.getFristSpelling(watchFd.getNicName());
							String friendPinYin = ChangeToPinYinUtil
									.getFristSpelling(fd.getNicName());
							ret = SendPackageManager
									.sendControlWacthAddAppFriendPackage(
											nUserId,
											mOwnerId,
											fd.getUserId(),
											null,
											null,
											verMsg,
											watchPinYin,
											friendPinYin);
						}

						// The progress dialog appears only if the package was sent; it is hidden
						// when the 2041 or 2016 reply arrives.
						if (ret) {
							showProgressDialog(true);
						}
					}
				});

	}

	private void showPopDialog(ChatFriend fd) {
		initPopDialog(fd);
		// Shows the new popup only when it is not already visible.
		if (mDlg != null && !mDlg.isShowing()) {
			mDlg.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			mDlg.setFocusable(true);

		}
	}

	private void initEvent() {
		mSearchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		btn_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		mSearchEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Fires on ACTION_UP only, so one Enter press starts one search rather than two.
				// Returning false leaves the key to normal EditText handling.
				boolean isTrue = (keyCode == KeyEvent.KEYCODE_ENTER)
						& (event.getAction() == KeyEvent.ACTION_UP);
				if (isTrue) {
					startSearch();
				}
				return false;
			}
		});

	}

	/**
	 * Routes by length. For example, "13800000000" (11 chars) is searched as a phone number with
	 * id 0, and "12345" is parsed and searched as id 12345 with a null number. "9999999999" fits
	 * the length but overflows int, so the parse fails and a toast is shown.
	 */
	private void startSearch() {
		String number = mSearchEdit.getText().toString();
	
		if (TextUtils.isEmpty(number)) {
			showToast("号码不能为空");
		} else {
			// Clears old rows before sending, so a failed or empty reply leaves the list blank
			// instead of stale.
			mFriends.clear();
			mAdapter.notifyDataSetChanged();
			boolean ret = false;
			int appUserId = UserManager.instance().getIntUserid();
			if (number.length() > 10) {

				// A phone number is checked against the logged-in user's mobile, while a user
				// number is checked against mOwnerId.
				if (number.equals(UserManager.instance().getMobile())) {
					showToast("不能添加自己为好友");
					return;
				}
				ret = SendPackageManager.sendSearchFriendReqPackage(appUserId,
						0, number);
			} else {
				int searchId;
				try {
					searchId = Integer.parseInt(number);
				} catch (NumberFormatException e) {
					showToast("用户编号无效");
					return;
				}
				if (mOwnerId == searchId) {
					showToast("不能添加自己为好友");
					return;
				}
				ret = SendPackageManager.sendSearchFriendReqPackage(appUserId,
						searchId, null);
			}

			// The progress dialog is shown only when the send call reports success.
			if (ret) {
				showProgressDialog();
			}

		}
	}

	/**
	 * One row per entry in mFriends; the item id is just the position.
	 */
	public class ResultAdapter extends BaseAdapter {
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
			final ChatFriend fd = mFriends.get(position);

			// Reuses convertView when given. Every view, including the add listener, is rebound on
			// each call, so recycled rows never keep another friend's data.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.friend_search_result_item, null);
			}

			RoundImageView icon = (RoundImageView) convertView
					.findViewById(R.id.friend_icon);
			ImageLoader.getInstance().displayImage(fd.getIconUrl(), icon, ImageOptions.getHeadOptions());

			TextView tvName = (TextView) convertView.findViewById(R.id.nicname);
			tvName.setText(fd.getNicName());

			TextView tvAdd = (TextView) convertView.findViewById(R.id.btn_add);

			// The trailing icon marks phone accounts versus all other device types.
			if (fd.getDeviceType() == ChatFriend.DEVICE_PHONE) {
				tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_phone2, 0);
			} else {
				tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_watch3, 0);
			}

			tvAdd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopDialog(fd);
				}
			});

			return convertView;
		}

	}

	/**
	 * Dispatches on mTradeCode. Each handled code hides the progress dialog, and codes not listed
	 * are ignored.
	 */
	@Override
	public void onReceive(Context ctx, BasePackage pkg) {
		// 根据监听的消息回复结果更改
		switch (pkg.mTradeCode) {
			case 2041: {
				AddFriendRecv ret = (AddFriendRecv) pkg;
				hideProgressDialog();
				// Only result 0 closes the popup; any other result leaves it open so the user can
				// retry.
				if (ret.result == 0) {	// 操作成功
					mDlg.dismiss();
					
					showToast("验证发送成功");
				}
			}
			break;
			case 2016: {
				AddFriendForWatchRecv watchRecv = (AddFriendForWatchRecv) pkg;
				hideProgressDialog();
				if (watchRecv.result == 0) {	// 操作成功
					mDlg.dismiss();
					showToast("验证发送成功");
				}
			}
			break;

			case 2050: {
				SearchFriendRecv recv = (SearchFriendRecv) pkg;
				hideProgressDialog();
				if (recv.result == 0) {
					ChatFriend fd = new ChatFriend();
					fd.setNicName(recv.nicname);
					fd.setDeviceType(recv.friend_type);
					fd.setUserId(recv.userid);
					fd.setIconUrl(recv.url);
					// Inserted at index 0, so if several search replies arrive after one clear,
					// the newest shows first.
					mFriends.add(0, fd);
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}
}
