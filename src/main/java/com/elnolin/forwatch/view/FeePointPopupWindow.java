/*
 * A full-screen dimmed popup that lists an app's fee points for purchase. The second constructor
 * inflates the layout and fills the list through FreePointAdapter. It fixes the list height to the
 * sum of the measured rows and dividers, capped at 400dp, and wires a tap on the empty area to
 * dismiss. Choosing a row passes the stored appId and that FeePoint to OnBuyWatchApp and closes
 * the window, but only when a listener is set.
 */
package com.elnolin.forwatch.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.adapter.FreePointAdapter;
import com.elnolin.forwatch.data.WatchAppFeePoint;
import com.elnolin.forwatch.utils.AbViewUtil;

import java.util.List;

public class FeePointPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {
	private String mAppId;
	private ListView feePointListView;
	private OnBuyWatchApp onBuyWatchApp;

	/**
	 * Passes straight to PopupWindow; no list, appId or item listener is set up.
	 */
	public FeePointPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	public FeePointPopupWindow(Context context, final String appId,
			List<WatchAppFeePoint.FeePoint> data) {
		super(context);
		this.mAppId = appId;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupview = inflater.inflate(R.layout.popup_watch_app_fee_point, null);
		// The empty view covers the area around the list, so tapping outside the list closes the
		// popup.
		popupview.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
		feePointListView = (ListView) popupview.findViewById(R.id.list_fee_point);
		FreePointAdapter freePointAdapter = new FreePointAdapter(context, data);
		feePointListView.setAdapter(freePointAdapter);
		//判断最大值并设置高度防止listview不能滑动
		//获取listview 的数量	
		  int totalHeight = 0;
		  // Each row is built and measured with unspecified specs to get its natural height.
		  for (int i = 0; i < freePointAdapter.getCount(); i++) {
		    View listItem = freePointAdapter.getView(i, null, feePointListView);
		    listItem.measure(0, 0);
		    totalHeight += listItem.getMeasuredHeight();
		  }
		  ViewGroup.LayoutParams params = feePointListView.getLayoutParams();
		  int idx = freePointAdapter.getCount();
		  // Adds one divider between each pair of rows. Example: 3 rows of 60px with 2px dividers
		  // gives 180 + 2*2 = 184.
		  int height = totalHeight + (feePointListView.getDividerHeight() * (idx - 1));
		  // Beyond this cap the list keeps its fixed height and scrolls its rows.
		  int maxHeight = (int) AbViewUtil.dip2px(context, 400);
		  if (height > maxHeight) {
			  height = maxHeight;
		  }
		  params.height = height ;
		feePointListView.setLayoutParams(params);
		feePointListView.setOnItemClickListener(this);
		setContentView(popupview);
		// Covers the whole window, with the half-transparent black background drawn behind the
		// content.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setClippingEnabled(true);
		setOutsideTouchable(true);
		// Focusable, together with the background drawable, lets the back key and outside touches
		// dismiss the popup.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x80000000));
		setAnimationStyle(R.style.PopwindowAnimStyle);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListAdapter adapter = feePointListView.getAdapter();
		if (adapter != null) {
			WatchAppFeePoint.FeePoint item = (WatchAppFeePoint.FeePoint) adapter.getItem(position);
			// Without a listener, tapping a row does nothing and the popup stays open.
			if(getOnBuyWatchApp() != null) {
				getOnBuyWatchApp().onBuyWatchApp(mAppId, item);
				this.setFocusable(true);
				dismiss();
			}
		}
	}

	public interface OnBuyWatchApp {
		void onBuyWatchApp(String appId, WatchAppFeePoint.FeePoint item);
	}

	public OnBuyWatchApp getOnBuyWatchApp() {
		return onBuyWatchApp;
	}

	public void setOnBuyWatchApp(OnBuyWatchApp onBuyWatchApp) {
		this.onBuyWatchApp = onBuyWatchApp;
	}
}
