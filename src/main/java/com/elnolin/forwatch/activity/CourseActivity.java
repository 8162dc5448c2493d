/*
 * Hosts a two-page pager for the watch whose id arrives in the intent's "watch_userid" extra: page
 * 0 is a weekly course fragment and page 1 is a forbidden-rule fragment. The two radio views in
 * the title bar switch pages, and each page change shows that page's upload button, labelled by
 * the public state counters. Both the hardware back key and the title logo go through
 * onBackPressed. When either counter is non-zero, it opens a full-screen confirm popup; saving
 * there calls both fragments' back-press upload methods on the fields that the adapter's getItem
 * assigns.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.fragment.CourseFragment;
import com.elnolin.forwatch.fragment.ForbiddenFragment;
import com.elnolin.forwatch.view.FixedViewPager;
import com.elnolin.forwatch.view.TitleBar;

import java.util.List;

public class CourseActivity extends AppBaseFragmentActivity implements View.OnClickListener {

	private static final String TAG = "CourseActivity";
	/**
	 * getCount returns this value, and getItem sends position 0 to the course page and every other
	 * position to the forbidden page.
	 */
	private static int PAGER_COUNT = 2; // 页面个数
	private static int PAGE_ID_COURSE = 0; // 周课表页面ID
	private static int PAGE_ID_FORBIDDEN = 1; // 禁用规则页面ID

	private FixedViewPager pager; // 页面容器
	private FragmentPagerAdapter mAdapter; // 适配器
	private TextView btnUploadCourse; // 保存修改按钮
	private TextView btnUploadForbidden; // 保存修改按钮
	private CourseFragment courseFragment; // 周课表Fragment
	private ForbiddenFragment forbiddenFragment; // 手表禁用规则Fragment

	private String mWatchUserid; // 手表ID
	/**
	 * Only zero versus non-zero is checked, here and in the forbidden counter, by onPageSelected
	 * and onBackPressed.
	 */
	public int stateOfCourse = 0; // 周课表界面有未保存修改（0：没有 其他：有）
	public int stateOfForbidden = 0; // 禁用规则界面有未保存修改（0：没有 其他：有）
	public boolean hideImmediatelySetCourse = true;
	public boolean hideImmediatelySetForbidden = true;
	public boolean clickBack = false; // 后退提示框中选择保存时为true
	private View popView; // 后退提示框
	private PopupWindow backDialog; // 后退提示框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_course);
		Intent intent = getIntent();
		if (intent != null) {
			// Stays null when the extra is absent; the null id is then passed on to both fragments
			// in their argument bundles.
			mWatchUserid = intent.getStringExtra("watch_userid");
		}
		initViews();
		initListener();
	}

	private void initViews() {
		TitleBar mTitleBar = new TitleBar(this, (RelativeLayout) findViewById(R.id.ll_title_root));

		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View llMid = inflater.inflate(R.layout.titlebar_course, null);
		View llRight = inflater.inflate(R.layout.layout_btn_upload, null);
		mTitleBar.replaceMidView(llMid);
		mTitleBar.addRightView(llRight);

		pager = (FixedViewPager) findViewById(R.id.pager);
		btnUploadCourse = (TextView) llRight.findViewById(R.id.btn_upload_course);
		btnUploadForbidden = (TextView) llRight.findViewById(R.id.btn_upload_forbidden);

		Bundle bundle = new Bundle();
		bundle.putSerializable("watch_userid", mWatchUserid);

		Fragment courseFragment = new CourseFragment();
		courseFragment.setArguments(bundle);
		Fragment forbiddenFragment = new ForbiddenFragment();
		forbiddenFragment.setArguments(bundle);

		// The adapter builds the fragments lazily through getItem, which is also where the
		// courseFragment and forbiddenFragment fields get their values.
		mAdapter = new CourseFragmentAdapter(getSupportFragmentManager());
		pager.setAdapter(mAdapter);

		llMid.findViewById(R.id.radio0).setOnClickListener(this);
		llMid.findViewById(R.id.radio1).setOnClickListener(this);

		// 屏蔽滑动切换页面
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void initListener() {
		findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, position + "");
				if (position == 0) {
					btnUploadCourse.setVisibility(View.VISIBLE);
					btnUploadForbidden.setVisibility(View.GONE);
					Log.i(TAG, "切换至第一页");
					if (stateOfCourse == 0) {
						btnUploadCourse.setText("编辑");
					} else {
						btnUploadCourse.setText("保存");
					}
				} else if (position == 1) {
					btnUploadCourse.setVisibility(View.GONE);
					btnUploadForbidden.setVisibility(View.VISIBLE);
					Log.i(TAG, "切换至第二页");
					if (stateOfForbidden == 0) {
						btnUploadForbidden.setText("编辑");
					} else {
						btnUploadForbidden.setText("保存");
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio0:
			// Passing false jumps to the page without a smooth scroll animation.
			pager.setCurrentItem(PAGE_ID_COURSE, false);
			break;
		case R.id.radio1:
			pager.setCurrentItem(PAGE_ID_FORBIDDEN, false);
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the first non-null fragment that reports isVisible, in the support fragment
	 * manager's list order, or null when none is visible.
	 */
	public Fragment getVisibleFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();

		for (Fragment fragment : fragments) {
			if (fragment != null && fragment.isVisible()) {
				return fragment;
			}
		}
		return null;
	}

	/**
	 * 初始化后退提示框
	 */
	public void initBackDialog() {
		// A new view and popup are built on every call, so the listeners below always refer to the
		// current backDialog.
		popView = getLayoutInflater().inflate(R.layout.dialog_back, null);
		// The final true makes the popup focusable so it takes key input while shown; MATCH_PARENT
		// in both dimensions makes it cover the whole window.
		backDialog = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

		backDialog.setOutsideTouchable(false);
		popView.setFocusableInTouchMode(true);

		popView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBackDialog();
				finish();// 退出当前页面

			}
		});
		popView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBackDialog();
				// Set before the uploads start, so the fragments can tell that the upload came
				// from the back flow.
				clickBack = true;
				courseFragment.uploadCourseByBackPressed();
				forbiddenFragment.uploadForbiddenByBackPressed();
			}
		});
	}

	/**
	 * 显示后退提示框
	 */
	private void showBackDialog() {
		initBackDialog();

		if (backDialog != null && !backDialog.isShowing()) {
			backDialog.setAnimationStyle(R.style.dialog_anim);
			backDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			backDialog.setFocusable(true);
		}
	}

	/**
	 * 隐藏后退提示框
	 */
	private void hideBackDialog() {
		// dismiss提示框
		if (backDialog != null && backDialog.isShowing()) {
			backDialog.setFocusable(false);
			backDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// Any pending edit on either page keeps the activity open and shows the save prompt; only
		// when both counters are 0 does the default back handling run.
		if (stateOfCourse != 0 || stateOfForbidden != 0) {
			showBackDialog();
			return;
		}
		super.onBackPressed();
	}

	public class CourseFragmentAdapter extends FragmentPagerAdapter {
		public CourseFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Every call creates a fresh fragment, stores it in the matching activity field and
			// gives it the watch id under the same key as initViews uses.
			Fragment fragment = null;
			Bundle bundle = new Bundle();
			bundle.putSerializable("watch_userid", mWatchUserid);

			if (position == CourseActivity.PAGE_ID_COURSE) {
				courseFragment = new CourseFragment();
				courseFragment.setArguments(bundle);
				fragment = courseFragment;
			} else {
				forbiddenFragment = new ForbiddenFragment();
				forbiddenFragment.setArguments(bundle);
				fragment = forbiddenFragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return CourseActivity.PAGER_COUNT;
		}
	}
}
