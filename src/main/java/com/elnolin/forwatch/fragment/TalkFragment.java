/*
 * Builds a two-page screen, message history and address book, shown in a FixedViewPager and
 * switched by two radio buttons placed in the title bar's middle view. A small badge on the second
 * radio button is shown whenever the current user has unread verification messages, and
 * updateBadge can be called again to refresh it. The root view is cached across onCreateView calls
 * and detached from any old parent before reuse.
 */
package com.elnolin.forwatch.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.jauker.widget.BadgeView;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.view.FixedViewPager;
import com.elnolin.forwatch.view.TitleBar;

/**
 * 会话管理
 */
public class TalkFragment extends BaseFragment implements View.OnClickListener{
	
	private View mView = null;
	/**
	 * Page indexes shared by onClick and the adapter: index 0 is message history and index 1 the
	 * address book, with PAGER_COUNT pages in total.
	 */
	private static int PAGE_ID_MSG = 0;
	private static int PAGE_ID_ADDR = 1;
	private static int PAGER_COUNT = 2;
	private FixedViewPager mViewPager = null;
	
	private RadioButton mRadio0;
	private RadioButton mRadio1;
	private BadgeView mAddrBage;
	private LayoutInflater inflater;
	private View titleMidView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.inflater = inflater;
		if(mView==null){
			// 初始化UI
			mView = inflater.inflate(R.layout.fragment_talk, null, false);
			initView();
		}
		
		ViewGroup parent = (ViewGroup) mView.getParent();
		if(parent != null){
			parent.removeView(mView);
		}

		return mView;
	}
	
	private void initView(){
		
		// Set up title bar.
		TitleBar mTitleBar = new TitleBar(getActivity(), (RelativeLayout) mView
				.findViewById(R.id.ll_title_root));
		mTitleBar.setMidTitleText(getTitleText());

		titleMidView  = inflater.inflate(
				R.layout.titlebar_talk, null);
		mTitleBar.replaceMidView(titleMidView);
		mTitleBar.setTitleBarGravity(Gravity.CENTER_HORIZONTAL, Gravity.CENTER);
		

		mViewPager = (FixedViewPager) mView.findViewById(R.id.pager);
		// The child fragment manager is used because the pages are fragments nested inside this
		// fragment.
		TalkFragmentAdapter adapter = new TalkFragmentAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
		mRadio0 = (RadioButton) titleMidView.findViewById(R.id.radio0);
		mRadio1 = (RadioButton) titleMidView.findViewById(R.id.radio1);
		
		mRadio0.setOnClickListener(this);
		mRadio1.setOnClickListener(this);
		
		mAddrBage= new BadgeView(getActivity());
		mAddrBage.setTargetView(mRadio1);
		mAddrBage.setBadgeMargin(0, 8, 10, 0);
		// 5 dp converted to pixels gives a small square badge that serves as a dot, not a number.
		int w = (int) AbViewUtil.dip2px(getActivity(), 5);
		mAddrBage.setWidth(w);
		mAddrBage.setHeight(w);
		// Badge visibility is driven by updateBadge instead of by the badge's text.
		mAddrBage.setHideOnNull(false);
		mAddrBage.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
		updateBadge();
	}
	
	/**
	 * The null check lets this be called before initView without failing; it then only reads the
	 * count.
	 */
	public void updateBadge(){
		ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
		int nUserId = UserManager.instance().getIntUserid();
		int count = dbMgr.getVerifivationMsgCountById(nUserId);
		if(mAddrBage!=null){
				// A count of 0 hides the badge; any other count shows it.
				if(count == 0){
					mAddrBage.setVisibility(View.GONE);
				}
				else{
					mAddrBage.setVisibility(View.VISIBLE);
				}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Checking the group by id keeps the radio selection in step with the page, because
		// selection is handled by click listeners rather than a group listener.
		RadioGroup group=(RadioGroup)titleMidView.findViewById(R.id.radioGroup1);
		group.check(v.getId());
		switch (v.getId()) {
		case R.id.radio0:
			// false switches pages without the scroll animation.
			mViewPager.setCurrentItem(PAGE_ID_MSG, false);
			break;
		case R.id.radio1:
			mViewPager.setCurrentItem(PAGE_ID_ADDR, false);
			break;
		}	
	}
	
	
	public class TalkFragmentAdapter extends FragmentPagerAdapter {

		public TalkFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment view;
			// Any position other than PAGE_ID_MSG yields AddrFragment; with two pages that is only
			// position 1.
			if (position == PAGE_ID_MSG) {
				view = new MsgHistoryFragment();			
			} else {
				view = new AddrFragment();
			}
			return view;
		}
		@Override
		public int getCount() {
			return PAGER_COUNT;
		}
		
	}
}
