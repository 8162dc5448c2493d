/*
 * Lets the user add a phone contact to one watch's address book and send it to the server. The
 * watch id comes from saved state or the intent's "watch_userid" extra and is parsed as an int
 * wherever it is used. The OK handler checks the inputs and rejects a number already in that
 * watch's phone friends. It then sends one ApplicantMessage and keeps the new ChatFriend in
 * mFriend. When a 2032 reply for the same watch reports result 0, addSuccess puts mFriend into the
 * in-memory friend list and the database, then closes the screen.
 */
package com.elnolin.forwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.WatchInfo;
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
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.view.ByteLimitWatcher;
import com.elnolin.forwatch.view.EmojiFilterWatcher;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 添加联系人
 */
public class WatchAddContactActivity extends AppBaseActivity implements SocketMessageReceiverListener{
    private static final String TAG = WatchAddContactActivity.class.getName();

    private ImageView ivHead;
    private EditText et_name = null;
    private EditText et_phone = null;
    private Button bt_ok = null;
    /**
     * Built by the OK handler just before sending and read by addSuccess. A success reply is
     * applied to the contact entered most recently.
     */
    private ChatFriend mFriend = null;
    private Button bt_cancel = null;
    /**
     * Kept as a string but passed to Integer.parseInt in the OK handler, addSuccess and onReceive,
     * so it must hold a decimal int.
     */
    private String mWatchUserid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state is read first and the intent extra is read after it, so the extra's
        // value is the one that stays.
        initData(savedInstanceState);
        Intent intent = this.getIntent();
        if (intent != null) {
            mWatchUserid = intent.getStringExtra("watch_userid");
        }
        initView();
        initData();
        initEvent();
        SocketReceiverManager.getInstance().registerSocketListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid);
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void initData(Bundle inState) {
        if (inState != null) {
            mWatchUserid = inState.getString("watch_userid");
        }
        Log.i(TAG, "initData():watch_userid=" + mWatchUserid);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid);
        outState.putString("watch_userid", mWatchUserid);
        super.onSaveInstanceState(outState);
    }

    @Override
	protected int getLayoutId() {
		return R.layout.activity_watch_add_contact;
	}

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("添加电话联系人");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
        ivHead = (ImageView) findViewById(R.id.iv_head);
        et_name = (EditText) findViewById(R.id.et_name);
        // The emoji-filtering watcher is wrapped in a ByteLimitWatcher with a limit of 32. The OK
        // handler separately rejects a trimmed name longer than 32 characters.
        et_name.addTextChangedListener(new ByteLimitWatcher(et_name, new EmojiFilterWatcher(et_name,null),32));
        et_phone = (EditText) findViewById(R.id.et_phone_number);
        bt_ok = (Button) findViewById(R.id.btn_ok);
        bt_cancel = (Button) findViewById(R.id.btn_cancel);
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

    private void initEvent() {
        bt_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        bt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.isEmpty(et_name.getText())) {
                            showToast("姓名不能为空");
                        } else if (TextUtils.isEmpty(et_phone.getText())) {
                            showToast("电话号码不能为空");
                        } else if (et_name.getText().toString().trim().length() > 32) {
                            showToast("姓名长度过长");
                        } else {
                            int appUserId = UserManager.instance().getIntUserid();
                            int watchId = Integer.parseInt(mWatchUserid);
                            WatchFriends friends = WatchFriendManger.getInstance()
                                .getWatchFriends(watchId);
                            // If the watch's friends are not in memory yet, they are loaded
                            // through ChatDbOperationManager and looked up again, so the
                            // duplicate-phone check below runs against the stored list.
                            if (friends == null) {
                                ChatDbOperationManager.getInstance()
                                    .initWatchFriends(watchId);
                                friends = WatchFriendManger.getInstance()
                                    .getWatchFriends(watchId);
                            }
                            String phone = et_phone.getText().toString();
                            // The match uses the raw text of the number field. A number that
                            // differs only by spaces or formatting is not seen as a duplicate.
                            if (friends.getPhoneFriend(phone) != null) {
                                showToast("该电话已经是你通讯录好友");
                            } else {
                                ChatFriend fd = new ChatFriend();
                                fd.setPhoneFriend(true);
                                ArrayList<WatchChatNetBaseStruct.ApplicantMessage> applicants = new ArrayList<WatchChatNetBaseStruct.ApplicantMessage>();
                                WatchChatNetBaseStruct.ApplicantMessage msg = new WatchChatNetBaseStruct.ApplicantMessage();
                                msg.phonename = et_name.getText().toString();
                                msg.phoneNum = phone;
                                // Only the first-letter spelling of the name is sent as pinyin.
                                // The friend's full pinyin name is worked out later in addSuccess.
                                msg.pinyin = ChangeToPinYinUtil.getFristSpelling(msg.phonename);
                                fd.setPhoneNumber(msg.phoneNum);
                                fd.setMarkName(msg.phonename);
                                mFriend = fd;
                                applicants.add(msg);

                                // The progress dialog appears only when the package was handed
                                // off. A failed send leaves the form as it is, and mFriend still
                                // holds the contact.
                                if (SendPackageManager.sendControlWacthAddPhoneFriendPackage(appUserId,
                                        watchId, applicants) == true) {
                                    showProgressDialog();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Shows the watch's head image when WatchManager knows the watch and it has a non-empty URL.
     * Otherwise the layout's default image stays.
     */
    private void initData() {
        WatchInfo watchInfo = WatchManager.instance().getWatch(mWatchUserid);
        if ((watchInfo != null) && !TextUtils.isEmpty(watchInfo.getHeadUrl())) {
            ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(), ivHead);
        }
    }

    /**
     * Runs only from onReceive after a matching success reply. It uses the friends object loaded
     * or found by the OK handler and the mFriend that handler set.
     */
    private void addSuccess() {
        showToast("添加成功");
        int appUserId = 0;
        int watchId = Integer.parseInt(mWatchUserid);
        ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
        WatchFriendManger watchMgr = WatchFriendManger.getInstance();
        WatchFriends friends = watchMgr.getWatchFriends(watchId);
        mFriend.setUserId(appUserId);
        ChangeToPinYinUtil.changeToPinyinName(mFriend);
        friends.addWatchFriend(mFriend);
        // Re-sorting after the append keeps the in-memory phone friends in the pinyin order given
        // by the database manager's comparator, before the friend is written to the database.
        Collections.sort(friends.getPhoneFriends(), dbMgr
                .getPinyinComparator());
        dbMgr.addWatchPhoneFriend(watchId, mFriend);
        WatchAddContactActivity.this.finish();
    }

    @Override
    public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
        switch (pkg.mTradeCode) {
        case 2032:
            WatchChatNetBaseStruct.WatchAddPhoneFriendRecv recv = (WatchChatNetBaseStruct.WatchAddPhoneFriendRecv)pkg;
            int watchId = Integer.parseInt(this.mWatchUserid);
            // Replies for other watches are ignored and keep the progress dialog open. A non-zero
            // result for this watch only hides the dialog, with no message shown.
            if(watchId==recv.watchId){
                hideProgressDialog();
                if (recv.result == 0) {
                    addSuccess();
                }
            }
            break;
        default:
            break;
        }
    }
}
