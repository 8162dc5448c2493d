/*
 * Shows a watch's location history for one day and time range on a map, and lets the user step
 * through the points one by one. The date, start time, end time and precision choice are edited in
 * fields and sent through LBSProxy.getTrail. TrailListener hands the response to showTrail, which
 * normalises the points with formatTrail2, draws one numbered marker per point plus any rail
 * circles, fits the zoom and selects a point. The selection lives in the trailChoose text and the
 * formatTrail list. showCurrentTrailInfo, showBigMarker and initCircle read both, and a reverse
 * geocode fills the address labels asynchronously. The cached view, map view and geocoder are
 * created in onCreateView and released in onDestroyView.
 */
package com.elnolin.forwatch.fragment;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ZoomControls;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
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
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.LbsActivity;
import com.elnolin.forwatch.activity.WatchListenActivity;
import com.elnolin.forwatch.data.LBSGps;
import com.elnolin.forwatch.data.LBSGps.MoreTime;
import com.elnolin.forwatch.data.LBSTrail;
import com.elnolin.forwatch.data.Rail;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.history.NewRail;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.LBSProxy;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.TimeUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every progress-dialog call and the trailIsShowing checks cast getActivity() to LbsActivity, so
 * this fragment must be hosted by that activity. The fragment itself is the click listener for the
 * four point-navigation buttons, which are dispatched in onClick(View).
 */
public class TrailFragment extends LBSFragment implements OnClickListener {

    private static final String TAG = "TrailFragment";

    /**
     * Holds the hosting activity, set in each onCreateView; it is used for dialogs, intents,
     * preferences and the input-method service.
     */
    private Context mContext;
    /**
     * 视图
     */
    private View mView;

    /**
     * Obtained from the map view in setupMap; every overlay add, clear and camera change in this
     * class goes through this instance.
     */
    private BaiduMap mBaiduMap;
    /**
     * Last successful response whose result was above zero, kept after it has been passed to
     * showTrail.
     */
    private LBSTrail trail;
    private NewRail newRail;
    private EditText endTime, startTime;
    private EditText startDateTime;
    private TextView tvLocationCity, tvLocationDistrict;
    private TextView trailChoose, trailSize;
    private String mWatchUserid;
    /**
     * Accuracy circle drawn around the selected point; initCircle removes the previous one before
     * adding a new one, so at most one is tracked here.
     */
    private Circle circle = null;
    /**
     * Normalised points from the last response, produced by formatTrail2. Index 0 carries the
     * highest position number and the last index carries position 1. It is null until a trail
     * arrives, and the navigation and selection code checks for null or empty before indexing it.
     */
    private ArrayList<LBSGps> formatTrail;
    /**
     * Marker styles understood by getBitmap. NORMAL is used for every plotted point and CHOOSE for
     * the enlarged selected marker. WITH_MORE is chosen when the point has merged extra visits in
     * its MoreTimes list.
     */
    private static final int NORMAL_MARKER_WITHOUT_MORE = 0;
    private static final int NORMAL_MARKER_WITH_MORE = 1;
    private static final int CHOOSE_MARKER_WITHOUT_MORE = 2;
    private static final int CHOOSE_MARKER_WITH_MORE = 3;
    /**
     * Upper bound on the inclusive day count accepted by getDaySub.
     */
    private static final int MAX_DAY_NUM = 3;
    /**
     * Value sent as the last argument of the trail request. The radio group sets it to "1", "5" or
     * "30", and the performClick in initListener makes "1" the starting value.
     */
    private String precision = "1";
    /**
     * Set to true once showTrail runs. This is a separate field from the LbsActivity field of the
     * same name, which is the one read before failure and no-data toasts.
     */
    private boolean trailIsShowing = false;
    /**
     * Today's date as zero-padded "yyyy-MM-dd", written in firstIn. Because every part has a fixed
     * width, the date picker can reject later days with a plain string comparison.
     */
    private String timeNow;
    /**
     * Trail markers in the same order as formatTrail, so the marker for selection number i is at
     * index size - i. showTrail rebuilds this list for every response.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Enlarged marker drawn over the currently selected point. Its extra bundle holds only
     * "position", which showBigMarker reads to restore the normal marker it covered.
     */
    private Marker bigMarker;
    /**
     * Radius in metres, so GetDistance returns metres and the zoom thresholds in setMapStatus are
     * metre values.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    private RadioGroup radioGroup;

    private DatePickerDialog datePickerDialogStart;
    private Calendar c;
    private GeoCoder mSearch;
    /**
     * Last picked date parts as zero-padded strings, seeded by firstIn. The date dialog parses
     * them for its initial selection, so firstIn must run before the date field is clicked.
     */
    private String yearOfStart, monthOfStart, dayOfStart;
    // 当前定位
    private LocationClient locClient;
    /**
     * Rail circles and their name labels added by showRailCircle, tracked so clearRail can remove
     * exactly those overlays.
     */
    private ArrayList<Circle> circles = new ArrayList<Circle>();
    private ArrayList<Overlay> railNames = new ArrayList<Overlay>();

    /**
     * True while the time-setting panel is collapsed; hideSetTime uses it to skip repeating its
     * work, and the summary panel's click resets it.
     */
    private boolean hasHideSetTime = false;

    /**
     * Vertex data for the custom polyline, rebuilt on every frame by calPolylinePoint: three
     * floats (x, y, 0) per point in the map's OpenGL coordinates.
     */
    private FloatBuffer vertexBuffer;
    private float[] vertexs;

    /**
     * Called again each time the fragment's view is recreated. The geocoder is created anew on
     * every call, because onDestroyView destroys it and sets the field to null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mContext = getActivity();
        c = Calendar.getInstance();
        mSearch = GeoCoder.newInstance();
        // The "watch_userid" argument is required; it keys the trail request, the watch lookup,
        // the rail lookup and the rail preference switch.
        mWatchUserid = getArguments().getString("watch_userid");

        // The inflated view is cached until onDestroyView, and its setup runs only when it is inflated.
        if (mView == null) {

            // Inflated with a null root, so layout parameters come from whatever container later
            // receives the returned view.
            mView = inflater.inflate(R.layout.fragment_trail, null);

            // initView must run first because it finds the fields and the map that firstIn and
            // initListener use. firstIn in turn seeds the date parts that the date listener
            // parses.
            initView();
            firstIn();
            initListener();

        }
        // A cached view may still be attached to the container it had before. Android throws if a
        // view with a parent is added again, so it is detached here before being returned.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }

        return mView;
    }

    private void initView() {
        // TitleBar wraps the layout's title root; here it sets the back icon, its background and
        // the text from getTitleText().
        TitleBar mTitleBar = new TitleBar(getActivity(), (RelativeLayout) mView.findViewById(R.id.ll_title_root));
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText(getTitleText());
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        startDateTime = (EditText) mView.findViewById(R.id.txt_startTime);
        startTime = (EditText) mView.findViewById(R.id.et_starttime);
        endTime = (EditText) mView.findViewById(R.id.et_endtime);
        tvLocationCity = (TextView) mView.findViewById(R.id.txt_location_city);
        tvLocationDistrict = (TextView) mView.findViewById(R.id.txt_location);
        trailChoose = (TextView) mView.findViewById(R.id.tv_trail_choose);
        trailSize = (TextView) mView.findViewById(R.id.tv_trail_size);
        radioGroup = (RadioGroup) mView.findViewById(R.id.radioGroup);

        // 初始化地图
        setupMap();

    }

    /**
     * Sets the map to zoom 14, hides the map view's ImageView and ZoomControls children, and turns
     * off overlook and rotate gestures so the map stays flat and north-up.
     */
    private void setupMap() {
        // 获取地图控件引用
        mMapView = (MapView) mView.findViewById(R.id.mapView);
        mBaiduMap = mMapView.getMap();
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14);
        mBaiduMap.setMapStatus(msu);
        // 隐藏地图自带的图标和缩放按钮
        for (int i = 0; i < mMapView.getChildCount(); i++) {
            View child = mMapView.getChildAt(i);
            if (child instanceof ImageView || child instanceof ZoomControls) {
                child.setVisibility(View.INVISIBLE);
            }
        }

        // 设置UISettings
        UiSettings uisetting = mBaiduMap.getUiSettings();
        uisetting.setOverlookingGesturesEnabled(false);// 俯视
        uisetting.setRotateGesturesEnabled(false);// 旋转
    }

    /**
     * Wires every listener. The radio group listener must be attached before
     * radioButton1.performClick, because that click is what sets the starting precision through
     * the listener.
     */
    private void initListener() {

        // 设置地图加载完成回调
        mBaiduMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Reports to the LBSFragment base once the map has finished loading.
                setHasMapView(false);
            }
        });

        /**
         * 返回
         */
        mView.findViewById(R.id.iv_logo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back simply finishes the hosting activity rather than popping this fragment.
                getActivity().finish();
            }
        });

        /**
         * 点击对讲,跳转到聊天页面!
         */
        mView.findViewById(R.id.btn_chat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChatActivity.class);
                String watch_userid = getArguments().getString("watch_userid");
                Log.i(TAG, watch_userid);
                // Integer.valueOf requires the watch user id to be numeric text; otherwise a
                // NumberFormatException is thrown on the click.
                intent.putExtra("user_id", Integer.valueOf(watch_userid));
                startActivity(intent);
            }
        });

        /**
         * 点击聆听,跳转到实时监听页面!
         */
        mView.findViewById(R.id.btn_call).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, WatchListenActivity.class);

                // When WatchManager has no record for this watch, the click does nothing;
                // otherwise the watch's mobile number and user id are passed on.
                WatchInfo watch = WatchManager.instance().getWatch(mWatchUserid);
                if (watch == null) {
                    return;
                }
                String number = watch.getWatchMobile();

                intent.putExtra("watch_number", number);
                intent.putExtra("watchUserid", mWatchUserid);
                startActivity(intent);
            }
        });

        /**
         * 移动到轨迹中心位置 !
         */

        mView.findViewById(R.id.btn_focuse).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Has an effect only after a trail has been shown, because focuseToChild waits for
                // distance to be set by setMapStatus.
                focuseToChild();
            }
        });

        /**
         * 标注点击监听
         */
        mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only trail markers carry "loc_time" and "lat" extras. Rail name markers have no
                // bundle, and the big marker's bundle holds only "position", so clicks on those
                // are ignored. Returning false leaves the map's default click handling in place.
                if (marker.getExtraInfo() != null && marker.getExtraInfo().getString("loc_time") != null &&
                        marker.getExtraInfo().getString("lat") != null) {
                    int position = marker.getExtraInfo().getInt("position");
                    setChooseTrail(position);
                }

                return false;
            }
        });

        //设置地图的点击监听
        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {

            @Override
            public void onTouch(MotionEvent event) {

                // Any press on the map collapses the time-setting panel into its summary line.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSetTime();
                }
            }
        });

        /**
         * 定位详细信息 !
         */
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                String locationCity;
                String locationDistrict;
                String locationDetail;

                if (result == null
                        || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    locationCity = "抱歉，未能找到结果";
                    locationDistrict = "";
                    locationDetail = "抱歉，未能找到结果";
                } else {
                    locationCity = result.getAddressDetail().city;
                    locationDistrict = result.getAddressDetail().district;
                    // The street name and street number are concatenated without a separator.
                    locationDetail = result.getAddressDetail().street
                            + result.getAddressDetail().streetNumber;
                    // The nearest POI name plus "附近" is appended only when the result has at least
                    // one POI, which getClosestPoi requires.
                    if (result.getPoiList() != null
                            && result.getPoiList().size() > 0) {
                        locationDetail = locationDetail
                                + "  "
                                + getClosestPoi(result.getLocation(),
                                result.getPoiList()).name + "附近";
                    }
                }
                // Covers a successful result whose street and number are both empty, so the label
                // is never left blank.
                if (TextUtils.isEmpty(locationDetail)) {

                    locationDetail = "查询不到该地地址信息";
                }
                tvLocationCity.setText(locationCity + "·" + locationDistrict);
                tvLocationDistrict.setText(locationDetail);
            }
        });

        /**
         * 开始日期 !
         */
        startDateTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the last picked date parsed from yearOfStart, monthOfStart
                // and dayOfStart; its month argument is zero-based, hence the minus one.
                datePickerDialogStart = new DatePickerDialog(
                        getActivity(),
                        new OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                yearOfStart = Integer.toString(year);
                                monthOfStart = Integer.toString(monthOfYear + 1);
                                dayOfStart = Integer.toString(dayOfMonth);
                                // Month and day are zero-padded so the string has fixed width and
                                // compares correctly against timeNow; for example month 3 becomes
                                // "03" and day 7 becomes "07".
                                if (monthOfYear + 1 < 10) {
                                    monthOfStart = "0" + monthOfStart;
                                }
                                if (dayOfMonth < 10) {
                                    dayOfStart = "0" + dayOfStart;
                                }
                                String time = yearOfStart + "-"
                                        + monthOfStart + "-" + dayOfStart;
                                // The date parts above are stored before this check, so a rejected
                                // future date still becomes the dialog's starting date next time,
                                // while the field keeps its old text.
                                if (time.compareTo(timeNow) > 0) {
                                    showToast("不能查询将来的轨迹数据。");
                                } else {
                                    startDateTime.setText(time);//替换原来的信息！
                                }
                            }
                        }, Integer.parseInt(yearOfStart),
                        (Integer.parseInt(monthOfStart)) - 1,
                        Integer.parseInt(dayOfStart));
                datePickerDialogStart.show();
            }
        });

        /**
         * 查询轨迹 !
         */
        mView.findViewById(R.id.btn_showtrail).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) mView.findViewById(R.id.txt_location_time)).setText("定位时间");
                ((TextView) mView.findViewById(R.id.txt_precision)).setText("精度");
                ((TextView) mView.findViewById(R.id.txt_location_city)).setText("具体城市");
                ((TextView) mView.findViewById(R.id.txt_location)).setText("具体地址");
                // Both time fields must be non-blank; blank input falls through to the "cannot be
                // empty" toast.
                if (!startTime.getText().toString().trim().equals("")
                        && !endTime.getText().toString().trim().equals("")
                        && endTime.getText() != null && startTime.getText() != null) {

                    // Seconds are appended before comparing, so "HH:mm" strings compare by time.
                    // For example "08:30" and "08:30" become "08:30:59" and "08:30:00", which are
                    // accepted as a valid range.
                    if (formatEndTime2(
                            endTime.getText().toString()).compareTo(
                            formatStartTime2(startTime.getText()
                                    .toString())) < 0) {
                        showToast("起始时间需在结束时间之前。");
                    } else {
                        // The day comes from the date field and the window from the two time
                        // fields; the date and the times are sent as separate arguments.
                        getTrail(startDateTime.getText().toString(),
                                formatStartTime2(startTime.getText()
                                        .toString()),
                                formatEndTime2(endTime.getText()
                                        .toString()), precision);
                        // Collapses the input panel only when a request has actually been sent.
                        hideSetTime();
                    }
                } else {
                    Log.i(TAG, "时间为空");
                    showToast("起始或结束时间不能为空。");
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the three buttons leaves precision unchanged.
                if (checkedId == R.id.radioButton1) {
                    precision = "1";
                } else if (checkedId == R.id.radioButton2) {
                    precision = "5";
                } else if (checkedId == R.id.radioButton3) {
                    precision = "30";
                }
            }
        });

        mView.findViewById(R.id.radioButton1).performClick();

        /**
         * 时间选择 !
         */

        startTime.setOnClickListener(timepicker);
        endTime.setOnClickListener(timepicker);

        /**
         * 轨迹选择,前一点 !
         */
        mView.findViewById(R.id.btn_last_trail).setOnClickListener(this);
        /**
         * 轨迹选择,下一点 !
         */
        mView.findViewById(R.id.btn_next_trail).setOnClickListener(this);
        /**
         * 轨迹选择,起始点 !
         */
        mView.findViewById(R.id.btn_start_trail).setOnClickListener(this);
        /**
         * 轨迹选择,结束点 !
         */
        mView.findViewById(R.id.btn_end_trail).setOnClickListener(this);
    }

    /**
     * 初始化查询日期和起止时间(默认今天 00:00 到当前时间) !
     */
    private void firstIn() {
        // Hands the location client field and the map to the LBSFragment base for its city
        // display.
        showAppCity(mContext, locClient, mBaiduMap);

        // Reads the Calendar captured when the view was created; each part is zero-padded below so
        // the strings have fixed width.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        String monthString = month < 10 ? "0" + Integer.toString(month) : Integer.toString(month);
        String dayString = day < 10 ? "0" + Integer.toString(day) : Integer.toString(day);
        String hourString = hour < 10 ? "0" + Integer.toString(hour) : Integer.toString(hour);
        String minuteString = minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute);

        // timeNow also becomes the default query date shown in the date field.
        timeNow = (Integer.toString(year) + "-" + monthString + "-" + dayString).trim();
        startDateTime.setText(timeNow);
        // The default window runs from midnight to the current minute, for example "00:00" to
        // "14:05".
        startTime.setText("00:00");
        endTime.setText(hourString + ":" + minuteString);

        // Seeds the date-dialog state with today so the first dialog opens on the current day.
        yearOfStart = Integer.toString(year);
        monthOfStart = monthString;
        dayOfStart = dayString;
    }

    /**
     * 轨迹开始时间时间选择
     */
    private android.view.View.OnClickListener timepicker = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each dialog is seeded by parsing the field text as "HH:mm" with substring(0, 2) and
            // substring(3, 5). That works only while every write to these fields keeps the
            // zero-padded five-character form, as firstIn and both onTimeSet handlers do.
            switch (v.getId()) {
                case R.id.et_starttime:

                    TimePickerDialog timepickerdialog = new TimePickerDialog(mContext,
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hour,
                                                      int minute) {
                                    // Padding keeps the "HH:mm" form that the dialog's own parsing
                                    // and the range comparison rely on; for example 9 and 5 become
                                    // "09:05".
                                    String hourString = Integer.toString(hour);
                                    if (hour < 10) {
                                        hourString = "0" + hourString;
                                    }
                                    String minuteString = Integer.toString(minute);
                                    if (minute < 10) {
                                        minuteString = "0" + minuteString;
                                    }

                                    startTime.setText(hourString + ":" + minuteString);

                                }
                            },
                            Integer.parseInt(startTime.getText().toString().trim()
                                    .substring(0, 2)), Integer.parseInt(startTime
                            .getText().toString().trim().substring(3, 5)), true);
                    timepickerdialog.show();
                    break;

                case R.id.et_endtime:
                    TimePickerDialog timepickerdialogend = new TimePickerDialog(
                            mContext,
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hour,
                                                      int minute) {
                                    String hourString = Integer.toString(hour);
                                    if (hour < 10) {
                                        hourString = "0" + hourString;
                                    }
                                    String minuteString = Integer.toString(minute);
                                    if (minute < 10) {
                                        minuteString = "0" + minuteString;
                                    }

                                    endTime.setText(hourString + ":" + minuteString);

                                }
                            },
                            Integer.parseInt(endTime.getText().toString().trim()
                                    .substring(0, 2)), Integer.parseInt(endTime
                            .getText().toString().trim().substring(3, 5)), true);
                    timepickerdialogend.show();
                    break;
            }
        }
    };

    /**
     * 获取最近的POI信息 !
     *
     * @param latLng
     * @param poiList
     * @return
     */
    private PoiInfo getClosestPoi(LatLng latLng, List<PoiInfo> poiList) {

        Double distance;
        Double lastDistance;
        PoiInfo poiInfo;

        Double distanceLat = poiList.get(0).location.latitude - latLng.latitude;
        Double distanceLgp = poiList.get(0).location.longitude - latLng.longitude;

        lastDistance = (distanceLat * distanceLat + distanceLgp * distanceLgp);
        poiInfo = poiList.get(0);

        // Later entries whose location is null are skipped; on equal distances the earlier entry
        // is kept because the test uses a strict less-than.
        for (int i = 1; i < poiList.size(); i++) {
            if (poiList.get(i).location != null) {

                distanceLat = poiList.get(i).location.latitude - latLng.latitude;
                distanceLgp = poiList.get(i).location.longitude - latLng.longitude;

                distance = (distanceLat * distanceLat + distanceLgp * distanceLgp);

                if (distance < lastDistance) {
                    poiInfo = poiList.get(i);
                    lastDistance = distance;
                }
            }
        }
        return poiInfo;
    }

    /**
     * 格式化开始时间 !
     *
     * @param startTime
     * @return
     */
    private String formatStartTime(String startTime) {
        return startTime + " " + "00:00:00";
    }

    /**
     * 格式化结束时间 !
     *
     * @param endTime
     * @return
     */
    private String formatEndTime(String endTime) {
        return endTime + " " + "23:59:59";
    }

    /**
     * 格式化开始时间 !
     *
     * @param startTime
     * @return
     */
    private String formatStartTime2(String startTime) {
        return startTime + ":00";
    }


    /**
     * 格式化结束时间 !
     *
     * @param endTime
     * @return
     */
    private String formatEndTime2(String endTime) {
        return endTime + ":59";
    }

    @Override
    public void onStart() {
        // 开启定位图层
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
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        super.onStop();
    }

    @Override
    public void onDestroyView() {

        // Overlays are cleared while mMapView is still set, because clearMap does nothing once the
        // map view is null.
        clearMap();
        mMapView.onDestroy();
        mMapView = null;
        // Released here and recreated in onCreateView. Nulling mView makes the next onCreateView
        // inflate and wire a fresh view.
        mSearch.destroy();
        mSearch = null;
        mView = null;
        // A pending request is cancelled so its listener does not touch the views released above.
        if (trailReq != null) {
            trailReq.cancel();
        }

        super.onDestroyView();
    }

    /**
     * 获取轨迹
     *
     * @param startTime
     * @param endTime
     * @param precision
     */
    private void getTrail(String date, String startTime, String endTime,
                          String precision) {
        if (!startTime.equals("") && !endTime.equals("")) {
            String mobile = UserManager.instance().getMobile();
            String appUserid = UserManager.instance().getUserid();
            String appPassword = UserManager.instance().getPassword();
            String watchUserid = getArguments().getString("watch_userid");

            // Any request still held in trailReq is cancelled before the new one replaces it, so
            // this fragment keeps at most one trail request of its own.
            if (trailReq != null) {
                trailReq.cancel();
            }

            trailReq = LBSProxy.getTrail(mobile, appPassword, appUserid,
                    watchUserid, startTime, endTime, date, precision, new TrailListener());
        } else {
            showToast("请设置完全起始时间和结束时间");
        }
    }

    /**
     * Handle to the latest trail request; it is kept so getTrail and onDestroyView can cancel it.
     */
    private AESJsonRequest<LBSTrail> trailReq;

    /**
     * Each callback runs its own work and then calls the BaseHttpListener method. onStart shows
     * and onEnd hides the activity's progress dialog, both through the LbsActivity cast.
     */
    private class TrailListener extends BaseHttpListener<LBSTrail> {
        @Override
        public void onStart(AbstractRequest<LBSTrail> request) {
            ((LbsActivity) getActivity()).showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(LBSTrail data, Response<LBSTrail> response) {

            // A result above zero counts as success. A non-null error message is still toasted on
            // success, before the trail is drawn.
            if (data != null && data.getResult() > 0) {

                if (data.getErrMsg() != null) {
                    showToast(data.getErrMsg());
                }

                trail = data;
                showTrail(trail, true);
            } else {

                // When data is null both values are null and appear as "null" in the message. The
                // result code is included only when Global.isTestHttp() is true.
                Integer result = data != null ? data.getResult() : null;
                String msg = data != null ? data.getErrMsg() : null;

                msg = Global.isTestHttp() ? "获取手表历史轨迹失败！[resutl=" + result + ", msg=" + msg + "]" : "获取手表历史轨迹失败！[" + msg + "]";

                Log.i(TAG, msg);

                showToast(msg);
            }

            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException error, Response<LBSTrail> response) {
            // The network failure toast depends on the activity's own trailIsShowing flag, not on
            // this fragment's field.
            if (getActivity() != null && ((LbsActivity) getActivity()).trailIsShowing) {
                showToast("获取手表历史轨迹失败！请检查网络。");
            }
            super.onFailure(error, response);
        }

        @Override
        public void onEnd(Response<LBSTrail> response) {
            // Checks getActivity() for null because the response can arrive after the fragment has
            // been detached.
            if (getActivity() != null) {
                ((LbsActivity) getActivity()).hideProgressDialog();
            }
            super.onEnd(response);
        }
    }

    /**
     * 显示轨迹
     *
     * @param data
     * @param resetMapStatus
     */
    private void showTrail(LBSTrail data, boolean resetMapStatus) {
        trailIsShowing = true;

        // mBaiduMap.clear removes rail circles as well, which is why showRailCircle runs right
        // after it.
        clearMap();
        //显示围栏
        showRailCircle();
        if (bigMarker != null) {
            bigMarker.remove();
            bigMarker = null;
        }
        markers = new ArrayList<Marker>();

        // formatTrail2 edits and returns the same list that data.getGpsTrail() holds, so the loop
        // below, which bounds on data.getGpsTrail().size(), walks the merged list with matching
        // indexes.
        formatTrail = formatTrail2(data.getGpsTrail());
        if (formatTrail == null || formatTrail.size() == 0) {

            showToast("查询不到轨迹数据。");
            return;
        }

        // Resets the counter to "1" of N before the loop; showCurrentTrailInfo(1) at the end makes
        // that selection real.
        setTrailBtn();

        for (int i = 0; i < data.getGpsTrail().size(); i++) {
            String type = formatTrail.get(i).getType();//定位方式
            Double lat = data.getGpsTrail().get(i).getLat();
            Double lgp = data.getGpsTrail().get(i).getLgp();
            LatLng point = new LatLng(lat, lgp);

            //图标
            BitmapDescriptor bitmap;
            // Points that absorbed other visits to the same spot get the WITH_MORE style; the icon
            // variant comes from the point's type string.
            if (formatTrail.get(i).getMoreTimes().size() > 0) {
                bitmap = getBitmap(NORMAL_MARKER_WITH_MORE, formatTrail.get(i).getPosition(), getLocationType(type));
            } else {
                bitmap = getBitmap(NORMAL_MARKER_WITHOUT_MORE, formatTrail.get(i).getPosition(), getLocationType(type));
            }
            OverlayOptions option = new MarkerOptions()
                    .position(point)
                    .icon(bitmap);
            Marker marker = (Marker) mBaiduMap.addOverlay(option);

            markers.add(marker);
            Bundle bundle = new Bundle();
            // Stores the same number as the point's position field (size - i), which the marker
            // click listener passes to setChooseTrail. For example, with 4 points, index 0 stores
            // 4 and index 3 stores 1.
            bundle.putSerializable("position", formatTrail.size() - i);
            bundle.putSerializable("loc_time", data.getGpsTrail().get(i).getTime());
            bundle.putSerializable("lat", lat.toString());
            bundle.putSerializable("lgp", lgp.toString());
            marker.setExtraInfo(bundle);
        }

        // The else branch is not reached after the empty-list return above unless the list is
        // non-empty here while the response list reads as empty.
        if (data != null && data.getGpsTrail().size() > 0) {

            // 将地图中心和缩放控制设置到中心点，与纬度设置为最大纬度和最小纬度为中心
            if (resetMapStatus) {
                // Fits the zoom to the points' bounding box and centres on it, storing midPoint
                // and distance for the focus button.
                setMapStatus(formatTrail);
            }
        } else {
            if (((LbsActivity) getActivity()).trailIsShowing) {
                showToast("查询不到该段时间的历史数据。");
            }
        }

        //显示块信息！
        showCurrentTrailInfo(1);
    }

    /**
     * Maps the server's location-mode text to 1 (LBS), 2 (GPS) or 3 (WIFI); any other text,
     * including an unknown mode, falls back to 1. A null type throws on equals.
     */
    private int getLocationType(String type) {
        int locationType = 1;
        if (type.equals("LBS定位模式")) {
            locationType = 1;
        } else if (type.equals("GPS定位模式")) {
            locationType = 2;
        } else if (type.equals("WIFI定位模式")) {
            locationType = 3;
        }
        return locationType;
    }

    /**
     * 设置轨迹按钮
     */
    private void setTrailBtn() {
        // The counter text is the 1-based selection number that the navigation buttons parse and
        // rewrite.
        trailChoose.setText("1");
        trailSize.setText(Integer.toString(formatTrail.size()));
    }

    /**
     * 格式化轨迹的数据 (移除重复的点，设置各点的开始和结束时间) !
     *
     * @param trail
     * @return
     */
    private ArrayList<LBSGps> formatTrail(ArrayList<LBSGps> trail) {
        int i;

        for (i = 0; i < trail.size(); i++) {
            trail.get(i).setStart_time(trail.get(i).getTime());
        }

        if (trail != null && trail.size() >= 1) {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String date = formatter.format(new Date());
            // Both sides are "yyyy-MM-dd HH:mm:ss" strings, so the string comparison orders them
            // by time. When now is later than the first point's day end, the day end is used
            // instead of now.
            if (date.compareTo(formatEndTime(trail.get(0).getTime().substring(0, 10))) > 0) {
                date = formatEndTime(trail.get(0).getTime().substring(0, 10));
            }
            trail.get(0).setStart_time(
                    trail.get(0).getTime().substring(0, 19));
            trail.get(0).setEnd_time(date);
        }

        // Adjacent points at identical coordinates collapse into one entry. The surviving entry
        // takes its end time from the removed earlier entry, and i is stepped back so the same
        // slot is compared again.
        for (i = 1; i < trail.size(); i++) {
            if (trail.get(i - 1).getLat().equals(trail.get(i).getLat())
                    && trail.get(i - 1).getLgp()
                    .equals(trail.get(i).getLgp())) {
                trail.get(i).setEnd_time(trail.get(i - 1).getTime());
                trail.remove(i - 1);
                i--;
            } else {
                trail.get(i).setEnd_time(
                        trail.get(i - 1).getTime().substring(0, 19));
            }
        }

        for (i = 0; i < trail.size(); i++) {
            trail.get(i).setPosition(trail.size() - i);
        }

        for (i = 0; i < trail.size(); i++) {
            int num = trail.get(i).getTime().length();

            if (num > 19) {

                String time_start_string = trail.get(i).getTime()
                        .substring(0, 19);
                String time_end_string = trail.get(i).getTime()
                        .substring(num - 19, num);
                trail.get(i).setStart_time(time_start_string);
                trail.get(i).setEnd_time(time_end_string);

            }
        }

        if (trail.size() > 1) {
            for (i = 0; i < trail.size() - 1; i++) {
                // Folds later entries at the same coordinates into entry i's MoreTimes list and
                // removes them from the list; j is decremented so the shifted element is checked.
                for (int j = 1; j < trail.size(); j++) {
                    if (trail.get(i).getLat().equals(trail.get(j).getLat())
                            && trail.get(i).getLgp()
                            .equals(trail.get(j).getLgp())
                            && j != i) {
                        MoreTime more_time = new MoreTime();
                        more_time.setMore_end_time(trail.get(j).getEnd_time());
                        more_time.setMore_start_time(trail.get(j)
                                .getStart_time());
                        more_time.setMore_position(trail.get(j).getPosition());

                        trail.get(i).getMoreTimes().add(more_time);
                        trail.remove(j);
                        j--;
                    }
                }
            }
        }

        formatTrail = trail;
        return trail;
    }

    /**
     * 格式化轨迹的数据 (移除重复的点，设置各点的开始和结束时间，合并同一位置的多次定位)
     *
     * @param trail
     * @return
     */
    private ArrayList<LBSGps> formatTrail2(ArrayList<LBSGps> trail) {
        int i;

        // Every start time begins as the raw time string; longer strings are split into start and
        // end further down.
        for (i = 0; i < trail.size(); i++) {
            trail.get(i).setStart_time(trail.get(i).getTime());
        }
        // Walks backwards so a run of identical points collapses step by step. For example, with
        // A(t3), A(t2), B(t1): B ends at t2, then the second A takes end t3 and the first A is
        // removed, leaving A(t2, end t3) and B.
        for (i = trail.size() - 1; i >= 1; i--) {
            if (trail.get(i - 1).getLat().equals(trail.get(i).getLat())
                    && trail.get(i - 1).getLgp()
                    .equals(trail.get(i).getLgp())) {
                trail.get(i).setEnd_time(trail.get(i - 1).getTime());
                trail.remove(i - 1);
            } else {
                trail.get(i).setEnd_time(trail.get(i - 1).getTime().substring(0, 19));
            }
        }

        // The null check comes after the loops above have already called trail.size(), so it does
        // not guard them.
        if (trail != null && trail.size() >= 1) {
            trail.get(0).setStart_time(
                    trail.get(0).getTime().substring(0, 19));
            // Builds "date HH:mm:00" from the query fields and compares it as a string with
            // TimeUtil.getCurrentTime(); the smaller value becomes the first point's end time.
            String end_time = formatStartTime2(endTime.getText().toString().trim());
            String date1 = startDateTime.getText().toString().trim() + " " + end_time;
            String date2 = TimeUtil.getCurrentTime();
            if (date1.compareTo(date2) > 0) {
                trail.get(0).setEnd_time(date2);
            } else {
                trail.get(0).setEnd_time(date1);
            }

        }

        // Position equals size minus index, so the last entry is point 1 and the first entry is
        // point N; selection numbers and marker bundles use the same scheme.
        for (i = 0; i < trail.size(); i++) {
            trail.get(i).setPosition(trail.size() - i);
        }

        // Time strings longer than 19 characters carry two "yyyy-MM-dd HH:mm:ss" stamps, so the
        // first 19 characters become the start and the last 19 the end. This overrides the end
        // time set above.
        for (i = 0; i < trail.size(); i++) {
            int num = trail.get(i).getTime().length();

            if (num > 19) {

                String time_start_string = trail.get(i).getTime()
                        .substring(0, 19);
                String time_end_string = trail.get(i).getTime()
                        .substring(num - 19, num);
                trail.get(i).setStart_time(time_start_string);
                trail.get(i).setEnd_time(time_end_string);

            }
        }

        if (trail.size() > 1) {
            // Compares every pair of remaining entries. A match at j is recorded in entry i's
            // MoreTimes with j's times, precision and position, and j is removed from the list. i
            // is stepped back after each removal, and the inner loop stops once i drops below
            // zero.
            for (i = trail.size() - 1; i >= 0; i--) {
                for (int j = trail.size() - 1; j >= 0; j--) {
                    if (trail.get(i).getLat().equals(trail.get(j).getLat())
                            && trail.get(i).getLgp()
                            .equals(trail.get(j).getLgp())
                            && j != i) {
                        MoreTime more_time = new MoreTime();
                        more_time.setMore_end_time(trail.get(j).getEnd_time());
                        more_time.setMore_start_time(trail.get(j)
                                .getStart_time());
                        more_time.setPrecision(trail.get(j)
                                .getPrecision());
                        more_time.setMore_position(trail.get(j).getPosition());

                        trail.get(i).getMoreTimes().add(more_time);
                        trail.remove(j);
                        i--;
                        if (i < 0) {
                            break;
                        }
                    }
                }
            }
        }
        // Starts each maxPrecision from the point's own value and raises it from its merged
        // visits. The values are parsed as int, so non-numeric precision text throws
        // NumberFormatException. For example, "20" with merged "35" and "10" yields "35".
        for (int k = 0; k < trail.size(); k++) {
            trail.get(k).setMaxPrecision(trail.get(k).getPrecision());
            if (trail.get(k).getMoreTimes().size() > 0) {
                ArrayList<MoreTime> moretimes = trail.get(k).getMoreTimes();
                for (int t = 0; t < moretimes.size(); t++) {
                    if (Integer.parseInt(moretimes.get(t).getPrecision()) > Integer.parseInt(trail.get(k).getMaxPrecision())) {
                        trail.get(k).setMaxPrecision(moretimes.get(t).getPrecision());
                    }
                }
            }
        }
        // Sets the field directly as well as returning the list, so formatTrail is set even if a
        // caller ignores the result.
        formatTrail = trail;
        return trail;
    }

    /**
     * Coordinates of the custom polyline, filled by drawTrailLine and read on every map frame by
     * the draw callback.
     */
    private ArrayList<LatLng> latLngPolygon;

    /**
     * 用一系列的点画线
     *
     * @param trail
     */
    private void drawTrailLine(ArrayList<LBSGps> trail) {
        latLngPolygon = new ArrayList<LatLng>();
        for (int i = 0; i < trail.size(); i++) {
            LatLng ll1 = new LatLng(trail.get(i).getLat(), trail.get(i).getLgp());
            latLngPolygon.add(ll1);
        }
        mBaiduMap.setOnMapDrawFrameCallback(callback);
    }

    /**
     * OpenGL positions depend on the current map status, so the vertices are recomputed on every
     * frame before drawing. The callback draws only once the map has a projection.
     */
    BaiduMap.OnMapDrawFrameCallback callback = new BaiduMap.OnMapDrawFrameCallback() {
        @Override
        public void onMapDrawFrame(final GL10 gl, final MapStatus drawingMapStatus) {
            // 每绘制一帧地图都会回调一次该接口，用户在此可进行OpenGL绘制
            // 如果想在屏幕上进行一些绘制，必须在该回调中进行
            if (mBaiduMap.getProjection() != null) {
                //计算并生成地理坐标点对应的显示坐标
                calPolylinePoint(drawingMapStatus);
                // 绘制自定义的折线，线宽5个像素，线颜色半透明蓝色
                drawPolyline(gl, Color.argb(125, 23, 182, 237), vertexBuffer, 5, latLngPolygon.size(), drawingMapStatus);
            }
        }
    };

    /**
     * 计算并生成地理坐标点对应的显示坐标
     *
     * @param mspStatus 地图状态（包含地图中心经纬度、地图缩放级别）
     */
    public void calPolylinePoint(MapStatus mspStatus) {

                /* 计算折线点对应的在地图上的显示位置 */
        PointF[] polyPoints = new PointF[latLngPolygon.size()];
        vertexs = new float[latLngPolygon.size() * 3];
        int i = 0;
        for (LatLng ll : latLngPolygon) {
            // 将地心坐标系经纬度点转化为OpenGL坐标系坐标，将需要显示的点经纬度传入方法
            polyPoints[i] = mBaiduMap.getProjection().toOpenGLLocation(ll, mspStatus);
            vertexs[i * 3] = polyPoints[i].x;
            vertexs[i * 3 + 1] = polyPoints[i].y;
            vertexs[i * 3 + 2] = 0;
            i++;
        }
        // Replaces the buffer each frame; drawPolyline reads it with a stride of three floats.
        vertexBuffer = makeFloatBuffer(vertexs);
    }

    /**
     * Enables blending so the alpha channel takes effect, draws pointSize vertices as one
     * connected line strip, then restores the blend and vertex-array state. For argb(125, …) the
     * alpha is 125/255, about 0.49.
     */
    private void drawPolyline(GL10 gl, int color, FloatBuffer lineVertexBuffer, float lineWidth, int pointSize, MapStatus drawingMapStatus) {

        //开启混合，使线的透明度生效
        gl.glEnable(GL10.GL_BLEND);

        // 启用顶点数组
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        //通过颜色值获得各值
        float A = Color.alpha(color) / 255F;
        float R = Color.red(color) / 255F;
        float G = Color.green(color) / 255F;
        float B = Color.blue(color) / 255F;

        //更新坐标位置值到openGL中
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lineVertexBuffer);
        //设置线的颜色
        gl.glColor4f(R, G, B, A);
        //设置线的宽度
        gl.glLineWidth(lineWidth);
        //通知OpenGL把float数组中的标记点链接起来
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, pointSize);
        //关闭开启的功能
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * 生成一个FloatBuffer对象，用于存储向量数据
     *
     * @param a
     * @return
     */
    private FloatBuffer makeFloatBuffer(float[] a) {
        // A direct buffer in native byte order, four bytes per float, as OpenGL requires for
        // client vertex arrays.
        ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(a);
        // Rewinds after put, so OpenGL reads from the first vertex rather than from the end of the
        // data.
        fb.position(0);
        return fb;
    }

    /**
     * Centre of the last trail's bounding box, set by setMapStatus(list) and used by the focus
     * button.
     */
    private LatLng midPoint;

    /**
     * 移动到轨迹中心位置!
     */
    private void focuseToChild() {
        // distance stays null until a trail has been fitted, so before the first response the
        // button does nothing. Afterwards it re-centres on midPoint and reapplies the zoom for the
        // stored distance.
        if (distance != null) {
            LatLng latLng = midPoint;
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
            mBaiduMap.setMapStatus(u);

            setMapStatus(distance);
        }
    }

    /**
     * 调整地图显示：大小、位置 !
     *
     * @param formatTrail
     */

    private void setMapStatus(ArrayList<LBSGps> formatTrail) {

        Double minLat = formatTrail.get(0).getLat();
        Double maxLat = formatTrail.get(0).getLat();
        Double minLgp = formatTrail.get(0).getLgp();
        Double maxLgp = formatTrail.get(0).getLgp();

        for (int i = 0; i < formatTrail.size(); i++) {
            if (formatTrail.get(i).getLat() < minLat) {
                minLat = formatTrail.get(i).getLat();
            }
            if (formatTrail.get(i).getLat() > maxLat) {
                maxLat = formatTrail.get(i).getLat();
            }

            if (formatTrail.get(i).getLgp() < minLgp) {
                minLgp = formatTrail.get(i).getLgp();
            }
            if (formatTrail.get(i).getLgp() > maxLgp) {
                maxLgp = formatTrail.get(i).getLgp();
            }
        }

        setMapStatus(minLat, minLgp, maxLat, maxLgp);
        LatLng center = new LatLng((minLat + maxLat) / 2, (minLgp + maxLgp) / 2);
        midPoint = center;
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(center);
        mBaiduMap.setMapStatus(u);
    }


    /**
     * Corner-to-corner distance in metres of the last fitted trail; it is null until the first
     * fit.
     */
    private Double distance;

    /**
     * 调整地图显示：大小、位置 !
     *
     * @param startLat
     * @param startLgp
     * @param endLat
     * @param endLgp
     */
    private void setMapStatus(
            Double startLat, Double startLgp, Double endLat, Double endLgp
    ) {
        distance = GetDistance(startLgp, startLat, endLgp, endLat);

        float zoom;
        if (distance < 650) {
            zoom = 15;
        } else if (distance >= 650 && distance < 1300) {
            zoom = 15;
        } else if (distance >= 1300 && distance < 2600) {
            zoom = 15;
        } else if (distance >= 2600 && distance < 6500) {
            zoom = 15;
        } else if (distance >= 6500 && distance < 13000) {
            zoom = 14;
        } else if (distance >= 13000 && distance < 26000) {
            zoom = 13;
        } else if (distance >= 26000 && distance < 65000) {
            zoom = 12;
        } else if (distance >= 65000 && distance < 130000) {
            zoom = 11;
        } else if (distance >= 130000 && distance < 260000) {
            zoom = 10;
        } else if (distance >= 260000 && distance <= 325000) {
            zoom = 9;
        } else if (distance >= 325000 && distance <= 650000) {
            zoom = 8;
        } else {
            zoom = 7;
        }

        // The minus one zooms out a step beyond the table value; the same offset is applied in
        // setMapStatus(Double), so the focus button lands on the same zoom.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(zoom - 1);
        mBaiduMap.setMapStatus(msu);
    }


    /**
     * 调整地图显示：大小、位置 !
     *
     * @param distance
     */
    private void setMapStatus(Double distance) {
        float zoom;
        if (distance < 650) {
            zoom = 15;
        } else if (distance >= 650 && distance < 1300) {
            zoom = 15;
        } else if (distance >= 1300 && distance < 2600) {
            zoom = 15;
        } else if (distance >= 2600 && distance < 6500) {
            zoom = 15;
        } else if (distance >= 6500 && distance < 13000) {
            zoom = 14;
        } else if (distance >= 13000 && distance < 26000) {
            zoom = 13;
        } else if (distance >= 26000 && distance < 65000) {
            zoom = 12;
        } else if (distance >= 65000 && distance < 130000) {
            zoom = 11;
        } else if (distance >= 130000 && distance < 260000) {
            zoom = 10;
        } else if (distance >= 260000 && distance <= 325000) {
            zoom = 9;
        } else if (distance >= 325000 && distance <= 650000) {
            zoom = 8;
        } else {
            zoom = 7;
        }

        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(zoom - 1);
        mBaiduMap.setMapStatus(msu);
    }


    /**
     * 计算最大经纬度和最小经纬度之间的距离 !
     */
    private double GetDistance(double lng1, double lat1, double lng2,
                               double lat2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 10000) / 10000;
        return s;
    }

    /**
     * Degrees to radians; for example 180 becomes π.
     */
    private double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 隐藏时间选择部分！
     */
    private void hideSetTime() {
        if (!hasHideSetTime) {
            mView.findViewById(R.id.trail_toshow).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.trail_toset).setVisibility(View.GONE);

            ((TextView) mView.findViewById(R.id.tv_datetime_show)).setText(startDateTime.getText().toString());
            ((TextView) mView.findViewById(R.id.tv_time_show)).setText(startTime.getText().toString() + " -- " + endTime.getText().toString());

            mView.findViewById(R.id.trail_toshow).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mView.findViewById(R.id.trail_toshow).setVisibility(View.GONE);
                    mView.findViewById(R.id.trail_toset).setVisibility(View.VISIBLE);
                    hasHideSetTime = false;
                }
            });

            // The input-method manager is fetched, but no call is made on it here.
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        hasHideSetTime = true;
    }


    /**
     * 显示当前轨迹的信息！
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The start button selects point 1 without checking formatTrail, but
            // showCurrentTrailInfo toasts and returns when there is no trail.
            case R.id.btn_start_trail:
                trailChoose.setText("1");
                showCurrentTrailInfo(1);
                break;

            case R.id.btn_last_trail:
                if (formatTrail != null && formatTrail.size() >= 1) {
                    if (Integer.parseInt(trailChoose.getText().toString().trim()) > 1) {
                        trailChoose.setText(Integer.toString(Integer.parseInt(trailChoose.getText().toString().trim()) - 1));
                    } else {
                        trailChoose.setText(Integer.toString(formatTrail.size()));
                    }
                    showCurrentTrailInfo(Integer.parseInt(trailChoose.getText().toString().trim()));
                }
                break;

            case R.id.btn_end_trail:
                if (formatTrail != null && formatTrail.size() >= 1) {
                    trailChoose.setText(Integer.toString(formatTrail.size()));
                    showCurrentTrailInfo(formatTrail.size());
                }
                break;
            case R.id.btn_next_trail:
                if (formatTrail != null && formatTrail.size() >= 1) {
                    if (Integer.parseInt(trailChoose.getText().toString().trim()) < formatTrail.size()) {
                        trailChoose.setText(Integer.toString(Integer.parseInt(trailChoose.getText().toString().trim()) + 1));
                    } else {
                        trailChoose.setText("1");
                    }
                    showCurrentTrailInfo(Integer.parseInt(trailChoose.getText().toString().trim()));
                }
                break;

            default:
                break;
        }
    }

    /**
     * 根据轨迹选择更变轨迹点信息 !
     *
     * @param i
     */
    private void setChooseTrail(int i) {
        trailChoose.setText(Integer.toString(i));
        showCurrentTrailInfo(i);
    }

    /**
     * 根据当前的轨迹选中数字显示当前轨迹内容
     *
     * @param i
     */
    private void showCurrentTrailInfo(int i) {
        if (formatTrail == null || formatTrail.size() == 0) {

            showToast("查询不到轨迹数据。");
            return;
        }

        int j = formatTrail.size() - i;
        Double lat = formatTrail.get(j).getLat();
        Double lgp = formatTrail.get(j).getLgp();
        String position;
        // Positions under 10 are zero-padded, so point 7 shows as "(07)" before its start and end
        // times.
        if (formatTrail.get(j).getPosition() < 10) {
            position = "0" + Integer.toString(formatTrail.get(j).getPosition());
        } else {
            position = Integer.toString(formatTrail.get(j).getPosition());
        }
        String time = "(" + position + ")" + formatTrail.get(j).getStart_time()
                + " -- " + formatTrail.get(j).getEnd_time();
        String precision = formatTrail.get(j).getMaxPrecision();//精度
        String type = formatTrail.get(j).getType();//定位方式
        Log.i("lbs", type);
        ArrayList<MoreTime> moreTimes = formatTrail.get(j).getMoreTimes();
        // Each merged visit adds a line with its own padded position and time span.
        if (moreTimes.size() > 0) {
            for (int k = 0; k < moreTimes.size(); k++) {
                String more_position;
                if (moreTimes.get(k).getMore_position() < 10) {
                    more_position = "0" + Integer.toString(moreTimes.get(k).getMore_position());
                } else {
                    more_position = Integer.toString(moreTimes.get(k).getMore_position());
                }
                time = time + "\n"
                        + "(" + more_position + ")"
                        + moreTimes.get(k).getMore_start_time()
                        + " -- " + moreTimes.get(k).getMore_end_time();
            }
        } else {
            mView.findViewById(R.id.txt_location_more_time).setVisibility(View.GONE);
        }
        ((TextView) mView.findViewById(R.id.txt_location_time)).setText(time);
        ((TextView) mView.findViewById(R.id.txt_precision)).setText("精度" + precision + "米");
        if (ZmStringUtil.isEmpty(type)) {
            mView.findViewById(R.id.txt_precision).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.txt_precision).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.txt_precision)).setText(type);
        }


        LatLng point = new LatLng(lat, lgp);

        ((TextView) mView.findViewById(R.id.txt_location_city)).setText("");
        ((TextView) mView.findViewById(R.id.txt_location)).setText("位置信息正在获取中...");
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
        // 地图居中显示
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
        mBaiduMap.animateMapStatus(u);

        showBigMarker(i, point);
    }


    /**
     * 显示大图标！
     *
     * @param i
     * @param point
     */
    private void showBigMarker(int i, LatLng point) {
        int num;

        if (bigMarker != null) {
            num = bigMarker.getExtraInfo().getInt("position");
            markers.get(markers.size() - num).setAlpha(1f);
            bigMarker.remove();
        }
        // Alpha 0 hides the normal marker instead of removing it, so its index in markers stays
        // aligned with formatTrail.
        markers.get(markers.size() - i).setAlpha(0f);

        BitmapDescriptor bitmap;
        if (formatTrail.get(formatTrail.size() - i).getMoreTimes().size() > 0) {
            bitmap = getBitmap(CHOOSE_MARKER_WITH_MORE, formatTrail.get(formatTrail.size() - i).getPosition(), 1);
        } else {
            bitmap = getBitmap(CHOOSE_MARKER_WITHOUT_MORE, formatTrail.get(formatTrail.size() - i).getPosition(), 1);
        }

        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        bigMarker = (Marker) mBaiduMap
                .addOverlay(option);

        Bundle bundle = new Bundle();
        bundle.putSerializable("position", i);
        bigMarker.setExtraInfo(bundle);
        // Draws the accuracy circle for the same selection and point.
        initCircle(i, point);

    }

    /**
     * 初始化圆圈
     */
    private void initCircle(int i, LatLng point) {
        if (circle != null) {
            circle.remove();
        }
        String precisionStr = formatTrail.get(formatTrail.size() - i).getMaxPrecision();//精度为米
        CircleOptions circleOptions = new CircleOptions().center(point).radius(Integer.parseInt(precisionStr))
                .stroke(new Stroke(2, 0x9900AAFF)).fillColor(0x2200AAFF);
        circle = (Circle) mBaiduMap.addOverlay(circleOptions);
    }


    @SuppressWarnings("deprecation")
    private boolean getDaySub(String beginDateStr, String endDateStr)
            throws ParseException {

        long day = 0;
        boolean b = true;

        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                "yyyy-MM-dd");
        java.util.Date beginDate = format.parse(beginDateStr);
        java.util.Date endDate = format.parse(endDateStr);

        day = (int) ((endDate.getTime() - beginDate.getTime()) / (24 * 60 * 60 * 1000)) + 1;//相差天数再加一

        if (day <= MAX_DAY_NUM) {
            b = true;
        } else {
            b = false;
        }

        return b;
    }

    /**
     * 获取bitmap
     *
     * @param markerType
     * @param Position
     * @param type
     * @return
     */
    private BitmapDescriptor getBitmap(int markerType, int Position, int type) {
        BitmapDescriptor bitmap = null;
        View view;
        TextView textView;
        if (type == 3) {//wifi
            switch (markerType) {
                case NORMAL_MARKER_WITHOUT_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_normal, null);
                    // The descriptor is built from the ll_marker subview rather than the inflated
                    // root.
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.GONE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.tv_marker)).setBackground(getResources().getDrawable(R.drawable.wifi_location));

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
                case NORMAL_MARKER_WITH_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_normal, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.INVISIBLE);
                    ((ImageView) view.findViewById(R.id.img_more_trail_right)).setImageDrawable(getResources().getDrawable(R.drawable.wifi));
                    ((TextView) view.findViewById(R.id.tv_marker)).setBackground(getResources().getDrawable(R.drawable.wifi_location));

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
                case CHOOSE_MARKER_WITHOUT_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_choose, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.GONE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.GONE);

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
                case CHOOSE_MARKER_WITH_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_choose, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.INVISIBLE);

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
            }
        } else if (type == 2) {//gps
            switch (markerType) {
                case NORMAL_MARKER_WITHOUT_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_normal, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.GONE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.tv_marker)).setBackground(getResources().getDrawable(R.drawable.gps_location));

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
                case NORMAL_MARKER_WITH_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_normal, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.INVISIBLE);
                    ((ImageView) view.findViewById(R.id.img_more_trail_right)).setImageDrawable(getResources().getDrawable(R.drawable.gps));
                    ((TextView) view.findViewById(R.id.tv_marker)).setBackground(getResources().getDrawable(R.drawable.gps_location));

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
                case CHOOSE_MARKER_WITHOUT_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_choose, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.GONE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.GONE);

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
                case CHOOSE_MARKER_WITH_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_choose, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.INVISIBLE);

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
            }

        } else {//LBS
            switch (markerType) {
                case NORMAL_MARKER_WITHOUT_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_normal, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.GONE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.GONE);

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
                case NORMAL_MARKER_WITH_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_normal, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.INVISIBLE);

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
                case CHOOSE_MARKER_WITHOUT_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_choose, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.GONE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.GONE);

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
                case CHOOSE_MARKER_WITH_MORE:
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.marker_trail_choose, null);
                    view = view.findViewById(R.id.ll_marker);
                    view.findViewById(R.id.img_more_trail_right).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_more_trail_left).setVisibility(View.INVISIBLE);

                    textView = (TextView) view.findViewById(R.id.tv_marker);
                    textView.setText(Integer.toString(Position));
                    bitmap = BitmapDescriptorFactory.fromView(view);
                    break;
            }
        }
        return bitmap;
    }


    /**
     * 显示围栏
     */
    public void showRailCircle() {
        // Rails are drawn only when the preference stored under the key "<app user id>-<watch user
        // id>" is true; it defaults to false. The rails themselves come from NewRail.getAllRails
        // for this watch.
        if (SharedPreferencesUtils.getInstance(mContext).getBoolean(UserManager.instance().getUserid() + "-" + mWatchUserid, false)) {
            //如果打开了功能开关!
            newRail = FWApplication.getApplication().getNewRail();
            ArrayList<Rail> railList = NewRail.getAllRails(mWatchUserid);
            for (int i = 0; i < railList.size(); i++) {
                initRailCircle(railList.get(i));
            }
        }

    }

    /**
     * 围栏绘制
     *
     * @param rail
     */
    private void initRailCircle(Rail rail) {

        int radius = Integer.parseInt(rail.getRadius());
        LatLng ll = new LatLng(Double.parseDouble(rail.getLat()),
                Double.parseDouble(rail.getLgp()));
        CircleOptions circleOptions = new CircleOptions().center(ll)
                .radius(radius).stroke(new Stroke(2, 0xFF13B377))
                .fillColor(0x3F13B377);
        Circle circle = (Circle) mBaiduMap.addOverlay(circleOptions);

        Bundle bundle = new Bundle();
        circle.setExtraInfo(bundle);

        circles.add(circle);
        initRailName(rail.getRailName(), ll);

    }


    /**
     * 围栏名字
     */

    private void initRailName(String name, LatLng ll) {
        TextView textView = new TextView(mContext);
        textView.setText(name);
        textView.setTextSize(18);
        textView.setTextColor(getResources().getColor(R.color.rail_radius_color));
        textView.setBackgroundResource(R.color.transparent);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(textView);
        OverlayOptions oo = new MarkerOptions().position(ll).icon(bitmap)
                .draggable(false).anchor(0.5f, 0.5f);
        Overlay railName = mBaiduMap.addOverlay(oo);
        railNames.add(railName);
    }

    @Override
    protected void onVisible() {
        clearRail();
        showRailCircle();
        super.onVisible();
    }

    /**
     * Removes only the overlays this class tracked for rails, then empties both lists so the next
     * showRailCircle starts fresh.
     */
    private void clearRail() {
        for (Circle circle : circles) {
            circle.remove();
        }

        for (Overlay railname : railNames) {
            railname.remove();
        }
        circles.clear();
        railNames.clear();
    }

    private void clearMap() {
        // Does nothing once the map or map view is gone, so it is safe to call from onDestroyView
        // before the map view is released.
        if (mBaiduMap != null && mMapView != null) {
            mBaiduMap.clear();
        }
    }
}
