/*
 * Hosts the app's main screen: a four-page pager of pre-built fragments that code switches instead
 * of swiping, red badges on the watch and talk tabs, a bound location service, and a self-update
 * flow. onCreate builds the views before loading badge data, starts the download service, asks the
 * server for a newer version, binds the location service and sends the install report at most
 * once. The update flow picks between an install prompt, an update prompt, or a silent wifi
 * download into one shared file in the download directory. Both prompts share the mUpdateDialog
 * field and the delayed popupHandler. onDestroy clears caches, stops downloads and the location
 * alarm, and unbinds.
 */
package com.elnolin.forwatch.activity;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.jauker.widget.BadgeView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.elnolin.download.core.service.DownloadService;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.AppNeardl;
import com.elnolin.forwatch.data.CheckVersion;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.fragment.AccountFragment;
import com.elnolin.forwatch.fragment.BaseFragment;
import com.elnolin.forwatch.fragment.SoftFragment;
import com.elnolin.forwatch.fragment.TalkFragment;
import com.elnolin.forwatch.fragment.WatchFragment2;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.service.UpdateService;
import com.elnolin.forwatch.soft.ActionCallbackListener;
import com.elnolin.forwatch.soft.ForwatchAppManager;
import com.elnolin.forwatch.soft.ForwatchLocalApp;
import com.elnolin.forwatch.soft.ForwatchMoreApp;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.user.UpdateManager;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.ChannelUtil;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.PackageUtil;
import com.elnolin.forwatch.utils.PathUtils;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.utils.ZmNetUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.FixedViewPager;
import com.elnolin.forwatch.watch.WatchManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 主界面，含Fragment的管理
 */
public class MainActivity extends AppBaseFragmentActivity implements View.OnClickListener {
	private static final String TAG = MainActivity.class.getName(); 
	private FixedViewPager mViewPager;
    /**
     * Built once in initView; each fragment's list index equals its TAB_* constant, which the
     * adapter and onNewIntent rely on.
     */
    private List<BaseFragment> fragments;

    /**
     * Page indexes into fragments and the pager; TAB_COUNT equals the number of pages and is also
     * used as the offscreen limit.
     */
    public static final int TAB_WATCH = 0;
    public static final int TAB_TALK = 1;
    public static final int TAB_SOFT = 2;
    public static final int TAB_ACCOUNT = 3;
    public static final int TAB_COUNT = 4;
    LocationService locationService;
    /**
     * Kept across intents: onNewIntent overwrites it only with a non-empty extra.
     */
    public String mWatchUserid; //手表userid
    
    /**
     * Fixed app id sent with the install report in uploadFWatchInstall.
     */
    public static final String FWATCH_APPID = "A1000";
    /**
     * Name of the update APK in the download directory; the download, version comparison,
     * breakpoint check and delete methods all build the same path from it.
     */
    public static final String FILE_NAME = "FWatch.apk";
    
    private BadgeView mBadge;			//手机消息，他人回复提醒红点
    private BadgeView mBadgeOfWatch;	//手表tab小红点
    
    private WatchFragment2 watchFragment;
    public SoftFragment softFragment;
    private TalkFragment talkFragment;
    
    /**
     * Passed to softFragment.itemload each time the soft page is selected.
     */
    public int position=0;				//SoftFragment当前tab位置标志 默认 0
    
    /**
     * Holds the last non-null version check reply; set in the checkVersion listener.
     */
    public CheckVersion checkVersion;
    /**
     * Shared by the update and install prompts: each show method hides and replaces it, and
     * popupHandler shows whatever it holds when its message fires.
     */
    private PopupWindow mUpdateDialog;
    
    /**
     * 服务事件监听
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocationService.ServiceBinder, so this connection must only be
            // bound to that service, as bindLocationService does.
            locationService = ((LocationService.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process is lost, not on unbindService; it stops the
            // service through the reference saved on connect.
            locationService.stopSelf();
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		//在使用SDK各组件之前初始化context信息，传入ApplicationContext
        //注意该方法要再setContentView方法之前实现
        SDKInitializer.initialize(getApplicationContext());
        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Gets the chat database singleton before any badge code reads unread and verification
        // counts from it.
        ChatDbOperationManager.getInstance();
      
        // initView has to come before initBadgeData and before onStart, because the badge code
        // uses watchFragment, talkFragment and mBadge created there.
        initView();
        initBadgeData();
        initListener();
        DownloadService.startService(this);
        // Runs asynchronously; its listener may show an update or install prompt once the reply
        // arrives.
        checkVersion();
        //注册绑定定位服务
        bindLocationService();
        
       //友盟推送注册设备token
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        mPushAgent.enable();
        // The id is read right after enabling the push agent and is only logged.
        String device_token = UmengRegistrar.getRegistrationId(this);
        Log.i("device_token", device_token);
        
        // Sends the install report at most once, guarded by a shared preferences flag.
        uploadFWatchInstall();
	}

	/**
	 * 初始化控件及其相关数据
	 */
	private void initView() 
    {
		fragments = new ArrayList<BaseFragment>();
		
		watchFragment =  new WatchFragment2();
		fragments.add(watchFragment);
	
		talkFragment = new TalkFragment();
		talkFragment.setTitleText(getResources().getString(R.string.main_tab_talk));
		fragments.add(talkFragment);
		
		softFragment = new SoftFragment();
		softFragment.setTitleText(getResources().getString(R.string.main_tab_app_manage));
		fragments.add(softFragment);
		
		BaseFragment accountFragment = new AccountFragment();
		accountFragment.setTitleText(getResources().getString(R.string.main_tab_account_center));
		fragments.add(accountFragment);

		mViewPager = (FixedViewPager)findViewById(R.id.viewpager);
	    FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
		// Keeps all four pages alive, so switching tabs never recreates a fragment or drops its
		// badge state.
		mViewPager.setOffscreenPageLimit(TAB_COUNT);
        mViewPager.setAdapter(adapter);
		
		//消息提示小红点
        mBadge = new BadgeView(this);
        mBadge.setMyBadgeGravity();
        //给消息控件设置红点提示
        mBadge.setTargetView(findViewById(R.id.main_tab_talk));
        
		//拦截滑动切换，默认不滑动切换
        mViewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch blocks swiping; pages change only through setCurrentItem
				// from the tab clicks, setCurrentPage and onNewIntent.
				return true;
			}
		});
    }

	/**
	 * All four tab buttons are handled by onClick in this activity.
	 */
	private void initListener() {
		findViewById(R.id.main_tab_watch).setOnClickListener(this);
		findViewById(R.id.main_tab_talk).setOnClickListener(this);
		findViewById(R.id.main_tab_soft).setOnClickListener(this);
		findViewById(R.id.main_tab_account).setOnClickListener(this);
	}
	
    /**
     * Loads the near-deadline app list for the watches and refreshes the watch badge on success; a
     * failure only shows its message when it is non-empty.
     */
    public void initBadgeData()
    {
    	WatchManager.instance().loadWatchAppNearDeadline(new ActionCallbackListener<ArrayList<AppNeardl.WatchNeardl>>() 
		{
			@Override
			public void onSuccess(ArrayList<AppNeardl.WatchNeardl> data) {
				initBadgeView();
			}
			@Override
			public void onFailure(String errorEvent, String message) {
				if (!TextUtils.isEmpty(message))
					showToast(message);
			}
		});
    }
	
    /**
     * 手表tab小红点
     */
    public void initBadgeView()
    {
    	// Built on the first call and reused afterwards; later calls only change its visibility.
    	// It is shown when any watch has an app near deadline or any watch has a verification
    	// message.
    	if  (mBadgeOfWatch == null)
    	{
    		mBadgeOfWatch = new BadgeView(this);
        	// 10 dp converted to pixels gives a fixed square dot.
        	int w=(int) AbViewUtil.dip2px(this, 10);
        	mBadgeOfWatch.setBadgeMargin(0, 4, 27, 0);
        	// Keeps a badge without text from being hidden, so only setVisibility below decides
        	// whether it appears.
        	mBadgeOfWatch.setHideOnNull(false);
        	mBadgeOfWatch.setWidth(w);
        	mBadgeOfWatch.setHeight(w);
        	mBadgeOfWatch.setBadgeGravity(Gravity.TOP|Gravity.RIGHT);
        	mBadgeOfWatch.setTargetView(findViewById(R.id.main_tab_watch));
    	}
    	
    	if (WatchManager.instance().hasNearDeadline() || hasWatchVerifivationMsg()) {
        	mBadgeOfWatch.setVisibility(View.VISIBLE);
        } else {
        	 mBadgeOfWatch.setVisibility(View.GONE);
        } 
    	
    	// Runs on every call, whether the badge is shown or hidden.
    	watchFragment.updateBadge(); //更新全部小红点
    }
    
    private boolean hasWatchVerifivationMsg() 
    {
		boolean has=false;
		ArrayList<WatchInfo> watchInfos=WatchManager.instance().getAllWatch();
		// Stops at the first watch whose count is above zero; an empty watch list returns false.
		for (int i=0;i < watchInfos.size();i++) 
		{
			String watchUserid=watchInfos.get(i).getUserid();
			has=hasWatchVerifivationMsg(watchUserid);
			
			if (has)
				break;
		}
					
		return has;
	}
	
	private boolean hasWatchVerifivationMsg(String watchUserid) 
	{
		boolean has=true;
		// Integer.valueOf throws NumberFormatException for a non-numeric userid, and that
		// exception propagates out of initBadgeView.
		int cnt=ChatDbOperationManager.getInstance().getVerifivationMsgCountById(Integer.valueOf(watchUserid));
		// Example: a count of 3 gives true, a count of 0 gives false.
		if (cnt>0)
			has=true;
		else
			has=false;
		
		return has;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs before onResume, so the talk badge is refreshed before initBadgeView
		// refreshes the watch badge.
		updateUnReadMsgCount(); //更新消息小红点，包括全部小红点
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Reads the counts again on each resume, so the watch badge matches the current data when
        // the screen comes back.
        initBadgeView();
    }
    
    public void updateUnReadMsgCount(){
        //更新消息未接收条数
        int count =  ChatDbOperationManager.getInstance().getCurrentAllUnreadMsgCount();
        // Counts above 99 show the text 99+; for example 150 shows 99+ while 42 shows 42.
        if (count>99){
        	mBadge.setText("99+");
        }else{
        	mBadge.setBadgeCount(count);
        }
        talkFragment.updateBadge(); //更新消息小红点
    }
     
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null){
        		
        	// A missing or empty watch_userid keeps the previous value, so a later intent can
        	// still switch tabs for the last watch given.
        	String newWatchUserid=intent.getStringExtra("watch_userid");
        	if (!ZmStringUtil.isEmpty(newWatchUserid))
        		mWatchUserid=newWatchUserid;
        	
        	// If no watch userid is known at all, the intent changes nothing.
        	if (!ZmStringUtil.isEmpty(mWatchUserid))
        	{
        		// A missing type defaults to 0, the watch page.
        		int type = intent.getIntExtra("type",0);
        		RadioGroup group = (RadioGroup) findViewById(R.id.main_tab_group);
        	
				if (group!=null)
				{
					switch (type){
					case TAB_WATCH:
						group.check(R.id.main_tab_watch);
						break;
					case TAB_TALK:
						break;
					case TAB_SOFT:
						// Relies on index 2 holding the SoftFragment that initView added.
						SoftFragment softFragment=(SoftFragment)fragments.get(type);
						softFragment.setWatchUserid(mWatchUserid);
						group.check(R.id.main_tab_soft);
						break;
					case TAB_ACCOUNT:
						break;
					}
					
				}
			
				// Moves the pager without animation for every type; for talk and account the radio
				// group is not rechecked here.
				mViewPager.setCurrentItem(type,false);
        	}
        }
        super.onNewIntent(intent);
    }
    
    /**
     * 	清除缓存
     */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onCreate()");
		//关闭自动加载
		ForwatchAppManager.instance().clear(); //清除内存缓存数据
		ForwatchLocalApp.instance().clear();
		ForwatchMoreApp.instance().clear();
		
		// Asks DownloadService to stop by sending an action_stop intent through startService.
		Intent intent=new Intent(this,DownloadService.class);
		intent.setAction("action_stop");
		startService(intent);
		FileDownloader.getImpl().pauseAll();
		
		//关闭后台定时读取位置信息
		Intent locationintent = new Intent(this, LocationService.class);
		locationintent.setAction("com.coder80.timer.service.UploadPOIService.action");
		// cancel removes the alarm only if this PendingIntent matches the scheduled one in
		// component, action and request code 0.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, locationintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent);
		stopService(locationintent);
		
		if (conn != null)
			this.unbindService(conn);
		
		Log.i(TAG, "onDestroy2");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(ns);
		if (nm!=null)
			nm.cancel(102);
		super.onDestroy();
	}

	/**
     * 编写Fragment和位置关系
     */
    public void setCurrentPage(int page)
    {
    	// Takes a tab view id such as R.id.main_tab_soft, not a TAB_* index, and does nothing for
    	// any other value; it mirrors onClick so callers can switch tabs the way a click does.
    	RadioGroup group = (RadioGroup) findViewById(R.id.main_tab_group);
    	switch (page) {
		case  R.id.main_tab_watch:
			mViewPager.setCurrentItem(TAB_WATCH,false);
			group.check(R.id.main_tab_watch);
			break;
		case  R.id.main_tab_talk:
			mViewPager.setCurrentItem(TAB_TALK,false);
			group.check(R.id.main_tab_talk);
			break;
		case  R.id.main_tab_soft:
			// Loads the soft page's sub-tab stored in position before the page is shown.
			softFragment.itemload(position);
			mViewPager.setCurrentItem(TAB_SOFT,false);
			group.check(R.id.main_tab_soft);
			break;
		case  R.id.main_tab_account:
			mViewPager.setCurrentItem(TAB_ACCOUNT,false);
			group.check(R.id.main_tab_account);
			break;
		}
    }
    
    @Override
    public void onClick(View v) {
    	// Both the pager page and the radio check are set here, because swiping is blocked and the
    	// pager never moves by itself.
    	RadioGroup group = (RadioGroup) findViewById(R.id.main_tab_group);
    	switch (v.getId())
    	{
    	case R.id.main_tab_watch:
    		mViewPager.setCurrentItem(TAB_WATCH,false);
    		group.check(R.id.main_tab_watch);
    		break;
    	case R.id.main_tab_talk:
    		mViewPager.setCurrentItem(TAB_TALK,false);
    		group.check(R.id.main_tab_talk);
    		break;
    	case R.id.main_tab_soft:
    		//当前tab位置标志
    		softFragment.itemload(position);
    		mViewPager.setCurrentItem(TAB_SOFT,false);
    		group.check(R.id.main_tab_soft);
    		break;
    	case R.id.main_tab_account:
    		mViewPager.setCurrentItem(TAB_ACCOUNT,false);
    		group.check(R.id.main_tab_account);
    		break;
    	}    
    }
    
    /** 
     * 事件监听 管理返回事件处理
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean ret = true;
    	//返回键时执行moveTaskToBack，退到后台
    	if ((KeyEvent.KEYCODE_BACK == keyCode))
    	{
    		// Back sends the whole task to the background instead of finishing, so the activity,
    		// its fragments and the bound service stay alive. moveTaskToBack(false) has an effect
    		// only when this activity is the root of its task. The key is consumed either way.
    		moveTaskToBack(false); 
    		ret = true;
    	}
    	else
    		ret =super.onKeyDown(keyCode, event);
    	
    	return ret;
        
    }
    
  //对类初始化用weakreference弱引用
  	static class MyHandler extends Handler {
  		WeakReference<MainActivity> mActivity;

  		MyHandler(MainActivity activity) {
  			mActivity = new WeakReference<MainActivity>(activity);
  		}

  		@Override
  		public void handleMessage(Message msg) {
  			// get returns null once the activity has been garbage-collected.
  			MainActivity theActivity = mActivity.get();
  			int what = msg.what;
  		}
  	}
  	
  	/**
     * 管理fragments事件处理
     */
    public class FragmentAdapter extends FragmentPagerAdapter 
    {
    	public FragmentAdapter(FragmentManager fm) 
    	{
    		super(fm);
    	}

		@Override
		public Fragment getItem(int id) {
			// Returns the instances built in initView, so the list has to be filled before the
			// adapter is set.
			return fragments.get(id);
		}

		@Override
		public int getCount() {
			return (fragments == null) ? 0 : fragments.size();
		}

    }
    
    //*************** 检测版本****************
    private  void checkVersion()
    {
    	// The user id, mobile number, numeric version code and channel are sent together to the
    	// update check.
    	String appUserid=UserManager.instance().getUserid();
    	String appMobile=UserManager.instance().getMobile();
    	String version = String.valueOf(EvleTixUtil.getVersionCode(MainActivity.this));
    	Log.i("version", "系统版本"+version);
    	String channel=ChannelUtil.getUmengChannel(this);
    	
    	//内测版走test  此处只是用来测试
    	//*******************************************
    	if (Global.isDebug())
    	{
    		// Debug builds send a fixed version and channel instead of the real ones.
    		version="10";
    		channel="test";
    	}
    	//********************************************
    	
		UpdateManager.instance().checkVersion(appUserid,appMobile, version, channel, new UpdateManager.OnCheckVersionListener() {
			
			@Override
			public void onCheckVersion(CheckVersion data) 
			{
				// A null reply leaves checkVersion unchanged and shows nothing.
				if (data!=null)
				{
					checkVersion=data;
					// Result 0 shows a toast only in test http mode. Result 1: a downloaded file
					// whose versionCode equals the reported version gets the install prompt;
					// otherwise mobile data gets an optional prompt with a data-charge note and
					// wifi starts a silent download, and with neither connection nothing happens.
					// Result 2 gets the install prompt or a mandatory prompt. getVersion must be
					// numeric, or parseInt throws.
					if (data.getResult() == 0)  //不可用
					{
						if (Global.isTestHttp())
							showToast("当前是最新版本");
					}
					else if (data.getResult() == 1) //可用
					{
						//如果更新版本已下载,返回true直接提示安装。
						if (compareVersion(Integer.parseInt(data.getVersion())))  
							showInstallDialog();
						else if (ZmNetUtil.isMobile(FWApplication.getContext()))
							showUpdateDialog(data,data.getUpdateTips()+"\n"+"（当前为移动数据模式，下载可能会产生流量资费）", false);
						else if (ZmNetUtil.isWifi(FWApplication.getContext()))
						     fwatchUpdate(data,true);  //立即下载
					}
					else if (data.getResult() == 2) //必须升级
					{
						//如果更新版本已下载,返回true直接提示安装。
						if (compareVersion(Integer.parseInt(data.getVersion()))) 
							showInstallDialog();
						else
							showUpdateDialog(data,data.getUpdateTips(),true);
					}
				}
			}
		});
    }

    //删除fwatch更新下载文件
  	public void deleteFWatch() 
  	{
  		// File.delete returns false instead of throwing when the file is missing; the catch only
  		// swallows other exceptions, such as a SecurityException.
  		File file = new File(PathUtils.getDownloadDir() + FILE_NAME);

  		try {
  			file.delete();
  		} catch (Exception e) 
  		{
  		}
  	}
  	
    //比较跟新版本与本地下载包版本是否相同
  	public boolean compareVersion(int totalVersion) 
  	{
  		boolean res=false;
  		String filePath = PathUtils.getDownloadDir() + FILE_NAME ;
  	    PackageManager packageManager = getPackageManager();
  	    // getPackageArchiveInfo returns null for a missing, partial or unreadable file, so only a
  	    // complete APK can match. Example: a reply version of 57 and a file with versionCode 57
  	    // gives true; a file with 56 gives false.
  	    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath,PackageManager.GET_ACTIVITIES);
  	    if (packageInfo != null) 
  	    {
  	        int currentVersion = packageInfo.versionCode;
  	        if (currentVersion==totalVersion)
  	      	  res=true;
  	    }
  	    
  	    return res;
  	}
  	

  	private void initUpdateDialog(final CheckVersion data,String updateTips,final boolean mustUpdate) 
  	{
  		LayoutInflater inflater = LayoutInflater.from(this);
  		View popView = inflater.inflate(R.layout.dialog_update, null);
  		
  		// Full-screen and focusable, so once shown it covers the activity and receives the back
  		// key.
  		mUpdateDialog = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
  		// 点击外面区域是否消失
  		mUpdateDialog.setOutsideTouchable(false);
  		// 通知弹出框可以获得焦点，以便响应返回事件
  		popView.setFocusableInTouchMode(true);

  		TextView content = (TextView) popView.findViewById(R.id.update_content);
  		content.setText(updateTips);
  		// A mandatory update hides close and ignore, leaving OK as the only button.
  		if (mustUpdate)
  		{
  			popView.findViewById(R.id.update_id_close).setVisibility(View.GONE);
  			popView.findViewById(R.id.update_id_ignore).setVisibility(View.GONE);
  		}
  		popView.findViewById(R.id.update_id_close).setOnClickListener(
  				new android.view.View.OnClickListener() 
  				{
  					@Override
  					public void onClick(View v) 
  					{
  						hideUpdateDialog();
  					}
  				});

  		popView.findViewById(R.id.update_id_ok).setOnClickListener(
  				new android.view.View.OnClickListener() 
  				{
  					@Override
  					public void onClick(View v) 
  					{
  						// For a mandatory update the popup stays open after OK, so the screen
  						// stays covered while the download runs.
  						if (!mustUpdate)
  							hideUpdateDialog();
  						
  						// false sends the download through UpdateService instead of the wifi
  						// listener.
  						fwatchUpdate(data,false);
  					}
  				});

  		popView.findViewById(R.id.update_id_ignore).setOnClickListener(new View.OnClickListener() 
  		{
  			@Override
  			public void onClick(View v) 
  			{
  				hideUpdateDialog();
  			}
  		});
  	}

    public void showUpdateDialog(CheckVersion data,String updateTips,boolean mustUpdate) 
    {
  		final String url = data.getUrl();

  		// Dismisses any prompt already on screen before mUpdateDialog is overwritten; otherwise
  		// the old popup would lose its only reference while still showing.
  		hideUpdateDialog();

  		// No popup is built for an activity that is finishing.
  		if (isFinishing())
  			return;

  		initUpdateDialog(data,updateTips,mustUpdate);
  		// The popup is shown one second later by popupHandler; if the app is not in the foreground
  		// it is built but never shown.
  		if (mUpdateDialog != null && !mUpdateDialog.isShowing() && isAppOnForeground()) 
  			popupHandler.sendEmptyMessageDelayed(0, 1000);
  	}

  	// 隐藏该dialog
  	private void hideUpdateDialog() {
  		// Drops focus before dismissing; a popup that is not showing is left alone.
  		if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
  			mUpdateDialog.setFocusable(false);
  			mUpdateDialog.dismiss();
  		}
  	}

  	/**
  	 * Created on the thread that builds the activity. Message 0 shows whatever mUpdateDialog holds
  	 * when the message fires, so a newer prompt built during the delay is the one that appears.
  	 */
  	private Handler popupHandler = new Handler() 
  	{
  		@Override
  		public void handleMessage(Message msg) {
  			switch (msg.what) {
  			case 0:
  				mUpdateDialog.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
  				mUpdateDialog.setFocusable(true);
  				break;
  			}
  		}
  	};
    
  	/**
     * 绑定定位服务
     */
    private void bindLocationService() {
        // BIND_AUTO_CREATE creates the service if needed; the binding lasts until unbindService in
        // onDestroy.
        Intent intent = new Intent(this, LocationService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }
  	
  	
    
    //***********************下载完成后弹出提示更新*******************************
	private void initInstallDialog() 
  	{
  		LayoutInflater inflater = LayoutInflater.from(this);
  		View popView = inflater.inflate(R.layout.dialog_update, null);
  		
  		mUpdateDialog = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
  		// 点击外面区域是否消失
  		mUpdateDialog.setOutsideTouchable(false);
  		// 通知弹出框可以获得焦点，以便响应返回事件
  		popView.setFocusableInTouchMode(true);

  		TextView content = (TextView) popView.findViewById(R.id.update_content);
  		content.setText("新版本FWatch已经下载完成，是否安装？");
  		
  		
  		popView.findViewById(R.id.update_id_close).setOnClickListener(
  				new android.view.View.OnClickListener() 
  				{
  					@Override
  					public void onClick(View v) 
  					{
  						hideUpdateDialog();
  					}
  				});

  		((TextView)popView.findViewById(R.id.update_id_ok)).setText("立即安装");
  		// OK starts the installer and leaves the popup open.
  		popView.findViewById(R.id.update_id_ok).setOnClickListener(
  				new android.view.View.OnClickListener() 
  				{
  					@Override
  					public void onClick(View v) 
  					{
  						PackageUtil.installApk(FWApplication.getContext(), new File("/sdcard/forwatch/download/FWatch.apk"));
  					}
  				});

  		((TextView)popView.findViewById(R.id.update_id_ignore)).setText("暂不安装");
  		popView.findViewById(R.id.update_id_ignore).setOnClickListener(new View.OnClickListener() 
  		{
  			@Override
  			public void onClick(View v) 
  			{
  				hideUpdateDialog();
  			}
  		});
  	}

    /**
     * Used after a completed wifi download and when the version check finds the file already
     * downloaded; follows the same hide, finishing check and delayed show as showUpdateDialog.
     */
    public void showInstallDialog() 
    {
  		hideUpdateDialog();

  		if (isFinishing())
  			return;

  		initInstallDialog();
  		if (mUpdateDialog != null && !mUpdateDialog.isShowing() && isAppOnForeground()) 
  			popupHandler.sendEmptyMessageDelayed(0, 1000);
  	}
    
    //上传用户下载FWatch安装包行为
    private void uploadFWatchInstall()
    {
    	// The flag is stored as soon as the request is sent, whatever its outcome, so the report
    	// goes out once for as long as the preference exists.
    	boolean isFWatchInstall=SharedPreferencesUtils.getInstance(this).getBoolean("IsFWatchInstall", false);
    	if (!isFWatchInstall) //安装行为还没有上传
    	{
    		AppManageProxy.uploadReqAppstat(FWATCH_APPID, "FWatch","install", new BaseHttpListener<Common>() {
			});
    		
    		SharedPreferencesUtils.getInstance(this).putBoolean("IsFWatchInstall", true); 
    	}
    }
    
    /**
     * 仅wifi下载FWatch更新包的监听，不经过下载服务
     */
    public final FileDownloadListener WifiDownloadListener = new FileDownloadListener() 
	{
		@Override
		protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

		@Override
		protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			// Every progress callback pauses the task as soon as the device is not on wifi or is
			// on mobile data, so this download never continues over mobile data.
			Log.i("download-FWatch",Integer.toString(soFarBytes)+"/"+Integer.toString(totalBytes));
            //非wifi网络时暂停下载
            if (!ZmNetUtil.isWifi(FWApplication.getContext()) || ZmNetUtil.isMobile(FWApplication.getContext()))
            	task.pause();
            
            // Debug builds also toast the byte counts on every progress callback.
            if (Global.isDebug())
            	showToast(Integer.toString(soFarBytes)+"/"+Integer.toString(totalBytes));
		}

		@Override
		protected void completed(BaseDownloadTask task) 
		{
			// A completed download brings up the install prompt right away.
			showInstallDialog();
			Log.i("download-FWatch","completed");
		}

		@Override
		protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) 
		{
            Log.i("download-FWatch","暂停下载");
		}

		@Override
		protected void error(BaseDownloadTask task, Throwable e) 
		{
			Log.i("download-FWatch","error"+e.toString());
		}

		@Override
		protected void warn(BaseDownloadTask task) {
			Log.i("download-FWatch","warn");
		}
	};
    
    //更新FRWATCH
  	private void fwatchUpdate(CheckVersion data,boolean isWifi)
  	{
  		// isWifi true downloads directly with WifiDownloadListener; false hands the reply to
  		// UpdateService.
  		String url=data.getUrl();
  		FileDownloader.getImpl().create(url).setPath(PathUtils.getDownloadDir()+MainActivity.FILE_NAME).setForceReDownload(false);
    	// A file that exists but is not a readable APK is treated as an unfinished download.
    	// Example: if the last call stored 56 and the reply is 57, the partial file is deleted
    	// before downloading again; if no version was stored, nothing is deleted.
    	if (hasBreakPoint())
    	{
    		//如果版本号变了删掉已下载文件从头下载（版本号记在fwatchUpdate的末尾：新建任务的tag为空）
			String versionTag=SharedPreferencesUtils.getInstance(this).getString("FWatchDownloadVersion", null);
			if (!ZmStringUtil.isEmpty(versionTag) && !versionTag.equals(data.getVersion()))
			{
				deleteDownloadFile();
				FileDownloader.getImpl().create(url).setPath(PathUtils.getDownloadDir()+FILE_NAME).setForceReDownload(true);
			}
			
			if (!isWifi)
				startDownloadByService(data);
			else
			{
				BaseDownloadTask task=FileDownloader.getImpl().create(url).setPath(PathUtils.getDownloadDir()+FILE_NAME);
				// The tag carries the version being downloaded.
				task.setTag(data.getVersion()).setListener(WifiDownloadListener).start();
			}
    			
    	}
    	else
    	{
    		// With no partial file, a complete file of the same version goes straight to the
    		// install prompt; otherwise the download starts.
    		if (!compareVersion(Integer.parseInt(data.getVersion())))
    		{
    			if (!isWifi)
    				startDownloadByService(data);
    			else
    			{
    				BaseDownloadTask task=FileDownloader.getImpl().create(url).setPath(PathUtils.getDownloadDir()+FILE_NAME);
    				task.setTag(data.getVersion()).setListener(WifiDownloadListener).start();
    			}
    		}	
    		else
    			showInstallDialog();
    	}
    	// Stored after the decision in every branch, so the next call compares against this
    	// reply's version.
    	SharedPreferencesUtils.getInstance(this).putString("FWatchDownloadVersion", data.getVersion());
    }
  	
  	/**
  	 * 是否有断点
  	 * @return
  	 */
  	private boolean hasBreakPoint()
  	{
  		String filePath = PathUtils.getDownloadDir() + FILE_NAME ;
  		PackageManager packageManager = getPackageManager();
  		File file = new File(filePath);
  		boolean isExist=file.exists();
  	    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath,PackageManager.GET_ACTIVITIES);
  	  
  	    // True only when a file exists at the path and cannot be parsed as an APK; a missing file
  	    // or a complete APK gives false.
  	    return (packageInfo==null && isExist);
  	}
  	
  	//删除下载fwatch安装包
  	private void deleteDownloadFile() 
  	{
  		File file = new File(PathUtils.getDownloadDir() + MainActivity.FILE_NAME);
  		try {
  			file.delete();
  		} catch (Exception e) 
  		{
  		}
  	}
  	
  //*********************FwatchUpdate***********************************************
 	private void startDownloadByService(CheckVersion data) 
 	{
 		Intent intent = new Intent(this, UpdateService.class);
 		// putExtra with an object requires CheckVersion to be Serializable or Parcelable;
 		// UpdateService reads it under the key param.
 		intent.putExtra("param", data);
 		startService(intent);
 	}
		
}
