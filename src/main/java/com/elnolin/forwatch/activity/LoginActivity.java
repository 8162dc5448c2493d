/*
 * Takes a phone number and password, checks them, and sends a login request through DevManageProxy
 * with the MD5 digest of the password. On success, UserManager stores the number, the digest and
 * the returned data, and MainActivity is started. LoginListener carries the number and digest into
 * the callbacks and shows a progress dialog from onStart until the request ends. The pending
 * request is kept in login so it can be cancelled before a new attempt and in onDestroy.
 */
package com.elnolin.forwatch.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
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

import java.security.NoSuchAlgorithmException;

public class LoginActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getName();
    private AESJsonRequest<Login> login;

    private EditText mNumber;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("TAG", "LoginActivity Create");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        initView();
        initData();
    }

    private void initView() {
        mNumber = (EditText) findViewById(R.id.et_number);
        mPassword = (EditText) findViewById(R.id.et_password);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);

    }

    private void initData() {
        // Pre-fills the last stored mobile number and puts the cursor after its last digit.
        String mobile = UserManager.instance().getMobile();
        if (!TextUtils.isEmpty(mobile)) {
            mNumber.setText(mobile);
            mNumber.setSelection(mobile.length());
        }
    }

    @Override
    protected void onDestroy() {
        if (login != null) {
            login.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_login:
                login();
                break;

            case R.id.tv_register:
                startRegisterActivity();
                break;

            case R.id.tv_forget_password:
                startModifyPasswordActivity();
                break;
        }
    }

    @Override
    protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back only dismisses the progress dialog and stops the key here; the request held in
        // login keeps running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            return true;// 钩子函数不再向上传递
        }
        return super.onProgressDialogKey(dialog, keyCode, event);
    }

    private void login() {

        // Checks stop at the first failure in this order: phone number, empty password, then
        // password format. Each failure marks the matching field with an error.
        final String number = mNumber.getText().toString();
        if (!PhoneUtil.isValidPhoneNumber(number)) {
            mNumber.setError(Html.fromHtml("<font color='red'>请输入有效的手机号码</font>"));
        } else {
            final String password = mPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                mPassword.setError(Html.fromHtml("<font color='red'>请输入密码</font>"));
            } else {
                if (!ZmStringUtil.isVaildPassword(password)) {
                    mPassword.setError(Html.fromHtml("<font color='red'>密码不正确</font>"));
                } else {
                    Log.i(TAG, "login(): number=" + number);

                    try {
                        // Only the digest is sent and later saved, never the typed password.
                        String passwdmd5 = MD5.digest(password);
                        // Cancels any earlier request so repeated taps leave a single login in
                        // flight.
                        if (login != null) {
                            login.cancel();
                        }
                        login = DevManageProxy.login(number, passwdmd5, new LoginListener(number, passwdmd5));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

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
            hideProgressDialog();
            // Only a positive result counts as success; null data or a result of 0 or less shows a
            // failure toast. For example, result 0 with message "x" shows the login_fail text
            // followed by "[x]".
            if (data != null && data.getResult() > 0) {
                UserManager.instance()
                        .setUsername(number)
                        .setPassword(password)
                        .setData(data)
                        .save();
                startMainActivity();
            } else {
                Integer result = null;
                String errMsg = null;
                if (data != null) {
                    result = data.getResult();
                    errMsg = data.getErrMsg();
                }
                // In test mode the toast always shows result and message, even when both are null.
                if (Global.isTestHttp()) {
                    showToast(getResources().getString(R.string.login_fail) + "[result=" + result + ", msg=" + errMsg + "]");
                } else if (!ZmStringUtil.isEmpty(errMsg)) {
                    showToast(getResources().getString(R.string.login_fail) + "[" + errMsg + "]");
                } else {
                    showToast(getResources().getString(R.string.login_fail));
                }
                Log.i(TAG, "login fail");
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<Login> response) {
            Log.i(TAG, "login fail");
            hideProgressDialog();
            showToast(getResources().getString(R.string.login_fail));
            if (Global.isTestHttp()) {
                // In test mode a network failure still continues to MainActivity.
                startMainActivity();
            }
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<Login> response) {
            // Hides the dialog again here, which covers any end of the request that skipped the
            // success or failure callback.
            hideProgressDialog();
            super.onEnd(response);
        }
    }

    private void startMainActivity() {
        // Finishes the activities AppManager tracks before starting MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        AppManager.instance().finishAllActivity();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startModifyPasswordActivity() {
        Intent intent = new Intent(this, ModifyPasswordActivity.class);
        String number = mNumber.getText().toString();
        // Passes the number on only when it is a valid phone number, so the next screen can
        // pre-fill it.
        if (!TextUtils.isEmpty(number) && PhoneUtil.isValidPhoneNumber(number)) {
            intent.putExtra("number", number);
        }
        startActivity(intent);
    }

    private void startRegisterActivity() {
        Intent intent = new Intent(this, RegisterActivity.class);
        String number = mNumber.getText().toString();
        if (!TextUtils.isEmpty(number) && PhoneUtil.isValidPhoneNumber(number)) {
            intent.putExtra("number", number);
        }
        startActivity(intent);
    }
}
