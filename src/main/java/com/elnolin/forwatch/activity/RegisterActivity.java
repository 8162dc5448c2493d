/*
 * Runs the phone-number sign-up screen. The get-code button asks the server for a verification
 * code and starts a 60-second countdown on that button. The register button checks the form fields
 * in order, hashes the password with MD5 and sends it with device details. Countdown ticks go
 * through a static handler that posts itself a message each second and reaches the screen through
 * a weak reference. A successful reply saves the account through UserManager, closes the tracked
 * activities and opens MainActivity, while onDestroy cancels both requests and clears any queued
 * tick.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.elnolin.forwatch.data.api.RegisterParam;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.MD5;
import com.elnolin.forwatch.utils.PhoneUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.ByteLimitWatcher;
import com.elnolin.forwatch.view.EmojiFilterWatcher;
import com.elnolin.forwatch.view.TitleBar;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;

public class RegisterActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String TAG = RegisterActivity.class.getName();
    
    /**
     * The only message code the handler acts on; the same code starts the countdown and carries it
     * on.
     */
    private static final int MSG_REFRESH_GET_VERIFY_CODE = 0;
    private EditText mNumber;
    private EditText mVerifyCode;
    private Button mGetVerifyCode;
    private EditText mNickname;
    private EditText mPassword, mPassword2;
    private Button mRegister;
    
    /**
     * Built when the field is set, so it exists before any request callback posts a tick to it.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Seconds left in the countdown: set to 60 when the code request starts, lowered by one on
     * each tick until it reaches zero.
     */
    private int mSecond;
    
    /**
     * The most recent requests, kept so onDestroy can cancel them; register is also cancelled
     * before a new one is sent.
     */
    private AESJsonRequest<Common> verifyCode;
    private AESJsonRequest<Login> register;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }
    
    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("注册");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
        
        // 手机
        mNumber = (EditText) this.findViewById(R.id.et_number);
        // 验证码
        mVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        // 获取验证码
        mGetVerifyCode = (Button) findViewById(R.id.btn_get_verify_code);
        // 昵称
        mNickname = (EditText) findViewById(R.id.et_nickname);
        EmojiFilterWatcher disableEmojiWatcher = new EmojiFilterWatcher(mNickname, null);
        // The nickname field gets a single watcher built from the emoji filter, with 32 passed as
        // the limit.
        ByteLimitWatcher byteLimitWatcher = new ByteLimitWatcher(mNickname, disableEmojiWatcher, 32);
        mNickname.addTextChangedListener(byteLimitWatcher);
        // 密码
        mPassword = (EditText) findViewById(R.id.et_password);
        mPassword2 = (EditText) findViewById(R.id.et_password2);
        // 注册
        mRegister = (Button) findViewById(R.id.btn_register);
        
        mGetVerifyCode.setOnClickListener(this);
        mRegister.setOnClickListener(this);
    }
    
    private void initData() {
        mNumber.requestFocus();
    }
    
    @Override
    protected void onDestroy() {
        // Cancels requests still running when the screen goes away.
        if (register != null) {
            register.cancel();
        }
        if (verifyCode != null) {
            verifyCode.cancel();
        }
        // Drops the pending delayed tick, so the countdown loop does not keep posting after the
        // screen is destroyed.
        mHandler.removeMessages(MSG_REFRESH_GET_VERIFY_CODE);
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_get_verify_code:
            getVerifyCode();
            break;
        case R.id.btn_register:
            register();
            break;
        }
    }
    
    private void getVerifyCode() {
        String number = getValidNumber();
        // getValidNumber returns null for a bad number and has already shown a toast, so no
        // request is sent.
        if (!TextUtils.isEmpty(number)) {
            verifyCode = DevManageProxy.getVerifyCode(number, new HttpListener<Common>() {
            	
                @Override
                public void onStart(AbstractRequest<Common> request) {
                    Log.i(TAG, "getVerifyCode.onStart():" + request.toString());
                    // The button stays disabled while the countdown runs, which blocks repeated
                    // requests.
                    mGetVerifyCode.setEnabled(false);
                    // The countdown starts as soon as the request starts, before any reply
                    // arrives.
                    mSecond = 60;
                    mHandler.sendEmptyMessage(MSG_REFRESH_GET_VERIFY_CODE);
                    super.onStart(request);
                }
                
                @Override
                public void onSuccess(Common data, Response<Common> response) {
                    // A result above zero counts as success; the countdown keeps running until it
                    // ends on its own.
                    if (data != null && data.getResult() > 0) {
                        showToast("获取验证码请求成功！");
                        
                    } else {
                        // Stay null when the reply body is missing, so the test toast then shows
                        // "null" for both values.
                        Integer result = null;
                        String errMsg = null;
                        if (data != null) {
                            result = data.getResult();
                            errMsg = data.getErrMsg();
                        }
                        // Test builds show the raw result and message; other builds show only the
                        // server message, if there is one.
                        if (Global.isTestHttp()) {// 返回信息显示在 toast（测试版本库）
                            showToast("获取验证码请求失败！result=" + result + ", msg=" + errMsg
                                    + "]");
                        } else {
                            if (!ZmStringUtil.isEmpty(errMsg)) {
                                showToast("获取验证码请求失败！[" + errMsg + "]");
                            } else {
                                showToast("获取验证码请求失败！");
                            }
                        }
                        // On a refused request the countdown stops and the button is re-enabled at
                        // once.
                        mHandler.removeMessages(MSG_REFRESH_GET_VERIFY_CODE);
                        mGetVerifyCode.setText(getResources().getString(R.string.get_verify_code_again));
                        mGetVerifyCode.setEnabled(true);
                    }
                    super.onSuccess(data, response);
                }
                
                @Override
                public void onFailure(HttpException e, Response<Common> response) {
                    showToast("获取验证码请求失败！");
                    // Same reset as a refused request: stop ticking and let the user ask again.
                    mHandler.removeMessages(MSG_REFRESH_GET_VERIFY_CODE);
                    mGetVerifyCode.setText(getResources().getString(R.string.get_verify_code_again));
                    mGetVerifyCode.setEnabled(true);
                    super.onFailure(e, response);
                }
                
                @Override
                public void onEnd(Response<Common> response) {
                    super.onEnd(response);
                }
            });
        }
    }
    
    private void register() {
        String number = mNumber.getText().toString();
        // Fields are checked top to bottom; the first failing field gets an error mark and nothing
        // is sent.
        if (!PhoneUtil.isValidPhoneNumber(number)) {
            mNumber.setError(Html.fromHtml("<font color='red'>请输入有效的手机号码</font>"));
            return;
        }
        String verifyCode = mVerifyCode.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            mVerifyCode.setError(Html.fromHtml("<font color='red'>验证码不能为空!</font>"));
            return;
        }
        String nickname = mNickname.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            mNickname.setError(Html.fromHtml("<font color='red'>昵称不能为空!</font>"));
            return;
        } else {
            // Tabs and line breaks are removed, so "Ann\nLee" is sent as "AnnLee".
            nickname = nickname.replace("\n", "").replace("\r", "").replace("\t", "");
        }
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
			mPassword.setError(Html.fromHtml("<font color='red'>密码不能为空</font>"));
			return;
		} else if (!ZmStringUtil.isVaildPassword(password)) {
			mPassword.setError(Html.fromHtml("<font color='red'>密码由6-16位英文字母、数字及符号组成</font>"));
			return;
		}
		String password2 = mPassword2.getText().toString();
		// An empty confirmation with a non-empty password fails this check.
		if (!password.equals(password2)) {
			mPassword2.setError(Html.fromHtml("<font color='red'>密码不一致\n</font>"));
			return;
		}
        Log.i(TAG, "register(): number=" + number + ", verifyCode=" + verifyCode);
        
        try {
            // Only the MD5 digest is sent and kept. If MD5 is unavailable, the catch below prints
            // the trace and no request is made.
            String passwdmd5 = MD5.digest(password);
            // Cancels an earlier registration still running, so only one is active.
            if (register != null) {
                register.cancel();
            }
            // Device details come from PhoneUtil; the numeric screen values are turned into
            // strings.
            RegisterParam.DevInfo devInfo = new RegisterParam.DevInfo()
                                .setIccid(PhoneUtil.getIccid(this))
                                .setImei(PhoneUtil.getImei(this))
                                .setImsi(PhoneUtil.getImsi(this))
                                .setModel(PhoneUtil.getModel())
                                .setScrh(String.valueOf(PhoneUtil.getHeight(this)))
                                .setScrw(String.valueOf(PhoneUtil.getWidth(this)))
                                .setScrnDensity(String.valueOf(PhoneUtil.getDensity(this)))
                                .setScrnDensityDpi(String.valueOf(PhoneUtil.getDensityDpi(this)))
                                .setSystemVer(PhoneUtil.getSystemVersion());
            // The listener gets the nickname, number and digest so it can store them once the
            // server accepts the registration.
            register = DevManageProxy.register(nickname, number, passwdmd5, verifyCode, devInfo, new LoginListener(nickname, number, passwdmd5));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    
    private void startMainActivity() {
        // Finishes every activity AppManager tracks, then starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        AppManager.instance().finishAllActivity();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /**
     * Returns the typed number, or null after showing a toast when it is empty or fails the phone
     * check.
     */
    private String getValidNumber() {
        String number = mNumber.getText().toString();
        if (TextUtils.isEmpty(number) || !PhoneUtil.isValidPhoneNumber(number)) {
            showToast("请输入有效的手机号码");
            number = null;
        }
        return number;
    }
    
    /**
     * Handles the register reply: a progress dialog opens at start and closes in onEnd, and
     * success stores the account before moving on.
     */
    private class LoginListener extends HttpListener<Login> {
        private String number;
        private String password;
        private String nickname;
        
        public LoginListener(String nickname, String number, String password) {
            this.number = number;
            this.password = password;
            this.nickname = nickname;
        }
        
        @Override
        public void onStart(AbstractRequest<Login> request) {
            showProgressDialog();
            super.onStart(request);
        }
        
        @Override
        public void onSuccess(Login data, Response<Login> response) {
            if (data != null && data.getResult() > 0) {
                // Saves the number as username, the MD5 digest as password, the reply data and the
                // nickname.
                UserManager.instance().setUsername(number).setPassword(password).setData(data).setNickname(nickname)
                        .save();
                
                startMainActivity();
                
            } else {
                Integer result = null;
                String errMsg = null;
                if (data != null) {
                    result = data.getResult();
                    errMsg = data.getErrMsg();
                }
                if (Global.isTestHttp()) {// 返回信息显示在 toast（测试版本库）
                    showToast(getResources().getString(R.string.register_fail) + "[result=" + result + ", msg=" + errMsg + "]");
                } else {
                    if (!ZmStringUtil.isEmpty(errMsg)) {
                        showToast(getResources().getString(R.string.register_fail) + "[" + errMsg + "]");
                    } else {
                        showToast(getResources().getString(R.string.register_fail));
                    }
                }
                Log.i(TAG, "register fail");
            }
            super.onSuccess(data, response);
        }
        
        @Override
        public void onFailure(HttpException e, Response<Login> response) {
            Log.i(TAG, "register fail");
            showToast(getResources().getString(R.string.register_fail));
            // In test builds a failed network call still opens the main screen.
            if (Global.isTestHttp()) {
                startMainActivity();
            }
            super.onFailure(e, response);
        }
        
        @Override
        public void onEnd(Response<Login> response) {
            hideProgressDialog();
            super.onEnd(response);
        }
    }
    
    /**
     * Being static, it holds no implicit reference to the activity; the weak reference lets the
     * activity be collected while delayed ticks are queued.
     */
    static class MyHandler extends Handler {
        
        WeakReference<RegisterActivity> mActivity;
        
        MyHandler(RegisterActivity activity) {
            mActivity = new WeakReference<RegisterActivity>(activity);
        }
        
        @SuppressWarnings("unused")
		@Override
        public void handleMessage(Message msg) {
            RegisterActivity theActivity = mActivity.get();
            switch (msg.what) {
            case MSG_REFRESH_GET_VERIFY_CODE:
                // Once the activity is gone the tick is dropped, which also ends the countdown.
                if (theActivity != null) {
                    theActivity.onRefreshGetVerifyCode();
                }
                break;
            
            default:
                break;
            }
        }
    }
    
    private void onRefreshGetVerifyCode() {
        // Trace: ticks show "(60)" down to "(1)" one second apart; the tick that finds 0 replaces
        // the text with the plain label and re-enables the button.
        mGetVerifyCode.setText(getResources().getString(R.string.get_verify_code_again) + "(" + mSecond + ")");
        if (mSecond > 0) {
            mSecond--;
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_GET_VERIFY_CODE, 1000);
        } else {
            mGetVerifyCode.setText(getResources().getString(R.string.get_verify_code_again));
            mGetVerifyCode.setEnabled(true);
        }
    }
    
    
}
