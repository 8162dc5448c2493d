/*
 * Shows one watch's detail screen: a header with avatar and name, a reverse-geocoded location
 * line, a message badge, and a three-column grid of nine feature entries. The watch id comes from
 * intent extras or saved state. It is kept in static fields so the static LocationReceiver can
 * match location broadcasts and write into the shared GeoCoder and TextView. Location fixes flow
 * from LocationService broadcasts through LocationReceiver to the GeoCoder, whose callback writes
 * the address text. Socket packages update the badge and clear mNeedUpdateFriends, which gates
 * chat, contacts and name editing.
 */
package com.elnolin.forwatch.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.jauker.widget.BadgeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.data.WatchLocalAppList;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.FriendVerification;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.talk.WatchFriends;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a socket listener in initListener and unregistered in onDestroy; the two click
 * interfaces serve the header views and the grid.
 */
public class WatchIndexActivity extends AppBaseActivity implements
		OnClickListener, OnItemClickListener, SocketMessageReceiverListener {

	private static final String TAG = WatchIndexActivity.class.getName();
	private TextView tvByname;
	/**
	 * Static so the static LocationReceiver and the geocoder callback can write into it; each
	 * onCreate replaces it with the new instance's view.
	 */
	private static TextView tvLBSInfo;
	private ImageView ivHead;
	private LinearLayout llAppList;
	private String mWatchByname;
	/**
	 * Static so LocationReceiver can filter broadcasts by it; it is parsed with
	 * Integer.parseInt/valueOf in several places, so it must hold a decimal integer string.
	 */
	private static String mWatchUserid;
	private AESJsonRequest<WatchLocalAppList> watchLocalList;
	private BadgeView watchMsgBadge;
	private MyAdapter mAdapter;
	/**
	 * Shared across instances and replaced on every onCreate; LocationReceiver issues requests on
	 * it and the listener set in initListener handles the results.
	 */
	static GeoCoder geocoder;
	private String locationStr = "";
	/**
	 * Last successful fix from LocationReceiver; getClosestPoi measures POI distances against it.
	 */
	static LatLng latlng;
	private LocationReceiver receiver;
	private IntentFilter reveiverFilter;
	/**
	 * The same value launches EditMarkNameActivity and recognizes its result in onActivityResult.
	 */
	private int mRequestCode = 0;

	/**
	 * Set by sendNetRequest when the watch has no local phone-friend record; cleared only by a
	 * friend-list reply with result 1 in onReceive. While it is true, chat, contacts and mark-name
	 * editing show a toast instead.
	 */
	private boolean mNeedUpdateFriends = false;
	private ImageButton mUpdateMarkname;

	/**
	 * One holder per grid cell in icon order; onItemClick indexes it by the adapter position, so
	 * it must stay aligned with icons and appNames.
	 */
	private List<DataHolder> dataHolderList = new ArrayList<DataHolder>();
	/**
	 * Read by position alongside appNames in MyAdapter.getView, so both arrays must keep the same
	 * length and order.
	 */
	public int[] icons = { R.drawable.ic_watch_location, R.drawable.ic_watch_talk,
			R.drawable.ic_watch_listen, R.drawable.ic_watch_course,
			R.drawable.ic_watch_contacts, R.drawable.ic_watch_setting,
			R.drawable.ic_watch_forbidden_app, R.drawable.ic_watch_local_app,
			R.drawable.ic_watch_add_app };
	/**
	 * Index 7 is the cell that MyAdapter decorates with the deadline badge.
	 */
	private String[] appNames = { "定位", "对讲", "一键监听", "课程表", "通讯录", "设置", "应用权限",
			"应用列表", "添加应用" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		// Saved state is read first; when an intent is present, its extras then overwrite both
		// fields, even with null if an extra is absent.
		initData(savedInstanceState);
		// Initializes the map SDK before the GeoCoder below is created.
		SDKInitializer.initialize(getApplicationContext());
		Intent intent = getIntent();
		if (intent != null) {
			mWatchUserid = intent.getStringExtra("watch_userid");
			mWatchByname = intent.getStringExtra("watch_byname");
		}
		geocoder = GeoCoder.newInstance();
		// Runs after the id is resolved because the service intent carries mWatchUserid.
		startLocationService();
		// Must precede initData(), which writes into tvByname, ivHead and watchMsgBadge created
		// here.
		initView();
		// Needs geocoder, which was created above, to attach the reverse-geocode callback.
		initListener();
		initData();
		sendNetRequest();
		initLocationReceiver();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid
				+ ", watch_byname=" + mWatchByname);
		// Only reloads the two fields; views filled during onCreate are not refreshed here.
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void initData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mWatchUserid = savedInstanceState.getString("watch_userid");
			mWatchByname = savedInstanceState.getString("watch_byname");
		}
		Log.i(TAG, "initData():watch_userid=" + mWatchUserid
				+ ", watch_byname=" + mWatchByname);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid
				+ ", watch_byname=" + mWatchByname);
		// Stored under the same keys that initData(Bundle) reads back after recreation.
		outState.putString("watch_userid", mWatchUserid);
		outState.putString("watch_byname", mWatchByname);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_index;
	}

	private void sendNetRequest() {
		// Requests the full friend list only when the watch is known to the friend manager but has
		// no phone-friend row in the local DB. The progress dialog appears only if the send
		// succeeded, but the stale flag is set either way, and onReceive clears it.
		WatchFriends watchMgr = WatchFriendManger.getInstance()
				.getWatchFriends(Integer.parseInt(mWatchUserid));
		ChatFriend fd = ChatDbOperationManager.getInstance()
				.getPhoneFriend(Integer.parseInt(mWatchUserid));
		if (watchMgr != null && fd == null) {
			int appuserId = UserManager.instance().getIntUserid();
			// The stored address version for the app user is sent with the request.
			int version = ChatDbOperationManager.getInstance()
					.getUserAddressVersion(appuserId);
			if (SendPackageManager.sendGetAppFriendListReqPackage(appuserId,
					version)) {
				showProgressDialog();
			}
			mNeedUpdateFriends = true;
		}

	}

	private void initView() {
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText("手表详情");
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

		ivHead = (ImageView) findViewById(R.id.iv_head);
		tvByname = (TextView) findViewById(R.id.tv_byname);
		tvLBSInfo = (TextView) findViewById(R.id.tv_lbs_info);
		tvByname.setText(mWatchByname);
		llAppList = (LinearLayout) findViewById(R.id.ll_app_list);

		// Placeholder until the first geocode result or failure broadcast replaces it.
		tvLBSInfo.setText("查询中...");

		mUpdateMarkname = (ImageButton) findViewById(R.id.ib_edit_markname);
		mUpdateMarkname.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While friends are stale, this re-requests the list with version 0 instead of
				// opening the editor.
				if (mNeedUpdateFriends) {
					showToast("需更新好友列表");
					SendPackageManager
							.sendGetAppFriendListReqPackage(UserManager
									.instance().getIntUserid(), 0);
				} else {
					Intent intent = new Intent();
					intent.setClass(WatchIndexActivity.this,
							EditMarkNameActivity.class);
					int userid = UserManager.instance().getIntUserid();
					intent.putExtra("user_id", userid);
					ChatFriend friend = ChatDbOperationManager.getInstance()
							.getPhoneFriend(Integer.valueOf(mWatchUserid));
					intent.putExtra("friend", friend);
					// The new name comes back in onActivityResult, matched by mRequestCode.
					startActivityForResult(intent, mRequestCode);
				}
			}
		});

		findViewById(R.id.tv_bind_watch).setOnClickListener(this);
		View ivWatchMsg = findViewById(R.id.iv_watch_msg);
		ivWatchMsg.setOnClickListener(this);

		/** 显示新消息通知 */
		watchMsgBadge = new BadgeView(this);
		watchMsgBadge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
		// The badge is a fixed 5 dp square with no text; initData() and onReceive toggle its
		// visibility.
		int w = (int) AbViewUtil.dip2px(this, 5);
		watchMsgBadge.setWidth(w);
		watchMsgBadge.setHeight(w);
		watchMsgBadge.setHideOnNull(false);
		watchMsgBadge.setTargetView(ivWatchMsg);
		// Fills dataHolderList before the grid can deliver clicks.
		initDataList();
		// MyGridView measures its full height when wrap_content, so all rows show inside the
		// linear layout.
		MyGridView gridView = new MyGridView(this);
		gridView.setNumColumns(3);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new MyAdapter(this);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		llAppList.addView(gridView);
	}

	private void initDataList() {
		// Clearing first keeps repeated calls from appending duplicate holders.
		dataHolderList.clear();

		// Each index++ moves to the next icon/name pair, so holder k matches grid position k.
		int index = 0;
		DataHolder dataHolder = new DataHolder(icons[index], appNames[index],
				new OnActionListener() {

					@Override
					public void onAction() {
						startLbsActivity();

					}
				});
		dataHolderList.add(dataHolder);

		index++;
		DataHolder dataHolder1 = new DataHolder(icons[index], appNames[index],
				new OnActionListener() {

					@Override
					public void onAction() {
						// Chat is blocked until the friend list has been refreshed.
						if (mNeedUpdateFriends) {
							showToast("需更新好友列表");
						} else {
							startChatActivity();
						}
					}
				});
		dataHolderList.add(dataHolder1);

		index++;
		DataHolder dataHolder2 = new DataHolder(icons[index], appNames[index],
				new OnActionListener() {

					@Override
					public void onAction() {
						startWatchListenActivity();
					}
				});
		dataHolderList.add(dataHolder2);

		index++;
		DataHolder dataHolder3 = new DataHolder(icons[index], appNames[index],
				new OnActionListener() {

					@Override
					public void onAction() {
						startCourseActivity();
					}

				});
		dataHolderList.add(dataHolder3);

		index++;
		DataHolder dataHolder4 = new DataHolder(icons[index], appNames[index],
				new OnActionListener() {

					@Override
					public void onAction() {
						if (mNeedUpdateFriends) {
							showToast("需更新好友列表");
						} else {
							startWatchContactsActivity();
						}
					}
				});
		dataHolderList.add(dataHolder4);

		index++;
		DataHolder dataHolder5 = new DataHolder(icons[index], appNames[index],
				new OnActionListener() {

					@Override
					public void onAction() {
						startWatchSettingsActivity();
					}
				});
		dataHolderList.add(dataHolder5);

		index++;
		DataHolder dataHolder6 = new DataHolder(icons[index], appNames[index],
				new OnActionListener() {

					@Override
					public void onAction() {
						startWatchAppManageActivity();
					}
				});
		dataHolderList.add(dataHolder6);

		index++;
		DataHolder dataHolder7 = new DataHolder(icons[index], appNames[index],
				new OnActionListener() {

					@Override
					public void onAction() {
						startAppListActivity();
					}
				});
		dataHolderList.add(dataHolder7);

		index++;
		DataHolder dataHolder8 = new DataHolder(icons[index], appNames[index],
				new OnActionListener() {

					@Override
					public void onAction() {
						addWatchApp();
					}
				});
		dataHolderList.add(dataHolder8);
	}

	private void initData() {
		// Refreshes avatar, name and badge from WatchManager and the chat DB; it runs from
		// onCreate and on every onResume.
		WatchInfo watchInfo = WatchManager.instance().getWatch(mWatchUserid);
		// The avatar loads only when a URL exists; otherwise the layout's default image stays.
		if (watchInfo != null && !ZmStringUtil.isEmpty(watchInfo.getHeadUrl())) {
			ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(),
					ivHead, ImageOptions.getHeadOptions());
		}
		if (watchInfo != null) {
			// The watch's show name replaces the byname extra set in initView.
			tvByname.setText(watchInfo.getShowName());
		}

		// The badge shows when any verification message exists for this watch id (count > 0);
		// otherwise it is hidden.
		int cnt = ChatDbOperationManager.getInstance()
				.getVerifivationMsgCountById(Integer.valueOf(mWatchUserid));
		if (cnt > 0) {
			watchMsgBadge.setVisibility(View.VISIBLE);
		} else {
			watchMsgBadge.setVisibility(View.GONE);
		}
	}

	private void initListener() {
		// Pairs with unregisterSocketListener in onDestroy.
		SocketReceiverManager.getInstance().registerSocketListener(this);

		geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			// Forward geocoding is not requested here, so this callback does nothing.
			public void onGetGeoCodeResult(GeoCodeResult result) {
				return;
			}

			// 反编码获取地址信息
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// Reset so a stale address never survives a new result.
				locationStr = "";
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {
					String locationCity = result.getAddressDetail().city;
					// Drops the city's last character; for a three-character city, only the first
					// two remain before the joining dot.
					locationCity = locationCity.substring(0,
							locationCity.length() - 1);
					String locationDetail;
					// With no POI list, locationStr stays empty and the fallback text below is
					// shown.
					if (result.getPoiList() != null && !result.getPoiList().isEmpty()) {
						// Uses the fix stored by LocationReceiver just before this reverse-geocode
						// request.
						locationDetail = getClosestPoi(latlng,
								result.getPoiList()).name;
						locationStr = locationCity + "·" + locationDetail;
					}
				} else {
					// A null or failed result shows this apology text instead.
					locationStr = "抱歉，未能找到结果";
				}
				if (TextUtils.isEmpty(locationStr)) {
					locationStr = "查询不到该地地址信息";
				}
				// Writes into the static view, so a result started by the receiver lands on the
				// current instance.
				tvLBSInfo.setText(locationStr);

			}
		});
	}

	private PoiInfo getClosestPoi(LatLng location, List<PoiInfo> poiList) {
		// Ranks POIs by squared difference in degrees, with no square root, since ordering is
		// unchanged. For example, offsets (0.001, 0.002) give 5e-6 and (0.002, 0) give 4e-6, so
		// the second wins. The strict < keeps the earlier POI on ties.
		Double distanceLat = poiList.get(0).location.latitude
				- location.latitude;
		Double distanceLgp = poiList.get(0).location.longitude
				- location.longitude;
		Double lastDistance = distanceLat * distanceLat + distanceLgp
				* distanceLgp;
		PoiInfo poiInfo = poiList.get(0);

		for (int i = 1; i < poiList.size(); i++) {
			// Later entries without a location are skipped; the first entry is always the starting
			// candidate.
			if (poiList.get(i).location != null) {
				distanceLat = poiList.get(i).location.latitude - location.latitude;
				distanceLgp = poiList.get(i).location.longitude
						- location.longitude;
				Double distance = distanceLat * distanceLat + distanceLgp
						* distanceLgp;
				if (distance < lastDistance) {
					poiInfo = poiList.get(i);
					lastDistance = distance;
				}
			}
		}
		return poiInfo;
	}

	@Override
	protected void onResume() {
		// Re-reads header data and the badge count each time the screen returns to the front.
		initData();
		if (mAdapter != null) {
			// Redraw makes getView recompute the deadline badge on cell 7.
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending request, then detaches the socket listener and the broadcast
		// receiver; the null check covers a receiver that was never registered.
		if (watchLocalList != null) {
			watchLocalList.cancel();
		}
		SocketReceiverManager.getInstance().unregisterSocketListener(this);
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepts only an OK result for the mark-name request code.
		if (Activity.RESULT_OK == resultCode && requestCode == mRequestCode) {
			// The editor returns the name under the key "new name".
			mWatchByname = data.getExtras().getString("new name");
			tvByname.setText(mWatchByname);

			// The new mark name is also set on the ChatFriend and WatchInfo returned for this id,
			// when each is found.
			ChatFriend friend = ChatDbOperationManager.getInstance()
					.getPhoneFriend(Integer.valueOf(mWatchUserid));
			if (friend != null) {
				friend.setMarkName(mWatchByname);
			}

			WatchInfo watch = WatchManager.instance().getWatch(mWatchUserid);
			if (watch != null) {
				watch.setMarkName(mWatchByname);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Only the bind and message views use this listener; the edit button has its own.
		switch (v.getId()) {
		case R.id.tv_bind_watch:
			startBindWatchActivity();
			break;
		case R.id.iv_watch_msg:
			startWatchMessagesActivity();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes dataHolderList directly, matching the order built in initDataList.
		dataHolderList.get(position).onAction();
	}

	private void startBindWatchActivity() {
		Intent intent = new Intent(this, WatchBindActivity.class);
		startActivity(intent);
	}

	private void startWatchMessagesActivity() {
		Intent intent = new Intent(this, VerificationActivity.class);
		// This screen and ChatActivity receive the id as an int under "user_id"; the others get
		// the string under "watch_userid".
		intent.putExtra("user_id", Integer.parseInt(mWatchUserid));
		startActivity(intent);
	}

	private void startLbsActivity() {
		Intent intent = new Intent(this, LbsActivity.class);
		intent.putExtra("watch_userid", mWatchUserid);
		startActivity(intent);
	}

	private void startChatActivity() {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("user_id", Integer.valueOf(mWatchUserid));
		startActivity(intent);
	}

	private void startWatchListenActivity() {
		Intent intent = new Intent(this, WatchListenActivity.class);
		WatchInfo watch = WatchManager.instance().getWatch(mWatchUserid);
		// Nothing opens when WatchManager has no record, since the watch's mobile number comes
		// from that record.
		if (watch == null) {
			return;
		}
		String number = watch.getWatchMobile();
		intent.putExtra("watch_number", number);
		// The key here is "watchUserid", unlike the "watch_userid" used by the other screens.
		intent.putExtra("watchUserid", mWatchUserid);
		startActivity(intent);
	}

	private void startCourseActivity() {
		Intent intent = new Intent(this, CourseActivity.class);
		intent.putExtra("watch_userid", mWatchUserid);
		startActivity(intent);
	}

	private void startWatchContactsActivity() {
		Intent intent = new Intent(this, WatchContactsActivity.class);
		intent.putExtra("watch_userid", mWatchUserid);
		startActivity(intent);
	}

	private void startWatchSettingsActivity() {
		Intent intent = new Intent(this, WatchSettingsActivity.class);
		intent.putExtra("watch_userid", mWatchUserid);
		startActivity(intent);
	}

	private void startWatchAppManageActivity() {
		Intent intent = new Intent(this, WatchAppManageActivity.class);
		intent.putExtra("watch_userid", mWatchUserid);
		startActivity(intent);
	}

	private void startAppListActivity() {
		Intent intent = new Intent(this, SoftListWatchLocalActivity.class);
		intent.putExtra("watch_userid", mWatchUserid);
		// Column id "local" and its title are passed to the app list screen.
		intent.putExtra("column_id", "local");
		intent.putExtra("column_name", "应用列表");
		startActivity(intent);
	}

	private void addWatchApp() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("type", MainActivity.TAB_SOFT);
		intent.putExtra("watch_userid", mWatchUserid);
		// CLEAR_TOP finishes activities above an existing MainActivity in the task; the "type"
		// extra selects its software tab.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/** 启动定位服务 */
	private void startLocationService() {
		// Starts the service now, then uses the alarm to restart the same intent repeatedly.
		Intent intent = new Intent(this, LocationService.class);
		intent.putExtra("mode", LocationService.LOCATION_MODE);
		intent.putExtra("watchUserid", mWatchUserid);
		intent.setAction("com.coder80.timer.service.UploadPOIService.action");
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// latest watch id is delivered.
		PendingIntent alarmSender = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		startService(intent);
		// The interval defaults to 300000 ms (5 minutes) when the "lbs_refresh_time" preference is
		// unset.
		int time = SharedPreferencesUtils.getInstance(this).getInt(
				"lbs_refresh_time", 300000);
		// The first alarm fires one interval from now; inexact repeating lets the system shift
		// delivery times.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System
				.currentTimeMillis() + time, time, alarmSender);
	}

	public boolean isServiceWork(Context mContext, String serviceName) {
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks at most 40 running services and returns true on the first class-name match.
		List<android.app.ActivityManager.RunningServiceInfo> myList = myAM
				.getRunningServices(40);
		if (myList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < myList.size(); i++) {
			String mName = myList.get(i).service.getClassName().toString();
			if (mName.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}

	private void initLocationReceiver() {
		receiver = new LocationReceiver();
		reveiverFilter = new IntentFilter();
		reveiverFilter.addAction("com.elnolin.forwatch.ACTION_LOCATION");
		// Only broadcasters holding LocationService.PERMISSION_LOCATION can deliver to this
		// receiver; a null handler means the main thread.
		registerReceiver(receiver, reveiverFilter, LocationService.PERMISSION_LOCATION, null);
	}

	@Override
	public void onReceive(
			Context ctx,
			com.elnolin.forwatch.socket.WatchChatNetBaseStruct.BasePackage pkg) {
		// Trade codes 0x800 and 0x7E1 are cast to the two add-friend confirm types. If any
		// verification entry belongs to this watch, the badge shows and the loop stops.
		if (pkg.mTradeCode == 0x800) {
			WatchChatNetBaseStruct.AppAddFriendConfirmReq confirm = (WatchChatNetBaseStruct.AppAddFriendConfirmReq) pkg;
			for (FriendVerification ver : confirm.vers) {
				if (ver.getUserId() == Integer.valueOf(mWatchUserid)) {
					watchMsgBadge.setVisibility(View.VISIBLE);
					return;
				}
			}
		} else if (pkg.mTradeCode == 0x7E1) {
			WatchChatNetBaseStruct.WatchAddFriendConfirmReq confirm = (WatchChatNetBaseStruct.WatchAddFriendConfirmReq) pkg;
			for (FriendVerification ver : confirm.vers) {
				if (ver.getUserId() == Integer.valueOf(mWatchUserid)) {
					watchMsgBadge.setVisibility(View.VISIBLE);
					return;
				}
			}
		} else if (pkg.mTradeCode == 0x7DE) {
			// This is the friend-list reply; it matters only while friends are marked stale.
			WatchChatNetBaseStruct.GetFriendsRecv getFriendlist = (WatchChatNetBaseStruct.GetFriendsRecv) pkg;
			if (mNeedUpdateFriends) {
				// Only result 1 clears the stale flag; the dialog is hidden in any case.
				if (getFriendlist.result == 1) {
					mNeedUpdateFriends = false;
				}
				hideProgressDialog();
			}
		}

	}

	public static class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other watches fall through both branches and are ignored.
			Bundle bundle = intent.getExtras();
			if (mWatchUserid.equals(bundle.getString("watchUseridFromService"))
					&& !bundle.getBoolean("isFail")) {
				// Stores the fix first, because the geocode callback reads latlng to pick the
				// nearest POI.
				latlng = new LatLng(bundle.getDouble("latOfChild"),
						bundle.getDouble("lgpOfChild"));
				geocoder.reverseGeoCode(new ReverseGeoCodeOption()
						.location(latlng));
			} else if (mWatchUserid.equals(bundle
					.getString("watchUseridFromService"))
					&& bundle.getBoolean("isFail")) {
				// On failure, the service's message is toasted and the location line shows a
				// failure text.
				String msg = bundle.getString("msg");
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				tvLBSInfo.setText("定位失败");
			}
		}
	}

	private final class DataHolder {

		int iconId;
		String name;

		OnActionListener onClickListener;

		public DataHolder(int iconId, String name,
				OnActionListener onClickListener) {
			super();
			this.iconId = iconId;
			this.name = name;
			this.onClickListener = onClickListener;
		}

		public void onAction() {
			// A null listener makes the action a no-op.
			if (onClickListener != null) {
				onClickListener.onAction();
			}
		}

	}

	private interface OnActionListener {
		void onAction();
	}

	private class MyAdapter extends BaseAdapter {

		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The cell count comes from appNames, so the grid size follows the arrays.
			return appNames.length;
		}

		@Override
		public Object getItem(int position) {
			return appNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view gets one holder and one badge; recycled views reuse them through the
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listitem_watch_index_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.appBadge = new BadgeView(context);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(appNames[position]);
			// The icon is placed above the label.
			holder.name.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(icons[position]), null, null);

			if (position == 7) {
				holder.appBadge.setTargetView(holder.name);
				int w = (int) AbViewUtil.dip2px(context, 6);
				holder.appBadge.setWidth(w);
				holder.appBadge.setHeight(w);
				holder.appBadge.setHideOnNull(false);
				holder.appBadge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
				// Starts hidden and shows only when an entry in WatchManager's list has this watch
				// id and near_deadline "1"; the loop stops at the first match.
				holder.appBadge.setVisibility(View.GONE);

				for (int i = 0; i < WatchManager.instance()
						.getWatchAppNeaddlList().size(); i++) {
					if (mWatchUserid.equals(WatchManager.instance()
							.getWatchAppNeaddlList().get(i).getWatch_userid())
							&& WatchManager.instance().getWatchAppNeaddlList()
									.get(i).getNear_deadline().equals("1")) {
						holder.appBadge.setVisibility(View.VISIBLE);
						return convertView;
					}
				}

			}
			return convertView;
		}
	}

	private final class ViewHolder {
		private TextView name;
		private BadgeView appBadge;
	}

	private class MyGridView extends GridView {

		public MyGridView(Context context) {
			super(context);
		}

		public MyGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MyGridView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int expandSpec;
			// With wrap_content, an AT_MOST spec of Integer.MAX_VALUE >> 2 (536870911) lets every
			// row be measured. The shift keeps the size clear of the two mode bits in a
			// MeasureSpec.
			if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				expandSpec = MeasureSpec.makeMeasureSpec(
						Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			} else {
				expandSpec = heightMeasureSpec;
			}
			super.onMeasure(widthMeasureSpec, expandSpec);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			View first = getChildAt(0);
			// Column count is derived from cell width; for example, 1080 / 360 gives 3.
			int column = getWidth() / first.getWidth();
			int childCount = getChildCount();
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xfff5f5f5);
			// The last cell of a row gets only a bottom line, cells in an incomplete final row get
			// only a right line, and the rest get both. With 9 cells in 3 columns, cells 3, 6 and
			// 9 get bottom lines only.
			for (int i = 0; i < childCount; i++) {
				View cellView = getChildAt(i);
				if ((i + 1) % column == 0) {
					// Draws dip2px(1) one-pixel lines offset by j; for example, at a density of 3,
					// three lines form a 1 dp separator.
					for (int j = 0; j < AbViewUtil.dip2px(
							WatchIndexActivity.this, 1); j++) {
						canvas.drawLine(cellView.getLeft(), cellView.getBottom()
								+ j, cellView.getRight(), cellView.getBottom()
								+ j, paint);
					}
				} else if ((i + 1) > (childCount - (childCount % column))) {
					for (int j = 0; j < AbViewUtil.dip2px(
							WatchIndexActivity.this, 1); j++) {
						canvas.drawLine(cellView.getRight() + j,
								cellView.getTop(),
								cellView.getRight() + j,
								cellView.getBottom(), paint);
					}
				} else {
					for (int j = 0; j < AbViewUtil.dip2px(
							WatchIndexActivity.this, 1); j++) {
						canvas.drawLine(cellView.getRight() + j,
								cellView.getTop(),
								cellView.getRight() + j,
								cellView.getBottom(), paint);
						canvas.drawLine(cellView.getLeft(), cellView.getBottom()
								+ j, cellView.getRight(), cellView.getBottom()
								+ j, paint);
					}
				}
			}
		}

	}

}
