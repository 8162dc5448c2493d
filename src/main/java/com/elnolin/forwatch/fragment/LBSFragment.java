/*
 * Starts a battery-saving location client and re-centres the fragment's map on each location fix,
 * unless a map view has been flagged through setHasMapView. showAppCity must be called with a
 * context, a client and a map before any updates arrive. onDestroyView clears the flag,
 * unregisters the listener and stops the client.
 */
package com.elnolin.forwatch.fragment;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

public class LBSFragment extends BaseFragment {
	protected MapView mMapView;
	/**
	 * When true, location fixes no longer move the map; onDestroyView sets it back to false.
	 */
	private boolean hasMapView;
	// 定位相关
	private LocationClient locClient;
	private MyLocationListener locListener;


	private BaiduMap mBaiduMap;

	/** 定位当前位置并移动地图 */
	public void showAppCity(Context mContext, LocationClient mLocationClient,
			BaiduMap mBaiduMap) {
		// If any of the three arguments is null, nothing is started and no listener is registered.
		if (mContext != null && mLocationClient != null && mBaiduMap != null) {
			this.mBaiduMap = mBaiduMap;
			this.locClient = mLocationClient;
			locListener = new MyLocationListener();

			mLocationClient = new LocationClient(mContext);
			this.locClient = mLocationClient;
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
			mLocationClient.setLocOption(option);
			mLocationClient.registerLocationListener(locListener);
			mLocationClient.start();
		}
	}

	@Override
	public void onDestroyView() {
		hasMapView = false;
		// Location updates are stopped here only if showAppCity started them, since both fields
		// are set only there.
		if (locClient != null && locListener != null) {
			locClient.unRegisterLocationListener(locListener);
			locClient.stop();
		}
		super.onDestroyView();
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Animates the map to each fix only while hasMapView is false and both the map and
			// mMapView are set.
			if (mBaiduMap != null && location != null && !hasMapView
					&& mMapView != null) {
				LatLng ll = new LatLng(location.getLatitude(), location
						.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
		}
	}

	public void setHasMapView(boolean hasMapView) {
		this.hasMapView = hasMapView;
	}
}
