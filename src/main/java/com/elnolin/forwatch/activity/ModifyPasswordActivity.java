/*
 * Resets the account password by phone number and SMS verification code. The verification-code
 * request disables its button and starts a 60-second countdown, driven by delayed Handler messages
 * that call onRefreshGetVerifyCode once per second. The reset itself checks each field in turn,
 * hashes the password with MD5 and sends the number, code and hash. On success LoginListener saves
 * the login data through UserManager and closes the screen. The pending reset request and queued
 * countdown messages are cancelled in onDestroy.
 */
package com.elnolin.forwatch.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.Login;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.MD5;
import com.elnolin.forwatch.utils.PhoneUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;

public class ModifyPasswordActivity extends AppBaseActivity implements View.OnClickListener {
    private static final String TAG = ModifyPasswordActivity.class.getName();

    private EditText mNumber;
    private EditText mVerifyCode;
    private Button mGetVerifyCode;
    private EditText mPassword;
    private EditText mPassword2;
    private Button mModifyPassword;

    /**
     * Drives the countdown. It holds only a weak reference, so queued delayed messages do not keep
     * a destroyed activity strongly reachable.
     */
    private MyHandler mHandler = new MyHandler(this);
    private static final int MSG_REFRESH_GET_VERIFY_CODE = 0;
    /**
     * Seconds left before the verification-code button is re-enabled. It is set to 60 when a
     * request starts and counts down to 0.
     */
    private int mSecond;

    /**
     * The last reset request sent. It is kept so a repeated tap or onDestroy can cancel it.
     */
    private AESJsonRequest<Login> modifyPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_password;
    }

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("修改密码");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        mNumber           = (EditText) findViewById(R.id.et_number);
        mVerifyCode       = (EditText) findViewById(R.id.et_verify_code);
        mGetVerifyCode    = (Button) findViewById(R.id.btn_get_verify_code);
        mPassword         = (EditText) findViewById(R.id.et_password);
        mPassword2        = (EditText) findViewById(R.id.et_password2);
        mModifyPassword   = (Button) findViewById(R.id.btn_modify_password);

        mGetVerifyCode.setOnClickListener(this);
        mModifyPassword.setOnClickListener(this);
    }

    private void initData() {
        String number = getIntent().getStringExtra("number");
        // Pre-fills the number passed by the caller and moves the cursor to its end.
        if(!TextUtils.isEmpty(number)) {
            mNumber.setText(number);
            mNumber.setSelection(number.length());
        }
        mNumber.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Cancels the request and removes queued ticks, so no callback or countdown touches this
        // activity's views after it is destroyed.
        if(modifyPassword != null) {
            modifyPassword.cancel();
        }
        mHandler.removeMessages(MSG_REFRESH_GET_VERIFY_CODE);
        super.onDestroy();
    }

    @Override
    protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            ret = true;
        } else {
            ret = super.onProgressDialogKey(dialog, keyCode, event);
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_get_verify_code:
                getVerifyCode();
                break;

            case R.id.btn_modify_password:
                modifyPassword();
                break;

            default: break;
        }
    }

    /**
     * Does nothing beyond a log entry when the number is empty or not a valid phone number, so the
     * button stays enabled.
     */
    private void getVerifyCode() {
        String number = getValidNumber();
        if(TextUtils.isEmpty(number)) {
            Log.i(TAG, "getVerifyCode(): number is invalid or empty");
        } else {
            DevManageProxy.getVerifyCode(number, new HttpListener<Common>() {
                @Override
                public void onStart(AbstractRequest<Common> request) {
                    // The countdown starts when the request starts, not when it succeeds; a server
                    // rejection or network failure stops it and re-enables the button.
                    mGetVerifyCode.setEnabled(false);
                    mSecond = 60;
                    mHandler.sendEmptyMessage(MSG_REFRESH_GET_VERIFY_CODE);
                    super.onStart(request);
                }

                @Override
                public void onSuccess(Common data, Response<Common> response) {
                    if (data != null && data.getResult() > 0) {
                        showToast("获取验证码请求成功！");
                    } else {
                        Integer result = null;
                        String errMsg = null;
                        if(data != null) {
                            result = data.getResult();
                            errMsg = data.getErrMsg();
                        }
                        String msg = null;
                        // In test HTTP mode the toast shows the raw result code and message.
                        // Otherwise it shows only the server message, if there is one.
                        if (Global.isTestHttp() == true) {
                            msg = "获取验证码请求失败！[result=" + result + ", msg=" + errMsg + "]";
                        } else if (!ZmStringUtil.isEmpty(errMsg)) {
                            msg = "获取验证码请求失败！[" + errMsg + "]";
                        } else {
                            msg = "获取验证码请求失败！";
                        }
                        showToast(msg);

                        mHandler.removeMessages(MSG_REFRESH_GET_VERIFY_CODE);
                        mGetVerifyCode.setText(getResources().getString(R.string.get_verify_code_again));
                        mGetVerifyCode.setEnabled(true);    //重新获取验证码请求
                    }
                    super.onSuccess(data, response);
                }

                @Override
                public void onFailure(HttpException e, Response<Common> response) {
                    showToast("获取验证码请求失败！");

                    mHandler.removeMessages(MSG_REFRESH_GET_VERIFY_CODE);
                    mGetVerifyCode.setText(getResources().getString(R.string.get_verify_code_again));
                    mGetVerifyCode.setEnabled(true);    //重新获取验证码请求
                    super.onFailure(e, response);
                }

                @Override
                public void onEnd(Response<Common> response) {
                    super.onEnd(response);
                }
            });
        }
    }

    /**
     * Checks run in order and stop at the first bad field, putting a red error on it: phone
     * number, non-empty code, non-empty password, password format, then a matching confirmation.
     */
    private void modifyPassword() {
        String number = mNumber.getText().toString();
        if (!PhoneUtil.isValidPhoneNumber(number)) {
            mNumber.setError(Html.fromHtml("<font color='red'>请输入有效的手机号码</font>"));
            return;
        }

        String verifyCode = mVerifyCode.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            mVerifyCode.setError(Html.fromHtml("<font color='red'>验证码不能为空!</font>"));
            return;
        }

        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            mPassword.setError(Html.fromHtml("<font color='red'>密码不能为空</font>"));
            return;
        }
        if (!ZmStringUtil.isVaildPassword(password)) {
            mPassword.setError(Html.fromHtml("<font color='red'>密码由6-16位英文字母、数字及符号组成</font>"));
            return;
        }
        String password2 = mPassword2.getText().toString();
        if (!password.equals(password2)) {
            mPassword2.setError(Html.fromHtml("<font color='red'>密码不一致</font>"));
            return;
        }

        Log.i(TAG, "modifyPassword(): number=" + number + ", verifyCode=" + verifyCode);
        try {
            // Only this digest string is sent and later saved, never the plain password. If the
            // algorithm is missing, the exception is printed and no request is sent.
            String passwdmd5 = MD5.digest(password);
            // Cancels a reset still in flight, so repeated taps leave only the newest request
            // active.
            if(modifyPassword != null) {
                modifyPassword.cancel();
            }
            modifyPassword = DevManageProxy.modifyPassword(number, verifyCode, passwdmd5, new LoginListener(number, passwdmd5));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes every activity tracked by AppManager before starting MainActivity, so it becomes
     * the only screen.
     */
    protected void startMainActivity() {
        AppManager.instance().finishAllActivity();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    //销毁上级的activity
        startActivity(intent);
    }

    /**
     * 获取一个有效的手机号码
     */
    private String getValidNumber() {
        String number = mNumber.getText().toString();
        // Returns null for empty or invalid input; getVerifyCode treats null as "do not send".
        if (TextUtils.isEmpty(number) || !PhoneUtil.isValidPhoneNumber(number)) {
            number = null;  //当空或者不是有效手机号时，清空号码
        }

        return number;
    }

    /**
     * Shows the remaining seconds, then either schedules the next tick in 1000 ms or resets the
     * label and enables the button. Starting from 60, the labels run from "(60)" down to "(0)",
     * and the button comes back on the following tick.
     */
    private void onRefreshGetVerifyCode() {
        mGetVerifyCode.setText(getResources().getString(R.string.get_verify_code_again) + "(" + mSecond + ")");
        if (mSecond > 0) {
            mSecond--;
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_GET_VERIFY_CODE, 1000);
        } else {
            mGetVerifyCode.setText(getResources().getString(R.string.get_verify_code_again));
            mGetVerifyCode.setEnabled(true);
        }
    }


    static class MyHandler extends Handler {
        WeakReference<ModifyPasswordActivity> mActivity;

        MyHandler(ModifyPasswordActivity activity) {
            mActivity = new WeakReference<ModifyPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ModifyPasswordActivity theActivity = mActivity.get();
            switch (msg.what) {
                case MSG_REFRESH_GET_VERIFY_CODE:
                    // The activity may already have been collected, in which case the tick is
                    // dropped.
                    if (theActivity != null) {
                        theActivity.onRefreshGetVerifyCode();
                    }
                    break;

                default: break;
            }
        }
    }

    /**
     * Receives the result of the reset request. It keeps the phone number and the password digest
     * so they can be saved as the stored login on success.
     */
    private class LoginListener extends HttpListener<Login> {
        private String number;
        private String password;

        public LoginListener(String number, String password) {
            this.number = number;
            this.password = password;
        }

        @Override
        public void onStart(AbstractRequest<Login> request) {
            showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(Login data, Response<Login> response) {
            if (data != null && data.getResult() > 0) {
                // Saves the number, the digest and the returned login data as the current user
                // before finishing the screen.
                UserManager.instance().setUsername(number)
                        .setPassword(password)
                        .setData(data)
                        .save();
                showToast("重置密码成功");
                ModifyPasswordActivity.this.finish();
            } else {
                Integer result = null;
                String errMsg = null;
                if(data != null) {
                    result = data.getResult();
                    errMsg = data.getErrMsg();
                }

                String msg = null;
                // The same message rule as the verification-code request: full detail in test
                // mode, otherwise only the server message when it is present.
                if (Global.isTestHttp() == true) {
                    msg = getResources().getString(R.string.modify_password_fail) + "[result=" + result + ", msg=" + errMsg + "]";
                } else if(!ZmStringUtil.isEmpty(errMsg)){
                    msg = getResources().getString(R.string.modify_password_fail) + "[" + errMsg + "]";
                } else {
                    msg = getResources().getString(R.string.modify_password_fail);
                }

                showToast(msg);
                Log.i(TAG, "modify password fail");
            }

            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<Login> response) {
            Log.i(TAG, "modify password_fail fail");
            showToast(getResources().getString(R.string.modify_password_fail));

            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<Login> response) {
            hideProgressDialog();
            super.onEnd(response);
        }
    }
}
