/*
 * Feeds an app list from data that callers push in with addItems or clearAllItem, each of which
 * refreshes the list. Every row is a ViewHolder that inflates and wires its own layout when it is
 * built, then stores itself as the root view's tag so recycled rows can find it. getView binds the
 * item at the position and records the holder with that item's id in a map. Binding picks the
 * cover, name, rating, size and download text, a price label from the charge type, and a dot badge
 * for items near their deadline.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.SoftDetailActivity;
import com.elnolin.forwatch.data.MiGuAppInfo;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 咪咕快游集成
 */
public class MiGuAppListAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<MiGuAppInfo> mAppList;
	/**
	 * Keys compare by identity because ViewHolder does not override equals. A recycled holder's
	 * entry is overwritten with its newest item id, so the map grows only when new holders are
	 * built.
	 */
	private Map<ViewHolder,Integer> mViewHolders = new HashMap<ViewHolder,Integer>();// 缓存已经生成的holder

	public MiGuAppListAdapter(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/** 清除现有的数据 */
	public void clearAllItem() {
		if (mAppList != null) {
			mAppList.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * 添加列表项
	 * 
	 * @param data
	 *            要添加的列表项
	 * @param isClearList
	 *            是否清空现有的数据
	 */
	public void addItems(ArrayList<MiGuAppInfo> data, boolean isClearList) {
		// With isClearList the existing list is emptied. A null list is created whichever flag is
		// passed. A null data argument still triggers notifyDataSetChanged.
		if (isClearList && mAppList != null) {
			mAppList.clear();
		} else if (mAppList == null) {
			mAppList = new ArrayList<MiGuAppInfo>();
		}
		if (data != null) {
			mAppList.addAll(data);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return mAppList == null ? 0 : mAppList.size();
	}

	public Object getItem(int pos) {
		// Before the first addItems the list is null, so this needs a position below getCount.
		return mAppList.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder(mContext);					
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MiGuAppInfo item = mAppList.get(pos);
		holder.setData(item);
		// Runs on every bind, so the stored id always belongs to the item the holder shows now.
		mViewHolders.put(holder,  item.getId());// 将holders缓存起来

		return holder.getRootView();
	}

	public class ViewHolder {
		private BadgeView badgeView;
		private MiGuAppInfo mAppInfo;
		
		/**
		 * Field initializers run in declaration order before the constructor body, so initView
		 * fills the view fields declared below. They have no initializers of their own, so they
		 * keep those values. Giving them one would wipe what initView set.
		 */
		private View mRootView = initView();
		private ImageView ivAppCover;
		private TextView tvAppName;
		private TextView tvAppSize;
		private RatingBar ratingBar;
		private TextView tvPrice;
		
		public ViewHolder(Context context) {
			// The tag lets getView recover this holder from a recycled convertView.
			mRootView.setTag(this);
		}
		
		public View getRootView() {
			return mRootView;
		}

		public View initView(){
			mRootView = EvleTixUtil.inflate(R.layout.listitem_soft_list);	
			ivAppCover = (ImageView) mRootView.findViewById(R.id.iv_app_cover);
			tvAppName = (TextView) mRootView.findViewById(R.id.tv_app_name);
			tvAppSize = (TextView) mRootView.findViewById(R.id.tv_size_and_count);
			ratingBar = (RatingBar) mRootView.findViewById(R.id.rating_bar);
			tvPrice = (TextView) mRootView.findViewById(R.id.tv_price);
			View layoutBadge = (View) mRootView.findViewById(R.id.layout_badge);
			// mContext here is the enclosing adapter's field, which is available because
			// ViewHolder is an inner class.
			badgeView = new BadgeView(mContext);
			badgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
			// 15 dp turned into pixels gives a square badge; its 3 dp margin is converted the same
			// way below.
			int badgeViewSize = (int) AbViewUtil.dip2px(mContext, 15);
			badgeView.setWidth(badgeViewSize);
			badgeView.setHeight(badgeViewSize);
			badgeView.setBadgeMargin((int) AbViewUtil.dip2px(mContext,3));
			// Together with the single-space text set in refreshView, this keeps the badge showing
			// as a plain dot with no visible text.
			badgeView.setHideOnNull(false);
			badgeView.setTargetView(layoutBadge);
			return mRootView;
		}
		
		public void setData(MiGuAppInfo data) {
			mAppInfo = data;
			refreshView();
		}
		
		public MiGuAppInfo getData() {
			return mAppInfo;
		}

		public void refreshView() {
			MiGuAppInfo info = getData();

			// 加载软件封面
			if(!ZmStringUtil.isEmpty(info.getIcon_url())){
				ImageLoader.getInstance().displayImage(info.getIcon_url(), ivAppCover, ImageOptions.getAppIconOptions());
			}else{
				// The call is still made with a null URI so the recycled cover view is rebound for
				// this item and does not keep a previous app's image.
				ImageLoader.getInstance().displayImage(null, ivAppCover, ImageOptions.getAppIconOptions());
			}
			
			// 软件Name
			tvAppName.setText(info.getApp_name());
			
			// 评分
			ratingBar.setRating(info.getMark());
			// Reset to visible on each bind, since the branches below may have hidden the label on
			// a recycled row.
			tvPrice.setVisibility(View.VISIBLE);

			// 软件内存和下载量
			tvAppSize.setText(SoftDetailActivity.formatDownloadCount(mAppInfo.getDownload_count())
					+ "次下载•" + SoftDetailActivity.formatFileSize(mAppInfo.getApp_size()));
			if (!ZmStringUtil.isEmpty(info.getCharge()) && info.getCharge().equals("free")) {
				tvPrice.setText("免费");
			}else if (!ZmStringUtil.isEmpty(info.getCharge()) && info.getCharge().equals("buy")) {
				if(!ZmStringUtil.isEmpty(info.getFee())){
					// The fee is stored in hundredths, so "1500" becomes 15.0 and shows as
					// "￥15.0". A fee that does not parse as a number throws NumberFormatException.
					tvPrice.setText("￥"+String.valueOf(Double.valueOf(mAppInfo.getFee())/100));
				}else{
					tvPrice.setVisibility(View.GONE);
				}
			}else if (!ZmStringUtil.isEmpty(info.getCharge()) && info.getCharge().equals("month")) {
				if(!ZmStringUtil.isEmpty(info.getFee())){
					tvPrice.setText("￥"+String.valueOf(Double.valueOf(mAppInfo.getFee())/100)+"/月");
				}else{
					tvPrice.setVisibility(View.GONE);
				}
			}else{
				// An empty or unrecognised charge type hides the price label.
				tvPrice.setVisibility(View.GONE);
			}
			
			if (mAppInfo.isNearDeadline()) {// 圆点提示：即将到期
				badgeView.setText(" ");
				badgeView.setVisibility(View.VISIBLE);
			} else {
				badgeView.setVisibility(View.GONE);
			}
		}
		
	}

}
