/*
 * Runs one chat screen, either with a single friend or with a group, and picks the mode by whether
 * the group id is positive. Startup puts the chat partner into ChatDbOperationManager's shared
 * mPrivateChat or mPublicChat. It then pages stored messages into the manager's shared mMsgs list,
 * which ChatMsgAdapter2 renders. Outgoing text, expressions, photos and voice clips pass through
 * addMsgToList, which shows and stores each one, and then go to the shared send list and out
 * through SendPackageManager. Incoming socket packages are filtered to this chat and appended to
 * the same list, while a proximity sensor and a saved preference move voice playback between
 * speaker and earpiece.
 */
package com.elnolin.forwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.AnimationUtil;
import com.photoselector.util.CommonUtils;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.adapter.ChatMsgAdapter2;
import com.elnolin.forwatch.fragment.BaseFragment;
import com.elnolin.forwatch.fragment.DefalutExpressFragment;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.socket.WatchNetDefine;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatDefaultExpression;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.ChatGroup;
import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.talk.SoundMeter;
import com.elnolin.forwatch.talk.WatchDefine;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.MediaUtil;
import com.elnolin.forwatch.utils.PathUtils;
import com.elnolin.forwatch.view.CheckableImageButton;
import com.elnolin.forwatch.view.DropdownListView;
import com.elnolin.forwatch.view.ExpressionViewPager;
import com.elnolin.forwatch.view.TitleBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own pull-down refresh listener for older messages, its own socket listener for chat
 * packages, and its own proximity sensor listener. The live screen is exposed through the public
 * static instance field.
 */
public class ChatActivity extends AppBaseFragmentActivity implements
		DropdownListView.OnRefreshListenerHeader,
		SocketMessageReceiverListener, SensorEventListener {

	/**
	 * Voice clip limits in milliseconds: 10 s for groups and watch friends, 60 s for other
	 * friends. setRecordMaxTime in initData picks one of them.
	 */
	private final int WATCH_MAX_RECORD_TIME = 10 * 1000;
	private final int PHONE_MAX_RECORD_TIME = 60 * 1000;
	/**
	 * Once no more than this many milliseconds of recording remain, the poll task swaps the volume
	 * animation for a seconds countdown.
	 */
	private final int SHOW_COUNT_DOWN_TIME = 5 * 1000;
	/**
	 * Page size for both the first load in initChatView and each pull-down load in onRefresh.
	 */
	private final int mLoadMsgCount = 10;
	/**
	 * Kept false, so initExpressView hides the collect tab and only the default expression page is
	 * added to the pager.
	 */
	private final boolean isShowExpressCollectFrament = false;
	public static final int REQUEST_CODE_PIC_LOOKER = 0;
	/**
	 * Points at the most recently created chat screen. onDestroy clears it, and the shared chat
	 * objects, only if it still points at this one.
	 */
	public static ChatActivity instance = null;
	/**
	 * Milliseconds between runs of mPollTask. Each run also adds this amount to mCurRecordTime, so
	 * elapsed time is counted in these steps rather than read from a clock.
	 */
	private static final int POLL_INTERVAL = 300;

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult. The first two
	 * also select how takePhoto asks the camera for its result.
	 */
	private static final int TAKE_PICTURE_WITH_COMP = 0;
	private static final int TAKE_PICTURE_WITHOUT_COMP = 1;
	private static final int SELECT_PICTURE = 2;
	private ArrayList<PhotoModel> mImagePath = null; // 记录所有图片信息
	private DropdownListView mChatView = null;
	/**
	 * Shared list owned by ChatDbOperationManager (its mMsgs) and rendered by the adapter, so
	 * every change here must be followed by notifyDataSetChanged.
	 */
	private List<ChatMsg> mDataArrays = null;
	/**
	 * Send queue obtained from ChatDbOperationManager; each message is added here just before its
	 * send request goes out.
	 */
	private List<ChatMsg> mSendList = null;
	private EditText mEdit = null;

	private ImageButton mModelBtn = null;
	private ImageButton mChatBtn = null;
	private View mExpressBtn = null;
	private View mExpressView = null;
	private TextView mRecord = null;
	private TextView mSendBtn = null;
	private TextView mMoreBtn = null;
	private SoundMeter mRcdMeter = null;
	/**
	 * A positive mGroupId means a group chat; otherwise mUserId names the private friend. Both
	 * start at -1 and are reset to -1 in onDestroy.
	 */
	private int mUserId = -1;
	private int mGroupId = -1;

	boolean mIsTextModel = true;
	boolean mRecording = false;

	/**
	 * Running counter for picture messages. Each picture takes the next value as its index on both
	 * the ChatMsg and its PhotoModel in mImagePath, which is how goToPreviewActivity matches them.
	 */
	private int mPicMsgCount = 0;
	private int mRecvType = ChatMsg.MSG_RECV_TYPE_SEND;
	private List<BaseFragment> mFragments = null;
	private ExpressionViewPager mPager = null;
	private CheckableImageButton mDefault = null;
	private CheckableImageButton mCollect = null;

	private View mPop_Recding = null;
	private View mRecdingLayout = null;
	private View mRecdTooShortLayout = null;
	private View mRecdCancelLayout = null;
	private TextView mRcdNoticeText = null;
	private ImageView mRecordImage = null;
	/**
	 * States passed to showRecordViewByType to choose which of the three recording notice layouts
	 * is shown.
	 */
	private final int RECORD_TOO_SHORT = 0;
	private final int RECORD_CANCEL = 1;
	private final int RECORD_CONTUINE = 2;

	private long mLastShowMsgTime = 0; // 最近一条显示时间的消息的时间
	/**
	 * Limit for the current clip in ms, and the ms recorded so far as counted by the poll task.
	 */
	private int mRecordMaxTime = 0;
	private int mCurRecordTime = 0;
	/**
	 * Full path of the clip being recorded. It is set on touch down and later replaced by what the
	 * meter's stop call returns.
	 */
	private String mRecdFileName = null;
	/**
	 * Target file of a full-size camera capture. It is written to the saved state so it survives
	 * recreation while the camera app is open.
	 */
	private String mPicFilePath;
	private TextView mSpeakerChange;
	/**
	 * Lets the friend-offline toast appear once per run of failed sends; a successful send re-arms
	 * it.
	 */
	private boolean mIsShowUnlineNotice = true;
	TitleBar mTitleBar;
	private LinearLayout chatMore;
	SensorManager mSensorManager = null;
	Sensor mProximiny = null;
	/**
	 * Group nickname display setting, read from the manager in initData and replaced in onStart
	 * from the group object.
	 */
	private int mShowNicname = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The displayed list is the manager's shared list; it is cleared so messages of a previous
		// chat do not show here.
		mDataArrays = ChatDbOperationManager.getInstance().mMsgs;
		mDataArrays.clear();
		instance = this;
		// Socket packages reach onReceive from here until onDestroy unregisters this listener.
		SocketReceiverManager.getInstance().registerSocketListener(this);

		// Order matters: initData fills mPrivateChat or mPublicChat, which init reads for the
		// title, and init creates the adapter that initChatView notifies.
		initData(savedInstanceState);
		init();
		regsitEvent();
		try {
			initChatView();
		} catch (IOException e) {

			e.printStackTrace();
		}

		// Fetched last in onCreate but still before onStart and onResume, which use audioManager
		// and mProximiny.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mProximiny = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	protected int getLayoutId() {
		return R.layout.activity_chat;
	}

	/**
	 * Refreshes the title, unread count and play mode each time the screen becomes visible. A
	 * group reads its name and nickname setting from mPublicChat, a private chat its name from
	 * mPrivateChat.
	 */
	protected void onStart() {
		super.onStart();

		if (mGroupId > 0) {
			ChatGroup group = ChatDbOperationManager.getInstance().mPublicChat;
			ChatDbOperationManager.getInstance().updateFriendUnReadMsgCount(
					-1, mGroupId, 0);
			String title = group.getShowName();
			mTitleBar.setTitleText(title);
			setShowNicname(group.getShowNicnameType());
		} else {
			ChatDbOperationManager.getInstance().updateFriendUnReadMsgCount(
					mUserId, -1, 0);
			String title = ChatDbOperationManager.getInstance().mPrivateChat
					.getShowName();
			mTitleBar.setTitleText(title);
		}
		// A saved MODE_IN_CALL preference means earpiece playback; any other value plays through
		// the speaker.
		if (UserManager.instance().getVoicePlayMode() == AudioManager.MODE_IN_CALL) 
		{
			setSpeakerphoneOn(false);
		} else {
			setSpeakerphoneOn(true);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen returns audio to speaker and normal mode without touching the saved
		// preference.
		setSpeakerphoneOn(true);
	}

	/**
	 * The chat object is serialized only when the manager cannot find it by id. When it can,
	 * initData rebuilds it from the ids alone.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("user_id", mUserId);
		outState.putInt("group_id", mGroupId);
		if (mPicFilePath != null) {
			outState.putString("pic_path", mPicFilePath);
		}

		ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
		if (mGroupId > 0) {
			if (dbMgr.getPhoneGroup(mGroupId) == null) {
				outState.putSerializable("friend", dbMgr.mPublicChat);
			}
		} else {
			if (dbMgr.getPhoneFriend(mUserId) == null) {
				outState.putSerializable("friend", dbMgr.mPrivateChat);
			}
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Mirrors onSaveInstanceState. The ids and photo path come back, and the serialized chat
	 * object goes back into the manager only if the lookup by id still fails.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
			mUserId = savedInstanceState.getInt("user_id");
			mGroupId = savedInstanceState.getInt("group_id");
			mPicFilePath = savedInstanceState.getString("pic_path", null);

			if (mGroupId > 0) {
				if (dbMgr.getPhoneGroup(mGroupId) == null) {
					dbMgr.mPublicChat = (ChatGroup) savedInstanceState
							.getSerializable("friend");
				}
			} else {
				if (dbMgr.getPhoneFriend(mUserId) == null) {
					dbMgr.mPrivateChat = (ChatFriend) savedInstanceState
							.getSerializable("friend");
				}
			}
		}
	}

	/**
	 * Works out who this chat is with and prepares the manager's state. Saved state wins over the
	 * launch intent. A serialized friend under key friend overrides any ids and is stored directly
	 * as the group or private chat, depending on its group id; without it the manager loads the
	 * chat by id. With no bundle at all, nothing is set and both ids stay -1.
	 */
	private void initData(Bundle savedInstanceState) {
		mImagePath = new ArrayList<PhotoModel>();
		mSendList = ChatDbOperationManager.getInstance().getSendList();

		Bundle bundle = ((savedInstanceState) != null ? savedInstanceState
				: (getIntent().getExtras()));
		if (bundle != null) {
			if (bundle.containsKey("user_id")) {
				mUserId = bundle.getInt("user_id", -1);
			}

			if (bundle.containsKey("group_id")) {
				mGroupId = bundle
						.getInt("group_id", -1);
			}

			if (bundle.containsKey("friend")) {
				Log.i("ChatActivity", "containsKey friend");
				ChatFriend fd = (ChatFriend) bundle.getSerializable("friend");
				mGroupId = fd.getGrounpId();
				mUserId = fd.getUserId();
				if (mGroupId > 0) {
					ChatDbOperationManager.getInstance().mPublicChat = (ChatGroup) bundle
							.getSerializable("friend");
				} else {
					ChatDbOperationManager.getInstance().mPrivateChat = (ChatFriend) bundle
							.getSerializable("friend");
				}
			} else {
				if (mGroupId > 0) {
					ChatDbOperationManager.getInstance().initGroupData(mGroupId);
				} else {
					ChatDbOperationManager.getInstance().initPrivateFriendData(
							mUserId);
				}
			}

			Log.i("ChatActivity", "mGroupId=" + mGroupId + ",mUserId="
					+ mUserId);

			// Group chats ask the server for the member list, passing the locally stored group
			// version, and always use the short voice limit.
			if (mGroupId > 0) { // 群组消息
				if (ChatDbOperationManager.getInstance().mPublicChat == null) {
					ChatDbOperationManager.getInstance().initGroupData(mGroupId);
				}
				int appuserid = UserManager.instance().getIntUserid();

				int version = ChatDbOperationManager.getInstance()
						.getGroupVersion(appuserid, mGroupId);
				SendPackageManager.sendGetPhoneGroupMembersReqPackage(appuserid,
						mGroupId, version);
				setRecordMaxTime(WATCH_MAX_RECORD_TIME);
			} else { /* 个人亲友 */
				ChatFriend fd = ChatDbOperationManager.getInstance().mPrivateChat;
				if (fd == null) {
					ChatDbOperationManager.getInstance().initPrivateFriendData(
							mUserId);
					fd = ChatDbOperationManager.getInstance().mPrivateChat;
				}
				// Watch friends share the 10 s limit with groups; any other device type gets 60 s.
				if (fd.getDeviceType() == ChatFriend.DEVICE_WACTH) {
					setRecordMaxTime(WATCH_MAX_RECORD_TIME);
				} else {
					setRecordMaxTime(PHONE_MAX_RECORD_TIME);
				}
			}
			// Opening the chat marks its messages read on the in-memory object. The manager's
			// stored count is cleared through updateFriendUnReadMsgCount in onStart and onDestroy.
			if (mGroupId > 0) {
				ChatDbOperationManager.getInstance().mPublicChat
						.setUnreadMsgCount(0);
				mShowNicname = ChatDbOperationManager.getInstance()
						.getGroupShowNameState(mGroupId);
			} else {
				ChatDbOperationManager.getInstance().mPrivateChat
						.setUnreadMsgCount(0);
			}
		}

	}

	/**
	 * Drops all shown messages and picture indexes, so later pictures are numbered from 1 again.
	 */
	public void removeHistory() {
		mImagePath.clear();
		mPicMsgCount = 0;
		mDataArrays.clear();
		mAdapter.notifyDataSetChanged();
	}

	public boolean isPrivateChat() {
		return (mGroupId > 0) ? false : true;
	}

	@Override
	protected void onPause() {
		// An unfinished recording is stopped, its file deleted and its notice hidden. Voice
		// playback is stopped and the proximity listener removed, so the sensor only reports while
		// the screen is resumed.
		if (mRecording) {
			recordStop();
			cancelRecord();
		}
		if (mAdapter != null) {
			mAdapter.stop();
		}
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	/**
	 * Clears this chat's unread count through the manager. The shared chat objects are cleared
	 * only if no newer chat screen has replaced instance, so a screen created later keeps its
	 * chat.
	 */
	public void onDestroy() {
		super.onDestroy();

		SocketReceiverManager.getInstance().unregisterSocketListener(this);
		if (mGroupId > 0) {
			ChatDbOperationManager.getInstance().updateFriendUnReadMsgCount(-1,
					mGroupId, 0);
		} else {
			ChatDbOperationManager.getInstance().updateFriendUnReadMsgCount(
					mUserId, -1, 0);
		}

		if (instance == this) {
			ChatDbOperationManager.getInstance().mPrivateChat = null;
			ChatDbOperationManager.getInstance().mPublicChat = null;
			instance = null;
		}
		setSpeakerphoneOn(true);
		mGroupId = -1;
		mUserId = -1;
		mImagePath = null;
	}

	/**
	 * Builds the expression pager with one default-expression fragment. Tapping an expression
	 * sends its character string at once as a text message, but only while the panel is visible.
	 */
	private void initExpressView() {
		mExpressView = findViewById(R.id.pop_expression);
		mPager = (ExpressionViewPager) findViewById(R.id.viewpager);
		mFragments = new ArrayList<BaseFragment>();

		DefalutExpressFragment defalutExpress = new DefalutExpressFragment();
		defalutExpress
				.setItemListener(new DefalutExpressFragment.OnItemClickListener() {

					@Override
					public void onItemClick(ChatDefaultExpression express) {
						if (mExpressView.getVisibility() == View.VISIBLE) {
							addMsgAndSend(ChatMsg.MSG_RECV_TYPE_SEND,
									ChatMsg.MSG_TYPE_TEXT,
									express.getExpressCharacter());
						}
					}
				});

		View collectView = findViewById(R.id.express_collect);
		mCollect = (CheckableImageButton) collectView
				.findViewById(R.id.ib_select);
		mCollect.setImageResource(R.drawable.express_collect);
		mFragments.add(defalutExpress);

		if (isShowExpressCollectFrament == false) {
			collectView.setVisibility(View.GONE);
		}

		View defaultView = findViewById(R.id.express_default);
		mDefault = (CheckableImageButton) defaultView
				.findViewById(R.id.ib_select);
		mDefault.setImageResource(R.drawable.express_default);

		ExpressFragmentAdapter adapter = new ExpressFragmentAdapter(
				getSupportFragmentManager());
		mPager.setAdapter(adapter);
	}

	/**
	 * Starts a slide-down animation and hides the panel at the same time. Does nothing if the
	 * panel is already hidden or not yet built.
	 */
	private void hideExpressView() {
		if (mExpressView != null && mExpressView.getVisibility() == View.VISIBLE) {
			new AnimationUtil(getApplicationContext(), R.anim.translate_down)
					.setLinearInterpolator().startAnimation(mExpressView);
			mExpressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the more panel on every call, re-attaches its click handlers, and slides it up
	 * after closing the expression panel. Each option closes the panel itself. The earpiece and
	 * speaker options change both the live audio route and the saved preference that onStart and
	 * onSensorChanged read.
	 */
	private void showChatMoreView() {
		hideExpressView();
		chatMore = (LinearLayout) findViewById(R.id.chat_more);
		chatMore.setVisibility(View.VISIBLE);
		new AnimationUtil(getApplicationContext(), R.anim.translate_up_current)
				.setLinearInterpolator().startAnimation(chatMore);

		chatMore.findViewById(R.id.item_popupwindows_camera).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						takePhoto(TAKE_PICTURE_WITHOUT_COMP);
						chatMore.setVisibility(View.GONE);
					}
				});
		chatMore.findViewById(R.id.item_popupwindows_Photo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CommonUtils.launchActivityForResult(ChatActivity.this,
								PhotoSelectorActivity.class, SELECT_PICTURE);
						chatMore.setVisibility(View.GONE);
					}
				});
		chatMore.findViewById(R.id.item_headphone_mode).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setSpeakerphoneOn(false);
						UserManager.instance().setVoicePlayMode(AudioManager.MODE_IN_CALL);
						showToast("语音播放模式切换为听筒播放");
						chatMore.setVisibility(View.GONE);

					}
				});
		chatMore.findViewById(R.id.item_speaker_mode).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setSpeakerphoneOn(true);
						UserManager.instance().setVoicePlayMode(
								AudioManager.MODE_NORMAL);
						showToast("语音播放模式切换为扬声器播放");
						chatMore.setVisibility(View.GONE);
					}
				});
		// Private chats with a watch hide the camera and gallery rows; groups keep them.
		if (mGroupId <= 0) {
			if (ChatDbOperationManager.getInstance().mPrivateChat
					.getDeviceType() == ChatFriend.DEVICE_WACTH) {
				chatMore.findViewById(R.id.ll_camera).setVisibility(View.GONE);
				chatMore.findViewById(R.id.ll_photo).setVisibility(View.GONE);
			}
		}

	}

	/**
	 * chatMore stays null until showChatMoreView has run once, so a call before that does nothing.
	 */
	private void hideChatMoreView() {
		if (chatMore != null && chatMore.getVisibility() == View.VISIBLE) {
			new AnimationUtil(getApplicationContext(), R.anim.translate_down)
					.setLinearInterpolator().startAnimation(chatMore);
			chatMore.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the title bar and input widgets. It needs initData to have set the chat object,
	 * because the title comes from it.
	 */
	public void init() {
		mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		String strTitle = null;
		if (mGroupId > 0) {
			strTitle = ChatDbOperationManager.getInstance().mPublicChat
					.getShowName();
		} else {
			ChatFriend fd = ChatDbOperationManager.getInstance().mPrivateChat;
			strTitle = fd.getShowName();
		}
		mTitleBar.setTitleText(strTitle);
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

		// Keeps the soft keyboard from opening when the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mChatView = (DropdownListView) findViewById(R.id.chat_main);
		// The adapter wraps the shared mDataArrays list itself, so adding to that list and
		// notifying is enough to show a message.
		mAdapter = new ChatMsgAdapter2(this, mDataArrays);
		mChatView.setAdapter(mAdapter);
		mChatView.setDivider(null);
		mRcdMeter = new SoundMeter();
		mRecord = (TextView) findViewById(R.id.chat_speaking);
		mEdit = (EditText) findViewById(R.id.chat_edit_box);

		mModelBtn = (ImageButton) findViewById(R.id.model_btn);
		mSendBtn = (TextView) findViewById(R.id.send_btn);
		mMoreBtn = (TextView) findViewById(R.id.more_btn);
		mSpeakerChange = (TextView) findViewById(R.id.tv_speaker_change);
		initChatZoom();

		// The details button is created once and added to the right side of the title bar, 25 dp
		// wide.
		if (mChatBtn == null) {
			mChatBtn = new ImageButton(this);
			mChatBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mChatBtn.setBackground(getResources().getDrawable(
					R.drawable.btn_common));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) AbViewUtil
					.dip2px(this, 25), LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			mChatBtn.setLayoutParams(params);
			mTitleBar.addRightView(mChatBtn);
		}
		mExpressBtn = findViewById(R.id.chat_express);
		// A non-negative user id picks the private-chat icon, otherwise the group icon. The button
		// is hidden when getPhoneFriend or getPhoneGroup finds nothing for the id.
		if (mUserId >= 0) {
			mChatBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_private_chat));
			if (ChatDbOperationManager.getInstance().getPhoneFriend(mUserId) == null) {
				mChatBtn.setVisibility(View.GONE);
			}
		} else {
			mChatBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_public_chat));
			if (ChatDbOperationManager.getInstance().getPhoneGroup(mGroupId) == null) {
				mChatBtn.setVisibility(View.GONE);
			}
		}

		initExpressView();
		initRecordView();

	}

	/**
	 * Opens the preview with every known picture, starting at the one whose index matches
	 * picIndex. The bundle gets the list position, not the index: after onRefresh puts older
	 * pictures in front, index 3 may sit at position 0. If no picture matches, no position is put
	 * in the bundle. Nothing happens unless this screen is the current activity.
	 */
	public void goToPreviewActivity(int picIndex) {
		if (AppManager.instance().currentActivity() == this) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("photos", mImagePath);
			int index = 0;
			for (PhotoModel photo : mImagePath) {
				if (photo.getPicIndex() == picIndex) {
					bundle.putInt("position", index);
					break;
				}
				index++;
			}
			CommonUtils
					.launchActivity(this, PhotoPreviewActivity.class, bundle);
		}
	}

	/**
	 * Finds the recording notice views and hides the whole notice until a recording starts.
	 */
	private void initRecordView() {
		mPop_Recding = findViewById(R.id.record_noctice);
		mRecdingLayout = findViewById(R.id.rl_recording);
		mRecdTooShortLayout = findViewById(R.id.rl_short);
		mRecdCancelLayout = findViewById(R.id.rl_rcd_cancel);
		mRcdNoticeText = (TextView) findViewById(R.id.tv_record_text);
		mRecordImage = (ImageView) findViewById(R.id.iv_volume);
		mPop_Recding.setVisibility(View.GONE);
	}

	/**
	 * Shows the notice and exactly one of its three layouts with matching text. An unknown type
	 * only makes the notice visible.
	 */
	private void showRecordViewByType(int type) {
		mPop_Recding.setVisibility(View.VISIBLE);
		if (type == RECORD_TOO_SHORT) {
			mRecdTooShortLayout.setVisibility(View.VISIBLE);
			mRecdCancelLayout.setVisibility(View.GONE);
			mRecdingLayout.setVisibility(View.GONE);
			mRcdNoticeText.setText(R.string.record_too_short);
		} else if (type == RECORD_CANCEL) {
			mRecdTooShortLayout.setVisibility(View.GONE);
			mRecdCancelLayout.setVisibility(View.VISIBLE);
			mRecdingLayout.setVisibility(View.GONE);
			mRcdNoticeText.setText(R.string.record_cancel);
		} else if (type == RECORD_CONTUINE) {
			mRecdTooShortLayout.setVisibility(View.GONE);
			mRecdCancelLayout.setVisibility(View.GONE);
			mRecdingLayout.setVisibility(View.VISIBLE);
			mRcdNoticeText.setText(R.string.record_continue);
		}
	}

	/**
	 * With compression, the camera returns only a small bitmap in the result extras. Without it,
	 * the full image goes to a new file named by the current millisecond time in this chat's
	 * folder (folder type 0 for groups, 1 for private chats, keyed by the group or user id).
	 */
	public void takePhoto(int type) {
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		if (type == TAKE_PICTURE_WITH_COMP) {
			startActivityForResult(openCameraIntent, type);
		} else if (type == TAKE_PICTURE_WITHOUT_COMP) {
			String fileName = String.valueOf(System.currentTimeMillis());
			String path = null;
			// 0: 群聊, 1: 私聊
			int chattype = 1;
			int id = mUserId;
			if (mGroupId > 0) {
				chattype = 0;
				id = mGroupId;
			}
			path = PathUtils.getFriendFilePath(id, chattype);
			PathUtils.checkFile(path);

			File out = new File(path, fileName);
			Uri uri = Uri.fromFile(out);
			// Remembered so onActivityResult can send the file; that handler does not read a path
			// from the result intent.
			mPicFilePath = out.getPath();
			openCameraIntent.putExtra(
					MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(openCameraIntent, type);
		}
	}

	/**
	 * Turns each successful camera or gallery result into outgoing picture messages. A cancelled
	 * result sends nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE_WITH_COMP:
			if (resultCode == RESULT_OK) {
				String fileName = String.valueOf(System.currentTimeMillis());
				// The thumbnail bitmap comes from the data extra and is written to disk by
				// PathUtils.saveBitmap, and the saved path is what gets sent.
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				int chattype = 1;
				if (mGroupId > 0) {
					chattype = 0;
				}

				String path = PathUtils.saveBitmap(bm, fileName, mUserId,
						chattype);
				addMsgAndSend(ChatMsg.MSG_RECV_TYPE_SEND, ChatMsg.MSG_TYPE_PIC,
						path);
			}
			break;
		case TAKE_PICTURE_WITHOUT_COMP:
			if (resultCode == RESULT_OK) {
				addMsgAndSend(ChatMsg.MSG_RECV_TYPE_SEND, ChatMsg.MSG_TYPE_PIC,
						mPicFilePath);
				// Cleared so a later saved state does not carry a path that was already sent.
				mPicFilePath = null;
			}
			break;
		case SELECT_PICTURE:
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				// The selector returns a list of PhotoModel under photos. Each one becomes its own
				// picture message, sent separately in list order.
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras()
						.getSerializable("photos");
				if (photos != null && !photos.isEmpty()) {
					for (PhotoModel photo : photos) {
						addMsgAndSend(ChatMsg.MSG_RECV_TYPE_SEND,
								ChatMsg.MSG_TYPE_PIC, photo.getOriginalPath());
					}
				}
			}
			break;
		default:
			break;
		}
	}

	public void setExpressWindowScrollState(boolean state) {
		mPager.setIsItemLongPress(state);
	}

	/**
	 * Wires the input bar. mIsTextModel is flipped at the end of the mode-button handler, so
	 * inside it the flag still describes the mode being left.
	 */
	public void regsitEvent() {
		mModelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving voice mode: show the edit box and choose send or more by whether text is
				// already typed.
				if (!mIsTextModel) {
					mRecord.setVisibility(View.GONE);
					if (TextUtils
							.isEmpty(mEdit.getEditableText().toString())) {
						mSendBtn.setVisibility(View.GONE);
						mMoreBtn.setVisibility(View.VISIBLE);
					} else {
						mSendBtn.setVisibility(View.VISIBLE);
						mMoreBtn.setVisibility(View.GONE);
					}
					findViewById(R.id.chat_edit_layout).setVisibility(
							View.VISIBLE);
					mModelBtn.setImageResource(R.drawable.chat_btn_voice_model);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				} else {
					mRecord.setVisibility(View.VISIBLE);
					mSendBtn.setVisibility(View.GONE);
					mMoreBtn.setVisibility(View.VISIBLE);
					findViewById(R.id.chat_edit_layout).setVisibility(
							View.GONE);
					mModelBtn.setImageResource(R.drawable.chat_btn_text_model);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				hideExpressView();
				hideChatMoreView();
				mIsTextModel = !mIsTextModel;
			}

		});

		mEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Send and more share one slot: any text shows send, empty text shows more.
				if (!mEdit.getText().toString().equals("")) {
					mSendBtn.setVisibility(View.VISIBLE);
					mMoreBtn.setVisibility(View.GONE);
				} else {
					mSendBtn.setVisibility(View.GONE);
					mMoreBtn.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideExpressView();
				hideChatMoreView();
			}
		});

		mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hideExpressView();
					hideChatMoreView();
				}
			}
		});

		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty text is ignored. After sending, addMsgToList clears the box unless the
				// text is a key of mDefaultMap.
				if (!TextUtils.isEmpty(mEdit.getText().toString())) {
					mRecvType = ChatMsg.MSG_RECV_TYPE_SEND;
					addMsgAndSend(mRecvType, ChatMsg.MSG_TYPE_TEXT, mEdit
							.getText().toString());
				}
			}
		});

		mMoreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
				if (chatMore != null
						&& chatMore.getVisibility() == View.VISIBLE) {
					chatMore.setVisibility(View.GONE);
				} else {
					showChatMoreView();
				}
			}
		});

		// Opens the friend or group details, chosen by whether the group id is positive.
		mChatBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("user_id", mUserId);
				intent.putExtra("groud_id", mGroupId);
				if (mGroupId <= 0) {
					intent.setClass(ChatActivity.this,
							FriendDetailActivity.class);
				} else {
					intent.setClass(ChatActivity.this,
							GroupDetailActivity.class);
				}
				startActivity(intent);
			}
		});

		// Toggles the expression panel. Opening it hides the keyboard and the more panel; closing
		// here skips the animation that hideExpressView plays.
		mExpressBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mExpressView.getVisibility() == View.VISIBLE) {
					mExpressView.setVisibility(View.GONE);
				} else if (mExpressView.getVisibility() == View.GONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					new AnimationUtil(getApplicationContext(),
							R.anim.translate_up_current)
							.setLinearInterpolator().startAnimation(
									mExpressView);
					mExpressView.setVisibility(View.VISIBLE);
					hideChatMoreView();
				}
			}
		});

		mChatView.setOnRefreshListenerHead(this);
	}

	/**
	 * Pull-down loads the next older page and uses the number of messages already shown as the
	 * offset: with 23 shown, it asks for 10 starting at 23.
	 */
	@Override
	public void onRefresh() {
		List<ChatMsg> list = ChatDbOperationManager
				.getInstance()
				.getChatMsg(mUserId, mGroupId, mDataArrays.size(), mLoadMsgCount);
		if (list == null) {
			mChatView.onRefreshCompleteHeader();
		} else if (list.size() <= 0) {
			mChatView.setSelection(0);
			mChatView.onRefreshCompleteHeader();
		} else {
			// Older messages go in front. Selecting list.size() keeps the message that was on top
			// in view instead of jumping.
			mDataArrays.addAll(0, list);
			mChatView.onRefreshCompleteHeader();
			mAdapter.notifyDataSetChanged();
			mChatView.setSelection(list.size());

			List<PhotoModel> photos = null;
			// Pictures in the older page get the next higher indexes. For example, with 4 pictures
			// known and 2 older ones loaded, they become 5 and 6 and go to the front of
			// mImagePath.
			for (ChatMsg msg : list) {
				if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
					mPicMsgCount++;
					msg.setPicMsgIndex(mPicMsgCount);
					if (photos == null) {
						photos = new ArrayList<PhotoModel>();
					}
					PhotoModel photo = new PhotoModel(msg.getData());
					photo.setPicIndex(mPicMsgCount);
					photos.add(photo);
				}

				// Only moves mLastShowMsgTime forward, so loading older messages never lowers the
				// time that new messages measure their gap against.
				if (msg.isShowTime() && msg.getDateTime() > mLastShowMsgTime) {
					mLastShowMsgTime = msg.getDateTime();
				}
			}
			if (photos != null) {
				mImagePath.addAll(0, photos);
			}
		}

	}

	ChatMsgAdapter2 mAdapter;

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mProximiny,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	float f_proximiny;
	/**
	 * True while audio goes to the speaker, as last set by setSpeakerphoneOn. The sensor handler
	 * reads it to tell which way playback just switched.
	 */
	private boolean mPlayMode;

	private Handler mNoticeHandler;
	private Runnable mHideTask;
	AudioManager audioManager;
	/**
	 * Y of the previous touch event during a recording, used to detect an upward drag.
	 */
	private float mPrePos;

	/**
	 * Shows the speaker-switch notice for 3 s. Removing the pending hide first means repeated
	 * calls restart the 3 s instead of stacking hides.
	 */
	private void showSpeakerChangeNotice() {
		if (mNoticeHandler == null)
			mNoticeHandler = new Handler();

		if (mHideTask == null) {
			mHideTask = new Runnable() {

				@Override
				public void run() {
					mSpeakerChange.setVisibility(View.GONE);
				}
			};
		}
		mNoticeHandler.removeCallbacks(mHideTask);
		mNoticeHandler.postDelayed(mHideTask, 3 * 1000);
		mSpeakerChange.setVisibility(View.VISIBLE);
	}

	/**
	 * Drives hold-to-talk in voice mode only. The button bounds are read from its window position
	 * on each event and compared with the event coordinates, and every path ends by passing the
	 * event to the superclass.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsTextModel) {
			int[] location = new int[2];
			mRecord.getLocationInWindow(location);
			int btn_rc_width = mRecord.getWidth();
			int btn_rc_height = mRecord.getHeight();
			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A press inside the button starts a clip at the chat folder's voice subfolder,
				// named by the millisecond time with the zmfwatch extension, and starts polling.
				// If the meter fails to start, a toast asks the user to check the recording
				// permission.
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X
						&& event.getX() < btn_rc_X + btn_rc_width
						&& event.getY() < btn_rc_Y + btn_rc_height) {
					long recdTime = System.currentTimeMillis();
					mRecording = true;
					mPrePos = event.getY();
					String path = null;
					if (mGroupId > 0) {
						path = PathUtils.getFriendFilePath(mGroupId, 0);
					} else {
						path = PathUtils.getFriendFilePath(mUserId, 1);
					}
					path += "/voice";
					String filename = recdTime + ".zmfwatch";
					mRecdFileName = path + "/" + filename;
					mCurRecordTime = 0;
					if (mRcdMeter.start(path, filename)) {
						mRecord.setPressed(true);
						mRecord.setText("松开 结束");
						showRecordViewByType(RECORD_CONTUINE);
						mRcdHandler.postDelayed(mPollTask, POLL_INTERVAL);
					} else {
						mRcdMeter.stop();
						mRecording = false;
						showToast("请确认是否开启录音权限");
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (mRecording) {
					// Leaving the button sideways or downward, or moving up while above its top
					// edge, switches to the release-to-cancel notice. Coming back inside restores
					// the recording notice.
					if ((event.getY() < mPrePos && event.getY() < btn_rc_Y)
							|| event.getX() < btn_rc_X
							|| event.getY() > btn_rc_Y + btn_rc_height
							|| event.getX() > btn_rc_X + btn_rc_width) {
						mRecord.setText("松开手指,取消发送");
						showRecordViewByType(RECORD_CANCEL);
					} else if (event.getY() > btn_rc_Y
							&& event.getX() > btn_rc_X
							&& event.getX() < btn_rc_X + btn_rc_width
							&& event.getY() < btn_rc_Y + btn_rc_height) {
						mRecord.setText("松开 结束");
						showRecordViewByType(RECORD_CONTUINE);
					}
					mPrePos = event.getY();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mRecording) {
					// Releasing inside the button keeps the clip if MediaUtil.getMediaRecordTime
					// gives at least 1. A shorter clip shows the too-short notice for 500 ms and
					// is deleted. Releasing outside cancels and deletes.
					if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X
							&& event.getX() < btn_rc_X + btn_rc_width
							&& event.getY() < btn_rc_Y + btn_rc_height) {
						mRecdFileName = mRcdMeter.stop();
						if (mRecdFileName == null)
							return super.onTouchEvent(event);
						int time = MediaUtil.getMediaRecordTime(mRecdFileName);
						if (time < 1) {
							showRecordViewByType(RECORD_TOO_SHORT);
							mRcdHandler.postDelayed(mShortTask, 500);
							if (mRecdFileName != null) {
								File file = new File(mRecdFileName);
								if (file.exists()) {
									file.delete();
								}
							}
							return super.onTouchEvent(event);
						}
						recordStop();
						addMsgAndSend(ChatMsg.MSG_RECV_TYPE_SEND,
								ChatMsg.MSG_TYPE_VOICE, mRecdFileName);
					} else {
						cancelRecord();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				cancelRecord();
			}

		}
		return super.onTouchEvent(event);

	}

	/**
	 * Creates, stores and shows the message, then queues it and sends it.
	 */
	private void addMsgAndSend(int recvType, int type, String data) {
		ChatMsg msg = addMsgToList(recvType, type, data, true);
		mSendList.add(msg);
		SendPackageManager.sendSendMsgPackage(msg);
	}

	/**
	 * Sends a message built elsewhere without adding it to the list or the database.
	 */
	public void justSendMsg(ChatMsg msg) {
		mSendList.add(msg);
		SendPackageManager.sendSendMsgPackage(msg);
	}

	/**
	 * Touching the message list closes the keyboard and both panels. Returning false lets the list
	 * still scroll and handle the touch.
	 */
	public void initChatZoom() {
		mChatView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					hideExpressView();
					hideChatMoreView();
				}
				return false;
			}
		});
	}

	/**
	 * Loads the newest page at offset 0 into the emptied list, numbers its pictures from 1 in list
	 * order, and scrolls to the last item. mLastShowMsgTime ends as the time of the last
	 * time-stamped message in the page.
	 */
	private void initChatView() throws IOException {
		int startIndex = 0;
		List<ChatMsg> list = ChatDbOperationManager.getInstance().getChatMsg(
				mUserId, mGroupId, startIndex, mLoadMsgCount);
		if (list != null) {
			mDataArrays.addAll(0, list);
			for (ChatMsg msg : mDataArrays) {
				if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
					mPicMsgCount++;
					msg.setPicMsgIndex(mPicMsgCount);
					PhotoModel photo = new PhotoModel(msg.getData());
					photo.setPicIndex(mPicMsgCount);
					mImagePath.add(photo);
				}

				if (msg.isShowTime()) {
					mLastShowMsgTime = msg.getDateTime();
				}
			}

			mAdapter.notifyDataSetChanged();
			mChatView.setSelection(mDataArrays.size() - 1);
		}
	}

	/**
	 * Builds a message stamped with server time, shows it and stores it; isNewSend marks it as
	 * sending. Returns null for empty data or for a voice clip that MediaUtil.getMediaRecordTime
	 * measures below 1.
	 */
	public ChatMsg addMsgToList(int recvType, int type, String data,
			boolean isNewSend) {
		ChatMsg msg = null;
		if (!data.equals("")) {
			long time = System.currentTimeMillis();
			// Local clock plus Global's client-server offset: a local time of 1000000 with an
			// offset of -250 gives a stamp of 999750.
			long serverTime = time + Global.getCsTimeOffset();
			msg = new ChatMsg();
			if (type == ChatMsg.MSG_TYPE_PIC) {
				android.util.Log.i("addmsg", Integer.toString(mPicMsgCount));
				msg.setPicMsgIndex(++mPicMsgCount);
				PhotoModel photo = new PhotoModel(data);
				photo.setPicIndex(mPicMsgCount);
				mImagePath.add(photo);
			} else if (type == ChatMsg.MSG_TYPE_VOICE) {
				int m_length = MediaUtil.getMediaRecordTime(data);
				if (m_length < 1) {
					return null;
				}
			}

			if (isNewSend) {
				msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
			}
			msg.setMsgComeFrom(recvType);
			msg.setMsgType(type);
			msg.setData(data);
			msg.setGrounpId(mGroupId);
			msg.setUserId(mUserId);
			msg.setTime(serverTime);

			// A time label shows only if at least SHOW_TIME_INERVAL has passed since the last
			// labelled message; this message then becomes the new reference.
			if (msg.getDateTime() - mLastShowMsgTime >= WatchDefine.SHOW_TIME_INERVAL) {
				msg.setShowTime(true);
				mLastShowMsgTime = msg.getDateTime();
			}

			mDataArrays.add(msg);
			mAdapter.notifyDataSetChanged();
			// Text that is a key of mDefaultMap leaves the edit box alone; any other text clears
			// it.
			if (type == ChatMsg.MSG_TYPE_TEXT) {
				String filename = ChatDbOperationManager.getInstance().mDefaultMap
						.get(msg.getData());
				if (filename == null)
					mEdit.setText("");
			}
			mChatView.setSelection(mChatView.getCount() - 1);
			// The id returned by the database insert is stored on the message after the message is
			// already shown.
			int msgId = ChatDbOperationManager.getInstance()
					.insertChatMsg(msg);
			msg.setMsgId(msgId);
		}
		return msg;
	}

	public ChatMsg addMsgToList(int recvType, int type, String data)
			throws IOException {
		return addMsgToList(recvType, type, data, false);
	}

	/**
	 * Stops the meter, resets the button and notice, and deletes whatever file the meter reported.
	 */
	private void cancelRecord() {
		mRecord.setPressed(false);
		mRecord.setText("按住 说话");
		mRecording = false;
		mRecdFileName = mRcdMeter.stop();
		recordStop();
		if (mRecdFileName != null) {
			File file = new File(mRecdFileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Created along with the activity on the main thread, so its tasks run there and may change
	 * views.
	 */
	private Handler mRcdHandler = new Handler();
	/**
	 * On each tick, once no more than 500 ms remain, the clip is stopped and sent. Otherwise the
	 * task shows a seconds countdown in the last 5 s, or the volume level before that. With the 10
	 * s limit, the countdown first shows 4 at mCurRecordTime 5100, and the clip is sent when the
	 * counter reaches 9600.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			if (getRecordMaxTime() - mCurRecordTime <= 500) {
				mRcdMeter.stop();
				recordStop();
				addMsgAndSend(ChatMsg.MSG_RECV_TYPE_SEND,
						ChatMsg.MSG_TYPE_VOICE, mRecdFileName);
				return;
			}
			if (getRecordMaxTime() - mCurRecordTime <= SHOW_COUNT_DOWN_TIME) {
				findViewById(R.id.rl_anim).setVisibility(View.GONE);
				findViewById(R.id.rl_time).setVisibility(View.VISIBLE);
				// Integer division rounds down, so 4900 ms left shows 4.
				int time = (getRecordMaxTime() - mCurRecordTime) / 1000;
				TextView number = (TextView) findViewById(R.id.tv_number);
				number.setText(Integer.toString(time));
			} else {
				double amp = mRcdMeter.getAmplitude();
				updateDisplay(amp);
			}
			// The next tick is posted before the counter advances; recordStop removes it.
			mRcdHandler.postDelayed(mPollTask, POLL_INTERVAL);
			mCurRecordTime += POLL_INTERVAL;
		}
	};
	/**
	 * Hides the too-short notice after its 500 ms display.
	 */
	private Runnable mShortTask = new Runnable() {
		public void run() {
			recordStop();
		}
	};

	/**
	 * Resets recording state and the notice. Removing both tasks stops polling and any pending
	 * too-short hide.
	 */
	private void recordStop() {
		mRecording = false;
		mCurRecordTime = 0;
		mRcdHandler.removeCallbacks(mShortTask);
		mRcdHandler.removeCallbacks(mPollTask);
		mRecordImage.setImageResource(R.drawable.amp1);
		findViewById(R.id.rl_anim).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_time).setVisibility(View.GONE);
		mPop_Recding.setVisibility(View.GONE);
		mRecord.setPressed(false);
		mRecord.setText("按住 说话");
	}

	/**
	 * Maps the meter amplitude, cut to an integer, to seven volume images in steps of two: 0 and 1
	 * give amp1, 10 and 11 give amp6, and 12 or more give amp7.
	 */
	private void updateDisplay(double signalEMA) {
		android.util.Log.i("signalEMA", Integer.toString((int) signalEMA));
		switch ((int) signalEMA) {
		case 0:
		case 1:
			mRecordImage.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			mRecordImage.setImageResource(R.drawable.amp2);
			break;
		case 4:
		case 5:
			mRecordImage.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			mRecordImage.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			mRecordImage.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			mRecordImage.setImageResource(R.drawable.amp6);
			break;
		default:
			mRecordImage.setImageResource(R.drawable.amp7);
			break;
		}
	}

	/**
	 * Handles socket packages by trade code, each cast to the struct that code carries. Only the
	 * SignInRecv and GetGroupMembersRecv cases set ret. After the switch, a ret of no user, no
	 * group or user not in group hides the details button.
	 */
	public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
		int ret = -1;
		switch (pkg.mTradeCode) {
		case 2002: {
			WatchChatNetBaseStruct.SignInRecv msgs = (WatchChatNetBaseStruct.SignInRecv) pkg;
			ret = msgs.result;
			for (ChatMsg msg : msgs.msgs) {
				// A message belongs here when its group id matches for a group message, or its
				// user id matches for a private one.
				if (msg.getGrounpId() > 0 ? msg.getGrounpId() == mGroupId : msg.getUserId() == mUserId) {
					mDataArrays.add(msg);
					if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
						PhotoModel photo = new PhotoModel(msg.getData());
						int index = ++mPicMsgCount;
						photo.setPicIndex(index);
						msg.setPicMsgIndex(index);
						mImagePath.add(photo);
					}
				}
			}

			mAdapter.notifyDataSetChanged();
			mChatView.setSelection(mDataArrays.size() - 1);
			break;
		}
		case 2004: {
			WatchChatNetBaseStruct.SendMsgRecv result = (WatchChatNetBaseStruct.SendMsgRecv) pkg;
			// Success re-arms the offline toast, and an offline result shows it once until the
			// next success. Every result refreshes the list.
			if (result.result == 0) { // 发送成功
				mIsShowUnlineNotice = true;
			} else if (result.result == WatchNetDefine.NET_ERROR_FRIEND_NOT_ONLINE) {
				// 提示 好友不在线
				if (mIsShowUnlineNotice) {
					showToast("好友不在线");
					mIsShowUnlineNotice = false;
				}
			}
			mAdapter.notifyDataSetChanged();
			break;
		}
		case 2005: {
			WatchChatNetBaseStruct.SpeakComeFromMsg data = (WatchChatNetBaseStruct.SpeakComeFromMsg) pkg;
			// Messages for another chat are dropped. A matching message counts as read at once,
			// because it is shown here.
			if (data.msg.getGrounpId() > 0) {
				if (mGroupId != data.msg.getGrounpId()) {
					return;
				}
			} else if (data.msg.getUserId() != mUserId) {
				return;
			}
			if (data.msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
				PhotoModel photo = new PhotoModel(data.msg.getData());
				int index = ++mPicMsgCount;
				photo.setPicIndex(index);
				data.msg.setPicMsgIndex(index);
				mImagePath.add(photo);
			}
			if (mGroupId > 0)
				ChatDbOperationManager.getInstance().mPublicChat
						.setUnreadMsgCount(0);
			else
				ChatDbOperationManager.getInstance().mPrivateChat
						.setUnreadMsgCount(0);
			mDataArrays.add(data.msg);
			mAdapter.notifyDataSetChanged();
			mChatView.setSelection(mDataArrays.size() - 1);
			break;
		}
		case 2039: {
			WatchChatNetBaseStruct.GetGroupMembersRecv recv = (WatchChatNetBaseStruct.GetGroupMembersRecv) pkg;
			ret = recv.result;
			// Result 1 reloads this group from the manager. Result 0 asks again with version 0 if
			// the loaded group has no members.
			if (recv.result == 1) {
				if (recv.groupid == mGroupId) {
					ChatDbOperationManager.getInstance().initGroupData(mGroupId);
				}
			} else if (recv.result == 0) {
				ChatGroup group = ChatDbOperationManager.getInstance().mPublicChat;
				if (group != null && group.getMemberCount() == 0) {
					int appUserid = UserManager.instance().getIntUserid();
					SendPackageManager.sendGetPhoneGroupMembersReqPackage(
							appUserid, mGroupId, 0);
				}
			}
			break;
		}
		case 2045: {
			WatchChatNetBaseStruct.GroupNotifyRecv msg = (WatchChatNetBaseStruct.GroupNotifyRecv) pkg;
			if (mGroupId == msg.groupid) {
				int appUserId = UserManager.instance().getIntUserid();
				ChatGroup group = ChatDbOperationManager.getInstance().mPublicChat;
				// Type 1 removes a member, or hides the details button if the member is this user.
				// Type 2 retitles the screen with the new group name. Type 0 requests members with
				// the group's version. Every type also shows the notification message in the list.
				if (msg.type == 1) {
					if (msg.userid == appUserId) {
						mChatBtn.setVisibility(View.GONE);
					} else {
						group.removeMember(msg.userid);
					}
				} else if (msg.type == 2) {
					mTitleBar.setTitleText(msg.groupname);
				} else if (msg.type == 0) {
					SendPackageManager.sendGetPhoneGroupMembersReqPackage(
							appUserId, msg.groupid, group.getVersion());
				}
				mDataArrays.add(msg.notify);
				mAdapter.notifyDataSetChanged();
				mChatView.setSelection(mDataArrays.size() - 1);
			}
			break;
		}
		}
		if (ret == WatchNetDefine.NET_ERROR_CODE_NO_USER
				|| ret == WatchNetDefine.NET_ERROR_CODE_NO_GROUP
				|| ret == WatchNetDefine.NET_ERROR_CODE_USER_NOT_IN_GROUP) {
			mChatBtn.setVisibility(View.GONE);
		}
	}

	public int getRecordMaxTime() {
		return mRecordMaxTime;
	}

	public void setRecordMaxTime(int mRecordMaxTime) {
		this.mRecordMaxTime = mRecordMaxTime;
	}

	/**
	 * Pages over mFragments; with the collect page disabled, it holds only the default expression
	 * fragment.
	 */
	public class ExpressFragmentAdapter extends FragmentPagerAdapter {

		public ExpressFragmentAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int id) {
			return mFragments.get(id);
		}

		@Override
		public int getCount() {
			return mFragments == null ? 0 : mFragments.size();
		}

	}

	@Override
	public int getUserId() {
		return mUserId;
	}

	public int getGroupId() {
		return mGroupId;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Ignored while the saved preference is earpiece. A reading at or beyond the sensor's
		// maximum range counts as far and turns the speaker on; anything closer turns it off.
		if (UserManager.instance().getVoicePlayMode() != AudioManager.MODE_IN_CALL) {
			f_proximiny = event.values[0];
			if (f_proximiny >= mProximiny.getMaximumRange()) {
				// The notice shows only when switching from earpiece back to speaker while a clip
				// is playing.
				if (mPlayMode == false && mAdapter.isPlaying()) {
					showSpeakerChangeNotice();
				}
				setSpeakerphoneOn(true);
			} else {
				// Moving near while on speaker restarts the clip, so it is heard again from the
				// earpiece.
				if (mPlayMode) {
					mAdapter.rePlay();
				}
				setSpeakerphoneOn(false);
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Sets the route and mode together and records the choice in mPlayMode, leaving the saved
	 * preference unchanged.
	 */
	private void setSpeakerphoneOn(boolean on) {
		mPlayMode = on;
		if (on) {
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}

	public int getShowNicname() {
		return mShowNicname;
	}

	public void setShowNicname(int mShowNicname) {
		this.mShowNicname = mShowNicname;
	}
	
}
