/*
 * Shows a stranger's nickname and avatar and lets the user send them a friend request with a
 * verification message. The request is made either for the phone user or for one of that user's
 * watches, as chosen by mOwnerId. Owner and friend come from the intent or from saved state, and
 * the add button opens a full-screen popup whose confirm button sends one of two socket packages.
 * The activity listens on SocketReceiverManager from onCreate to onDestroy, and a zero result in
 * either reply closes the popup and the screen.
 */
package com.elnolin.forwatch.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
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
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;
import com.elnolin.forwatch.view.ByteLimitWatcher;
import com.elnolin.forwatch.view.RoundImageView;
import com.elnolin.forwatch.view.TitleBar;

public class StrangerDetailActivity extends AppBaseActivity implements SocketMessageReceiverListener
{
	private View      mAddBtn     = null;
	private RoundImageView mUserIcon   = null;
	private TextView mNicname = null;
	/**
	 * The stranger being viewed; it is also saved in onSaveInstanceState so it survives
	 * recreation.
	 */
	private ChatFriend mFriend = null;
	private int mOwnerId = 0;//标识被哪个用户加好友(当前用户或其手表)
	private View popView = null;
	private PopupWindow mDlg = null;
	private EditText mVerMsg = null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// initData must come before init, which reads mFriend to fill in the name and avatar.
		initData(savedInstanceState);
		init();
		initEvent();
		SocketReceiverManager.getInstance().registerSocketListener(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SocketReceiverManager.getInstance().unregisterSocketListener(this);
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_stranger_detail;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("user_id", mOwnerId);
		outState.putSerializable("friend", mFriend);
	}
	
	private void initData(Bundle savedInstanceState)
	{
		Bundle data = getIntent().getExtras();
		// Intent extras take priority whenever present; saved state is used only when the intent
		// carries no extras.
		if (data == null) data = savedInstanceState;
		
		// Without a user_id entry the current user owns the request, which later selects the phone
		// branch.
		mOwnerId = data.getInt("user_id", UserManager.instance().getIntUserid());
		mFriend = (ChatFriend) data.getSerializable("friend");
	}
	
	private void init()
	{
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText(getResources().getString(R.string.title_detail));
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		
		mAddBtn = findViewById(R.id.add_to_address);
		mUserIcon = (RoundImageView)findViewById(R.id.friend_icon);
		mNicname = (TextView)findViewById(R.id.nicname);
		if (mFriend != null)
		{
			mNicname.setText(mFriend.getNicName());
			ImageLoader.getInstance().displayImage(mFriend.getIconUrl(), mUserIcon, ImageOptions.getHeadOptions());
		}
	}
	
	/**
	 * Rebuilds the popup view and window on every call, so the verification text is reset each
	 * time it opens.
	 */
	private void initPopDialog(final ChatFriend fd)
	{
		popView = getLayoutInflater().inflate(R.layout.dialog_add_contact, null);
		mVerMsg = (EditText) popView.findViewById(R.id.valitate);
		// Limits the verification message as the user types, through ByteLimitWatcher with a limit
		// of 32.
		ByteLimitWatcher mLimit = new ByteLimitWatcher(mVerMsg, null, 32);
		mVerMsg.addTextChangedListener(mLimit);
		
		String name = null;
		if (mOwnerId != UserManager.instance().getIntUserid()) {//手表的(取加好友时的昵称)
			// For a watch owner, the first entry in the watch-friend list with a matching user id
			// supplies the trimmed nickname; with no match the name stays null.
			for (ChatFriend ownfd : ChatDbOperationManager.getInstance().mChatWacthFriends)
			{
				if (ownfd.getUserId() == mOwnerId) {
					name = ownfd.getNicName().trim();
					break;
				}
			}
		} else {//手机的(取自己昵称)
			name = UserManager.instance().getNickname();
		}
		mVerMsg.setText("我是" + name);
		// The focusable flag lets the EditText receive keyboard
		// input.
		mDlg = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		mDlg.setOutsideTouchable(false);
		
		popView.setFocusableInTouchMode(true);
		
		popView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				mDlg.dismiss();
			}
		});
		
		popView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View arg0)
			{
				boolean ret;
				int nUserId = UserManager.instance().getIntUserid();
				String verMsg = mVerMsg.getText().toString();
				
				// Equal ids send a phone-to-phone request with both names reduced to their first
				// pinyin letters. Otherwise the request goes out for the watch, whose name comes
				// from getPhoneFriend.
				if (nUserId == mOwnerId) {
					//手机相加
					String appPinYin = ChangeToPinYinUtil.getFristSpelling(UserManager.instance().getNickname());
					String friendPinYin = ChangeToPinYinUtil.getFristSpelling(fd.getNicName());					
					ret = SendPackageManager.sendAddAppPhoneFriendReqPackage(mOwnerId, fd.getUserId(), null, verMsg, appPinYin, friendPinYin);
				} else {
					//手表相加
					ChatFriend watchFd = ChatDbOperationManager.getInstance().getPhoneFriend(mOwnerId);
					String watchPinYin = ChangeToPinYinUtil.getFristSpelling(watchFd.getNicName());
					String friendPinYin = ChangeToPinYinUtil.getFristSpelling(fd.getNicName());		
					ret = SendPackageManager.sendControlWacthAddAppFriendPackage(nUserId, mOwnerId, fd.getUserId(), null, null, verMsg, watchPinYin, friendPinYin);
				}
				// The progress dialog shows only when the package was handed off; onReceive hides
				// it when a reply arrives.
				if (ret) showProgressDialog(true);
			}
		});
	}
	
	private void showPopDialog(ChatFriend fd)
	{
		initPopDialog(fd);
		if (mDlg != null && !mDlg.isShowing())
		{
			mDlg.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			// Focus is set after showing so the EditText in the popup can take keyboard input.
			mDlg.setFocusable(true);
		}
	}
	
	private void initEvent()
	{
		mAddBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				showPopDialog(mFriend);
			}
		});
	}

	@Override
	public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg)
	{
		// Only trade codes 2016 and 2041 are handled, each cast to its reply type; other packages
		// are ignored.
		switch (pkg.mTradeCode)
		{
		case 2016:
			WatchChatNetBaseStruct.AddFriendForWatchRecv recv = (WatchChatNetBaseStruct.AddFriendForWatchRecv)pkg;
			hideProgressDialog();
			// A non-zero result only hides the progress dialog, leaving the popup open so the user
			// can retry.
			if (recv.result == 0) {	
				mDlg.dismiss();
				showToast("验证发送成功");
				finish();
			} 
			break;
		case 2041:
			WatchChatNetBaseStruct.AddFriendRecv ret = (WatchChatNetBaseStruct.AddFriendRecv)pkg;
			hideProgressDialog();
			if (ret.result == 0) {
				mDlg.dismiss();
				showToast("验证发送成功");
				finish();
			}
			break;
		}
	}
}
