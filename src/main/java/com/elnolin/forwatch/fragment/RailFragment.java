/*
 * Shows the rails (fences) stored for one watch, lets the user add, edit and delete them, and
 * turns rail monitoring on or off from a switch in the title bar. The list is read from NewRail
 * into railList, which RailAdapter draws and which onResume reloads after SetRailActivity returns.
 * The switch state is kept in shared preferences under the key current user id + "-" + watch id,
 * and each change starts LocationService in rail or attention mode. Child location updates from
 * OnLocationChanged overwrite the coordinates handed to the create screen.
 */
package com.elnolin.forwatch.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaking.slideswitch.ToggleButton;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.LbsActivity;
import com.elnolin.forwatch.activity.SetRailActivity;
import com.elnolin.forwatch.data.Rail;
import com.elnolin.forwatch.history.NewRail;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;

/**
 * 设置电子围栏Fragment
 * 
 */
public class RailFragment extends LBSFragment implements LbsActivity.OnLocationChangedListener {

	private static final String TAG = "RailFragments";
	private View mView;
	private Context mContext;
	/**
	 * Shared by every getView call; it is reassigned on each call and only read within that call.
	 */
	private ViewHolder holder;
	private ToggleButton btnSlide;
	private RailAdapter railAdapter;
	private ListView lvRail;
	private LinearLayout llAddRail;
	private ArrayList<Rail> railList;
	private NewRail newRail;
	private String watchUserid;
	private LayoutInflater inflater;
	/**
	 * Default coordinates, used until OnLocationChanged reports a child position; both are passed
	 * as strings when a new rail is created.
	 */
	private Double latOfChild = 39.915168; // 纬度
	private Double lgpOfChild = 116.403875; // 经度

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		this.inflater = inflater;
		// The arguments must carry "watch_userid"; it keys the rail lookup, the preference flags
		// and the service intent.
		watchUserid = getArguments().getString("watch_userid");
		// 初始化UI
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_rail2, null);
			// initListener needs btnSlide and llAddRail, which initView creates, so this order
			// must hold.
			initView();
			initData();
			showData();
			initListener();
		}
		return mView;
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		
		// Set up title bar.
		TitleBar mTitleBar = new TitleBar(getActivity(), (RelativeLayout) mView.findViewById(R.id.ll_title_root));
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		
		mTitleBar.setTitleText("电子围栏");
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		
		// 添加自定义的右按钮
		View llRight = inflater.inflate(R.layout.layout_slide_button,null);
		btnSlide = (ToggleButton) llRight.findViewById(R.id.btn_slide);
		
		// For user 12 and watch 34 the key is "12-34"; a missing key reads as false, so the switch
		// starts off.
		if(SharedPreferencesUtils.getInstance(mContext).getBoolean(UserManager.instance().getUserid()+"-"+watchUserid, false)){
			btnSlide.setToggleOn();
		}else{
			btnSlide.setToggleOff();
		}
		mTitleBar.addRightView(llRight);
		
		lvRail = (ListView) mView.findViewById(R.id.listview_rail);
		llAddRail = (LinearLayout) mView.findViewById(R.id.add_rail);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 读取所有围栏
		newRail = FWApplication.getApplication().getNewRail();
		railList = NewRail.getAllRails(watchUserid);

	}

	/**
	 * 绑定数据到界面
	 */
	private void showData() {
		railAdapter = new RailAdapter();
		lvRail.setAdapter(railAdapter);
	}

	private void initListener() {
		// 新建围栏
		llAddRail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Counts rails from storage rather than railList, so the fifth rail blocks further
				// adds even before onResume reloads the list.
				if (NewRail.getAllRails(watchUserid).size() >= 5) {
					showToast("最多只能同时存在五个围栏");
				} else {
					Intent intent = new Intent(getActivity(),
							SetRailActivity.class);
					intent.putExtra("watch_userid", watchUserid);
					// true asks SetRailActivity to create a rail; the row click passes false with
					// a rail name to edit that rail.
					intent.putExtra("mode", true);
					intent.putExtra("lat", Double.toString(latOfChild));
					intent.putExtra("lgp", Double.toString(lgpOfChild));
					startActivity(intent);
				}
			}
		});
		btnSlide.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

			@Override
			public void onToggle(boolean on) {
				if (on) {
					// Turning on with no rails is refused and the switch is forced back off, so
					// the flag is never stored as true for an empty list.
					if(railList.size()!=0){
						SharedPreferencesUtils.getInstance(mContext)
							.putBoolean(UserManager.instance().getUserid()+"-"+watchUserid, true);
						startRailService(true);
					}else{
						showToast("开启失败，请先添加围栏");
						btnSlide.setToggleOff();
					}
				} else {
					// Turning off stores false, switches the service to attention mode and clears
					// the separate key built as user id + "success" + watch id.
					SharedPreferencesUtils.getInstance(mContext)
							.putBoolean(UserManager.instance().getUserid()+"-"+watchUserid, false);
					startRailService(false);
					// 清空成功标识
					SharedPreferencesUtils.getInstance(mContext)
					.putBoolean(UserManager.instance().getUserid()+"success"+watchUserid, false);
				}
			}
		});
	}

	@Override
	public void onResume() {
		// 读取所有围栏
		railList = NewRail.getAllRails(watchUserid);
		railAdapter.notifyDataSetChanged();
		super.onResume();
	}

	private class RailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list yields zero rows instead of failing.
			return (railList == null) ? 0 : railList.size();
		}

		@Override
		public Object getItem(int position) {
			return railList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are recycled: a new row is inflated only when none is offered, and its views
			// are kept in the tag.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.listitem_rail,
						null);

				holder.tvRadius = (TextView) convertView
						.findViewById(R.id.tv_radius);
				holder.tvRailName = (TextView) convertView
						.findViewById(R.id.tv_railname);
				holder.ibDeleteRail = (ImageButton) convertView
						.findViewById(R.id.ib_delete_rail);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvRailName.setText(railList.get(position).getRailName());
			holder.tvRadius
					.setText("半径  " + railList.get(position).getRadius() + "米");

			// Listeners are bound on every call because a recycled row may have served another
			// position; each captures the current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),
							SetRailActivity.class);
					intent.putExtra("watch_userid", watchUserid);
					intent.putExtra("mode", false);
					intent.putExtra("rail_name", railList.get(position)
							.getRailName());
					startActivity(intent);
				}
			});

			holder.ibDeleteRail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Removes the rail from storage first, then from the local list, then redraws,
					// so screen and storage agree.
					newRail.deleteRail(watchUserid, railList.get(position)
							.getRailName());
					railList.remove(position);
					railAdapter.notifyDataSetChanged();
					// Checks the stored flag so the switch is only turned off when monitoring was
					// on and the last rail has just been removed.
					if (railList.size() == 0 && SharedPreferencesUtils.getInstance(mContext)
							.getBoolean(UserManager.instance().getUserid()+"-"+watchUserid, false)) {
						// The switch's own off path clears both flags and stops the service.
						btnSlide.toggleOff();
					}
				}
			});

			return convertView;
		}

	}

	private final class ViewHolder {
		private TextView tvRailName;
		private TextView tvRadius;
		private ImageButton ibDeleteRail;
		private LinearLayout llRailInfo;
	}

	@Override
	public void OnLocationChanged(Double latitude, Double longitude,
			String precision, String locationTime, boolean isFromChild,
			String elec) {
		// Only positions reported from the child update the coordinates; other updates are
		// ignored.
		if (isFromChild) {
			this.latOfChild = latitude;
			this.lgpOfChild = longitude;
		}
	}

	/**
	 * 启动后台定位服务
	 */
	private void startRailService(boolean on) {
		// 启动用定位服务
		Intent intent = new Intent(mContext, LocationService.class);
		// on selects RAIL_MODE; off sends ATTENTION_MODE rather than stopping the service.
		if (on) {
			// 启动
			intent.putExtra("mode", LocationService.RAIL_MODE);
		} else {
			// 停止
			intent.putExtra("mode", LocationService.ATTENTION_MODE);
		}
		String watchUserid = getArguments().getString("watch_userid");
		intent.putExtra("watchUserid", watchUserid);
		// 隐式启动用定位服务
		intent.setAction("com.coder80.timer.service.UploadPOIService.action");
		mContext.startService(intent);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
