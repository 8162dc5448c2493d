/*
 * Shows the friend-verification requests stored for one owner id and lets the user accept or
 * delete each one over the socket link. initData copies the matching entries from the shared cache
 * in ChatDbOperationManager into mFvList, and MyListAdapter renders that list. Accepting marks the
 * entry as passed at once, sends a confirm package and remembers the entry in mPendingFv.
 * onReceive then merges newly pushed verifications, or settles the pending accept from the 2051
 * reply. The activity stays registered as a socket listener from onCreate until onDestroy.
 */
package com.elnolin.forwatch.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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
import com.elnolin.forwatch.talk.FriendVerification;
import com.elnolin.forwatch.talk.VerifivationComparator;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.talk.WatchFriends;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.view.RoundImageView;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VerificationActivity extends AppBaseActivity implements
		SocketMessageReceiverListener {
	private static final String TAG = VerificationActivity.class.getName();

	private ListView mListView = null;
	/**
	 * Holds the same FriendVerification objects as ChatDbOperationManager.mVerifications, not
	 * copies, so a state change made here is also seen through the shared cache.
	 */
	private List<FriendVerification> mFvList = null;
	private Context mContext = null;
	private MyListAdapter mAdapter = null;
	/**
	 * Id whose verifications are listed. When it equals the logged-in user id, the title reads as
	 * the user's own verifications; otherwise it reads as a watch's messages.
	 */
	private int mOwnerId = 0;
	private FriendVerification mPendingFv = null; // the entry whose accept waits for its 2051 reply

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		initData(savedInstanceState);
		initView();
		initEvent();
		// Registration lasts until onDestroy, so socket replies that arrive while the activity is
		// paused still reach onReceive.
		SocketReceiverManager.getInstance().registerSocketListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_common_list;
	}

	/**
	 * A saved state takes priority over the launching intent's extras. With neither present, the
	 * logged-in user id becomes the owner.
	 */
	private void initData(Bundle savedInstanceState) {
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = getIntent().getExtras();
		}
		if (mFvList == null) {
			mFvList = new ArrayList<FriendVerification>();
		}
		// Clearing first lets onCreate and onRestoreInstanceState both call this without listing
		// any entry twice.
		mFvList.clear();
		if (bundle != null) {
			mOwnerId = bundle.getInt("user_id", UserManager.instance()
					.getIntUserid());
		} else {
			mOwnerId = UserManager.instance().getIntUserid();
		}
		for (FriendVerification ver : ChatDbOperationManager.getInstance().mVerifications) {
			if (ver.getUserId() == mOwnerId) {
				mFvList.add(ver);
			}
		}
	}
	
	/**
	 * The log line prints the value from before the restore, because initData runs only after it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onRestoreInstanceState():user_id=" + mOwnerId);
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState():user_id=" + mOwnerId);
		outState.putInt("user_id", mOwnerId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {

		// Leaving the screen turns every still-unanswered entry into read and writes that state to
		// the database. Entries that were already accepted or read are left alone.
		for (FriendVerification fv : mFvList) {
			if (fv.getVerificationState() == FriendVerification.VERIFICATION_UN_PASS) {
				fv.setVerificationState(FriendVerification.VERIFICATION_READ);
				ChatDbOperationManager.getInstance().updateFriendVerificationMsgState(
						fv.getUserId(), fv.getFriendId(),
						fv.getVerificationState());
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SocketReceiverManager.getInstance().unregisterSocketListener(this);
	}

	private void initView() {
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		if (mOwnerId == UserManager.instance().getIntUserid()) {
			mTitleBar.setTitleText(getResources().getString(
					R.string.title_verification));
		} else {
			mTitleBar.setTitleText(getResources().getString(
					R.string.title_watch_message));
		}
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

		// mAdapter stays null if the list view is missing, and initEvent, onReceive and the click
		// handlers all use it and mListView without checks.
		mListView = (ListView) findViewById(R.id.tv_content);
		if (mListView != null) {
			mAdapter = new MyListAdapter();
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void initEvent() {
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The entry is captured at the moment of the long press, so the dialog still acts
				// on it even if the list is re-sorted before the user picks an item.
				final FriendVerification target = mFvList.get(position);
				AlertDialog.Builder bd = new AlertDialog.Builder(
						VerificationActivity.this);
				String[] items = { "删除" };
				bd.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// The item is taken at the long press and is removed by object, not
							// by index.
							FriendVerification fv = target;
							ChatDbOperationManager.getInstance().deleteVerificationMsg(
									fv.getUserId(), fv.getFriendId());
							ChatDbOperationManager.getInstance().mVerifications.remove(fv);
							// An entry that has not been accepted is answered with a confirm flag
							// of 0 before it is removed. An accepted one is only removed from the
							// database, the shared cache and this list.
							if (fv.getVerificationState() != FriendVerification.VERIFICATION_PASS) {
								SendPackageManager
								.sendAddFriendConfirmPackage(
										UserManager.instance()
												.getIntUserid(),
										fv.getMsgId(), 0);
							}
							mFvList.remove(fv);
							mAdapter.notifyDataSetChanged();
							break;
						}

					}
				});
				bd.show();
				return true;
			}
		});
	}

	@Override
	public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
		List<FriendVerification> newVers = null;
		// Codes 2017 and 2048 push new verification lists (for a watch and for the app) that are
		// merged further down. Code 2051 is the server's reply to an accept sent from the positive
		// button.
		switch (pkg.mTradeCode) {
		case 2017:
			WatchChatNetBaseStruct.WatchAddFriendConfirmReq ret = (WatchChatNetBaseStruct.WatchAddFriendConfirmReq) pkg;
			newVers = ret.vers;
			break;

		case 2048:
			WatchChatNetBaseStruct.AppAddFriendConfirmReq appRet = (WatchChatNetBaseStruct.AppAddFriendConfirmReq) pkg;
			newVers = appRet.vers;
			break;
		case 2051:
			WatchChatNetBaseStruct.AddFriendConfirmRecv result = (WatchChatNetBaseStruct.AddFriendConfirmRecv) pkg;
			hideProgressDialog();
			// The pending entry is read and cleared on every 2051 reply, whatever its result, so a
			// later reply cannot act on a stale accept.
			FriendVerification pending = mPendingFv;
			mPendingFv = null;
			if (result.result == 0) {
				Iterator<FriendVerification> iterator = mFvList.iterator();
				if (iterator.hasNext()) {
					FriendVerification fv = iterator.next();
					if (fv.getMsgId() == result.msgId) {
						int appUserId = UserManager.instance().getIntUserid();
						ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
						// If the accepted request belongs to the app user, the app's friend list
						// is requested. Otherwise the watch's friend list is requested on that
						// watch's behalf. Either request carries the address-book version stored
						// for that id.
						if (fv.getUserId() == appUserId) {

							SendPackageManager
							.sendGetAppFriendListReqPackage(appUserId,
									dbMgr.getUserAddressVersion(appUserId));
						} else {
							SendPackageManager
							.sendGetWacthFriendListReqPackage(appUserId,
									fv.getUserId(), dbMgr
											.getUserAddressVersion(fv
													.getUserId()));
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}else if (result.result == WatchNetDefine.NET_ERROR_CODE_MSG_HANDLED) {
				Iterator<FriendVerification> iterator = mFvList.iterator();
				while (iterator.hasNext()) {
					FriendVerification fv = iterator.next();
					// An entry the server reports as already handled is dropped only if that
					// user's friend list is loaded and the friend is not in it. If the list is not
					// loaded, or the friend is already a friend, the entry stays.
					if (fv.getMsgId() == result.msgId) {
						WatchFriends friends = WatchFriendManger.getInstance().getWatchFriends(fv.getUserId());
						if (friends != null && friends.getWatchFriend(fv.getFriendId()) == null) {
							mFvList.remove(fv);
							break;
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// Other results carry no msgId: the entry accepted last was not confirmed.
				if (pending != null && pending.getVerificationState() == FriendVerification.VERIFICATION_PASS) {
					pending.setVerificationState(FriendVerification.VERIFICATION_UN_PASS);
				}
				mAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
		// An empty or missing list from 2017 or 2048 leaves the list and view untouched. A 2051
		// reply always sets newVers to null, so it never reaches this merge.
		if (newVers != null && newVers.size() > 0) {
			updateFriendVerifivations(newVers);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Merges incoming verifications, matched on the pair (user id, friend id). A match updates the
	 * existing object in place, which keeps the shared cache entry current. Otherwise the entry is
	 * added only when its user id (the one asked) equals the owner id, as initData filters them.
	 * The list is re-sorted afterwards.
	 */
	private void updateFriendVerifivations(List<FriendVerification> newVers) {
		for (FriendVerification fv : newVers) {

			boolean isOld = false;
			for (FriendVerification old_fv : mFvList) {
				if (old_fv.getUserId() == fv.getUserId()
						&& old_fv.getFriendId() == fv.getFriendId()) {
					old_fv.setMsgId(fv.getMsgId());
					old_fv.setIconUrl(fv.getIconUrl());
					old_fv.setNicname(fv.getNicname());
					old_fv.setVerificationMsg(fv.getVerificationMsg());
					old_fv.setVerificationState(fv.getVerificationState());
					isOld = true;
					break;
				}
			}
			if (!isOld) {
				if (fv.getUserId() == mOwnerId) {
					mFvList.add(fv);
				}
			}
		}
		Collections.sort(mFvList, new VerifivationComparator());
	}

	/**
	 * Item ids are simply positions, and every method reads mFvList directly, so data changes must
	 * run on the UI thread and be followed by notifyDataSetChanged.
	 */
	public class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFvList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFvList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			FriendVerification fv = mFvList.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.listitem_watch_message, null);
			}

			TextView msg = (TextView) convertView
					.findViewById(R.id.tv_verify_message);
			msg.setText(fv.getVerificationMsg());
			TextView nicname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			nicname.setText(fv.getNicname());
			if (fv.getDevice_type() == ChatFriend.DEVICE_PHONE) {
				nicname.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_phone2, 0);
			} else {
				nicname.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_watch3, 0);
			}
			RoundImageView icon = (RoundImageView) convertView
					.findViewById(R.id.imageView1);
			String url = fv.getIconUrl();
			ImageLoader.getInstance().displayImage(url, icon,
					ImageOptions.getHeadOptions());
			Button btnPositive = (Button) convertView
					.findViewById(R.id.btn_positive);
			Button btnNegative = (Button) convertView
					.findViewById(R.id.btn_negative);
			// Only the positive button is ever shown. Deleting or declining goes through the
			// long-press dialog instead.
			btnNegative.setVisibility(View.GONE);
			int state = fv.getVerificationState();
			// Any state other than passed, such as unanswered or read, shows an active accept
			// button. A passed entry shows a disabled button with the accepted label.
			if (state != FriendVerification.VERIFICATION_PASS) {
				btnPositive.setVisibility(View.VISIBLE);
				btnPositive.setEnabled(true);
				btnPositive.setBackground(getResources().getDrawable(
						R.drawable.btn_edging));
				btnPositive.setTextColor(getResources().getColor(
						R.color.titlebg));
				btnPositive.setText(R.string.verification_accept);
			} else {
				btnPositive.setEnabled(false);
				btnPositive.setBackground(null);
				btnPositive.setTextColor(getResources().getColor(
						R.color.textcolor3));
				btnPositive.setVisibility(View.VISIBLE);
				btnPositive.setText(R.string.verification_accepted);
			}
			btnPositive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The entry is looked up again by the bound position when the button is
					// clicked, so it is whatever sits at that index at click time.
					FriendVerification fvClick = mFvList.get(position);
					int oldState = fvClick.getVerificationState();
					// The state is set to passed before sending, so the row shows accepted at
					// once. If the send call returns false, the saved oldState is restored. If a
					// later 2051 reply reports failure, onReceive reverts the entry to unanswered.
					fvClick.setVerificationState(FriendVerification.VERIFICATION_PASS);
					mAdapter.notifyDataSetChanged();
					if (SendPackageManager.sendAddFriendConfirmPackage(
							UserManager.instance().getIntUserid(),
							fvClick.getMsgId(), 1) == true) {
						showProgressDialog();
						mPendingFv = fvClick;
					} else {
						fvClick.setVerificationState(oldState);
						mAdapter.notifyDataSetChanged();
					}
				}
			});

			return convertView;
		}

	}
}
