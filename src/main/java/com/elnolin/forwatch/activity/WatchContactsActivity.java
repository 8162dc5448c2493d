/*
 * Shows the contact book of one watch by hosting a ContactsFragment for the watch id passed in the
 * intent. Before placing the fragment, it sends a socket request for the watch's friend list,
 * together with the locally stored address version for that watch. The watch id survives
 * recreation through onSaveInstanceState and initData.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.fragment.ContactsFragment;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.view.TitleBar;

/**
 * 手表通讯录
 */
public class WatchContactsActivity extends AppBaseFragmentActivity
{
    private static final String TAG = WatchContactsActivity.class.getName();
    private String mWatchUserid; // 手表id

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state is read first and the intent extra afterwards, so when an intent is present
        // at creation, its value decides the id.
        initData(savedInstanceState);

        Intent i = getIntent();
        if (i != null)
        {
            mWatchUserid = i.getStringExtra("watch_userid");
        }
        initView();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid);
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void initData(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            mWatchUserid = savedInstanceState.getString("watch_userid");
        }
        Log.i(TAG, "initData():watch_userid=" + mWatchUserid);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid);
        outState.putString("watch_userid", mWatchUserid);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_watch_contacts;
    }

    private void initView()
    {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("手表通讯录");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        // Nothing is requested or attached while the activity is finishing.
        if (!isFinishing())
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            ContactsFragment fragment = new ContactsFragment();
            fragment.setWatchUserid(mWatchUserid);
            // 获取手表的通讯录
            int watchId = Integer.parseInt(mWatchUserid);
            SendPackageManager.sendGetWacthFriendListReqPackage(UserManager.instance().getIntUserid(), watchId,
                    ChatDbOperationManager.getInstance().getUserAddressVersion(watchId));
            // The fragment replaces whatever is in the window's content view, and
            // commitAllowingStateLoss lets the commit go through even after state has been saved.
            transaction.replace(android.R.id.content, fragment);
            transaction.commitAllowingStateLoss();
        }
    }
}
