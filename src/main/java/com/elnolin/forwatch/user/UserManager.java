/*
 * Holds the signed-in user's account fields in memory and persists them to local storage. On first
 * use the instance loads the stored mobile number and voice play mode from shared preferences. It
 * then reads the remaining fields from a per-account store named after that mobile number, and
 * save writes them back the same way. Setters only change memory and return the instance for
 * chaining, so a change is kept only after save, e.g. setUsername(m).setPassword(p).save().
 */
package com.elnolin.forwatch.user;

import android.content.Context;
import android.text.TextUtils;

import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.data.Login;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.ZmStringUtil;

public class UserManager {
    private static final String TAG = UserManager.class.getName();

    private static UserManager instance;

    private Context mContext;

    // 用户账号，手机号码
    private String mMobile;
    private String mPassword;

    private String mUserid;
    private String mNickname;
    private String mHeadUrl;
    private String mToken;

    private int mVoicePlayMode = 0;
    
    /**
     * Double-checked locking: the first null test skips the lock once the instance exists, and the
     * second test inside the lock stops two threads that both saw null from each building one.
     */
    public static UserManager instance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Stored data is loaded in the constructor through the application context, so getters return
     * persisted values before any setter is called.
     */
    protected UserManager() {
        Log.i(TAG, "UserManager()");
        init(FWApplication.getContext());
    }
    
    private boolean init(Context context) {
        mContext = context;
        load();
        return true;
    }


    @Deprecated
    public String getUsername() {
        return mMobile;
    }

    public String getMobile() {
        return mMobile;
    }

    public UserManager setUsername(String mobile) {
        this.mMobile = mobile;
        return this;
    }

    public String getPassword() {
        return mPassword;
    }

    public UserManager setPassword(String password) {
        this.mPassword = password;
        return this;
    }

    public String getUserid() { 
        return mUserid;
    }

    public int getIntUserid(){
        // Returns -1 when no user id is held; a non-numeric id makes Integer.valueOf throw
        // NumberFormatException.
        return (!ZmStringUtil.isEmpty(mUserid) ? Integer.valueOf(mUserid) : -1) ;
    }

    public UserManager setUserid(String userid) {
        this.mUserid = userid;
        return this;
    }

    public String getNickname() {
        return mNickname;
    }

    public UserManager setNickname(String nickname) {
        this.mNickname = nickname;
        return this;
    }

    public String getHeadUrl() {
        return mHeadUrl;
    }

    public UserManager setHeadUrl(String headUrl) {
        this.mHeadUrl = headUrl;
        return this;
    }

    public String getToken() {
        return mToken;
    }

    // 测试服下每个请求第一次返回无效 token
    public String  getToken(int req){

        if(Global.isTestHttp()){
            // The flag is kept in shared preferences under "req" plus the request number, so each
            // request number gets its own one-time value and the flag survives restarts.
            boolean flag =  SharedPreferencesUtils.getInstance(mContext).getBoolean("req"+req,false);
            if(flag){
                return  mToken;
            }else{
                SharedPreferencesUtils.getInstance(mContext).putBoolean("req"+req,true);
                return "00000000";
            }
        }
        else
            return mToken;

    }
    
    public UserManager setToken(String token) {
        this.mToken = token;
        return this;
    }
    
    public boolean hasLogined() {
        // Login state depends only on the mobile number and password being non-empty; user id and
        // token are not checked.
        return !TextUtils.isEmpty(mMobile) && !TextUtils.isEmpty(mPassword);
    }
    
    private void load() {
        if (null == mContext) {
        } else {
            // The mobile number must be read first because it names the per-account DataKeeper
            // store that holds every other field, which keeps each account's data apart.
            mVoicePlayMode = SharedPreferencesUtils.getInstance(mContext).getInt("voicemode", 0);
            mMobile = SharedPreferencesUtils.getInstance(mContext).getString("mobile", "");
            DataKeeper keeper = DataKeeper.getInstance(mContext, "u" + mMobile);
            mUserid = keeper.getString("userid", "");
            mPassword = keeper.getString("password", "");
            mNickname = keeper.getString("nickname", "");
            mHeadUrl = keeper.getString("headurl", "");
            mToken = keeper.getString("token", "");
        }
        Log.i(TAG, "load(): " + toString());
    }
    
    public void save() {
        if (null == mContext) {
        } else {
            SharedPreferencesUtils.getInstance(mContext).putInt("voicemode", mVoicePlayMode);
            SharedPreferencesUtils.getInstance(mContext).putString("mobile", mMobile);
            // The store is named from the current mobile number, so data saved after the number
            // changes goes to a different store from the one loaded.
            DataKeeper keeper = DataKeeper.getInstance(mContext, "u" + mMobile);
            keeper.putString("userid", mUserid);
            keeper.putString("password", mPassword);
            keeper.putString("nickname", mNickname);
            keeper.putString("headurl", mHeadUrl);
            keeper.putString("token", mToken);
        }
        Log.i(TAG, "save(): " + toString());
    }

    /**
     * Copies only user id, nickname, head URL and token from the login response; mobile number and
     * password stay as the caller set them.
     */
    public UserManager setData(Login login) {
        setUserid(login.getAppUserid());
        setNickname(login.getNickname());
        setHeadUrl(login.getHeadUrl());
        setToken(login.getToken());
        return this;
    }
    
    public int getVoicePlayMode() {
        return mVoicePlayMode;
    }
    
    public void setVoicePlayMode(int mode) {
        mVoicePlayMode = mode;
    }

    /**
     * Clears memory only: the mobile number survives unless isLogout is true, and stored values
     * stay until save is called.
     */
    public void clear(boolean isLogout) {
        if (isLogout) {
            mMobile = "";
        }
        mPassword = "";
        mUserid = "";
        mNickname = "";
        mHeadUrl = "";
        mToken = "";
    }
    
    @Override
    public String toString() {
        String result = "";
        result += "\nmobile=" + mMobile;
        result += "\nuserid=" + mUserid;
        result += "\nnickname=" + mNickname;
        result += "\nheadurl=" + mHeadUrl;
        // token 不写入日志
        result += "\ntoken=" + (TextUtils.isEmpty(mToken) ? mToken : "***");
        return "\n----------- user info start ------------" + result + "\n----------- user info end   ------------";
    }
}
