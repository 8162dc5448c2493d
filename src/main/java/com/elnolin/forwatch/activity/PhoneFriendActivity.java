/*
 * Shows one phone friend of a watch and lets the user call that friend or delete them. The name,
 * number and watch id come from the launching intent or from the saved-state bundle, and
 * onSaveInstanceState writes them back. Deletion is asynchronous: the confirmation dialog sends
 * the request, and onReceive handles the reply. The activity is registered as a socket listener
 * from onCreate until onDestroy so that onReceive gets that reply. On success onReceive removes
 * the number from the local friend list and closes the screen.
 */
package com.elnolin.forwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.talk.WatchFriends;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.view.TitleBar;

/**
 * 电话好友界面
 */
public class PhoneFriendActivity extends AppBaseActivity implements
        SocketMessageReceiverListener {

    private static final String TAG = PhoneFriendActivity.class.getName();
    private String friendName;     //好友显示的名字
    /**
     * Phone number shown on screen. The call button dials it, and the delete request sends it as
     * the key of the friend to remove.
     */
    private String friendNumber;
    /**
     * Watch the friend belongs to; it is 0 when the intent carries no watch_id extra.
     */
    private int mWatchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle values are read first, so whenever the intent is present its extras overwrite
        // them. A missing string extra becomes null.
        initData(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            friendName = intent.getStringExtra("friend_name");
            friendNumber = intent.getStringExtra("friend_number");
            mWatchId = intent.getIntExtra("watch_id", 0);
        }
        // Registered before any delete request can be sent, so the reply reaches onReceive. The
        // unregister in onDestroy pairs with this call.
        SocketReceiverManager.getInstance().registerSocketListener(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SocketReceiverManager.getInstance().unregisterSocketListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onRestoreInstanceState():" + "watch_userid=" + mWatchId);
        // This runs after onCreate, so the saved bundle replaces the values taken from the intent.
        // The views already filled in initView are not refreshed.
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 初始化页面数据.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            friendName = savedInstanceState.getString("friend_name");
            friendNumber = savedInstanceState.getString("friend_number");
            mWatchId = savedInstanceState.getInt("watch_id");
        }

        Log.i(TAG, "initData():" + "watch_userid=" + mWatchId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState():" + "watch_userid=" + mWatchId);
        // These keys match the ones read in initData and the intent extras read in onCreate.
        outState.putString("friend_name", friendName);
        outState.putString("friend_number", friendNumber);
        outState.putInt("watch_id", mWatchId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_friend;
    }

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("电话好友");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        TextView tvName = (TextView) findViewById(R.id.tv_name);
        tvName.setText(friendName);
        TextView tvNumber = (TextView) findViewById(R.id.tv_number);
        tvNumber.setText(friendNumber);

        findViewById(R.id.send_phone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call straight away instead of opening the dialer, which
                // requires the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + friendNumber));
                startActivity(intent);
            }
        });
        findViewById(R.id.delete_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideDialog();
                        // The progress dialog stays up until onReceive gets the delete reply.
                        showProgressDialog();
                        int appUserId = UserManager.instance().getIntUserid();
                        SendPackageManager.sendDelWacthFriendReqPackage(appUserId, mWatchId, 0, friendNumber);
                    }
                }, "确认删除该好友吗?");
            }
        });
    }

    @Override
    public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
        // Only the delete reply is handled; every other trade code falls through to the default
        // branch and is ignored.
        switch (pkg.mTradeCode) {
            case 2020:  //删除好友结果
                hideProgressDialog();
                WatchChatNetBaseStruct.DelWatchFriendRecv ret = (WatchChatNetBaseStruct.DelWatchFriendRecv) pkg;
                // A non-zero result keeps the screen open, with the progress dialog already hidden
                // and the local friend list untouched.
                if (ret.result == 0) {
                    //删除成功后移除本地好友
                    ChatDbOperationManager.getInstance();
                    // The screen still closes when there is no local entry for this watch.
                    WatchFriends friend = WatchFriendManger.getInstance().getWatchFriends(mWatchId);
                    if (friend != null) {
                        friend.removePhoneFriend(friendNumber);
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
