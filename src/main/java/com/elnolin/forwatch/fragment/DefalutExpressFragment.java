/*
 * Shows the default chat expressions as pages of grids in a swipeable pager with a circle page
 * indicator, and reports the tapped expression to a listener. onCreateView inflates the layout
 * once and then calls initView and initData. initView sets up the pager, its adapter and the
 * indicator. initData reads the expression map, sorts it into a list and splits it into pages.
 * Each page gets its own grid view and FaceAdapter, and MyPageAdapter serves the pre-built views
 * from mViews. Long-press previews set a flag on both the pager and ChatActivity.instance.
 */
package com.elnolin.forwatch.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.adapter.FaceAdapter;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatDefaultExpression;
import com.elnolin.forwatch.talk.ExpressComparator;
import com.elnolin.forwatch.view.ExpressionGridView;
import com.elnolin.forwatch.view.ExpressionViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefalutExpressFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private MyPageAdapter mPageAdapter;
	private View mView = null;
	private ExpressionViewPager mViewPager = null;
	/**
	 * One expression list per page, in the same index order as mViews and mAdapters; the tap
	 * handler picks a list by the pager's current item.
	 */
	private List<List<ChatDefaultExpression>> mExpressionLists = null;
	private List<BaseAdapter> mAdapters = null;
	private Context mContext = null;
	/**
	 * Pre-built grid views, one per page, which MyPageAdapter adds to and removes from the pager
	 * by position.
	 */
	private List<View> mViews = null;
	private ExpressComparator mComparator;

	/** 每页显示的表情 */
	public final static int PAGE_MAX_EXPRESSIONS = 8;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, so pages are built only once. initView
		// must run before initData, because initData fills the lists and adapter that initView
		// creates.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_show_express, null,
					false);
			mContext = inflater.getContext();
			initView();
			initData();
		}
		// A view can have only one parent, so the cached view is detached from the container it
		// was last added to before it is returned again.
		ViewGroup parent = (ViewGroup) mView.getParent();
		if (parent != null) {
			parent.removeView(mView);
		}
		return mView;
	}

	private void initView() {
		mViews = new ArrayList<View>();
		mExpressionLists = new ArrayList<List<ChatDefaultExpression>>();
		mViewPager = (ExpressionViewPager) mView.findViewById(R.id.pager);
		mPageAdapter = new MyPageAdapter();
		mViewPager.setAdapter(mPageAdapter);
		CirclePageIndicator indicator = (CirclePageIndicator) mView
				.findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);
		indicator.setFillColor(Color.rgb(12, 182, 237));
		indicator.setPageColor(Color.GRAY);
	}

	private void initData() {
		mComparator = new ExpressComparator();
		mAdapters = new ArrayList<BaseAdapter>();
		// The returned instance is discarded; the call is made before the static map of expression
		// characters to paths is read.
		ChatDbOperationManager.getInstance();
		HashMap<String, String> mapExp = ChatDbOperationManager.mDefaultMap;
		int count = 0;
		List<ChatDefaultExpression> expressions = null;
		// While a grid shows a long-press preview, the pager and the chat activity's expression
		// window are both flagged. Hiding the preview clears both flags.
		ExpressionGridView.OnShowExpressionPreview callback = new ExpressionGridView.OnShowExpressionPreview() {

			@Override
			public void ShowExpressionPreview() {
				mViewPager.setIsItemLongPress(true);
				ChatActivity.instance.setExpressWindowScrollState(true);
			}

			@Override
			public void HideExpressionPreview() {
				mViewPager.setIsItemLongPress(false);
				ChatActivity.instance.setExpressWindowScrollState(false);
			}

		};
		final ArrayList<ChatDefaultExpression> allExpressions = new ArrayList<ChatDefaultExpression>();

		for (Map.Entry<String, String> entry : mapExp.entrySet()) {
			ChatDefaultExpression expression = new ChatDefaultExpression();
			expression.setExpressCharacter(entry.getKey());
			expression.setExpressPath(entry.getValue());
			allExpressions.add(expression);
		}

		Collections.sort(allExpressions,mComparator);

		// Splits the sorted expressions into pages of PAGE_MAX_EXPRESSIONS. A count of 0 starts a
		// new page with its own grid and adapter, and the count wraps back to 0 at 8. For example,
		// 20 expressions give pages of 8, 8 and 4.
		for (ChatDefaultExpression expression : allExpressions) {
			if (count == 0) {
				expressions = new ArrayList<ChatDefaultExpression>();
				mExpressionLists.add(expressions);
				ExpressionGridView view = new ExpressionGridView(mContext,
						expressions);
				view.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
				view.setOnItemClickListener(this);
				view.setNumColumns(4);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setHorizontalSpacing(10);
				view.setVerticalSpacing(5);
				view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				view.setCacheColorHint(0);
				view.setPadding(5, 0, 5, 0);
				view.setSelector(new ColorDrawable(Color.TRANSPARENT));
				view.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				view.setGravity(Gravity.CENTER);
				view.setShowExpressionPreview(callback);

				view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position counts only within one page, so the page comes from the
						// pager's current item. If the expression is null or no listener is set,
						// the tap is ignored.
						ChatDefaultExpression expression = mExpressionLists
								.get(mViewPager.getCurrentItem()).get(position);
						if (mItemListener != null && expression != null) {
							mItemListener.onItemClick(expression);
						}
					}
				});
				FaceAdapter adapter = new FaceAdapter(mContext, expressions);
				view.setAdapter(adapter);
				mAdapters.add(adapter);
				mViews.add(view);
				// Each new page is announced to the pager, so its page count follows
				// mViews.size().
				mPageAdapter.notifyDataSetChanged();
			}
			expressions.add(expression);
			count++;
			if (count == PAGE_MAX_EXPRESSIONS) {
				count = 0;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	/**
	 * Each page object is the pre-built view itself, so instantiateItem returns that view and
	 * isViewFromObject compares by identity.
	 */
	public class MyPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position));
			return mViews.get(position);
		}

	}

	private OnItemClickListener mItemListener = null;

	/**
	 * Receives the expression tapped on any page; if none is set through setItemListener, taps do
	 * nothing.
	 */
	public static interface OnItemClickListener {
		public abstract void onItemClick(ChatDefaultExpression expression);
	}

	public OnItemClickListener getItemListener() {
		return mItemListener;
	}

	public void setItemListener(OnItemClickListener mItemListener) {
		this.mItemListener = mItemListener;
	}
}
