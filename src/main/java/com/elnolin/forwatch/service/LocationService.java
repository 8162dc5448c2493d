/*
 * Polls a server for each watch's current location and trail, turns trail points into fence enter
 * and leave records, and raises notifications. onStartCommand reads the "mode" extra and
 * dispatches. LOCATION_MODE fills watchList from the given ids and a per-user preference flag,
 * then a LocationThread requests a location for every entry, and a trail for those marked true.
 * LocListener forwards each location as an ACTION_LOCATION broadcast. TrailListener measures each
 * trail point against the watch's rails with GetDistance, builds attentionList, stores it through
 * newRail and notifies. watchList is shared between command handlers and LocationThread and is
 * locked on itself, while preferences keyed by app user id and watch id carry backdate state
 * across restarts through saveDestoryTime and getTrail.
 */
package com.elnolin.forwatch.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.LbsActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.data.Attention;
import com.elnolin.forwatch.data.LBSCurrent;
import com.elnolin.forwatch.data.LBSTrail;
import com.elnolin.forwatch.data.Rail;
import com.elnolin.forwatch.history.NewRail;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.LBSProxy;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.TimeUtil;
import com.elnolin.forwatch.utils.ToastUtil;
import com.elnolin.forwatch.utils.VibratorUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.watch.WatchManager;
import com.elnolin.forwatch.watch.lbs.LocationNotifyIdsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LocationService extends Service {

	/**
	 * Returned from onBind, so a bound client can call getService and use this service instance
	 * directly.
	 */
	public class ServiceBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
	}

	/**
	 * Makes one pass over watchList while holding its lock, so a command that changes the map
	 * waits until every request of the pass has been handed to LBSProxy; stopThread only clears
	 * the flag, so a pass already under way still finishes.
	 */
	public class LocationThread extends Thread {
		private boolean threadon = true;
		
		public void stopThread() {
			threadon = false;
		}

		@Override
		public void run() {
			while(threadon) {
				synchronized(watchList) {
					Set<Entry<String, Boolean>> set = watchList.entrySet();
					for (Entry<String, Boolean> m : set) {
						// The Boolean value is the per-watch trail switch: every entry gets a
						// location request, and only entries set to true also get a trail request.
						getLocation(m.getKey(), m.getValue());
						if (m.getValue()) {
							getTrail(m.getKey());
						}
					}
				}
				// Clearing the flag here ends the loop after a single pass, so each thread issues
				// one round of requests and a new round needs another LOCATION_MODE start.
				threadon = false;
			}
		}
		
	}
	private static final String TAG = "LocationService";
	/** Only the app itself holds it, so only it can send the location broadcasts its screens take. */
	public static final String PERMISSION_LOCATION = "com.elnolin.forwatch.permission.LOCATION";
	/**
	 * WGS84 equatorial radius in metres, so GetDistance returns metres, and rail radii are
	 * compared with that value as it stands.
	 */
	private static final double EARTH_RADIUS = 6378137.0;
	/**
	 * Values of the "mode" extra read in onStartCommand; ATTENTION_OFF_MODE has no case there and
	 * falls to default, so it changes nothing except the mode field.
	 */
	public static final int OFF_BIND = -1;
	public static final int LOCATION_MODE = 0;
	public static final int RAIL_MODE = 1;
	public static final int ATTENTION_MODE = 2;
	public static final int RAIL_OFF_MODE = 3;
	public static final int ATTENTION_OFF_MODE = 4;
	/**
	 * Id list from the last LOCATION_MODE start; saveDestoryTime walks it, and it stays null until
	 * such a start arrives.
	 */
	ArrayList<String> watchUserids;
	/**
	 * Fence records built from one trail response; addAttention appends to it, and getLastType and
	 * getStartTime read it.
	 */
	ArrayList<Attention> attentionList;
	/**
	 * Watch id mapped to whether its trail is fetched on each pass; every access is synchronized
	 * on this map.
	 */
	private Map<String, Boolean> watchList;
	private NewRail newRail;
	/**
	 * Handed to LocationNotifyIdsManager after each handled start command.
	 */
	private ArrayList<Integer> notifyIds;
	/**
	 * Mode of the last start command; railNotifyToParent and attentionNotifyToParent vibrate only
	 * when it matches their own mode.
	 */
	private int mode;

	private LocationThread thread;
	
	/**
	 * Assigned by the notify methods, so it stays null until the first notification; closeNM,
	 * onDestroy and onUnbind check for that.
	 */
	private NotificationManager notificationManager;
	
	@Override
	public void onLowMemory() {
		// Stores the backdate flags and times now, so a later getTrail can fetch the span missed
		// if the process is killed.
		saveDestoryTime();
		super.onLowMemory();
	}
	
	@Override
	public void onCreate() {
		// Created before any start command arrives, so the handlers and the thread never see these
		// collections as null.
		notifyIds = new ArrayList<Integer>();
		attentionList=new ArrayList<Attention>();
		watchList = new HashMap<String, Boolean>();
		super.onCreate();
	}

	/**
	 * Stops polling the watch and cancels its notification; notifications use the numeric watch id
	 * as their id, so a non-numeric id makes parseInt throw.
	 */
	private void removeBindWatch2(Bundle bundle) {
		String watchUserid = bundle.getString("watchUserid");
		synchronized (watchList) {
			watchList.remove(watchUserid);
		}
		closeNM(Integer.parseInt(watchUserid));
	}

	/**
	 * Makes one location request with the trail switch off; the watch is not added to watchList.
	 */
	private void startLocation(Bundle bundle) {
		String watchUserid = bundle.getString("watchUserid");
		getLocation(watchUserid, false);
	}

	/**
	 * Each id gets true when the preference "<appUserid>-<watchUserid>" is set, else false; for
	 * app user 100 and watch 2001 the key is "100-2001". A missing "watchUserids" extra leaves the
	 * map and the running thread untouched.
	 */
	private void startAllLocation(Bundle bundle) {
		watchUserids = bundle.getStringArrayList("watchUserids");
		if (watchUserids != null) {
			synchronized (watchList) {
			for (int i = 0; i < watchUserids.size(); i++) {
				String watchUserid = watchUserids.get(i);
				if (watchList.get(watchUserid) == null) {
					watchList.put(watchUserid, false);
				}
				if (SharedPreferencesUtils.getInstance(this).getBoolean(
						UserManager.instance().getUserid() + "-" + watchUserid,
						false)) {
					watchList.put(watchUserid, true);
				}else {
					watchList.put(watchUserid, false);
				}
			}
			}
			// The old thread is told to stop before its replacement starts; if it is mid-pass, the
			// new thread waits on the watchList lock until that pass ends.
			if (thread != null) {
				thread.stopThread();
			}
			thread = new LocationThread();
			thread.start();
		}
	}

	/**
	 * Marks the watch so later passes fetch its trail, and fetches one trail now without waiting
	 * for the next pass.
	 */
	private void startNewRail(Bundle bundle) {
		String watchUserid = bundle.getString("watchUserid");
		synchronized (watchList) {
			watchList.put(watchUserid, true);
		}
		getTrail(watchUserid);
	}

	/**
	 * Turns the watch's trail fetching off and removes its notification.
	 */
	private void stopNewRail(Bundle bundle) {
		String watchUserid = bundle.getString("watchUserid");
		synchronized (watchList) {
			watchList.put(watchUserid, false);
		}
		closeNM(Integer.parseInt(watchUserid));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Taken from the application on the first command; the trail code calls newRail with no
		// null check and relies on this having run first.
		if (newRail == null) {
			newRail = FWApplication.getApplication().getNewRail();
		}
		// A null intent is skipped. Otherwise the notify ids are handed to the manager after the
		// mode handler runs.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			mode = bundle.getInt("mode", LOCATION_MODE);

			// ATTENTION_MODE runs stopNewRail and RAIL_OFF_MODE runs startLocation; the mode field
			// is set before dispatch, so vibration checks see the new value.
			switch (mode) {
			case OFF_BIND:
				removeBindWatch2(bundle);
				break;
			case LOCATION_MODE:
				startAllLocation(bundle);
				break;
			case RAIL_MODE:
				startNewRail(bundle);
				break;
			case ATTENTION_MODE:
				stopNewRail(bundle);
				break;
			case RAIL_OFF_MODE:
				startLocation(bundle);
				break;
			default:
				break;
			}
			LocationNotifyIdsManager.instance(this).setNotifyIds(notifyIds);
		}
		// After the process is killed, the service is not recreated until a new start command
		// arrives; the backdate state saved on teardown lets getTrail cover the gap.
		return START_NOT_STICKY;
	}

	/**
	 * Checks one point from the bundle against every rail of the watch. With a stored state ("1"
	 * inside, "0" outside), it records only a crossing. With none, it records the current side
	 * with a null start time. A distance exactly equal to the radius matches neither known-state
	 * branch, but counts as inside when no state is known.
	 */
	private void testRail(Bundle bundle) {
		String watchUserid = bundle.getString("watchUserid");
		double lat = bundle.getDouble("lat");
		double lgp = bundle.getDouble("lgp");
		String attentionTime2 = TimeUtil.getCurrentTime();
		ArrayList<Rail> railList = NewRail.getAllRails(watchUserid);
		String start_time = newRail.getStartTime(watchUserid);
		for (int j = 0; j < railList.size(); j++) {
			if (newRail.getType(watchUserid, railList.get(j).getRailName()) != null) {
				// The rail's centre comes as longitude and latitude strings; GetDistance takes
				// longitude before latitude.
				if (GetDistance(
						Double.parseDouble(railList.get(j).getLgp()),
						Double.parseDouble(railList.get(j).getLat()), lgp, lat) > Integer
						.parseInt(railList.get(j).getRadius())) {
					if (newRail.getType(watchUserid, railList.get(j)
							.getRailName())) {
						newRail.insertAttention(new Attention(watchUserid,
								UserManager.instance().getUserid(), "0",
								start_time, attentionTime2, railList.get(j)
										.getRailName()));
						ToastUtil.showMessage(this, watchUserid + "出围栏"
								+ railList.get(j).getRailName());
						Log.i(TAG, watchUserid + "出围栏"
								+ railList.get(j).getRailName());
					}
				}
				if (GetDistance(
						Double.parseDouble(railList.get(j).getLgp()),
						Double.parseDouble(railList.get(j).getLat()), lgp, lat) < Integer
						.parseInt(railList.get(j).getRadius())) {
					if (!newRail.getType(watchUserid, railList.get(j)
							.getRailName())) {
						newRail.insertAttention(new Attention(watchUserid,
								UserManager.instance().getUserid(), "1",
								start_time, attentionTime2, railList.get(j)
										.getRailName()));
						ToastUtil.showMessage(this, watchUserid + "进围栏"
								+ railList.get(j).getRailName());
						Log.i(TAG, watchUserid + "进围栏"
								+ railList.get(j).getRailName());
					}
				}
			} else {
				if (GetDistance(
						Double.parseDouble(railList.get(j).getLgp()),
						Double.parseDouble(railList.get(j).getLat()), lgp, lat) > Integer
						.parseInt(railList.get(j).getRadius())) {
					Attention attention = new Attention(watchUserid,
							UserManager.instance().getUserid(), "0", null,
							attentionTime2, railList.get(j).getRailName());
					newRail.insertAttention(attention);
				} else {
					Attention attention = new Attention(watchUserid,
							UserManager.instance().getUserid(), "1", null,
							attentionTime2, railList.get(j).getRailName());
					newRail.insertAttention(attention);
				}
			}
		}
	}
	
	/**
	 * A record is kept if it has no start time (a first observation) or if its start sorts before
	 * its end by string comparison, which is chronological only while both come from the same
	 * fixed-width TimeUtil format; a start equal to the end drops the record.
	 */
	private void addAttention(Attention attention) {
		if ((ZmStringUtil.isEmpty(attention.getStartTime()))||attention.getStartTime().compareTo(attention.getEndTime())<0  ) {
			attentionList.add(attention);
		}
	}
	
	/**
	 * Returns the end time of the last buffered record, else newRail's stored start time, else
	 * null.
	 */
	private String getStartTime(String watchUserid){
		String start_time = null;
		if (attentionList.size()>0) {
			start_time = new String(attentionList.get(attentionList.size()-1).getEndTime());
		}else if(newRail.getStartTime(watchUserid) == null){
		}else {
			start_time = new String(newRail.getStartTime(watchUserid));
		}
		return start_time;
	}
	
	/**
	 * The newest buffered record for this watch and rail decides the state: type "1" gives true
	 * and any other type false. With none buffered it falls back to newRail.getType, where null
	 * means no known state. Records are appended in trail order, so this is the state after the
	 * last processed point.
	 */
	private Boolean getLastType(String watchUserid,String railName) {
		ArrayList<Attention> ats = new ArrayList<Attention>();
		for (Attention at : attentionList) {
			if (at.getRailName().equals(railName)&&at.getWatchUserid().equals(watchUserid)) {
				ats.add(at);
			}
		}
		if (ats.size()>0) {
			return ats.get(ats.size()-1).getType().equals("1")?true:false;
		}else {
			return newRail.getType(watchUserid, railName);
		}
	}

	@Override
	public void onDestroy() {
		// Removes every posted notification, stops the thread and saves the backdate state before
		// the framework tears the service down.
		if (notificationManager != null)
			notificationManager.cancelAll();
		if (thread != null) {
			thread.stopThread();
		}
		saveDestoryTime();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		if (thread != null) {
			thread.stopThread();
		}
		// Runs the same teardown as onDestroy when a client unbinds, so backdate times are also
		// saved at that point.
		onDestroy();
		return super.onUnbind(intent);
	}

	/**
	 * 保存结束时间点
	 */
	private void saveDestoryTime() {
		// Each watch whose trail preference is on gets "<appUserid>backdate<watchUserid>" set to
		// true and "<appUserid>backdateTime<watchUserid>" set to now; every other watch has its
		// flag cleared.
		if (watchUserids != null && watchUserids.size() > 0) {
			for (int i = 0; i < watchUserids.size(); i++) {
				if (SharedPreferencesUtils.getInstance(this).getBoolean(
						UserManager.instance().getUserid() + "-"
								+ watchUserids.get(i), false)) {
					SharedPreferencesUtils.getInstance(this).putBoolean(
							UserManager.instance().getUserid() + "backdate"
									+ watchUserids.get(i), true);
					SharedPreferencesUtils.getInstance(this).putString(
							UserManager.instance().getUserid() + "backdateTime"
									+ watchUserids.get(i),
							TimeUtil.getCurrentTime());
					Log.i(TAG,"保存"+watchUserids.get(i)+"回溯起始时间"+TimeUtil.getCurrentTime());
				} else {
					SharedPreferencesUtils.getInstance(this).putBoolean(
							UserManager.instance().getUserid() + "backdate"
									+ watchUserids.get(i), false);
				}
			}
		}
	}

	/**
	 * With the backdate flag set, the request span is the minutes since the saved time, and the
	 * flag is then cleared whether or not a request went out, so a backfill happens once.
	 * Otherwise the span is the "lbs_refresh_time" preference in milliseconds, cut to whole
	 * minutes: the default 300000 gives "5", and 90000 gives "1". Nothing is requested while the
	 * app user id is empty.
	 */
	private void getTrail(String watchUserid) {
		String mobile = UserManager.instance().getMobile();
		String appUserid = UserManager.instance().getUserid();
		String appPassword = UserManager.instance().getPassword();
		if (!ZmStringUtil.isEmpty(appUserid)) {
			if (SharedPreferencesUtils.getInstance(this).getBoolean(
					UserManager.instance().getUserid() + "backdate"
							+ watchUserid, false)) {
				String startT = SharedPreferencesUtils.getInstance(this)
						.getString(
								UserManager.instance().getUserid()
										+ "backdateTime" + watchUserid,
								TimeUtil.getCurrentTime());
				String endT = TimeUtil.getCurrentTime();
				// A missing saved time defaults to now, which gives "0", so no request is made.
				String t = getBackdate(startT, endT);
				if (!t.equals("0")) {
					LBSProxy.getRailTrail(mobile, appPassword, appUserid,
							watchUserid,
							t,
							new TrailListener(watchUserid));
				}
				SharedPreferencesUtils.getInstance(this).putBoolean(
						UserManager.instance().getUserid() + "backdate"
								+ watchUserid, false);
				Log.i(TAG,"回溯模式拉取轨迹，"+watchUserid+"不再需要回溯");
			} else {
				LBSProxy.getRailTrail(mobile, appPassword, appUserid,
						watchUserid,
						Integer.toString(SharedPreferencesUtils.getInstance(this).getInt(
								"lbs_refresh_time",
								300000)/1000/60),
						new TrailListener(watchUserid));
				Log.i(TAG,"普通模式拉取轨迹，"+watchUserid);
			}
		}
	}

	/**
	 * Whole minutes between the two times, with seconds cut off: a gap of 150 seconds gives "2",
	 * and a start later than the end gives a negative count.
	 */
	private String getBackdate(String startT, String endT) {
		long start = TimeUtil.parseDate(startT).getTime();
		long end = TimeUtil.parseDate(endT).getTime();
		int dif_min = (int) ((end - start) / (60 * 1000));
		return Integer.toString(dif_min);
	}

	/**
	 * The request is skipped while the app user id is empty; railOn only travels on to the
	 * listener.
	 */
	private void getLocation(String watchUserid, Boolean railOn) {
		String mobile = UserManager.instance().getMobile();
		String appUserid = UserManager.instance().getUserid();
		String appPassword = UserManager.instance().getPassword();
		if (!ZmStringUtil.isEmpty(appUserid)) {
			LBSProxy.getLoc(mobile, appPassword, appUserid, watchUserid,
					new LocListener(watchUserid, railOn));
		}
		
		
	}

	// 位置更新
	private class LocListener extends
			BaseHttpListener<LBSCurrent> {
		private String watchUserid;
		private Boolean railOn;

		public LocListener(String watchUserid, Boolean railOn) {
			this.watchUserid = watchUserid;
			this.railOn = railOn;
		}
		
		@Override
		public void onStart(AbstractRequest<LBSCurrent> request) {
			Log.i(TAG,"拉取"+watchUserid+"定位");
			super.onStart(request);
		}

		@Override
		public void onSuccess(LBSCurrent data, Response<LBSCurrent> response) {
			// Success needs non-null data with a positive result. The broadcast goes out only when
			// latitude, longitude and precision are all present; otherwise neither a success nor a
			// failure broadcast is sent.
			if (data != null && data.getResult() > 0) {
				Double latOfChild = data.getBaiduGps().getLat();
				Double lgpOfChild = data.getBaiduGps().getLgp();
				String precision = data.getBaiduGps().getPrecision();
				String locationTime = data.getBaiduGps().getTime();
				String type = data.getBaiduGps().getType();
				if (latOfChild != null && lgpOfChild != null
						&& precision != null) {
					sendLocationBrodcast(watchUserid, latOfChild, lgpOfChild,
							precision, locationTime,type);
					Integer.parseInt(watchUserid);
				}
			} else {
				String msg;
				// With null data both fields stay null; test-HTTP mode also puts the result code
				// into the message.
				Integer result = data != null ? data.getResult() : null;
				String errMsg = data != null ? data.getErrMsg() : null;
				if (Global.isTestHttp()) {
					msg = "获取手表当前位置信息失败！[resutl=" + result + ", msg="
							+ errMsg + "]";
				} else {
					msg = "获取手表当前位置信息失败！[" + errMsg + "]";
				}
				sendLocationFailBrodcast(watchUserid, msg);
				Log.i(TAG, msg);
			}
			super.onSuccess(data, response);
		}

		@Override
		public void onFailure(HttpException e, Response<LBSCurrent> response) {
			// A transport failure only shows a toast; no failure broadcast reaches the screens.
			ToastUtil.showMessage(LocationService.this, "获取手表当前位置失败！", Toast.LENGTH_SHORT);
			super.onFailure(e, response);
		}

	}

	/**
	 * 成功获取其轨迹数据 处理其各围栏的进出信息
	 */
	private class TrailListener extends BaseHttpListener<LBSTrail> {
		private String watchUserid;

		public TrailListener(String watchUserid) {
			this.watchUserid = watchUserid;
		}

		@Override
		public void onStart(AbstractRequest<LBSTrail> request) {
			super.onStart(request);
		}

		/**
		 * Walks the trail from the last index down to 0, and each point ends where the point
		 * before it in the list begins; point 0 ends now. For times [t2, t1, t0], index 2 runs
		 * from t0 to t1, index 1 from t1 to t2, and index 0 from t2 to now.
		 */
		@Override
		public void onSuccess(LBSTrail data, Response<LBSTrail> response) {
			super.onSuccess(data, response);
			if (data != null && data.getResult() > 0) {
				/**
				 * 将轨迹轨迹围栏进出后台缓存表中
				 */
				ArrayList<Rail> railList = NewRail.getAllRails(watchUserid);
				// Cleared for each response, so getLastType sees only this response's records plus
				// the state stored in newRail.
				attentionList = new ArrayList<Attention>();
				for (int i = data.getGpsTrail().size() - 1; i >= 0; i--) {
					String end_time;
					if (i > 0) {
						end_time = data.getGpsTrail().get(i - 1).getTime();
					} else {
						end_time = TimeUtil.getCurrentTime();
					}
					String start_time = data.getGpsTrail().get(i).getTime();

					for (int j = 0; j < railList.size(); j++) {
						// 判断该位置是否在栏内
						if (getLastType(watchUserid,railList.get(j).getRailName()) != null) {
							if (GetDistance(
									Double.parseDouble(railList.get(j).getLgp()),
									Double.parseDouble(railList.get(j).getLat()),
									data.getGpsTrail().get(i).getLgp(),
									data.getGpsTrail().get(i).getLat()) > Integer
									.parseInt(railList.get(j).getRadius())) {

								if (getLastType(watchUserid,railList.get(j).getRailName())) {
									Log.i(TAG,watchUserid + "出围栏"
											+ railList.get(j).getRailName());
									addAttention(new Attention(
											watchUserid, UserManager
													.instance().getUserid(),
											"0", start_time, end_time, railList
													.get(j).getRailName()));
								}

							}
							if (GetDistance(
									Double.parseDouble(railList.get(j)
											.getLgp()),
									Double.parseDouble(railList.get(j)
											.getLat()),
									data.getGpsTrail().get(i).getLgp(),
									data.getGpsTrail().get(i).getLat()) < Integer
									.parseInt(railList.get(j).getRadius())) {

								if (!getLastType(watchUserid,railList.get(j).getRailName())) {
									Log.i(TAG,watchUserid + "进围栏"
											+ railList.get(j).getRailName());
									addAttention(new Attention(
											watchUserid, UserManager
													.instance().getUserid(),
											"1", start_time, end_time, railList
													.get(j).getRailName()));
								}

							}
						} else {
							// 判断该位置是否在栏内
							if (GetDistance(
									Double.parseDouble(railList.get(j).getLgp()),
									Double.parseDouble(railList.get(j).getLat()),
									data.getGpsTrail().get(i).getLgp(),
									data.getGpsTrail().get(i).getLat()) > Integer
									.parseInt(railList.get(j).getRadius())) {
	
								// With no state at all, the point records its side with a null
								// start time, which addAttention always keeps; later points then
								// take the known-state path.
								Log.i(TAG,watchUserid + "第一次出围栏"
										+ railList.get(j).getRailName());
								Attention attention = new Attention(
										watchUserid, UserManager.instance()
												.getUserid(), "0", null, end_time,
										railList.get(j).getRailName());
								addAttention(attention);
							} else {
								Log.i(TAG,watchUserid + "第一次进围栏"
										+ railList.get(j).getRailName());
								Attention attention = new Attention(
										watchUserid, UserManager.instance()
												.getUserid(), "1", null, end_time,
										railList.get(j).getRailName());
								addAttention(attention);
							}
						}
					}
				}
				// Records are stored first, then notified. A single record with a start time gives
				// a typed notification, filtered against the stored last type. More than one gives
				// a summary and stores the last record's type. A lone first observation gives no
				// notification.
				if (attentionList != null && attentionList.size() > 0) {
					newRail.insertAttentions(attentionList);
					
					// 发通知
					if (attentionList.size()==1&&!ZmStringUtil.isEmpty(attentionList.get(0).getStartTime())) {
						notifyToParent(watchUserid,attentionList.get(0).getType());
					}else if (attentionList.size()>1) {
						notifyToParent(watchUserid);
						SharedPreferencesUtils.getInstance(LocationService.this).putString(UserManager.instance().getUserid()+"-"+watchUserid+"rail_last_type", attentionList.get(attentionList.size()-1).getType());
					}	
					
				}

			} else {
				// With null data, result and errMsg stay null; the message is logged and shown as
				// a toast.
				Integer result = data != null ? data.getResult() : null;
				String errMsg = data != null ? data.getErrMsg() : null;

				String msg;
				if (Global.isTestHttp()) {
					msg = "获取手表围栏进出数据失败！[resutl=" + result + ", msg="
							+ errMsg + "]";
				} else {
					msg = "获取手表围栏进出数据失败！[" + errMsg + "]";
				}
				Log.i(TAG, msg);
				ToastUtil.showMessage(LocationService.this, msg);
			}
		}

		@Override
		public void onEnd(Response<LBSTrail> response) {
			super.onEnd(response);
		}

		@Override
		public void onFailure(HttpException e, Response<LBSTrail> response) {
			super.onFailure(e, response);
			// A transport failure shows a toast; attentionList and the stored records are left
			// unchanged.
			ToastUtil.showMessage(LocationService.this, "获取手表围栏进出数据失败！请检查网络。");
		}

	}

	/**
	 * Screens tell watches apart by "watchUseridFromService" and success from failure by "isFail";
	 * a missing id or coordinate sends nothing.
	 */
	private void sendLocationBrodcast(String watchUserid, Double latOfChild,
			Double lgpOfChild, String precision, String locationTime,String type) {
		if (watchUserid != null && latOfChild != null && lgpOfChild != null) {
			Intent intent = new Intent();
			intent.putExtra("isFail", false);
			intent.putExtra("latOfChild", latOfChild);
			intent.putExtra("lgpOfChild", lgpOfChild);
			intent.putExtra("precision", precision);
			intent.putExtra("time", locationTime);
			intent.putExtra("watchUseridFromService", watchUserid);
			intent.putExtra("type", type);
			intent.setAction("com.elnolin.forwatch.ACTION_LOCATION");
			this.sendBroadcast(intent);
		}
	}

	/**
	 * 定位失败的通知
	 * 
	 * @param watchUserid
	 * @param msg
	 */
	private void sendLocationFailBrodcast(String watchUserid, String msg) {
		// Uses the same action as the success broadcast, with "isFail" set to true and the message
		// under "msg".
		Intent intent = new Intent();
		intent.putExtra("isFail", true);
		intent.putExtra("watchUseridFromService", watchUserid);
		intent.putExtra("msg", msg);
		intent.setAction("com.elnolin.forwatch.ACTION_LOCATION");
		this.sendBroadcast(intent);
	}

	/**
	 * Haversine distance: a and b are the latitude and longitude differences in radians, s is the
	 * central angle times the earth radius, rounded to four decimals. Two points 0.001° of
	 * latitude apart on one meridian give a = 1.745e-5 rad and about 111.32 m.
	 */
	private double GetDistance(double lng1, double lat1, double lng2, double lat2) {
		double radLat1 = toRadians(lat1);
		double radLat2 = toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = toRadians(lng1) - toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}



	private double toRadians(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Posts a "left the fence" notice under notifyId with the default notification sound on the
	 * music stream. Whether it vibrates depends on the service's mode field, not on the mode
	 * argument.
	 */
	private void railNotifyToParent(String watchUserid, int mode, int notifyId,
			Double latOfChild, Double lgpOfChild) {
		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) getSystemService(ns);
		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(
				this);

		notifyBuilder.setContentTitle(WatchManager.instance()
				.getNameByWatchUserid(watchUserid) + "已出围栏");
		notifyBuilder.setContentText("点击查看详细位置");

		Bitmap bitmap1 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.notification_location);
		notifyBuilder.setLargeIcon(bitmap1);
		notifyBuilder.setSmallIcon(R.drawable.notification_lbs_small);
		notifyBuilder.setWhen(System.currentTimeMillis());

		notifyBuilder.setOngoing(false);

		notifyBuilder.setTicker(WatchManager.instance().getNameByWatchUserid(
				watchUserid)
				+ "已出围栏");

		Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notifyBuilder.setSound(ringUri, AudioManager.STREAM_MUSIC);

		// Assigning notificationManager first lets closeNM and onDestroy cancel this notice later.
		notificationManager.notify(notifyId, notifyBuilder.build());// 通知一下才会生效哦

		if (this.mode == RAIL_MODE) {
			VibratorUtil.Vibrate(this, 500);// 震动500ms
		}

	}

	/**
	 * 重点关注通知
	 * 
	 * @param watchUserid
	 * @param mode
	 * @param notifyId
	 */
	private void attentionNotifyToParent(String watchUserid, int mode,
			int notifyId, Double latOfChild, Double lgpOfChild) {
		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) getSystemService(ns);
		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(
				this);

		notifyBuilder.setContentTitle(WatchManager.instance()
				.getNameByWatchUserid(watchUserid) + "已到达目的地");
		notifyBuilder.setContentText("点击查看详细位置");

		Bitmap bitmap1 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.notification_location);
		notifyBuilder.setLargeIcon(bitmap1);
		notifyBuilder.setSmallIcon(R.drawable.notification_lbs_small);
		notifyBuilder.setWhen(System.currentTimeMillis());

		notifyBuilder.setOngoing(false);

		notifyBuilder.setTicker(WatchManager.instance().getNameByWatchUserid(
				watchUserid)
				+ "已到达目的地");

		Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notifyBuilder.setSound(ringUri, AudioManager.STREAM_MUSIC);

		notificationManager.notify(notifyId, notifyBuilder.build());// 通知一下才会生效哦

		if (this.mode == ATTENTION_MODE) {
			VibratorUtil.Vibrate(this, 500);// 震动500ms
		}

	}

	// 单个围栏的到达/离开通知
	private void notifyToParent(String watchUserid, String railName, boolean type) {
		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) getSystemService(ns);
		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(
				this);

		if (type) {
			notifyBuilder.setContentTitle(WatchManager.instance()
					.getNameByWatchUserid(watchUserid) + "到达" + railName);
			notifyBuilder.setTicker(WatchManager.instance()
					.getNameByWatchUserid(watchUserid) + "到达" + railName);
		} else {
			notifyBuilder.setContentTitle(WatchManager.instance()
					.getNameByWatchUserid(watchUserid) + "从" + railName + "离开");
			notifyBuilder.setTicker(WatchManager.instance()
					.getNameByWatchUserid(watchUserid) + "从" + railName + "离开");
		}
		notifyBuilder.setContentText("");

		Bitmap bitmap1 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.notification_location);
		notifyBuilder.setLargeIcon(bitmap1);
		notifyBuilder.setSmallIcon(R.drawable.notification_lbs_small);
		notifyBuilder.setWhen(System.currentTimeMillis());

		notifyBuilder.setOngoing(false);

		Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notifyBuilder.setSound(ringUri, AudioManager.STREAM_MUSIC);

		notificationManager.notify(Integer.parseInt(watchUserid),
				notifyBuilder.build());

		VibratorUtil.Vibrate(this, 500);// 震动500ms
	}
	
	/**
	 * Summary notice for several fence records in one response; tapping it starts the stack from
	 * getIntents under the watch's request code.
	 */
	private void notifyToParent(String watchUserid) {
		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) getSystemService(ns);
		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(
				this);


		// The request code is the numeric watch user id, so each watch keeps its own pending
		// intent, and FLAG_UPDATE_CURRENT only refreshes that watch's extras.
		PendingIntent pendingIntent = PendingIntent.getActivities(this, Integer.parseInt(watchUserid),
				getIntents(this, watchUserid,  1),
				PendingIntent.FLAG_UPDATE_CURRENT);
		notifyBuilder.setContentIntent(pendingIntent);
		
		notifyBuilder.setContentTitle("有" + WatchManager.instance()
				.getNameByWatchUserid(watchUserid) + "的围栏进出消息");
		notifyBuilder.setTicker("有" + WatchManager.instance()
				.getNameByWatchUserid(watchUserid) + "的围栏进出消息");
		
		notifyBuilder.setContentText("");

		Bitmap bitmap1 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.notification_location);
		notifyBuilder.setLargeIcon(bitmap1);
		notifyBuilder.setSmallIcon(R.drawable.notification_lbs_small);
		notifyBuilder.setWhen(System.currentTimeMillis());

		notifyBuilder.setOngoing(false);

		Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notifyBuilder.setSound(ringUri, AudioManager.STREAM_MUSIC);

		notificationManager.notify(Integer.parseInt(watchUserid),
				notifyBuilder.build());

		VibratorUtil.Vibrate(this, 500);// 震动500ms
	
	}
	
	/**
	 * Posts only when the type is non-empty and differs from the stored last type. The default "2"
	 * matches neither "0" nor "1", so the first typed event passes. For example, stored "1" with
	 * type "1" is suppressed, while type "0" posts a leaving notice and stores "0". A differing
	 * type other than "0" or "1" posts with no title and stores nothing.
	 */
	private void notifyToParent(String watchUserid,String type) {
		if (!ZmStringUtil.isEmpty(type)	&&!type.equals(SharedPreferencesUtils.getInstance(this).getString(UserManager.instance().getUserid()+"-"+watchUserid+"rail_last_type", "2"))) {
			
			String ns = Context.NOTIFICATION_SERVICE;
			notificationManager = (NotificationManager) getSystemService(ns);
			NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(
					this);

			PendingIntent pendingIntent = PendingIntent.getActivities(this, Integer.parseInt(watchUserid),
					getIntents(this, watchUserid,  1),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notifyBuilder.setContentIntent(pendingIntent);

			if (!ZmStringUtil.isEmpty(type)&&type.equals("1")) {
				notifyBuilder.setContentTitle(WatchManager.instance()
						.getNameByWatchUserid(watchUserid) + "进入了围栏");
				notifyBuilder.setTicker(WatchManager.instance()
						.getNameByWatchUserid(watchUserid)
						+ "进入了围栏");
				SharedPreferencesUtils.getInstance(this).putString(UserManager.instance().getUserid()+"-"+watchUserid+"rail_last_type", "1");
			}else if (!ZmStringUtil.isEmpty(type)&&type.equals("0")) {
				notifyBuilder.setContentTitle(WatchManager.instance()
						.getNameByWatchUserid(watchUserid) + "离开了围栏");
				notifyBuilder.setTicker(WatchManager.instance()
						.getNameByWatchUserid(watchUserid)
						+ "离开了围栏");
				SharedPreferencesUtils.getInstance(this).putString(UserManager.instance().getUserid()+"-"+watchUserid+"rail_last_type", "0");
			}
			notifyBuilder.setContentText("");

			Bitmap bitmap1 = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.notification_location);
			notifyBuilder.setLargeIcon(bitmap1);
			notifyBuilder.setSmallIcon(R.drawable.notification_lbs_small);
			notifyBuilder.setWhen(System.currentTimeMillis());

			notifyBuilder.setOngoing(false);

			Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notifyBuilder.setSound(ringUri, AudioManager.STREAM_MUSIC);

			notificationManager.notify(Integer.parseInt(watchUserid),
					notifyBuilder.build());

			VibratorUtil.Vibrate(this, 500);// 震动500ms
		}
	}

	/**
	 * Ids passed here are numeric watch ids, matching the ids the notifyToParent methods post
	 * under; before the first notification this does nothing.
	 */
	private void closeNM(int id) {
		if (notificationManager != null) {
			notificationManager.cancel(id);
		}
	}

	/**
	 * Builds a back stack of MainActivity followed by LbsActivity carrying the watch id and mode;
	 * PendingIntent.getActivities starts both, so pressing back from LbsActivity lands on
	 * MainActivity. Every caller here passes 1 as the mode.
	 */
	private Intent[] getIntents(Context context, String watchUserid,
			int modeTemp) {
		Intent[] intents = new Intent[2];
		intents[0] = Intent.makeMainActivity(new ComponentName(context,
				MainActivity.class));
		Intent notificationIntent = new Intent(this, LbsActivity.class);
		notificationIntent.putExtra("watch_userid", watchUserid);
		notificationIntent.putExtra("mode", modeTemp);
		intents[1] = new Intent(notificationIntent);
		return intents;
	}

}
