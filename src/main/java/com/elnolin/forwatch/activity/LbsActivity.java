/*
 * Hosts the location screens for one watch: four fragments for the current location, the history
 * trail, fence settings and arrival reminders, in a pager that only the tab buttons switch.
 * onCreate reads the watch user id and a mode from the intent and starts LocationService with the
 * ids of all watches. It then builds the fragments with one argument bundle. Between onStart and
 * onStop, a receiver passes location broadcasts for this watch to the location and fence fragments
 * through OnLocationChangedListener. The watch id and those fragments are held in static fields,
 * which is how the static receiver class reaches them.
 */
package com.elnolin.forwatch.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.baidu.mapapi.SDKInitializer;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.fragment.AttentionFragment;
import com.elnolin.forwatch.fragment.BaseFragment;
import com.elnolin.forwatch.fragment.LocationFragment;
import com.elnolin.forwatch.fragment.RailFragment;
import com.elnolin.forwatch.fragment.TrailFragment;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.view.FixedViewPager;
import com.elnolin.forwatch.watch.WatchManager;
import com.elnolin.forwatch.watch.lbs.LocationNotifyIdsManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class LbsActivity extends AppBaseFragmentActivity implements View.OnClickListener{	
	/**
	 * These values are indexes into mFragments and must follow the order in which setupViewPager
	 * adds the fragments.
	 */
	private static final int TAB_LOCATION = 0;
	private static final int TAB_TRAIL = 1;
	private static final int TAB_RAIL = 2;
	private static final int TAB_ATTENTION = 3;
	
	private FixedViewPager mViewPager;
	private ArrayList<Fragment> mFragments;
	private MyPagerAdapter myPagerAdapter;
	/**
	 * Static so the static LocationReceiver can compare incoming broadcasts against it.
	 */
	private static String mWatchUserid;

	private static BaseFragment location;
	private BaseFragment trail;
	private static BaseFragment rail;
	private static BaseFragment attention;

	public boolean trailIsShowing = false;

	private IntentFilter receiverFilter;
	private LocationReceiver receiver;
	
	/**
	 * 0 is the normal entry; any other value makes setupViewPager pass the intent's coordinates on
	 * and makes onCreate jump to a tab.
	 */
	private static int mode;
	private Double latOfChild; // 地图mode的纬度，供各fragment使用
	private Double lgpOfChild; // 地图mode的经度，供各fragment使用
	
	private static ArrayList<Integer> notifyIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The Baidu map SDK is initialized with the application context before the layout and the
		// fragments are created.
		SDKInitializer.initialize(getApplicationContext());
		// requestWindowFeature has to run before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lbs);

		Intent intent = getIntent();
    	if(intent != null){
    		mWatchUserid = intent.getStringExtra("watch_userid");
    		mode = intent.getIntExtra("mode", 0);
    	}
    	
    	startLocationService();
    	
		initView();
		
		// Must come after initView, because startSpecificFragment uses performClick, which only
		// switches the page once the tab listeners are set.
		if (mode != 0)
			startSpecificFragment();
	}

	private void startSpecificFragment() {
		
		if (mode == 1)
			findViewById(R.id.lbs_tab_attention).performClick();
		else if (mode == 2)
			findViewById(R.id.lbs_tab_attention).performClick();
	}

	private void initView() {
		setupViewPager();

		findViewById(R.id.lbs_tab_location).setOnClickListener(this);
		findViewById(R.id.lbs_tab_trail).setOnClickListener(this);
		findViewById(R.id.lbs_tab_rail).setOnClickListener(this);
		findViewById(R.id.lbs_tab_attention).setOnClickListener(this);
	}

	private void setupViewPager() {
		
		// 通过判断是否添加了通知，以设定fragment的初始化状态
		notifyIds = LocationNotifyIdsManager.instance(this).getNotifyIds();
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("watch_userid", mWatchUserid);
		bundle.putSerializable("mode", mode);
		
		if (mode != 0) {
			// 如果是地图模式，则传递经度纬度给各fragment
			Intent intent = getIntent();
			// Both coordinates default to 0 when the intent lacks them.
			latOfChild = intent.getDoubleExtra("latOfChild", 0);
			lgpOfChild = intent.getDoubleExtra("lgpOfChild", 0);
			bundle.putSerializable("latOfChild", latOfChild);
			bundle.putSerializable("lgpOfChild", lgpOfChild);
		}
		
		mFragments = new ArrayList<Fragment>();
		
		location = new LocationFragment();
		location.setArguments(bundle);
		location.setTitleText("定位");
		mFragments.add(location);

		trail = new TrailFragment();
		trail.setArguments(bundle);
		trail.setTitleText("历史轨迹");
		mFragments.add(trail);
		
		// The notification key is the watch user id with a digit appended, then parsed as an int.
		// For watch "1234", fence is 12341 and arrival is 12342. parseInt throws if the joined
		// text is not numeric or exceeds the int range.
		for (int i = 0; i < notifyIds.size(); i++ ) {
			if (notifyIds.get(i) == Integer.parseInt(mWatchUserid + "1")) {
				// The same Bundle object is given to all four fragments, so this key is added to
				// the shared arguments.
				bundle.putSerializable("modeOfRail", 1);
			}
		}	
		rail = new RailFragment();
		rail.setArguments(bundle);
		rail.setTitleText("围栏设置");
		mFragments.add(rail);

		
		for (int i = 0; i < notifyIds.size(); i++ ) {
			if (notifyIds.get(i) == Integer.parseInt(mWatchUserid + "2")) {
				bundle.putSerializable("modeOfAttention", 2);
			}
		}	
		attention = new AttentionFragment();
		attention.setArguments(bundle);
		attention.setTitleText("到达提醒");
		mFragments.add(attention);
		

		mViewPager = (FixedViewPager) findViewById(R.id.viewpager);
		// A limit of 5 is above the four pages, so every fragment stays alive while tabs change.
		mViewPager.setOffscreenPageLimit(5);
		myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(myPagerAdapter);
		
		// Consuming every touch stops swiping, so pages change only through onClick.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Guards against mFragments being null, which is its state before setupViewPager runs.
			return mFragments == null ? 0 : mFragments.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return mFragments.get(arg0);
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lbs_tab_location:
			// false switches pages without the scroll animation.
			mViewPager.setCurrentItem(TAB_LOCATION, false);
			break;
		case R.id.lbs_tab_trail:
			mViewPager.setCurrentItem(TAB_TRAIL, false);
			// Set when the trail tab is chosen; nothing in this class clears it.
			trailIsShowing = true;
			break;
		case R.id.lbs_tab_rail:
			mViewPager.setCurrentItem(TAB_RAIL, false);
			break;
		case R.id.lbs_tab_attention:
			mViewPager.setCurrentItem(TAB_ATTENTION, false);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Confirming finishes the activity, and cancelling only closes the dialog. The reflection then
	 * reads the button fields inside AlertDialog's private mAlert controller to recolour them. If
	 * a field is missing or inaccessible, the stack trace is printed and the default colours stay.
	 */
	public void showBackDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("退出提示")
		.setMessage("退出后将不再进行定位或者围栏监控等功能，是否确认退出？")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton("取消", null).show();
		try {
			Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
			mAlert.setAccessible(true);
			Object mAlertController = mAlert.get(dialog);
			Field mButtonPositive = mAlertController.getClass().getDeclaredField("mButtonPositive");
			mButtonPositive.setAccessible(true);
			Field mButtonNegative = mAlertController.getClass().getDeclaredField("mButtonNegative");
			mButtonNegative.setAccessible(true);
			Button mButtonPositiveButton = (Button) mButtonPositive.get(mAlertController);
			Button mButtonNegativeButton = (Button) mButtonNegative.get(mAlertController);
			mButtonPositiveButton.setTextColor(getResources().getColor(R.color.titlebg));
			mButtonNegativeButton.setTextColor(getResources().getColor(R.color.whitesmoke4));
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 启动定位服务
	 */
	private void startLocationService() {
		Intent locationService = new Intent(this, LocationService.class);
		ArrayList<String> watchUserids = new ArrayList<String>();
		// Collects the user id of every watch WatchManager knows, so the service gets the whole
		// list as well as the current watch.
		ArrayList<WatchInfo> watchList = WatchManager.instance().getAllWatch();
		for (int i = 0; i < watchList.size(); i++) {
			watchUserids.add(watchList.get(i).getUserid());
		}
		locationService.putExtra("mode", LocationService.RAIL_OFF_MODE);
		locationService.putExtra("watchUserid", mWatchUserid);
		locationService.putExtra("watchUserids", watchUserids);	
		locationService.setAction("com.coder80.timer.service.UploadPOIService.action");
		startService(locationService);
	}
	
	/**
	 * <p>Description: 初始化位置信息广播接收器</p>
	 */
	private void initLocationReceiver() {

		receiver = new LocationReceiver();
		receiverFilter = new IntentFilter();
		receiverFilter.addAction("com.elnolin.forwatch.ACTION_LOCATION");
		// Only senders holding LocationService.PERMISSION_LOCATION can deliver to this receiver.
		registerReceiver(receiver, receiverFilter, LocationService.PERMISSION_LOCATION, null);
	}
	
	/**
	 * <p>Description: 该类用于接收并处理位置信息，并把数据传递到相应的fragment</p>
	 */
	public static class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for another watch id are ignored. A success forwards latitude, longitude,
			// precision, time and type with true. A failure sends nulls with false. Only the
			// location and rail fragments are notified, and each must implement
			// OnLocationChangedListener or the cast fails.
			Bundle bundle = intent.getExtras();
			boolean isFail = bundle.getBoolean("isFail");
			
			if (!mWatchUserid.equals(bundle.getString("watchUseridFromService"))) { // 判断下是否是当前的watchUserid的位置信息
				
			} else if (!isFail) {
				mListener = (OnLocationChangedListener) location;
				mListener.OnLocationChanged(bundle.getDouble("latOfChild"), bundle.getDouble("lgpOfChild"), bundle.getString("precision"), bundle.getString("time"), true, bundle.getString("type"));
				mListener = (OnLocationChangedListener) rail;
				mListener.OnLocationChanged(bundle.getDouble("latOfChild"), bundle.getDouble("lgpOfChild"), bundle.getString("precision"), bundle.getString("time"), true, bundle.getString("type"));
				
			} else { // 定位失败，通知各fragment没有新的定位信息
				mListener = (OnLocationChangedListener) location;
				mListener.OnLocationChanged(null, null, null, null, false, null);
				
				mListener = (OnLocationChangedListener) rail;
				mListener.OnLocationChanged(null, null, null, null, false, null);
			}

		}
	}

	public interface OnLocationChangedListener {
		public void OnLocationChanged(Double latOfChild, Double lgpOfChild, String precision, String time, boolean isGetNewData, String locationType);
	}

	/**
	 * Static and reused, so it points at whichever fragment was notified last.
	 */
	static OnLocationChangedListener mListener;

	@Override
	protected void onStart() {
		// Pairs with onStop: a new receiver is registered on each start and unregistered on each
		// stop.
		initLocationReceiver();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		if (receiver != null)
			unregisterReceiver(receiver);
		super.onStop();
	}
}
