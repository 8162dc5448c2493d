/*
 * Drives the watch home screen: a cover-flow strip of bound watches above a two-column grid of ten
 * function tiles, with a line showing where the selected watch is. onCreateView wires the views
 * and calls LoadData, which fetches the watch list, loads each watch's details one at a time
 * through a chain of WatchInfoLoader callbacks, and then calls showData to rebuild the screen.
 * showData asks the server for the location refresh interval, and that callback starts
 * LocationService and schedules it on an alarm. The service replies with broadcasts that
 * LocationReceiver stores in a static map keyed by watch user id. refresh turns the selected
 * watch's entry into status text or a reverse-geocode request, and the geocoder's result listener
 * writes the city and the nearest place name; static fields let the static receiver and refresh
 * share the selected id, the map, the geocoder and the label.
 */
package com.elnolin.forwatch.fragment;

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
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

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
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zbar.lib.CaptureActivity;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AppBaseFragmentActivity;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.CourseActivity;
import com.elnolin.forwatch.activity.LbsActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.activity.SoftListWatchLocalActivity;
import com.elnolin.forwatch.activity.VerificationActivity;
import com.elnolin.forwatch.activity.WatchAppManageActivity;
import com.elnolin.forwatch.activity.WatchContactsActivity;
import com.elnolin.forwatch.activity.WatchListenActivity;
import com.elnolin.forwatch.activity.WatchSettingsActivity;
import com.elnolin.forwatch.data.LBSRefreshTime;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.LBSProxy;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.soft.ActionCallbackListener;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.FriendVerification;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.PhoneUtil;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.ToastUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.RoundImageView;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives socket packages through onReceive as a SocketMessageReceiverListener, and owns the
 * views, adapters and loaders for one watch home screen.
 */
public class WatchFragment2 extends BaseFragment implements
        SocketMessageReceiverListener {

    /**
     * The host activity, set in onCreateView; receiver registration, the service start and the
     * alarm all go through it.
     */
    private Context mContext;
    private LinearLayout mContentView = null;
    private MyGridView gridView;
    /**
     * Registered in initLocationReceiver and unregistered in onDestroyView; the null check there
     * covers a view destroyed before registration.
     */
    private LocationReceiver receiver;
    private IntentFilter reveiverFilter;
    private LinearLayout svAppList;
    private LinearLayout llBindWatch;
    private LinearLayout llWatch;
    /**
     * Static so the static refresh() and LocationReceiver can write the location line; it points
     * at the label of the most recently created view.
     */
    private static TextView tvLBSInfo;
    /**
     * User id of the watch selected in the cover flow, as a string; every tile action, both badges
     * and refresh() read it. It is static so the static receiver can compare incoming positions
     * against it. It stays null until a list with at least one watch has been seen, and
     * sendNetRequest and startLocationService do nothing while it is null.
     */
    private static String mWatchUserid;
    private WatchManager mWatchManager;
    /**
     * Id carried by the last location broadcast, read back to decide whether the label needs
     * refreshing.
     */
    private static String locationWatchUserid;
    /**
     * Last known position per watch user id. A null value means no answer yet and shows the
     * querying text, LatLng(0,0) marks a failed fix and shows the failure text, and anything else
     * is reverse geocoded. Because it is static, it is created once and shared by every instance.
     */
    private static HashMap<String, LatLng> watchLocationList;
    private MyAdapter mAdapter;
    private MyHeadAdapter mHeadAdapter;
    /**
     * Reset on every reverse-geocode result, then filled with city and place joined by a middle
     * dot, or with a fallback message.
     */
    private String locationStr = "";
    private ArrayList<WatchInfo> watchList;
    /**
     * Set by sendNetRequest when the selected watch has no local friend record and a friend list
     * request was sent. The chat and contacts tiles will not open while it is true, and a code
     * 2014 reply with result 1 clears it.
     */
    private boolean mNeedUpdateFriends = false;
    private SwipeRefreshLayout pullToRefreshView;
    private FancyCoverFlow fancyCoverFlow;
    /**
     * Tile actions in grid order; entry i must be the same tile as position i in MyAdapter,
     * because grid clicks are dispatched by position.
     */
    private List<DataHolder> dataHolderList = new ArrayList<DataHolder>();
    /**
     * Queue of pending per-watch detail loads; its head is the load in flight, and each loader
     * removes itself when done and starts the next.
     */
    private ArrayList<WatchInfoLoader> mWatchInfoLoaderList;
    /**
     * Watch count recorded in initData and again each time the fragment becomes invisible;
     * onVisible compares against it to decide whether to reload, and showData uses it to decide
     * whether to re-request the friend list.
     */
    private int oldCount = 0;
    /**
     * Tile icons in grid order; MyAdapter.getCount returns this length, so font_icons and
     * backgrounds need at least as many entries.
     */
    public int[] icons = {R.drawable.ic_watch_location,
            R.drawable.ic_watch_talk, R.drawable.ic_watch_phone,
            R.drawable.ic_watch_listen, R.drawable.ic_watch_contacts,
            R.drawable.ic_watch_notify, R.drawable.ic_watch_course,
            R.drawable.ic_watch_local_app, R.drawable.ic_watch_forbidden_app,
            R.drawable.ic_watch_add_app};

    public int[] font_icons = {R.drawable.font_location, R.drawable.font_talk,
            R.drawable.font_phone, R.drawable.font_listen,
            R.drawable.font_contracts, R.drawable.font_notify,
            R.drawable.font_course, R.drawable.font_app_list,
            R.drawable.font_app_forbidden, R.drawable.font_app_add};
    public int[] colors = {R.color.watch_location, R.color.watch_talk,
            R.color.watch_listen, R.color.watch_phone,
            R.color.watch_contacts, R.color.watch_notify, R.color.watch_course,
            R.color.watch_app_list, R.color.watch_app_forbidden,
            R.color.watch_app_add};
    public int[] backgrounds = {R.drawable.watch_index_item_selector_1,
            R.drawable.watch_index_item_selector_2,
            R.drawable.watch_index_item_selector_3,
            R.drawable.watch_index_item_selector_4,
            R.drawable.watch_index_item_selector_5,
            R.drawable.watch_index_item_selector_6,
            R.drawable.watch_index_item_selector_7,
            R.drawable.watch_index_item_selector_8,
            R.drawable.watch_index_item_selector_9,
            R.drawable.watch_index_item_selector_10};
    /**
     * Labels given to each DataHolder, indexed the same way as icons.
     */
    private String[] appNames = {"定位", "对讲", "一键拨号", "一键监听", "通讯录",
            "通知", "课程表", "应用列表", "应用权限", "添加应用"};
    /**
     * Shared reverse geocoder used by the static refresh(); each onCreateView replaces it with a
     * fresh instance, and initListener attaches the result listener.
     */
    static GeoCoder geocoder;
    private GeoCoder mGeocoder; // the one this fragment created, destroyed with its view

    /**
     * The position last sent to reverseGeoCode; the result listener reads it back to pick the
     * nearest POI and to decide whether to show the failure text.
     */
    static LatLng latlng;
    /**
     * True until setWatchSelection has restored the saved selection once.
     */
    private boolean create = true;
    /**
     * Watch ids that received a friend verification over the socket while this screen existed; a
     * true entry forces the notify tile badge on for that watch.
     */
    private HashMap<String, Boolean> badgeVisibleList;
    private ImageButton btnBindWatch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here. The map SDK is initialised before the GeoCoder is created, and initData
     * reads the cached watch list before initView builds adapters over it. initListener needs both
     * the grid and the geocoder, and the location map is filled before the receiver that writes to
     * it is registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        SDKInitializer.initialize(mContext);
        // Inflated without a parent, so inflate does not apply the root's layout_ attributes from
        // XML.
        mContentView = (LinearLayout) inflater.inflate(
                R.layout.activity_watch_index, null);
        llBindWatch = (LinearLayout) mContentView
                .findViewById(R.id.ll_bind_watch);
        llWatch = (LinearLayout) mContentView.findViewById(R.id.ll_watchlist);
        pullToRefreshView = (SwipeRefreshLayout) mContentView
                .findViewById(R.id.swipe_refresh_layout);
        geocoder = GeoCoder.newInstance();
        // Kept per instance so onDestroyView destroys this fragment's own geocoder, even if
        // another instance has since replaced the static one.
        mGeocoder = geocoder;
        badgeVisibleList = new HashMap<String, Boolean>();
        initData();
        initView();
        initListener();
        LoadData();
        initWatchLocationList();
        initLocationReceiver();
        return mContentView;
    }

    /**
     * Seeds an entry for each known watch with null, meaning no answer yet, so refresh shows the
     * querying text rather than the failure text. An existing map keeps entries for other ids, but
     * positions of the known watches are reset to null.
     */
    private void initWatchLocationList() {
        if (watchLocationList == null) {
            watchLocationList = new HashMap<>();
        }
        for (int i = 0; i < watchList.size(); i++) {
            watchLocationList.put(watchList.get(i).getUserid(), null);
        }
    }

    /**
     * Maps the selected watch's stored position to the location line. With no entry or a null
     * value, the label shows the querying text, and LatLng(0,0), which LocationReceiver stores on
     * failure, gives the failure text. A real fix such as (31.2, 121.5) is kept in the static
     * latlng and sent to the geocoder, and the label is set later by the reverse-geocode listener.
     */
    private static void refresh() {
        latlng = watchLocationList.get(mWatchUserid);
        if (latlng == null) {
            tvLBSInfo.setText("查询中...");
        } else if (latlng.longitude == 0 && latlng.latitude == 0) {
            tvLBSInfo.setText("定位失败");
        } else {
            geocoder.reverseGeoCode(new ReverseGeoCodeOption().location(latlng));
        }

    }

    /**
     * Starts LocationService at once for all bound watches, then asks AlarmManager to restart it
     * roughly every time milliseconds using RTC_WAKEUP, which wakes the device. Because the
     * PendingIntent uses request code 0 and FLAG_UPDATE_CURRENT, a later call updates the same
     * PendingIntent with the new watch list. Setting the alarm again for it replaces the earlier
     * alarm instead of adding a second one.
     */
    private void startLocationService(int time) {
        // Skipped until a watch has been selected, so no service starts for an account without
        // watches.
        if (mWatchUserid != null) {
            ArrayList<String> watchUserids = new ArrayList<>();
            for (int i = 0; i < watchList.size(); i++) {
                watchUserids.add(watchList.get(i).getUserid());
            }

            Intent intent = new Intent(mContext, LocationService.class);
            intent.putStringArrayListExtra("watchUserids", watchUserids);
            intent.putExtra("mode", LocationService.LOCATION_MODE);
            // The action is part of the intent's identity, so it must stay the same between calls
            // for the PendingIntent to be matched and updated.
            intent.setAction("com.coder80.timer.service.UploadPOIService.action");
            PendingIntent alarmSender = PendingIntent.getService(mContext, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) mContext
                    .getSystemService(Context.ALARM_SERVICE);

            mContext.startService(intent);
            // Example: with time 300000, the service runs now and then about every five minutes,
            // starting about five minutes from now; inexact timing lets the system batch the
            // wakeups.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System
                            .currentTimeMillis()
                            + time, time, alarmSender);
        }
    }

    /**
     * Shows the cached watch list right away. With watches, the first one becomes selected and
     * oldCount records the count. With none, the bind prompt and loading indicator stay visible
     * until LoadData's result reaches showData.
     */
    private void initData() {
        mWatchManager = WatchManager.instance();
        watchList = mWatchManager.getAllWatch();
        if (watchList.size() > 0) {
            llBindWatch.setVisibility(View.GONE);
            llWatch.setVisibility(View.VISIBLE);
            mWatchUserid = watchList.get(0).getUserid();
            oldCount = watchList.size();
        } else {
            llBindWatch.setVisibility(View.VISIBLE);
            llWatch.setVisibility(View.GONE);
            showLoading();
        }
    }

    private void showLoading() {
        mContentView.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mContentView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }

    /**
     * Builds the tile grid in code and adds it to the app list container. The grid's wrap_content
     * height makes MyGridView measure every row.
     */
    private void initView() {
        initTitleBar();
        initPullToRefresh();
        fancyCoverFlow = (FancyCoverFlow) mContentView
                .findViewById(R.id.fancyCoverFlow);
        tvLBSInfo = (TextView) mContentView.findViewById(R.id.tv_lbs_info);
        svAppList = (LinearLayout) mContentView.findViewById(R.id.sv_app_list);
        // Initial text until the first position for the selected watch arrives.
        tvLBSInfo.setText("查询中...");
        initDataList();
        gridView = new MyGridView(mContext);
        gridView.setNumColumns(2);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mAdapter = new MyAdapter(mContext);
        gridView.setAdapter(mAdapter);
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        svAppList.addView(gridView);
        mHeadAdapter = new MyHeadAdapter();
        mHeadAdapter.setContext(mContext);
        // Negative spacing makes neighbouring head images overlap by 24dp.
        fancyCoverFlow.setSpacing(-(int) AbViewUtil.dip2px(mContext, 24));
        fancyCoverFlow.setAdapter(mHeadAdapter);
        fancyCoverFlow.setActionDistance((int) AbViewUtil.dip2px(mContext, 200));
        // FOCUS_BLOCK_DESCENDANTS stops the child views, including the name labels that request
        // focus, from taking focus from the cover flow itself.
        fancyCoverFlow.setDescendantFocusability(FancyCoverFlow.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * The right-hand button opens the QR scanner used to bind a watch; LoadData and onStart toggle
     * its visibility depending on whether any watch is bound.
     */
    private void initTitleBar() {
        TitleBar mTitleBar = new TitleBar(this.getActivity(),
                (RelativeLayout) mContentView.findViewById(R.id.ll_title_root));
        mTitleBar.setMidTitleText("手表");
        btnBindWatch = new ImageButton(mContext);
        btnBindWatch.setBackground(mContext.getResources().getDrawable(
                R.drawable.btn_common));
        btnBindWatch.setImageResource(R.drawable.ic_watch_mbind);
        btnBindWatch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // More than four means five are already bound, which the message states as the
                // limit.
                if (watchList.size() > 4) {
                    showToast("已达到绑定人数上限5人！");
                } else {
                    startWatchBindActivity();
                }
            }
        });
        btnBindWatch.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mTitleBar.addRightView(btnBindWatch);
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
    }

    /**
     * Pulling down reruns the whole LoadData sequence; showData stops the spinner when that
     * sequence finishes.
     */
    private void initPullToRefresh() {
        pullToRefreshView.setColorSchemeResources(R.color.titlebg);
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LoadData();
            }
        });
    }

    private void initListener() {
        llBindWatch.findViewById(R.id.btn_bind_watch).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWatchBindActivity();
                    }
                });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                DataHolder holder = dataHolderList.get(position);
                holder.onAction();
            }
        });
        // Attached to the geocoder created in this onCreateView, so results of reverseGeoCode
        // calls from refresh() arrive here.
        geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            // 反地理编码查询结果回调函数
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                locationStr = "";
                if (result == null
                        || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    locationStr = "抱歉，未能找到结果";
                } else {
                    String locationCity = result.getAddressDetail().city;
                    locationCity = locationCity.substring(0,
                            locationCity.length());
                    // The text is built only when at least one POI came back, as city and nearest
                    // POI name; otherwise locationStr stays empty and takes the fallback below.
                    if (result.getPoiList() != null
                            && result.getPoiList().size() > 0) {

                        String locationDetail = getClosestPoi(latlng,
                                result.getPoiList()).name;

                        locationStr = locationCity + "·" + locationDetail;
                    }
                }
                if (TextUtils.isEmpty(locationStr)) {
                    locationStr = "查询不到该地地址信息";
                }
                // Re-reads the static latlng when the answer arrives; if it is null or its
                // longitude is exactly 0, the failure text is shown instead of the address.
                if (latlng == null || latlng.longitude == 0) {
                    tvLBSInfo.setText("定位失败");
                } else {
                    tvLBSInfo.setText(locationStr);
                }

            }

            // 地理编码查询结果回调函数
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

            }
        });

        // Selecting a watch makes it current. Its id goes into the static field and into
        // MainActivity, so the host must be a MainActivity. Friend data is then requested, the
        // location line is reset and refreshed from the cached map, and the grid redraws its
        // badges for the new watch.
        fancyCoverFlow
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        mWatchUserid = watchList.get(position).getUserid();
                        ((MainActivity) getActivity()).position = position;
                        ((MainActivity) getActivity()).mWatchUserid = mWatchUserid;
                        sendNetRequest();
                        tvLBSInfo.setText("查询中...");
                        refresh();
                        fancyCoverFlow.setSelectedPosition(position);
                        mAdapter.notifyDataSetChanged();
                        // Head images are redrawn only when the newly selected watch has no head
                        // URL.
                        if (watchList.get(position) == null
                                || ZmStringUtil.isEmpty(watchList.get(position)
                                .getHeadUrl())) {
                            mHeadAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // Only a click on the head that is already selected opens that watch's settings; this
        // listener ignores clicks on other items.
        fancyCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == fancyCoverFlow.getSelectedItemPosition()) {
                    startWatchSettingsActivity();
                }
            }
        });

    }

    /**
     * Picks the POI with the smallest squared difference in degrees of latitude and longitude from
     * location; no square root is needed because only the ordering matters. Example: for location
     * (30.000, 120.000), a first POI at (30.010, 120.000) scores 0.0001 and a second at (30.000,
     * 120.005) scores 0.000025, so the second wins. Ties keep the earlier entry because the test
     * is strict, and null entries after the first are skipped.
     */
    private PoiInfo getClosestPoi(LatLng location, List<PoiInfo> poiList) {
        PoiInfo info;
        // The first entry seeds the search. If it, its location or the target is missing, a
        // placeholder PoiInfo holding only the not-found message is returned and the rest of the
        // list is not scanned.
        if (poiList.get(0) != null && poiList.get(0).location != null
                && location != null) {
            Double distanceLat = poiList.get(0).location.latitude
                    - location.latitude;
            Double distanceLgp = poiList.get(0).location.longitude
                    - location.longitude;
            Double lastDistance = distanceLat * distanceLat + distanceLgp
                    * distanceLgp;
            info = poiList.get(0);
            for (int i = 1; i < poiList.size(); i++) {
                if (poiList.get(i) != null && poiList.get(i).location != null) {
                    distanceLat = poiList.get(i).location.latitude
                            - location.latitude;
                    distanceLgp = poiList.get(i).location.longitude
                            - location.longitude;
                    Double distance = distanceLat * distanceLat + distanceLgp
                            * distanceLgp;
                    if (distance < lastDistance) {
                        lastDistance = distance;
                        info = poiList.get(i);
                    }
                }
            }
        } else {
            info = new PoiInfo();
            info.name = "查询不到该地地址信息";
        }
        return info;
    }

    /**
     * Requests the selected watch's friend list and checks whether the local chat database has a
     * friend record for the watch. If it has none, the app user's own friend list is requested
     * with the locally stored address version, and mNeedUpdateFriends stays set until the reply
     * reaches onReceive. The watch id is parsed as an int, so it must be numeric.
     */
    private void sendNetRequest() {
        if (mWatchUserid != null) {
            WatchFriendManger.getInstance().getWatchFriends(
                    Integer.parseInt(mWatchUserid));
            ChatFriend fd = ChatDbOperationManager.getInstance()
                    .getPhoneFriend(Integer.parseInt(mWatchUserid));
            if (fd == null) {
                int appuserId = UserManager.instance().getIntUserid();
                int version = ChatDbOperationManager.getInstance()
                        .getUserAddressVersion(appuserId);
                SendPackageManager.sendGetAppFriendListReqPackage(appuserId,
                        version);
                mNeedUpdateFriends = true;
            } else {
                mNeedUpdateFriends = false;
            }

        }
    }

    /**
     * Fetches the watch list from WatchManager. A non-empty result starts the per-watch detail
     * chain, which ends in showData(true) and so starts location updates. An empty result or a
     * failure calls showData(false) directly. The app friend list request at the end is sent on
     * every call, whatever the list outcome.
     */
    private void LoadData() {
        mWatchManager.loadWatchList(new ActionCallbackListener<List<WatchInfo>>() {

            @Override
            public void onSuccess(List<WatchInfo> data) {
                if (data.size() > 0) {
                    loadWatchInfo(data);
                    btnBindWatch.setVisibility(View.VISIBLE);
                } else {
                    showToast("没有绑定手表，请添加手表！");
                    btnBindWatch.setVisibility(View.GONE);
                    showData(false);
                }
            }

            @Override
            public void onFailure(String errorEvent, String message) {
                if (!TextUtils.isEmpty(message)) {
                    showToast(message);
                }
                showData(false);
            }
        });
        int appUserId = UserManager.instance().getIntUserid();
        SendPackageManager.sendGetAppFriendListReqPackage(appUserId,
                ChatDbOperationManager.getInstance().getUserAddressVersion(
                        appUserId));
    }

    /**
     * Queues one loader per watch and starts only the loader that brings the queue length to one,
     * that is, the first when the queue was empty. Example with three watches and an empty queue:
     * A starts while B and C wait, then A's callback removes A and starts B, and so on until the
     * queue empties and showData(true) runs. If an earlier chain is still running, the new loaders
     * are appended and that chain picks them up.
     */
    private void loadWatchInfo(List<WatchInfo> data) {
        if (mWatchInfoLoaderList == null) {
            mWatchInfoLoaderList = new ArrayList<WatchInfoLoader>();
        }
        for (int i = 0; i < data.size(); i++) {
            WatchInfoLoader loader = new WatchInfoLoader(data.get(i)
                    .getUserid());
            mWatchInfoLoaderList.add(loader);
            if (mWatchInfoLoaderList.size() == 1) {
                loader.download();
            }
        }
        // Holds only when data is empty, which LoadData does not pass here.
        if (mWatchInfoLoaderList.size() < 1) {
            showData(true);
        }

    }

    /**
     * Rebuilds the screen from WatchManager's current list after a load. It applies mark names,
     * bounds the cover flow, selects the first watch, prepares each watch's friend cache,
     * refreshes both adapters, ends the pull-to-refresh spinner and saves the list. Any earlier
     * selection is replaced by the first watch. With getLocation true, the location refresh
     * interval is requested, and that listener's onEnd starts LocationService.
     */
    private void showData(boolean getLocation) {
        hideLoading();
        watchList = mWatchManager.getAllWatch();
        updateWatchMarkName(watchList);
        // With an empty list this sets the maximum position to -1.
        fancyCoverFlow.setMaxPosition(watchList.size() - 1);
        if (watchList.size() > 0) {
            llBindWatch.setVisibility(View.GONE);
            llWatch.setVisibility(View.VISIBLE);
            mWatchUserid = watchList.get(0).getUserid();
        } else {
            llBindWatch.setVisibility(View.VISIBLE);
            llWatch.setVisibility(View.GONE);
        }
        // Each user id goes through Integer.parseInt, so a non-numeric id throws here.
        for (WatchInfo info : watchList) {
            ChatDbOperationManager.getInstance().initWatchFriends(
                    Integer.parseInt(info.getUserid()));
        }
        // A count change since oldCount, for example one watch before and two now, re-requests the
        // app friend list so data for the new watch arrives.
        if (oldCount != watchList.size()) {
            int appUserId = UserManager.instance().getIntUserid();
            SendPackageManager.sendGetAppFriendListReqPackage(appUserId,
                    ChatDbOperationManager.getInstance()
                            .getUserAddressVersion(appUserId));
        }
        mHeadAdapter.notifyDataSetChanged();
        mAdapter.notifyDataSetChanged();
        if (watchList.size() > 0) {
            // Returns the cover flow to the first watch, matching the mWatchUserid set above.
            fancyCoverFlow.setSelection(0);
        }
        pullToRefreshView.setRefreshing(false);
        WatchManager.instance().save();
        if (getLocation) {
            LBSProxy.getRefreshTime(new RefreshTimeHttpListener());
        }

    }

    /**
     * On the first call only, restores the watch index saved under selectedWatch when it is within
     * the current list; every call re-enables touch on the cover flow. Example: a saved index of 2
     * is applied when there are three watches, but ignored when there are two, and the cover flow
     * keeps its current selection.
     */
    private void setWatchSelection() {
        if (create) {
            if (SharedPreferencesUtils.getInstance(mContext).getInt(
                    "selectedWatch", 0) <= watchList.size() - 1) {
                fancyCoverFlow.setSelection(SharedPreferencesUtils
                        .getInstance(mContext).getInt("selectedWatch", 0));
            }
            create = false;
        }
        fancyCoverFlow.enableTouch();
    }

    /**
     * Copies each non-empty mark name from the chat database's watch friends onto the WatchInfo
     * with the same user id. The list is saved even when nothing changed, and every friend is
     * matched against every watch.
     */
    private void updateWatchMarkName(List<WatchInfo> list) {
        List<ChatFriend> mChatWacthFriends = ChatDbOperationManager
                .getInstance().mChatWacthFriends;
        if (mChatWacthFriends != null && list != null) {
            // the address book is merged on another thread under this lock (SocketMessageReceiver)
            synchronized (SocketReceiverManager.getInstance()) {
                for (ChatFriend f : mChatWacthFriends) {
                    if (!TextUtils.isEmpty(f.getMarkName())) {
                        for (WatchInfo info : list) {
                            if (info.getUserId() == f.getUserId()) {
                                info.setMarkName(f.getMarkName());
                            }
                        }
                    }
                }
            }
        }
        WatchManager.instance().save();
    }

    /**
     * Registered with LocationService's permission, so the system delivers only broadcasts whose
     * sender holds that permission. It has to come after watchLocationList exists, because the
     * receiver locks and writes that map.
     */
    private void initLocationReceiver() {
        receiver = new LocationReceiver();
        reveiverFilter = new IntentFilter();
        reveiverFilter.addAction("com.elnolin.forwatch.ACTION_LOCATION");
        mContext.registerReceiver(receiver, reveiverFilter, LocationService.PERMISSION_LOCATION, null);
    }

    /**
     * Static, so it holds no reference to the fragment; it writes only to the static map and calls
     * the static refresh. A success broadcast stores the reported latitude and longitude, and a
     * failure stores LatLng(0,0) as the failure marker. The label refreshes only when the update
     * is for the selected watch; updates for other watches wait in the map until that watch is
     * selected.
     */
    public static class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            locationWatchUserid = bundle.getString("watchUseridFromService");
            if (!bundle.getBoolean("isFail")) {
                LatLng latlng = new LatLng(bundle.getDouble("latOfChild"),
                        bundle.getDouble("lgpOfChild"));
                // Locks the shared map while writing the new position.
                synchronized (watchLocationList) {
                    watchLocationList.put(locationWatchUserid, latlng);
                }
            } else {
                bundle.getString("msg");
                synchronized (watchLocationList) {
                    watchLocationList.put(locationWatchUserid,
                            new LatLng(0, 0));
                }
            }
            if (locationWatchUserid.equals(mWatchUserid)) {
                refresh();
            }
        }
    }

    /**
     * Builds the ten tile actions in grid order. icons[index] and appNames[index] have to line up
     * with the position-based dispatch in initListener and with badge positions 5 and 7 in
     * MyAdapter. The chat and contacts tiles call sendNetRequest first and open only when friend
     * data is already present; otherwise they show a wait message, and the user must tap again
     * after the 2014 reply arrives.
     */
    private void initDataList() {
        dataHolderList.clear();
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
                        // sendNetRequest sets mNeedUpdateFriends before it returns, so the check
                        // right after it sees the fresh value.
                        sendNetRequest();
                        if (mNeedUpdateFriends) {
                            showToast("等待更新好友列表");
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
                        startCallWatch();
                    }
                });
        dataHolderList.add(dataHolder2);
        index++;
        DataHolder dataHolder3 = new DataHolder(icons[index], appNames[index],
                new OnActionListener() {
                    @Override
                    public void onAction() {
                        startWatchListenActivity();
                    }
                });
        dataHolderList.add(dataHolder3);
        index++;
        DataHolder dataHolder4 = new DataHolder(icons[index], appNames[index],
                new OnActionListener() {
                    @Override
                    public void onAction() {
                        sendNetRequest();
                        if (mNeedUpdateFriends) {
                            showToast("等待更新好友列表");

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
                        startWatchMessagesActivity();
                    }
                });
        dataHolderList.add(dataHolder5);
        index++;
        DataHolder dataHolder6 = new DataHolder(icons[index], appNames[index],
                new OnActionListener() {

                    @Override
                    public void onAction() {
                        startCourseActivity();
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
                        startWatchAppManageActivity();
                    }
                });
        dataHolderList.add(dataHolder8);
        index++;
        DataHolder dataHolder9 = new DataHolder(icons[index], appNames[index],
                new OnActionListener() {
                    @Override
                    public void onAction() {
                        addWatchApp();
                    }
                });
        dataHolderList.add(dataHolder9);
    }

    /**
     * Opens the QR scanner used to bind a new watch.
     */
    private void startWatchBindActivity() {
        Intent intent = new Intent(mContext, CaptureActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * The notify tile opens the verification screen for the selected watch; parseInt requires a
     * numeric id.
     */
    private void startWatchMessagesActivity() {
        Intent intent = new Intent(mContext, VerificationActivity.class);
        intent.putExtra("user_id", Integer.parseInt(mWatchUserid));
        startActivity(intent);
    }

    private void startLbsActivity() {
        Intent intent = new Intent(mContext, LbsActivity.class);
        intent.putExtra("watch_userid", mWatchUserid);
        startActivity(intent);
    }

    private void startChatActivity() {
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("user_id", Integer.valueOf(mWatchUserid));
        startActivity(intent);
    }

    /**
     * Dials the selected watch's stored mobile number directly with ACTION_CALL, which needs the
     * CALL_PHONE permission. A watch that WatchManager does not know returns silently, and an
     * empty or invalid number shows a message instead of calling.
     */
    private void startCallWatch() {
        WatchInfo watch = WatchManager.instance().getWatch(mWatchUserid);
        if (watch == null) {
            return;
        }
        String number = watch.getWatchMobile();
        if (TextUtils.isEmpty(number)) {
            showToast("手表电话号码为空！");
        } else {
            if (!PhoneUtil.isValidPhoneNumber(number)) {
                showToast("设置有效的手表电话号码！");
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + number));
                startActivity(intent);
            }
        }
    }

    private void startCourseActivity() {
        Intent intent = new Intent(mContext, CourseActivity.class);
        intent.putExtra("watch_userid", mWatchUserid);
        startActivity(intent);
    }

    private void startWatchContactsActivity() {
        Intent intent = new Intent(mContext, WatchContactsActivity.class);
        intent.putExtra("watch_userid", mWatchUserid);
        startActivity(intent);
    }

    private void startWatchSettingsActivity() {
        Intent intent = new Intent(mContext, WatchSettingsActivity.class);
        intent.putExtra("watch_userid", mWatchUserid);
        startActivity(intent);
    }

    private void startWatchAppManageActivity() {
        Intent intent = new Intent(mContext, WatchAppManageActivity.class);
        intent.putExtra("watch_userid", mWatchUserid);
        startActivity(intent);
    }

    private void startAppListActivity() {
        Intent intent = new Intent(mContext,
                SoftListWatchLocalActivity.class);
        intent.putExtra("watch_userid", mWatchUserid);
        intent.putExtra("column_id", "local");
        intent.putExtra("column_name", "应用列表");
        startActivity(intent);
    }

    /**
     * Passes both the watch's number and its id, and starts nothing if WatchManager has no such
     * watch.
     */
    private void startWatchListenActivity() {
        Intent intent = new Intent(mContext, WatchListenActivity.class);
        WatchInfo watch = WatchManager.instance().getWatch(mWatchUserid);
        if (watch == null) {
            return;
        }
        String number = watch.getWatchMobile();
        intent.putExtra("watch_number", number);
        intent.putExtra("watchUserid", mWatchUserid);
        startActivity(intent);
    }

    /**
     * Switches the host to the software tab by clicking its tab view, and only when the host
     * MainActivity has a softFragment.
     */
    private void addWatchApp() {
        if (getActivity() != null) {
            if (((MainActivity) getActivity()).softFragment != null) {
                ((MainActivity) getActivity())
                        .findViewById(R.id.main_tab_soft).performClick();
            }
        }
    }

    /**
     * Redraws the tiles so the badges are recomputed from WatchManager and the chat database at
     * draw time.
     */
    public void updateBadge() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the title bind button when the cached list is empty, matching what LoadData does after
     * a load.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (watchList.size() > 0) {
            btnBindWatch.setVisibility(View.VISIBLE);
        } else {
            btnBindWatch.setVisibility(View.GONE);
        }
    }

    /**
     * Compares WatchManager's current watch count with oldCount saved in onInvisible. A change,
     * such as a watch bound in the scanner screen, rebuilds the screen from the cache and reloads
     * from the server; otherwise only the head images and names are redrawn. Nothing happens
     * before initView has created the head adapter.
     */
    @Override
    protected void onVisible() {
        if (mHeadAdapter != null) {
            int newCount = 0;
            List<WatchInfo> list = mWatchManager.getAllWatch();
            if (list != null && list != null) {
                newCount = list.size();
            }
            if (newCount != oldCount) {
                showData(false);
                LoadData();
            } else {
                mHeadAdapter.notifyDataSetChanged();
            }
        }
        super.onVisible();
    }

    @Override
    protected void onInvisible() {
        // Records the count so onVisible can tell whether watches were added or removed while the
        // screen was hidden.
        oldCount = watchList.size();
        super.onInvisible();
    }

    /**
     * Packages with codes 2048 and 2017 are cast to the app-side and watch-side friend
     * confirmation requests. If any verification in them is for the selected watch, that watch's
     * badge flag is set and the grid redrawn, stopping at the first match. A 2014 package is cast
     * to GetFriendsRecv; only while a friend update is pending, a result of 1 clears the pending
     * flag, and the host's progress dialog is hidden whatever the result.
     */
    @Override
    public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
        if (pkg.mTradeCode == 2048) {
            WatchChatNetBaseStruct.AppAddFriendConfirmReq confirm = (WatchChatNetBaseStruct.AppAddFriendConfirmReq) pkg;
            for (FriendVerification ver : confirm.vers) {
                if (ver.getUserId() == Integer.valueOf(mWatchUserid)) {
                    badgeVisibleList.put(mWatchUserid, true);
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        } else if (pkg.mTradeCode == 2017) {
            WatchChatNetBaseStruct.WatchAddFriendConfirmReq confirm = (WatchChatNetBaseStruct.WatchAddFriendConfirmReq) pkg;
            for (FriendVerification ver : confirm.vers) {
                if (ver.getUserId() == Integer.valueOf(mWatchUserid)) {
                    badgeVisibleList.put(mWatchUserid, true);
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        } else if (pkg.mTradeCode == 2014) {
            WatchChatNetBaseStruct.GetFriendsRecv getFriendlist = (WatchChatNetBaseStruct.GetFriendsRecv) pkg;
            if (mNeedUpdateFriends) {
                if (getFriendlist.result == 1) {
                    mNeedUpdateFriends = false;
                }
                if (getActivity() != null) {
                    ((AppBaseFragmentActivity) getActivity())
                            .hideProgressDialog();
                }
            }
        }
    }

    /**
     * Undoes the receiver registration and geocoder creation done in onCreateView.
     */
    @Override
    public void onDestroyView() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        if (mGeocoder != null) {
            mGeocoder.destroy();
        }
        super.onDestroyView();
    }

    /**
     * One link of the serial detail-loading chain. Success and failure both advance it, so a watch
     * whose details fail to load does not stop the others.
     */
    private class WatchInfoLoader implements
            ActionCallbackListener<WatchInfo> {
        private String userid;

        public WatchInfoLoader(String userid) {
            this.userid = userid;
        }

        public void download() {
            mWatchManager.loadWatchInfo(userid, this);
        }

        @Override
        public void onSuccess(WatchInfo data) {
            loadNextWatchInfo();
        }

        @Override
        public void onFailure(String errorEvent, String message) {
            loadNextWatchInfo();
        }

        /**
         * If remove(this) finds this loader and others remain, the new head is started. If this
         * loader was no longer queued or the queue is now empty, showData(true) runs.
         */
        public void loadNextWatchInfo() {
            if (mWatchInfoLoaderList != null
                    && mWatchInfoLoaderList.remove(this)
                    && mWatchInfoLoaderList.size() > 0) {
                WatchInfoLoader loader = mWatchInfoLoaderList.get(0);
                loader.download();
            } else {
                showData(true);
            }
        }
    }

    /**
     * Cover-flow items mirror watchList by position, giving one round head image and one name
     * label per watch.
     */
    private class MyHeadAdapter extends FancyCoverFlowAdapter {
        @Override
        public int getCount() {
            return watchList.size();
        }

        @Override
        public Object getItem(int position) {
            return watchList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getCoverFlowItem(int position, View reusableView,
                                     ViewGroup parent) {
            // Reuses the recycled view when one is given. For a watch without a head URL, the view
            // keeps whatever it last showed, or a new RoundImageView's defaults.
            RoundImageView imageView = (RoundImageView) reusableView;
            if (imageView == null) {
                imageView = new RoundImageView(mContext);
            }
            WatchInfo watchInfo = watchList.get(position);
            if (watchInfo != null
                    && !ZmStringUtil.isEmpty(watchInfo.getHeadUrl())) {
                imageView.setLayoutParams(new Gallery.LayoutParams((int) AbViewUtil
                        .dip2px(mContext, 70), (int) AbViewUtil.dip2px(mContext,
                        70)));
                imageView.setBackground(null);
                // Shows the default head until ImageLoader replaces it, so a recycled view does
                // not keep another watch's photo while the new one loads.
                imageView.setImageResource(R.drawable.default_head);
                ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(),
                        imageView, ImageOptions.getHeadOptionsOfWatchFragment());
            }
            imageView.setFocusable(false);
            imageView.setFocusableInTouchMode(false);
            return imageView;
        }

        @Override
        public View getNameTextView(int position, View textView,
                                    ViewGroup parent) {
            TextView name = (TextView) textView;
            if (name == null) {
                name = new TextView(mContext);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            name.setLayoutParams(layoutParams);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(getResources().getColor(R.color.white));
            name.setTextSize(18);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setHorizontalFadingEdgeEnabled(false);
            name.setFocusable(true);
            name.setFocusableInTouchMode(true);
            name.requestFocus();
            WatchInfo watchInfo = watchList.get(position);
            String watchUserid = watchInfo.getUserid();
            // A mark name from the chat friend record takes priority over the watch's own display
            // name.
            ChatFriend friend = ChatDbOperationManager.getInstance()
                    .getPhoneFriend(Integer.valueOf(watchUserid));
            if (friend != null && !ZmStringUtil.isEmpty(friend.getMarkName())) {
                name.setText(friend.getMarkName());
            } else if (watchInfo != null) {
                name.setText(watchInfo.getShowName());
            }
            return name;
        }
    }

    /**
     * Ten tiles drawn from the parallel arrays by position. The selected watch's id drives the two
     * badges, so the grid is redrawn whenever the selection or the badge data changes.
     */
    private class MyAdapter extends BaseAdapter {
        private Context context;

        public MyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return icons.length;
        }

        @Override
        public Object getItem(int position) {
            return icons[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            // New cells get a ViewHolder with two BadgeViews, and recycled cells reuse them
            // through the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.listitem_watch_index_item1, null);
                holder.name = (ImageView) convertView.findViewById(R.id.name);
                holder.icon = (ImageView) convertView.findViewById(R.id.ic_icon);
                holder.ll_Layout = (LinearLayout) convertView
                        .findViewById(R.id.ll_layout);
                holder.appBadge = new BadgeView(context);
                holder.msgBadge = new BadgeView(context);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setBackgroundResource(font_icons[position]);
            holder.icon.setBackgroundResource(icons[position]);
            holder.ll_Layout.setBackgroundResource(backgrounds[position]);
            // Position 7 is the app list tile. Its dot shows when WatchManager lists any app of
            // the selected watch with near_deadline "1". The dot is set to GONE first because a
            // recycled cell may still show it.
            if (position == 7) {
                holder.appBadge.setTargetView(holder.icon);
                int w = (int) AbViewUtil.dip2px(context, 8);
                holder.appBadge.setWidth(w);
                holder.appBadge.setHeight(w);
                holder.appBadge.setHideOnNull(false);
                holder.appBadge.setBadgeGravity(Gravity.RIGHT
                        | Gravity.TOP);
                holder.appBadge.setVisibility(View.GONE);
                // The list is scanned on every draw of this tile, and the loop stops at the first
                // matching entry.
                for (int i = 0; i < WatchManager.instance()
                        .getWatchAppNeaddlList().size(); i++) {
                    if (mWatchUserid.equals(WatchManager.instance()
                            .getWatchAppNeaddlList().get(i).getWatch_userid())
                            && WatchManager.instance()
                            .getWatchAppNeaddlList().get(i)
                            .getNear_deadline().equals("1")) {
                        holder.appBadge.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            // Position 5 is the notify tile. Its dot shows when the chat database holds
            // verification messages for the selected watch, or when onReceive flagged the watch in
            // badgeVisibleList; the flag turns the dot on even when the count is zero.
            if (position == 5) {
                holder.msgBadge.setTargetView(holder.icon);
                int w = (int) AbViewUtil.dip2px(context, 8);
                holder.msgBadge.setWidth(w);
                holder.msgBadge.setHeight(w);
                holder.msgBadge.setHideOnNull(false);
                holder.msgBadge.setBadgeGravity(Gravity.RIGHT
                        | Gravity.TOP);
                holder.msgBadge.setVisibility(View.GONE);
                int cnt = ChatDbOperationManager.getInstance()
                        .getVerifivationMsgCountById(
                                Integer.valueOf(mWatchUserid));
                if (cnt > 0) {
                    holder.msgBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.msgBadge.setVisibility(View.GONE);
                }
                for (Map.Entry<String, Boolean> m : badgeVisibleList.entrySet()) {
                    if (m.getKey().equals(mWatchUserid) && m.getValue()) {
                        holder.msgBadge.setVisibility(View.VISIBLE);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Cached views of one grid cell, stored as the cell's tag.
     */
    private final class ViewHolder {
        private ImageView name;
        private ImageView icon;
        private LinearLayout ll_Layout;
        private BadgeView appBadge;
        private BadgeView msgBadge;
    }

    /**
     * Action run when a tile is clicked.
     */
    private interface OnActionListener {
        public void onAction();
    }

    /**
     * Pairs a tile's icon and label with its click action; onAction does nothing when no listener
     * was given.
     */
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
            if (onClickListener != null) {
                onClickListener.onAction();
            }
        }
    }

    /**
     * Grid that measures its full height and draws its own white cell dividers.
     */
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

        /**
         * With wrap_content height, the grid is measured with an AT_MOST spec of Integer.MAX_VALUE
         * >> 2, so it reports the height of all rows instead of a scrollable window. The shift
         * keeps the size within the bits a MeasureSpec reserves for size, leaving the two mode
         * bits free.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST)
                            : heightMeasureSpec);
        }

        /**
         * Draws 1dp white dividers over the cells as a stack of 1px lines. column is the grid
         * width divided by the first cell's width, for example 1080 / 540 = 2. A cell that ends a
         * row gets only a bottom line, a cell in an incomplete last row gets only a right line,
         * and every other cell gets both. With ten cells in two columns the last row is full, so
         * left cells get both lines and right cells only the bottom line.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            View first = getChildAt(0);
            int column = getWidth() / first.getWidth();
            int childCount = getChildCount();
            Paint paint;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.white));
            for (int i = 0; i < childCount; i++) {
                View cellView = getChildAt(i);
                if ((i + 1) % column == 0) {
                    for (int j = 0; j < AbViewUtil.dip2px(mContext, 1); j++) {
                        canvas.drawLine(cellView.getLeft(),
                                cellView.getBottom() + j, cellView.getRight(),
                                cellView.getBottom() + j, paint);
                    }
                } else if ((i + 1) > (childCount - (childCount % column))) {
                    for (int j = 0; j < AbViewUtil.dip2px(mContext, 1); j++) {
                        canvas.drawLine(cellView.getRight() + j,
                                cellView.getTop(), cellView.getRight() + j,
                                cellView.getBottom(), paint);
                    }
                } else {
                    for (int j = 0; j < AbViewUtil.dip2px(mContext, 1); j++) {
                        canvas.drawLine(cellView.getRight() + j,
                                cellView.getTop(), cellView.getRight() + j,
                                cellView.getBottom(), paint);
                        canvas.drawLine(cellView.getLeft(),
                                cellView.getBottom() + j, cellView.getRight(),
                                cellView.getBottom() + j, paint);
                    }
                }

            }

        }
    }

    /**
     * Stores the server's location refresh interval, which comes in minutes, as milliseconds under
     * lbs_refresh_time; for example "3" becomes 3 × 60 × 1000 = 180000. onEnd starts the location
     * service with the stored value, or with 300000 (five minutes) if none was ever stored.
     */
    public class RefreshTimeHttpListener extends
            BaseHttpListener<LBSRefreshTime> {
        @Override
        public void onSuccess(LBSRefreshTime data,
                              Response<LBSRefreshTime> response) {
            // Only a result of 1 with a refresh time updates the stored interval, and parseInt
            // requires it to be a whole number.
            if (data.getResult() == 1) {
                if (data.getRefresh_time() != null) {
                    SharedPreferencesUtils
                            .getInstance(mContext)
                            .putInt("lbs_refresh_time",
                                    Integer.parseInt(data.getRefresh_time())
                                            * 60 * 1000);
                }
            }
            // Any server error message is shown with the application context, so showing it does
            // not depend on this fragment still being attached.
            if (!ZmStringUtil.isEmpty(data.getErrMsg())) {
                ToastUtil.showMessage(FWApplication.getContext(),
                        data.getErrMsg());
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onEnd(Response<LBSRefreshTime> httpResponse) {
            startLocationService(SharedPreferencesUtils
                    .getInstance(mContext).getInt("lbs_refresh_time",
                            5 * 60 * 1000));
            super.onEnd(httpResponse);
        }
    }

    /**
     * Lets the swipe-to-refresh gesture start only when the list is scrolled to its very top, and
     * forwards onScroll to an optional wrapped listener; scroll state changes are not forwarded.
     */
    public static class SwpipeListViewOnScrollListener implements
            AbsListView.OnScrollListener {

        private SwipeRefreshLayout mRefreshLayout;
        private AbsListView.OnScrollListener mOnScrollListener;

        public SwpipeListViewOnScrollListener(SwipeRefreshLayout decor) {
            this.mRefreshLayout = decor;
        }

        public SwpipeListViewOnScrollListener(SwipeRefreshLayout decor,
                                              AbsListView.OnScrollListener onScrollListener) {
            this.mRefreshLayout = decor;
            this.mOnScrollListener = onScrollListener;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // firstVisibleItem is used as a child index; at the top of the list both are 0, so
            // this reads the top row.
            View firstView = absListView.getChildAt(firstVisibleItem);
            // Refresh is enabled when the first item is visible and is either not laid out yet or
            // flush with the top edge.
            if (firstVisibleItem == 0
                    && (firstView == null || firstView.getTop() == 0)) {
                mRefreshLayout.setEnabled(true);
            } else {
                mRefreshLayout.setEnabled(false);
            }

            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(absListView, firstVisibleItem,
                        visibleItemCount, totalItemCount);
            }

        }
    }
}
