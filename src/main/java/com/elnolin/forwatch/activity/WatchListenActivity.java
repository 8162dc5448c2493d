/*
 * Sends a listen command to the watch when the user taps the single button, and reports the result
 * by toast. The watch's number and user id come from the Intent extras "watch_number" and
 * "watchUserid". listen sends only when the number is non-empty and PhoneUtil accepts it.
 * WatchCmdUtil does the actual sending.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.utils.PhoneUtil;
import com.elnolin.forwatch.utils.WatchCmdUtil;
import com.elnolin.forwatch.view.TitleBar;

/**
 * 一键监听: sends the watch the listen command by SMS; the watch then calls the app user back.
 */
public class WatchListenActivity extends AppBaseActivity implements View.OnClickListener {
    private String mWatchNumber;
    private String mWatchUserid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an Intent both fields stay null, and listen then shows the empty-number toast.
        if (intent != null) {
            mWatchNumber = intent.getStringExtra("watch_number");
            mWatchUserid = intent.getStringExtra("watchUserid");
        }
        initView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_listen;
    }

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("一键监听");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        findViewById(R.id.btn_listen).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_listen:
            listen();
            break;
        default:
            break;
        }
    }

    private void listen() {
        if (TextUtils.isEmpty(mWatchNumber)) {
            showToast("手表电话号码为空！");
        } else if (!PhoneUtil.isValidPhoneNumber(mWatchNumber)) {
            showToast("设置有效的手表电话号码！");
        } else {
            // ret stays false when the send throws, so an exception ends in the same failure toast
            // as a false return.
            boolean ret = false;
            try {
                ret = WatchCmdUtil.sendWatchCmdListen(this, mWatchNumber, mWatchUserid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ret) {
                showToast("监听指令已发送，请注意接听手表的回拨电话。");
            } else {
                showToast("发送监听指令失败！");
            }
        }
    }
}
