/*
 * Runs the launch screen: a four-image pager, a one-second background wait, and then a route to
 * the main or login screen. initView sets mFirstStartup from the stored version name, version code
 * and splash flag. That flag picks the visible layout, unlocks the back key, and decides whether
 * the background task logs in by itself. On a first startup the pager's SplashFragments hold this
 * activity as their StartupListener, so startup() is reached through them instead. startup() calls
 * login(), which either replays stored credentials through DevManageProxy or goes to
 * LoginActivity, and each route finishes this activity.
 */
package com.elnolin.forwatch.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.viewpagerindicator.CirclePageIndicator;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Login;
import com.elnolin.forwatch.fragment.SplashFragment;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.proxy.LiteHttpSingleton;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.EvleTixUtil;

import java.lang.ref.WeakReference;

/**
 * 启动页面
 * 
 */
public class SplashActivity extends AppBaseFragmentActivity implements SplashFragment.StartupListener
{
    /**
     * Splash pages in display order; the pager count and the last-page flag both come from this
     * array's length.
     */
    private static final int[] mImages = new int[] { R.drawable.splash0, R.drawable.splash1, R.drawable.splash2, R.drawable.splash3 };
    protected static final String TAG = SplashActivity.class.getName();
    
    private boolean mFirstStartup;//首次进入标志位
    
    /**
     * Kept so onDestroy can cancel it; stays null when external storage is not mounted and the
     * task never starts.
     */
    private InitAsyncTask mInitTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        Global.setContext(getApplicationContext());
        
        // initView must run before initData, because it sets mFirstStartup, which
        // InitAsyncTask.onPostExecute reads.
        initView();
        initData();
        
        MobclickAgent.openActivityDurationTrack(false);
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.sync();
        agent.openFeedbackPush();
    }
    
    private void initView()
    {
        MyFragmentAdapter adapter = new MyFragmentAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        
        String versionName = EvleTixUtil.getVersionName(this);
        // Any change of version name counts as a first startup; for example, stored "1.0" against
        // installed "1.1" sets the flag without checking the version code.
        mFirstStartup = !versionName.equals(SharedPreferencesUtils.getInstance(this).getString("version_name", ""));
        if (!mFirstStartup)
        {
            String versionCode = String.valueOf(EvleTixUtil.getVersionCode(this));
            // The same name with a different version code, such as 5 stored against 6 installed,
            // also counts as a first startup.
            mFirstStartup = !versionCode.equals(SharedPreferencesUtils.getInstance(this).getString("version_code", ""));
            if (!mFirstStartup)
            {
                // With both versions unchanged, the stored splash flag decides, and a missing flag
                // defaults to a first startup.
                mFirstStartup = SharedPreferencesUtils.getInstance(this).getBoolean("splash", true);
            }
        }
        if (mFirstStartup)
        {
            findViewById(R.id.no_first_startup).setVisibility(View.GONE);
            findViewById(R.id.first_startup).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.no_first_startup).setVisibility(View.VISIBLE);
            findViewById(R.id.first_startup).setVisibility(View.GONE);
        }
    }
    
    private void initData()
    {
        // Without mounted external storage the init task never starts, so the user gets only the
        // quit dialog and no automatic login.
        if (!judgeSdcardAvailable())
        {
            return;
        }
        
        mInitTask = new InitAsyncTask();
        mInitTask.execute();
    }
    
    @Override
    protected void onDestroy()
    {
        if (mInitTask != null)
        {
            // Cancelling keeps onPostExecute from running for a destroyed activity, so no login or
            // new activity starts afterwards; passing false leaves the one-second sleep
            // uninterrupted.
            mInitTask.cancel(false);
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 非首次启动时屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !mFirstStartup)
        {
            // Consuming the key keeps a returning user on the splash screen until the automatic
            // login routes away; on a first startup back behaves normally.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /*判断sd卡是否可用*/
    private boolean judgeSdcardAvailable()
    {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            showSdcardNotAvailable();
            return false;
        }
        return true;
    }
    
    /*提示sd卡不可用*/
    private void showSdcardNotAvailable()
    {
        // Skips the dialog when the activity is already finishing, since its window is going away.
        if (isFinishing())
        {
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.kindly_reminder);
        title.setTextSize(20);
        title.setPadding(0, 2, 0, 2);
        builder.setMessage(getString(R.string.sdcard_not_available_start_app));
        builder.setCustomTitle(title);
        // Quitting is the only action offered; it closes the dialog and this activity.
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                SplashActivity.this.finish();
            }
        });
        
        builder.create().show();
    }
    
    /**
     * 启动主页
     */
    private void startMainActivity()
    {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // finish() removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }
    
    /**
     * 启动登录页面
     */
    private void startLoginActivity()
    {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
    
    private void login()
    {
        UserManager userManager = UserManager.instance();
        // Only a user who has logged in before gets an automatic login with the stored username
        // and password.
        if (userManager.hasLogined())
        {
            String username = userManager.getUsername();
            String password = userManager.getPassword();
            DevManageProxy.login(username, password, new HttpListener<Login>()
            {
                @Override
                public void onSuccess(Login t, Response<Login> response)
                {
                    // A positive result means success: the returned Login replaces the stored user
                    // data and is saved before MainActivity opens.
                    if (t != null && t.getResult() > 0)
                    {
                        UserManager.instance().setData(t).save();
                        startMainActivity();
                    }
                    else
                    {
                        // Result and message stay null when no body came back, so the toast then
                        // reads result=null, msg=null.
                        Integer result = null;
                        String msg = null;
                        if (t != null){
                            result = t.getResult();
                            msg = t.getErrMsg();
                        }
                        showToast(getResources().getString(R.string.login_fail) + "result=" + result + ", msg=" + msg + "]");
                        startLoginActivity();
                    }
                    super.onSuccess(t, response);
                }
                
                @Override
                public void onFailure(HttpException e, Response<Login> response)
                {
                    showToast(getResources().getString(R.string.login_fail));
                    // A transport failure still opens MainActivity when Global.isTestHttp() is
                    // true; otherwise the user must log in again.
                    if (Global.isTestHttp())
                        startMainActivity();
                    else
                        startLoginActivity();
                    super.onFailure(e, response);
                }
            });
        }
        else
        {//没有登录时，直接到登录页面
            startLoginActivity();
        }
    }
    
    /**
     * Sets up the HTTP singleton on the UI thread, sleeps one second off it, then back on the UI
     * thread starts the automatic login for returning users.
     */
    private class InitAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            // 初始化Http框架单例
            LiteHttpSingleton.instance();
            
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0)
        {
            try
            {
                // The fixed one-second sleep sets how long the splash stays up before login
                // begins; an interrupt only shortens it.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                if (!mFirstStartup) startup();//非首次启动为自动登录
            }
            
            super.onPostExecute(result);
        }
    }
    
    static class MyHandler extends Handler
    {
        WeakReference<SplashActivity> mActivity;

        MyHandler(SplashActivity activity)
        {
            mActivity = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {

        }
    }
    
    /**
     * Builds one SplashFragment per image and registers this activity as each fragment's
     * StartupListener.
     */
    private class MyFragmentAdapter extends FragmentPagerAdapter
    {
        public MyFragmentAdapter(FragmentManager fm)
        {
            super(fm);
        }
        
        @Override
        public int getCount()
        {
            return mImages.length;
        }
        
        @Override
        public Fragment getItem(int position)
        {
            // The modulo keeps the index inside mImages; since getCount equals its length,
            // positions 0 to 3 map to themselves and only position 3 is flagged as last.
            SplashFragment fragment = SplashFragment.newInstance(mImages[position % mImages.length], position == mImages.length - 1);
            fragment.setStartupListener(SplashActivity.this);
            return fragment;
        }
    }
    
    /**
     * Called by both the init task and the splash fragments; each call runs login() again.
     */
    @Override
    public void startup()
    {
        login();
    }
}
