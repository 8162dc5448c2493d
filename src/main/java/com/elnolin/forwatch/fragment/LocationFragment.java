/*
 * Shows one watch's reported position on an embedded map, with an accuracy circle, an icon chosen
 * by location mode, a reverse-geocoded address line and any stored fence circles. Position updates
 * arrive through OnLocationChanged, which stores the coordinates in fields and calls
 * showCurrentLocation; that draws the overlays and starts an asynchronous reverse geocode whose
 * listener fills the address text views. The map, geocoder and view are created in onCreateView
 * and released in onDestroyView and onDestroy. The locate button fetches a refresh interval over
 * HTTP, saves it in shared preferences, then schedules a repeating alarm that runs
 * LocationService.
 */
package com.elnolin.forwatch.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.LbsActivity;
import com.elnolin.forwatch.activity.WatchListenActivity;
import com.elnolin.forwatch.data.LBSRefreshTime;
import com.elnolin.forwatch.data.Rail;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.history.NewRail;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.LBSProxy;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.TimeUtil;
import com.elnolin.forwatch.utils.ToastUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

public class LocationFragment extends LBSFragment implements LbsActivity.OnLocationChangedListener {
    private static final String TAG = "LocationFragment";
    /**
     * Fallback coordinates used until the first update overwrites them; OnLocationChanged ignores
     * null values, so these fields stay non-null.
     */
    Double lgp = 120.148899;
    Double lat = 30.329287;
    /**
     * Placeholder city text; it stays in this field until a reverse geocode replaces it.
     */
    private String locationCity = "地址正在搜索中";
    private String locationDistrict = "";
    private String locationDetail = "";
    private GeoCoder geoCoder;
    private LocationClient locClient;
    private BDLocation location;
    private String mWatchUserid;
    private BaiduMap mBaiduMap;
    /**
     * Accuracy radius in metres, kept as text; initCircle parses it with Integer.parseInt, so it
     * must hold a whole number.
     */
    private String precision;
    private String locationTime;

    private boolean isFirstFoc = true;
    private Marker marker;
    private Circle circle = null;
    private Context mContext;

    /**
     * Location mode label; it picks the marker icon and is shown in place of the accuracy text
     * when non-empty.
     */
    private String type;


    private View mView;
    private TextView tvLocationCity, tvLocationDistrict, tvLocationPrecision;
    private TextView tvLocationTime;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        if (location == null) {
            location = new BDLocation();
        }
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance();
        }
        mWatchUserid = this.getArguments().getString("watch_userid");
        // The inflated view is cached until onDestroyView, and it is detached from any previous
        // parent before being returned. Android rejects adding a view that already has a parent.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_location, null);
            initView();
            initListner();
        }
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        return mView;
    }

    private void initView() {
        TitleBar mTitleBar = new TitleBar(getActivity(), (RelativeLayout) mView.findViewById(R.id.ll_title_root));
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText(getTitleText());
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
        tvLocationCity = (TextView) mView.findViewById(R.id.txt_location);
        tvLocationDistrict = (TextView) mView.findViewById(R.id.txt_location2);
        tvLocationPrecision = (TextView) mView.findViewById(R.id.txt_precision);
        tvLocationTime = (TextView) mView.findViewById(R.id.txt_location_time);
        setupMap();
        showRailCircle();
    }

    /**
     * Sets zoom level 14, hides the map view's ImageView and ZoomControls children, and turns off
     * tilt and rotate gestures so the map stays flat and north-up.
     */
    private void setupMap() {
        mMapView = (MapView) mView.findViewById(R.id.mapView);

        mBaiduMap = mMapView.getMap();
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
        mBaiduMap.setMapStatus(msu);

        // Only direct children of the map view are checked; nested widgets are not hidden.
        for (int i = 0; i < mMapView.getChildCount(); i++) {
            View child = mMapView.getChildAt(i);
            if (child instanceof ImageView || child instanceof ZoomControls) {
                child.setVisibility(View.INVISIBLE);
            }
        }

        UiSettings uisetting = mBaiduMap.getUiSettings();
        uisetting.setOverlookingGesturesEnabled(false);
        uisetting.setRotateGesturesEnabled(false);
    }

    private void initListner() {
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                setHasMapView(false);
            }
        });
        mView.findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mView.findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChatActivity.class);
                // Reads the id again from the arguments; Integer.valueOf throws
                // NumberFormatException if it is not a decimal integer.
                String watchUserid = getArguments().getString("watch_userid");
                Log.i(TAG, watchUserid);
                intent.putExtra("user_id", Integer.valueOf(watchUserid));
                startActivity(intent);
            }
        });

        mView.findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WatchListenActivity.class);
                WatchInfo watch = WatchManager.instance().getWatch(mWatchUserid);
                // Without a known watch there is no phone number, so the listen screen is not
                // opened.
                if (watch == null) {
                    return;
                }
                String number = watch.getWatchMobile();
                intent.putExtra("watch_number", number);
                intent.putExtra("watchUserid", mWatchUserid);
                startActivity(intent);
            }
        });

        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    locationCity = result.getAddressDetail().city;
                    locationDistrict = result.getAddressDetail().district;
                    // With no POIs, locationDetail stays empty and the fallback below applies.
                    locationDetail = "";
                    if (result.getPoiList() != null && result.getPoiList().size() > 0) {
                        LatLng latlng = new LatLng(lat, lgp);
                        // Builds street, number and the nearest POI name; with a street of "X Rd",
                        // number "5" and closest POI "Park", the text is "X Rd5  Park" followed by
                        // the nearby suffix.
                        locationDetail = result.getAddressDetail().street + result.getAddressDetail().streetNumber + "  "
                                + getClosestPoi(latlng, result.getPoiList()).name + "附近";
                    }
                    if (TextUtils.isEmpty(locationDetail)) {
                        locationDetail = "查询不到该地地址信息";
                    }
                    tvLocationCity.setText(locationCity + "·" + locationDistrict);
                    tvLocationDistrict.setText(locationDetail);
                    // The accuracy text set here is overwritten on the next lines whenever type is
                    // non-empty, so it only lasts while the view is hidden.
                    tvLocationPrecision.setText("精度" + precision + "米");
                    if (ZmStringUtil.isEmpty(type)) {
                        tvLocationPrecision.setVisibility(View.GONE);
                    } else {
                        tvLocationPrecision.setVisibility(View.VISIBLE);
                        tvLocationPrecision.setText(type);
                    }

                } else {
                    locationCity = "抱歉，未能找到结果";
                    locationDistrict = "抱歉，未能找到结果";
                    tvLocationCity.setText(locationCity);
                    tvLocationDistrict.setText(locationDistrict);
                }
            }

        });
        mView.findViewById(R.id.btn_focuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's onEnd runs after either success or failure, so the location
                // service is scheduled even if this request fails.
                LBSProxy.getRefreshTime(new RefreshTimeHttpListener());
            }
        });

    }

    /**
     * Starts LocationService at once and sets an inexact repeating alarm, first firing time ms
     * from now and then about every time ms; for example 300000 gives roughly five-minute
     * intervals. The list of every watch id is sent along with the current one.
     */
    private void startLocationService(int time) {
        // With no watch id from the arguments nothing is started or scheduled.
        if (mWatchUserid != null) {
            Intent intent = new Intent(mContext, LocationService.class);
            ArrayList<String> watchUserids = new ArrayList<String>();
            ArrayList<WatchInfo> watchList = WatchManager.instance().getAllWatch();
            for (int i = 0; i < watchList.size(); i++) {
                watchUserids.add(watchList.get(i).getUserid());
            }
            intent.putExtra("mode", LocationService.LOCATION_MODE);
            intent.putExtra("watchUserid", mWatchUserid);
            intent.putExtra("watchUserids", watchUserids);
            intent.setAction("com.coder80.timer.service.UploadPOIService.action");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
            // replaces the extras and the alarm instead of adding another.
            PendingIntent alarmSender = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            mContext.startService(intent);
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, alarmSender);
        }
    }

    @Override
    public void onStart() {
        // The my-location layer is on only between onStart and onStop, matching the fragment's
        // visible lifetime.
        mBaiduMap.setMyLocationEnabled(true);
        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onStop() {
        mBaiduMap.setMyLocationEnabled(false);
        super.onStop();

    }

    @Override
    protected void onVisible() {
        // precision and locationTime are null until the first OnLocationChanged with mode true, so
        // nothing is redrawn before a real fix.
        if (lat != null && lgp != null && precision != null && locationTime != null && mBaiduMap != null && mMapView != null) {
            // clear removes every overlay, including the fence circles, which is why
            // showRailCircle runs again afterwards.
            mBaiduMap.clear();
            showCurrentLocation();
            showRailCircle();
        }
        super.onVisible();
    }

    @Override
    public void onDestroyView() {
        // Setting mView to null makes the next onCreateView inflate again and reattach all
        // listeners, since the old map view is destroyed here.
        mBaiduMap.clear();
        mMapView.onDestroy();
        mMapView = null;
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The geocoder outlives view recreation and is released only when the fragment itself is
        // destroyed.
        geoCoder.destroy();
        super.onDestroy();
    }

    /**
     * Replaces the marker and accuracy circle, centres the map on the stored location, shows the
     * time label and starts a reverse geocode for the address views. type must be set first,
     * because it is compared without a null check.
     */
    private void showCurrentLocation() {
        if (marker != null) {
            marker.remove();
        }

        LatLng point = new LatLng(lat, lgp);

        BitmapDescriptor bitmap;
        // The two exact mode strings select the Wi-Fi or GPS icon; any other value falls back to
        // the generic icon.
        if (type.equals("WIFI定位模式")) {
            bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_wifi);
        } else if (type.equals("GPS定位模式")) {
            bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_gps);
        } else {
            bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location);
        }
        // 构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        // 在地图上添加Marker，并显示
        marker = (Marker) mBaiduMap.addOverlay(option);

        initCircle();
        // 将地图位置移动到当前位置
        focusTochild(location);

        isFirstFoc = false;

        if (locationTime != null && !locationTime.equals("")) {
            tvLocationTime.setVisibility(View.VISIBLE);
            tvLocationTime.setText(locationTime);
        } else {
            tvLocationTime.setVisibility(View.GONE);
        }

        LatLng latLng = new LatLng(lat, lgp);
        ReverseGeoCodeOption option1 = new ReverseGeoCodeOption().location(latLng);
        geoCoder.reverseGeoCode(option1);

    }

    /**
     * Draws the accuracy circle with radius precision metres; a precision of "50" gives a 50 m
     * circle. Any previous circle is removed first so only one is shown.
     */
    private void initCircle() {
        if (circle != null) {
            circle.remove();
        }
        LatLng ll = new LatLng(lat, lgp);
        CircleOptions circleOptions = new CircleOptions().center(ll).radius(Integer.parseInt(precision)).stroke(new Stroke(2, 0x9900AAFF))
                .fillColor(0x2200AAFF);
        circle = (Circle) mBaiduMap.addOverlay(circleOptions);
    }

    // 移动地图到指定坐标
    private void focusTochild(BDLocation location) {
        LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
        // The map fields are null after onDestroyView, so late callbacks such as onFailure do
        // nothing then.
        if (mBaiduMap != null && mMapView != null) {
            mBaiduMap.animateMapStatus(u);
        }
    }

    // 找出距離最近的POI
    private PoiInfo getClosestPoi(LatLng location, List<PoiInfo> poiList) {
        // 假設list.get(0)為最短距離點
        Double distanceLat = poiList.get(0).location.latitude - location.latitude;
        Double distanceLgp = poiList.get(0).location.longitude - location.longitude;
        Double lastDistance = distanceLat * distanceLat + distanceLgp * distanceLgp;
        PoiInfo poiInfo = poiList.get(0);

        // From index 1, entries with a null location are skipped; on a tie the earlier POI is kept
        // because the test is strictly less than.
        for (int i = 1; i < poiList.size(); i++) {
            if (poiList.get(i).location != null) {

                distanceLat = poiList.get(i).location.latitude - location.latitude;
                distanceLgp = poiList.get(i).location.longitude - location.longitude;
                Double distance = distanceLat * distanceLat + distanceLgp * distanceLgp;
                if (distance < lastDistance) {
                    poiInfo = poiList.get(i);
                    lastDistance = distance;
                }
            }
        }
        return poiInfo;
    }

    @Override
    public void OnLocationChanged(Double lat, Double lgp, String precision, String locationTime, boolean mode, String type) {
        // mode true means a watch fix; false falls back to the base class's showAppCity with this
        // fragment's client and map.
        if (mode) {
            if (location != null && lat != null && lgp != null) {
                location.setLatitude(lat);
                location.setLongitude(lgp);
                this.lat = lat;
                this.lgp = lgp;
                this.precision = precision;
                this.locationTime = locationTime;
                this.type = type;
                // Adds the phone's current time to a non-empty report time, giving "<report time>
                // -- <now>"; an empty time stays empty and showCurrentLocation then hides the
                // label.
                if (locationTime != null && !locationTime.equals("")){
                    this.locationTime += " -- " +  TimeUtil.getCurrentTime();
                }

                showCurrentLocation();
            }
        } else {
            showAppCity(mContext, locClient, mBaiduMap);
        }
    }

    // 新局域影響範圍
    private NewRail newRail;

    /**
     * Fences are drawn only when the boolean preference keyed "<current user id>-<watch id>" is
     * true; it defaults to false. Called from initView and again from onVisible after overlays are
     * cleared.
     */
    public void showRailCircle() {
        if (SharedPreferencesUtils.getInstance(mContext).getBoolean(UserManager.instance().getUserid()+"-"+mWatchUserid,false)) {
            newRail = FWApplication.getApplication().getNewRail();
            ArrayList<Rail> railList = NewRail.getAllRails(mWatchUserid);
            for (int i = 0; i < railList.size(); i++) {
                initRailCircle(railList.get(i));
            }
        }
    }

    private void initRailCircle(Rail rail) {
        // Radius and coordinates are stored as strings on the rail and parsed here; a non-numeric
        // value throws NumberFormatException.
        int radius = Integer.parseInt(rail.getRadius());
        LatLng ll = new LatLng(Double.parseDouble(rail.getLat()), Double.parseDouble(rail.getLgp()));
        CircleOptions circleOptions = new CircleOptions().center(ll).radius(radius).stroke(new Stroke(2, 0xFF13B377))
                .fillColor(0x3F13B377);
        mBaiduMap.addOverlay(circleOptions);
        initRailName(rail.getRailName(), ll);
    }

    private void initRailName(String name, LatLng ll) {
        TextView textView = new TextView(mContext);
        textView.setText(name);
        textView.setTextSize(18);
        textView.setTextColor(getResources().getColor(R.color.rail_radius_color));
        textView.setBackgroundResource(R.color.transparent);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(textView);
        // Anchor (0.5, 0.5) centres the label bitmap on the fence centre instead of placing it
        // above the point.
        OverlayOptions oo = new MarkerOptions().position(ll).icon(bitmap).draggable(false).anchor(0.5f, 0.5f);
        mBaiduMap.addOverlay(oo);
    }

    /**
     * Saves the server's refresh interval, then always schedules the location service in onEnd
     * with the stored or default interval.
     */
    public class RefreshTimeHttpListener extends BaseHttpListener<LBSRefreshTime> {

        @Override
        public void onSuccess(LBSRefreshTime data, Response<LBSRefreshTime> response) {

            // Only a result of 1 with a refresh time present updates the stored interval;
            // otherwise the earlier value or the default is used.
            if (data.getResult() == 1) {
                if ((data.getRefresh_time() != null)) {
                    // The server value is in minutes and is stored in milliseconds; "10" becomes
                    // 600000.
                    SharedPreferencesUtils.getInstance(mContext).putInt("lbs_refresh_time",
                            Integer.parseInt(data.getRefresh_time()) * 60 * 1000);

                }
            }
            // The error message is shown whenever it is non-empty, whatever the result code.
            if (!ZmStringUtil.isEmpty(data.getErrMsg())) {
                ToastUtil.showMessage(FWApplication.getContext(), data.getErrMsg());
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<LBSRefreshTime> response) {
            // On a network failure the map is only centred on the last known location; onEnd still
            // schedules the service.
            focusTochild(location);
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<LBSRefreshTime> response) {
            // 启动定时刷新定位轨迹的后台服务
            startLocationService(SharedPreferencesUtils.getInstance(mContext).getInt(
                    "lbs_refresh_time", 300000)); // 默认5分钟

            super.onEnd(response);
        }
    }

}
