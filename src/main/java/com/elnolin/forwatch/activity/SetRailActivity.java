/*
 * Lets the user edit a stored fence for a watch (mode false, looked up by rail name) or create one
 * at the coordinates passed in (mode true), on a Baidu map. The fence is kept in the field rail.
 * Each edit redraws the rail's circle and either a name label or a pin: editing the address or
 * name, choosing a radius, tapping the map or picking an address suggestion. Typed addresses are
 * sent to a suggestion search, limited to the city the location client reports. Saving updates or
 * inserts the rail through NewRail, then may start LocationService in rail mode.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Rail;
import com.elnolin.forwatch.history.NewRail;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class SetRailActivity extends AppBaseActivity implements OnGetSuggestionResultListener, AdapterView.OnItemClickListener {

	private TextView				tvSave;
	private RadioGroup				rgRadius;
	private EditText				etAddress;
	private EditText				etRailName;
	private ListView				lvSuggention;

	private ArrayList<Rail>			railList;
	private List<String>			suggestionsList	= new ArrayList<String>();
	private ArrayAdapter<String>	suggestionsAdapter;
	private List<SuggestionResult.SuggestionInfo>	suggestionInfos;

	private BaiduMap				mBaiduMap;
	private MapView					mMapView;
	private Rail					rail;
	private String					mWatchUserid;
	private Marker					marker;
	private Circle					circle;
	private SuggestionSearch		mSuggestionSearch;
	/**
	 * Stays true until the address box next becomes empty, so text set while loading or after a
	 * map tap does not start a suggestion search.
	 */
	private boolean					firstIn			= true;
	private String					city			= "杭州";
	/**
	 * Set just before a picked suggestion is written into the address box, so that write does not
	 * start a new search. afterTextChanged clears it again.
	 */
	private boolean					changeTextByClick;
	private String					latOfChild, lgpOfChild;
	private boolean					mode;								// 模式，当mode=true时为child
	private NewRail					newRail;
	private String					railname;
	private LocationClient			locClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialised before setContentView, because the layout holds a MapView.
		// requestWindowFeature must also come before setContentView.
		SDKInitializer.initialize(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSuggestionSearch = SuggestionSearch.newInstance();
		setContentView(R.layout.activity_set_rail);
		Intent intent = getIntent();
		if (intent != null) {
			mWatchUserid = intent.getStringExtra("watch_userid");
			mode = intent.getBooleanExtra("mode", false);
			// Edit mode needs only the rail name to look up the stored rail. Create mode needs the
			// coordinates for the new fence's centre.
			if (!mode) {
				railname = intent.getStringExtra("rail_name");
			} else {
				latOfChild = intent.getStringExtra("lat");
				lgpOfChild = intent.getStringExtra("lgp");
			}
		}
		// Listeners must be attached before initData. initData fills the fields and clicks a radio
		// button, and the listeners copy those values into rail and draw the circle. rail is
		// assigned before any of these events fire.
		getCity();
		initView();
		initListener();
		initData();
		showData();
	}

	private void initView() {
		TitleBar mTitleBar = new TitleBar(this, (RelativeLayout) findViewById(R.id.ll_title_root));
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText("电子围栏");
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		View llRight = getLayoutInflater().inflate(R.layout.layout_btn_upload, null);
		mTitleBar.addRightView(llRight);
		tvSave = (TextView) findViewById(R.id.btn_upload_course);
		tvSave.setText("保存");
		etAddress = (EditText) findViewById(R.id.et_address);
		etRailName = (EditText) findViewById(R.id.et_rail_name);
		rgRadius = (RadioGroup) findViewById(R.id.radioGroup);
		lvSuggention = (ListView) findViewById(R.id.listview_suggestions);
		suggestionInfos = new ArrayList<SuggestionResult.SuggestionInfo>();
		suggestionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, suggestionsList);
		mMapView = (MapView) findViewById(R.id.mapView);
		mBaiduMap = mMapView.getMap();
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
		mBaiduMap.setMapStatus(msu);

		// Hides every direct ImageView or ZoomControls child of the map view.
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

	private void initListener() {
		etAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				// A search runs only for non-empty text that was typed by the user. Loading the
				// stored address in edit mode leaves firstIn true, so no search runs.
				if (str != null && !str.equals("") && !firstIn && !changeTextByClick && !str.equals("标记所在位置")) {
					lvSuggention.setVisibility(View.VISIBLE);
					// Results arrive later in onGetSuggestionResult, which refills suggestionsList
					// and so the list shown here.
					mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(str).city(city));
					mSuggestionSearch.setOnGetSuggestionResultListener(SetRailActivity.this);
					lvSuggention.setAdapter(suggestionsAdapter);
					lvSuggention.setOnItemClickListener(SetRailActivity.this);
				} else {
					lvSuggention.setVisibility(View.GONE);
				}
				if (str.equals("")) {
					firstIn = false;
				}
				changeTextByClick = false;
				rail.setRailAddress(str);
				// Redrawn on every change, so the label or pin follows the box contents at once.
				initRailCircle();
			}
		});

		etRailName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				rail.setRailName(s.toString());
				initRailCircle();
			}
		});

		rgRadius.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The radius is kept as a string in metres and parsed with Integer.parseInt when
				// drawn. An id other than these three leaves it unchanged.
				if (checkedId == R.id.radioButton1) {
					rail.setRadius("1000");
				} else if (checkedId == R.id.radioButton2) {
					rail.setRadius("1500");
				} else if (checkedId == R.id.radioButton3) {
					rail.setRadius("2000");
				}
				initRailCircle();
			}
		});

		tvSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity closes only if the store reports success; otherwise it stays open
				// with the edits kept.
				if (!mode) {
					if (newRail.updateRail(rail)) {
						startRailService();
						finish();
					}
				} else if (newRail.insertRail(rail, mWatchUserid)) {
					startRailService();
					finish();
				}
			}
		});

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				// Setting firstIn and then clearing the box hides the list without a search. The
				// empty text then resets firstIn to false, so the next typed text does search.
				firstIn = true;
				rail.setLat(Double.toString(arg0.latitude));
				rail.setLgp(Double.toString(arg0.longitude));
				etAddress.setText("");
				initRailCircle();
			}
		});
	}

	private void startRailService() {
		SharedPreferencesUtils sp = SharedPreferencesUtils.getInstance(SetRailActivity.this);
		// The service starts only if the preference "<app user id>-<watch user id>" is true; when
		// it is absent, the default is false.
		if (sp.getBoolean(UserManager.instance().getUserid() + "-" + mWatchUserid, false)) {
			Intent intent = new Intent(this, LocationService.class);
			intent.putExtra("mode", LocationService.RAIL_MODE);
			intent.putExtra("watchUserid", mWatchUserid);
			intent.setAction("com.coder80.timer.service.UploadPOIService.action");
			startService(intent);
		}
	}

	private void initData() {
		newRail = FWApplication.getApplication().getNewRail();
		railList = NewRail.getAllRails(mWatchUserid);
		if (!mode) {
			rail = NewRail.getRail(mWatchUserid, railname);
			etAddress.setText(rail.getRailAddress());
			etRailName.setText(rail.getRailName());
			// performClick fires onCheckedChanged, which copies the radius back into rail and
			// draws the circle. A stored radius other than these three checks no button.
			if (rail.getRadius().equals("1000")) {
				findViewById(R.id.radioButton1).performClick();
			} else if (rail.getRadius().equals("1500")) {
				findViewById(R.id.radioButton2).performClick();
			} else if (rail.getRadius().equals("2000")) {
				findViewById(R.id.radioButton3).performClick();
			}
		} else {
			// The new rail has an empty name, so initRailCircle shows the pin until a name is
			// typed.
			rail = new Rail();
			rail.setRailName("");
			rail.setLat(latOfChild);
			rail.setLgp(lgpOfChild);
			rail.setAppUserid(UserManager.instance().getUserid());
			rail.setWatchUserid(mWatchUserid);
			findViewById(R.id.radioButton1).performClick();
			etAddress.setText("");
		}
		// Centres the map on the rail's stored or passed-in coordinates.
		LatLng ll = new LatLng(Double.parseDouble(rail.getLat()), Double.parseDouble(rail.getLgp()));
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		mBaiduMap.animateMapStatus(u);
	}

	private void showData() {
		// Draws every other saved rail in the fixed style. Any rail with the same name as the
		// current one is skipped, so the one being edited appears only once, in the editable
		// style.
		for (int i = 0; i < railList.size(); i++) {
			if (!(railList.get(i).getRailName()).equals(rail.getRailName())) {
				initRailCircle(railList.get(i));
			}
		}
		// The current rail is drawn last, and its overlays are kept in circle and marker so they
		// can be replaced.
		initRailCircle();
	}

	/**
	 * The circle and label added here are never stored, so they stay on the map for the life of
	 * the activity. The parameter hides the field of the same name.
	 */
	private void initRailCircle(Rail rail) {
		// 围栏半径
		int radius = Integer.parseInt(rail.getRadius());
		LatLng ll = new LatLng(Double.parseDouble(rail.getLat()), Double.parseDouble(rail.getLgp()));
		CircleOptions circleOptions = new CircleOptions().center(ll).radius(radius)
				.stroke(new Stroke(2, -15486089))
				.fillColor(1058255735);
		mBaiduMap.addOverlay(circleOptions);
		initRailName(rail.getRailName(), ll);
	}

	private void initRailCircle() {
		// Removing the old circle first keeps exactly one editable circle, even though this runs
		// on every keystroke.
		if (circle != null) {
			circle.remove();
		}
		int radius = Integer.parseInt(rail.getRadius());
		LatLng ll = new LatLng(Double.parseDouble(rail.getLat()), Double.parseDouble(rail.getLgp()));
		CircleOptions circleOptions = new CircleOptions().center(ll).radius(radius)
				.stroke(new Stroke(2, -16733441))
				.fillColor(1057008383);
		circle = (Circle) mBaiduMap.addOverlay(circleOptions);
		// Exactly one of the two markers is shown, because both share the marker field and each
		// removes the previous one. If the name box is empty, a pin is shown; otherwise, the name
		// is shown as text.
		if (!ZmStringUtil.isEmpty(etRailName.getText().toString())) {
			initRailName(ll);
		} else
			initRailMarker(ll);
	}

	// 显示围栏名称
	private void initRailName(String name, LatLng ll) {
		TextView textView = new TextView(this);
		textView.setText(name);
		textView.setTextSize(18);
		textView.setTextColor(this.getResources().getColor(R.color.rail_radius_color));
		textView.setBackgroundResource(R.color.transparent);
		// The label is drawn by turning a plain TextView into a bitmap icon, centred on the point.
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(textView);
		OverlayOptions oo = new MarkerOptions().position(ll).icon(bitmap).draggable(false).anchor(0.5f, 0.5f);
		mBaiduMap.addOverlay(oo);
	}

	// 显示当前点击围栏的名称
	private void initRailName(LatLng ll) {
		if (marker != null) {
			marker.remove();
		}
		// With an empty name the old marker is removed and nothing replaces it.
		if (rail.getRailName() != null && !rail.getRailName().equals("")) {
			TextView textView = new TextView(this);
			textView.setText(rail.getRailName());
			textView.setTextSize(18);
			textView.setTextColor(this.getResources().getColor(R.color.rail_radius_color2));
			textView.setBackgroundResource(R.color.transparent);
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(textView);
			OverlayOptions oo = new MarkerOptions().position(ll).icon(bitmap).draggable(false).anchor(0.5f, 0.5f);
			marker = (Marker) mBaiduMap.addOverlay(oo);
		}

	}

	// 显示当前围栏位置的标记
	private void initRailMarker(LatLng ll) {
		if (marker != null) {
			marker.remove();
		}
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location);
		// The anchor at bottom centre puts the tip of the pin on the fence centre.
		OverlayOptions oo = new MarkerOptions().position(ll).icon(bitmap).draggable(false).anchor(0.5f, 1.0f);
		marker = (Marker) mBaiduMap.addOverlay(oo);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes both suggestionsList and suggestionInfos. They line up because
		// onGetSuggestionResult builds the list from the infos in order. An entry without a point
		// shows the toast instead.
		if (suggestionInfos.get(position).pt != null && Double.toString(suggestionInfos.get(position).pt.latitude) != null) {
			changeTextByClick = true;
			etAddress.setText(suggestionsList.get(position));
			lvSuggention.setVisibility(View.GONE);
			rail.setLat(Double.toString(suggestionInfos.get(position).pt.latitude));
			rail.setLgp(Double.toString(suggestionInfos.get(position).pt.longitude));
			LatLng ll = new LatLng(suggestionInfos.get(position).pt.latitude, suggestionInfos.get(position).pt.longitude);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			// The map jumps to the picked place at once, unlike the animated move in initData.
			mBaiduMap.setMapStatus(u);
			initRailCircle();
			// The list is emptied after a pick, so old entries do not stay behind the hidden list
			// view.
			suggestionsList.clear();
			suggestionsAdapter.notifyDataSetChanged();
		} else {
			showToast("查询不到该地信息，请换个地址！");
		}
	}

	@Override
	public void onGetSuggestionResult(SuggestionResult result) {
		// suggestionInfos is replaced whenever at least one result arrives. Otherwise the
		// previous results are listed again.
		if ((result.getAllSuggestions()) != null && ((result.getAllSuggestions()).size() > 0)) {
			suggestionInfos = result.getAllSuggestions();
		}
		if (suggestionsList != null && suggestionsList.size() > 0) {
			suggestionsList.clear();
			suggestionsAdapter.notifyDataSetChanged();
		}
		if (suggestionInfos != null && suggestionInfos.size() > 0) {
			for (int i = 0; i < suggestionInfos.size(); i++) {
				// Each entry is the city, district and keyword of one suggestion, separated by two
				// spaces.
				suggestionsList.add(suggestionInfos.get(i).city + "  " + suggestionInfos.get(i).district + "  " + suggestionInfos.get(i).key);
			}
			suggestionsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		mMapView = null;
		// locClient is created in getCity, which onCreate runs before any view setup.
		locClient.stop();
		mSuggestionSearch.destroy();
		super.onDestroy();
	}

	private void getCity() {
		MyLocationListener locListener = new MyLocationListener();
		locClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		// Requesting the address is what lets BDLocation report a city. Until a fix arrives,
		// searches use the default city.
		option.setIsNeedAddress(true);
		locClient.setLocOption(option);
		locClient.registerLocationListener(locListener);
		locClient.start();
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix without a city keeps the previous value, so city is never set to null here.
			if (location.getCity() != null) {
				city = location.getCity();
			}
		}
	}

}
