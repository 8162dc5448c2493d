/*
 * Polls the location of each registered watch every five minutes and alerts the parent about a
 * fence or a destination. onStartCommand stores each watch's fence centre, destination and radius
 * in the concurrent map, keyed by watch user id. RailThread, started in onCreate, walks that map
 * and asks LBSProxy for each position with its own LocListener. The listener converts the fix to
 * Baidu coordinates, broadcasts it inside the app package, then compares great-circle distances
 * with the stored radii to post or cancel notification id 0. onDestroy stops the loop and removes
 * the notification.
 */
package com.elnolin.forwatch.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.LbsActivity;
import com.elnolin.forwatch.data.LBSCurrent;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.LBSProxy;
import com.elnolin.forwatch.user.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 获取用户当前位置，业务：电子围栏，我在哪里，正在走动守护
 */
public class FWatchLbsService extends Service {
	/**
	 * Created in onCreate. LocListener and onDestroy post and cancel through it, always with id 0,
	 * so at most one alert shows at a time.
	 */
	private NotificationManager nm;
	private RailThread thread;
	/**
	 * One Modle per watch user id. A fence update and a destination update for the same watch
	 * share one entry. onStartCommand adds to it while RailThread goes through it.
	 */
	private Map<String, Modle> list = new ConcurrentHashMap<String, Modle>();//存储电子围栏对象
	/**
	 * The equatorial radius of the WGS-84 ellipsoid in metres, so GetDistance returns metres.
	 */
	private static final double EARTH_RADIUS = 6378137.0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The polling thread lives as long as the service; onDestroy stops it.
		thread = new RailThread();
		thread.start();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service that the system restarts gets no intent, and no watch with it.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		Bundle bundle = intent.getExtras();
		// A missing watchUserid gives null, and ConcurrentHashMap rejects null keys, so list.get
		// below throws NullPointerException.
		String watchUserid = bundle.getString("watchUserid");//儿童手表手表id
		// getDouble returns 0.0 for a missing key, so an absent coordinate or radius is stored as
		// 0.0 rather than null. With radius 0.0 the fence test fires at any distance of a metre or
		// more.
		Double lat = bundle.getDouble("latOfRail");
		Double lgp = bundle.getDouble("lgpOfRail");
		Double radius = bundle.getDouble("radius");
		int flag = bundle.getInt("mode", 0);
		Modle m = list.get(watchUserid);
		if (m == null) {
			m = new Modle();
		}
		// Mode 0 stores the fence centre and sets bit 1; any other mode stores the destination and
		// is OR-ed into flag. Bits only accumulate and are never cleared here. LocListener reads
		// bit 1 for the fence and bit 2 for the destination.
		if (flag == 0){
			m.flag |= 1;
			m.latOfRail = lat;
			m.lgpOfRail = lgp;
			m.radiusOfRail = radius;
		}else{
			m.flag |= flag;
			m.latOfDest = lat;
			m.lgpOfDest = lgp;
			m.radiusOfDest = radius;
		}

		// The entry is put back even when it already existed. The same Modle object is reused, so
		// RailThread sees the new values on its next round.
		list.put(watchUserid, m);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (thread != null) {
			thread.stopThread();
		}
		if (nm != null) {
			// Removes any fence or destination alert still showing once the service stops.
			nm.cancel(0);
		}
		super.onDestroy();
	}

	/**
	 * Runs on RailThread. The user credentials are read again on every poll, so each request uses
	 * the current login.
	 */
	private void getLocation(String watchUserid, Modle m) {
		String mobile = UserManager.instance().getMobile();
		String appUserid = UserManager.instance().getUserid();
		String appPassword = UserManager.instance().getPassword();
		LBSProxy.getLocSync(mobile, appPassword, appUserid, watchUserid, new LocListener(watchUserid, m));
	}

	private void sendRailBrodcast(String watchUserid, Double latOfChild, Double lgpOfChild, String precision) {
		Intent intent = new Intent();
		intent.putExtra("watchUseridFromService", watchUserid);
		intent.putExtra("latOfChild", latOfChild);
		intent.putExtra("lgpOfChild", lgpOfChild);
		intent.putExtra("precision", precision);
		intent.setAction("com.elnolin.forwatch.service.RailService");
		// setPackage makes this an explicit broadcast, delivered only to receivers in this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	public class RailThread extends Thread {
		private boolean threadon = true;

		public void stopThread() {
			// The loop checks this flag only between rounds, and stopThread does not interrupt the
			// sleep. The thread therefore exits after its current sleep ends, up to five minutes
			// later.
			threadon = false;
		}

		public void run() {
			while (threadon) {
				// A ConcurrentHashMap iterator tolerates puts from onStartCommand during the walk
				// without ConcurrentModificationException. An entry added mid-round may or may not
				// be visited in that round.
				for (Map.Entry<String, Modle> m : list.entrySet()) {
					getLocation(m.getKey(), m.getValue());
				}
				try {
					// 300000 ms is five minutes. The first round runs as soon as the thread
					// starts, usually with an empty map, so a newly registered watch can wait up
					// to five minutes for its first check.
					Thread.sleep(300000);
				} catch (InterruptedException e) {
					// An interrupt is only printed; the loop carries on while threadon is true.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 计算两点间的距离（米）
	 */
	private static double GetDistance(double lng1, double lat1, double lng2, double lat2) {
		// Haversine formula: a and b are the latitude and longitude differences in radians, and s
		// is the central angle. For example, two points 0.01 degrees of latitude apart give a of
		// about 0.0001745 rad, and s times 6378137 comes to about 1113.2 m.
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Math.round returns a long, and the division by 10000 is integer division, so the result
		// is whole metres with the fraction dropped. For example, 1113.19 gives 11131900, then
		// 1113.
		s = Math.round(s * 10000) / 10000;
		return s;
	}

	/**
	 * 角度转弧度
	 */
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	private class LocListener extends BaseHttpListener<LBSCurrent> {

		private String watchUserid;
		private Modle modle;

		public LocListener(String watchUserid, Modle modle) {
			this.watchUserid = watchUserid;
			this.modle = modle;
		}

		@Override
		public void onSuccess(LBSCurrent data, Response<LBSCurrent> response) {
			// A null body or a result of 0 or less skips every check, leaving any alert already
			// shown as it is.
			if (null != data && data.getResult() > 0) {
				// The fix is converted before use, so the stored fence and destination coordinates
				// are compared against Baidu coordinates.
				data.currentGpsToBaiduGps();
				Double latOfChild = data.getBaiduGps().getLat();
				Double lgpOfChild = data.getBaiduGps().getLgp();
				String precision = data.getBaiduGps().getPrecision();
				sendRailBrodcast(watchUserid, latOfChild, lgpOfChild, precision);
				// Records that the fence branch just posted an alert, so the destination branch
				// below does not cancel it.
				boolean outOfRail = false;
				//判断设置：
				if((modle.flag & 1) > 0){
					// The test is strictly greater, so a child exactly on the circle counts as
					// inside. GetDistance takes longitude before latitude.
					if (GetDistance(modle.lgpOfRail, modle.latOfRail, lgpOfChild, latOfChild) > modle.radiusOfRail) {
						notifyToParent();
						outOfRail = true;
					} else {
						if(nm != null){
							nm.cancel(0);
						}
					}
				}
				// Destination check: notify when the child is within the radius. It shares
				// notification id 0 with the fence check, so it leaves a fence alert just posted.
				if((modle.flag & 2) > 0){
					if (GetDistance(modle.lgpOfDest, modle.latOfDest, lgpOfChild, latOfChild) <= modle.radiusOfDest) {
						notifyToParent();
					} else {
						if(nm != null && !outOfRail){
							nm.cancel(0);
						}
					}
				}
			}
			super.onSuccess(data, response);
		}

		@Override
		public void onFailure(HttpException error, Response<LBSCurrent> response) {
			super.onFailure(error, response);
		}

	}

	/**
	 * Settings for one watch. The Double fields stay null until onStartCommand fills them for the
	 * matching mode.
	 */
	static class Modle {
		public int flag;
		// 电子围栏圆心
		public Double latOfRail;
		public Double lgpOfRail;
		// 电子围栏半径
		public Double radiusOfRail;
		public Double latOfDest;
		public Double lgpOfDest;
		public Double radiusOfDest;
	}

	/**
	 * Every call builds the same fence-exit alert, which opens LbsActivity when tapped. Reusing
	 * request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent.
	 */
	private void notifyToParent() {
		// 发送Notification（通知）
		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);
		// 启动新的Activity的Intent，需要在服务中传递一个Context进行创建
		Intent notificationIntent = new Intent(this, LbsActivity.class);
		// 封装PendingIntent，点击状态栏中的信息后用来启动新的Activity
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notifyBuilder.setContentIntent(pendingIntent);
		notifyBuilder.setContentTitle("儿童已出围栏");
		notifyBuilder.setContentText("点击查看详细位置");
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fwatch512);
		notifyBuilder.setLargeIcon(bitmap);
		notifyBuilder.setSmallIcon(R.drawable.fwatch512);
		notifyBuilder.setWhen(System.currentTimeMillis());
		notifyBuilder.setOngoing(false);
		notifyBuilder.setTicker("儿童已出围栏");
		// A null sound URI means the alert plays no sound.
		notifyBuilder.setSound(null, AudioManager.STREAM_SYSTEM);
		// Id 0 replaces any alert this service has already shown.
		nm.notify(0, notifyBuilder.build());
	}
}
