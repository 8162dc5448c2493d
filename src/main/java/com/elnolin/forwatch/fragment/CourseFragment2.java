/*
 * Shows and edits a weekly class timetable for one watch user, one ViewPager page per weekday.
 * There are nine pages: pages 1 to 7 are Monday to Sunday, page 0 repeats Sunday and page 8
 * repeats Monday, so swiping wraps around. On creation it seeds seven empty days, requests the
 * list through CourseProxy with the cached version, and CourseListener replaces courseList with
 * server data or the local cache. The upload button switches between browse and edit state, shared
 * with CourseActivity.stateOfCourse. Saving strips blank lessons, compares the Gson JSON with
 * oldJson, posts it if changed, then sends a course command to the watch through WatchCmdUtil.
 */
package com.elnolin.forwatch.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.CourseActivity;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.Course;
import com.elnolin.forwatch.data.CourseList;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.CourseProxy;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.WatchCmdUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CourseFragment2 extends BaseFragment {
	private static final String TAG = "CourseFragment";

	/**
	 * Root view built once and reused on later onCreateView calls, so views and listeners are not
	 * created twice.
	 */
	private View mView;
	private Context mContext;
	private ViewPager viewPager;

	/**
	 * Kept so initView and initViewPager can inflate the nine pages and footers after onCreateView
	 * returns.
	 */
	private LayoutInflater inflater;

	/**
	 * Identity sent with every CourseProxy request; mobile and appUserid come from UserManager and
	 * watchUserid from the fragment arguments.
	 */
	private String mobile;
	private String appUserid;
	private String watchUserid;
	private String version;

	/**
	 * Row entry animations shared by every row of every list; even rows use the left one and odd
	 * rows the right one.
	 */
	private Animation listitem_left_in;
	private Animation listitem_right_in;

	/**
	 * Looked up in the activity's layout, not in mView, so it is shared with CourseActivity.
	 */
	private TextView btnUpload;
	private TextView txtWeekday;
	/**
	 * Current day, 1 (Monday) to 7 (Sunday); for these values it is also the ViewPager page index,
	 * and addListener uses it to choose the day a lesson is added to.
	 */
	private int weekdayInt = 1;

	private PopupWindow immediatelySetDialog;
	private View immediatelySetView;

	/**
	 * One footer per page, nine in each list, indexed by page position like pageViews; setFootView
	 * toggles them.
	 */
	private ArrayList<View> footViewMorning = new ArrayList<View>();
	private ArrayList<View> footViewAfternoon = new ArrayList<View>();// 空课程表时显示的footViews
	private boolean editState = false; // 编辑模式状态，逻辑状态机，true为编辑状态，false为浏览状态
	/**
	 * Indexed by page position 0 to 8, not by weekday; the adapter at index i shows the day mapped
	 * from i in initViewPager.
	 */
	private ArrayList<MorningAdapter> morningAdapters = new ArrayList<MorningAdapter>();// 用于生成每一页的morningListView的Adapter
	private ArrayList<AfternoonAdapter> afternoonAdapters = new ArrayList<AfternoonAdapter>();
	private ArrayList<ListView> morningLVs = new ArrayList<ListView>();
	private ArrayList<ListView> afternoonLVs = new ArrayList<ListView>();
	/**
	 * The nine page views, created once and never recreated, so PageAdapter re-adds the same
	 * instances.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	private int editMorCourse; // 上午对课程表进行的操作，0代表无操作，1代表添加课程，2代表删除课程。
	private int editAftCourse; // 下午对课程表进行的操作，0代表无操作，1代表添加课程，2代表删除课程。
	/**
	 * Built lazily by getCourseByWeekday when null; entries are matched by their weekday string
	 * "1" to "7".
	 */
	public ArrayList<Course> courseList; // 课程表对象的列表
	private static final int COURSE_NORMAL_MODE = 0; // 课程表以普通模式显示
	private static final int COURSE_ADD_MODE = 1; // 课程表以活动添加模式显示
	private static final int COURSE_DELETE_MODE = 2; // 课程表以活动删除模式显示
	/**
	 * Set after a deletion to the first blank lesson, or else to the last row, and read by the
	 * adapter to choose which row gets focus.
	 */
	private int lastMorPosition; // 上午删除课程后需获得焦点的项的位置
	private int lastAftPosition; // 下午删除课程后需获得焦点的项的位置
	/**
	 * Snapshot compared with newJson in uploadCourse; refreshed by initVirtualData, every
	 * successful load and every successful save.
	 */
	public String oldJson; // 旧的课程表json字符串
	public String newJson; // 新的课程表json字符串。 新旧比较若不同，保存至服务器
	/**
	 * Set by filterString whenever it drops a character, and cleared once uploadCourse has shown
	 * the toast.
	 */
	private boolean hasFilter = false;// 是否被过滤过

	/**
	 * Reuses the cached root view when it exists, refreshes the user identity, starts a new load
	 * through initData, and detaches the view from any old parent before returning it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		this.inflater = inflater;

		// Only the first call builds the view tree and binds listeners; later calls keep the
		// existing pages and adapters.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_course2, null);

			initView();
			initListener();
		}
		mobile = UserManager.instance().getUsername();
		appUserid = UserManager.instance().getUserid();
		// The fragment must be created with a "watch_userid" argument; the version is reset here
		// and then replaced from SharedPreferences in initData.
		watchUserid = getArguments().getString("watch_userid"); // 获取到watchUserid
		version = "0";

		// Runs on every onCreateView, so a new network request is made each time the view is
		// created again.
		initData();

		// A View can have only one parent, so a cached mView still attached to an old container
		// must be removed before it is returned.
		ViewGroup parent = (ViewGroup) mView.getParent();
		if (parent != null) {
			parent.removeView(mView);
		}
		return mView;
	}

	private void initView() {
		viewPager = (ViewPager) mView.findViewById(R.id.viewpager);
		btnUpload = (TextView) getActivity().findViewById(R.id.btn_upload_course);
		txtWeekday = (TextView) mView.findViewById(R.id.txt_weekday);

		// Nine footers per list to match the nine pages; initViewPager takes footer i for page i.
		footViewMorning.add(inflater.inflate(R.layout.footview_course, null));
		footViewMorning.add(inflater.inflate(R.layout.footview_course, null));
		footViewMorning.add(inflater.inflate(R.layout.footview_course, null));
		footViewMorning.add(inflater.inflate(R.layout.footview_course, null));
		footViewMorning.add(inflater.inflate(R.layout.footview_course, null));
		footViewMorning.add(inflater.inflate(R.layout.footview_course, null));
		footViewMorning.add(inflater.inflate(R.layout.footview_course, null));
		footViewMorning.add(inflater.inflate(R.layout.footview_course, null));
		footViewMorning.add(inflater.inflate(R.layout.footview_course, null));

		footViewAfternoon.add(inflater.inflate(R.layout.footview_course, null));
		footViewAfternoon.add(inflater.inflate(R.layout.footview_course, null));
		footViewAfternoon.add(inflater.inflate(R.layout.footview_course, null));
		footViewAfternoon.add(inflater.inflate(R.layout.footview_course, null));
		footViewAfternoon.add(inflater.inflate(R.layout.footview_course, null));
		footViewAfternoon.add(inflater.inflate(R.layout.footview_course, null));
		footViewAfternoon.add(inflater.inflate(R.layout.footview_course, null));
		footViewAfternoon.add(inflater.inflate(R.layout.footview_course, null));
		footViewAfternoon.add(inflater.inflate(R.layout.footview_course, null));

		listitem_left_in = AnimationUtils.loadAnimation(mContext, R.anim.listitem_left_in);
		listitem_right_in = AnimationUtils.loadAnimation(mContext, R.anim.listitem_right_in);
		// Overrides the duration from the animation resources so both slide-ins last 500 ms.
		listitem_left_in.setDuration(500);
		listitem_right_in.setDuration(500);

		initViewPager(); // 初始化每天的课程页
	}

	private void initViewPager() {
		// Nine pages: the seven days plus the two wrap copies at the ends.
		pageViews.add(inflater.inflate(R.layout.course, null));
		pageViews.add(inflater.inflate(R.layout.course, null));
		pageViews.add(inflater.inflate(R.layout.course, null));
		pageViews.add(inflater.inflate(R.layout.course, null));
		pageViews.add(inflater.inflate(R.layout.course, null));
		pageViews.add(inflater.inflate(R.layout.course, null));
		pageViews.add(inflater.inflate(R.layout.course, null));
		pageViews.add(inflater.inflate(R.layout.course, null));
		pageViews.add(inflater.inflate(R.layout.course, null));
		// Maps page position to the day shown: page 0 shows 7 (Sunday), page 8 shows 1 (Monday),
		// and pages 1 to 7 show the day with the same number, so page 3 shows Wednesday.
		for (int i = 0; i < pageViews.size(); i++) {
			int dataFrom;
			if (i == 0) {
				dataFrom = 7;
			} else if (i == 8) {
				dataFrom = 1;
			} else {
				dataFrom = i;
			}

			ListView morningLV = (ListView) pageViews.get(i).findViewById(R.id.lv_course_morning);
			MorningAdapter morningAdapter = new MorningAdapter(dataFrom);
			morningAdapters.add(morningAdapter);
			morningLV.setAdapter(morningAdapter);
			// The footer is wrapped in a FrameLayout, so setFootView can change the visibility of
			// the inner view while the wrapper stays registered as the ListView footer.
			FrameLayout footerLayoutHolder = new FrameLayout(mContext);
			footerLayoutHolder.addView(footViewMorning.get(i), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			morningLV.addFooterView(footerLayoutHolder);

			ListView afternoonLV = (ListView) pageViews.get(i).findViewById(R.id.lv_course_afternoon);
			AfternoonAdapter afternoonAdapter = new AfternoonAdapter(dataFrom);
			afternoonAdapters.add(afternoonAdapter);
			afternoonLV.setAdapter(afternoonAdapter);
			FrameLayout footerLayoutHolder2 = new FrameLayout(mContext);
			footerLayoutHolder2.addView(footViewAfternoon.get(i), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			afternoonLV.addFooterView(footerLayoutHolder2);
			// Every add button gets its own addListener, which branches on the view id and adds to
			// the current weekdayInt, not to the day of this page.
			pageViews.get(i).findViewById(R.id.add_morning_course).setOnClickListener(new addListener());
			pageViews.get(i).findViewById(R.id.add_afternoon_course).setOnClickListener(new addListener());
		}

		// PageChangeListener keeps weekdayInt and the weekday label in line with the page the user
		// swipes to.
		viewPager.setAdapter(new PageAdapter());
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	private void initListener() {
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "点击");
				// 0 is browse: enter edit state, pad every day to four lessons per half through
				// setState, and hide footers. 1 is edit: uploadCourse leaves edit state only when
				// nothing changed or after a successful save.
				switch (((CourseActivity) getActivity()).stateOfCourse) {
				case 0: // courseActivity为浏览模式下
					editState = true;
					btnUpload.setText("保存");
					((CourseActivity) getActivity()).stateOfCourse = 1;
					setState(editState);
					notifyAllAdapter();
					setFootView();
					break;
				case 1: // courseActivity为编辑模式下
					uploadCourse();
					setFootView();
					break;
				}
			}
		});
		/**
		 * 点击左键，切换到前一天的课表
		 */
		this.mView.findViewById(R.id.btn_last_weekday).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current day from the label text, steps back one day and wraps Monday
				// to Sunday (7); if the label matches none, weekdayInt stays as it was.
				String weekdayStr = txtWeekday.getText().toString().trim();
				if (weekdayStr.equals("星期二")) {
					txtWeekday.setText("星期一");
					weekdayInt = 1;
				} else if (weekdayStr.equals("星期三")) {
					txtWeekday.setText("星期二");
					weekdayInt = 2;
				} else if (weekdayStr.equals("星期四")) {
					txtWeekday.setText("星期三");
					weekdayInt = 3;
				} else if (weekdayStr.equals("星期五")) {
					txtWeekday.setText("星期四");
					weekdayInt = 4;
				} else if (weekdayStr.equals("星期六")) {
					txtWeekday.setText("星期五");
					weekdayInt = 5;
				} else if (weekdayStr.equals("星期天")) {
					txtWeekday.setText("星期六");
					weekdayInt = 6;
				} else if (weekdayStr.equals("星期一")) {
					txtWeekday.setText("星期天");
					weekdayInt = 7;
				}
				// weekdayInt is 1 to 7 here, which is also the page index of that day, so the real
				// page is shown and not a wrap copy.
				viewPager.setCurrentItem(weekdayInt);

				setFootView();
			}
		});

		this.mView.findViewById(R.id.btn_next_weekday).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same lookup as the previous-day button but steps forward, wrapping Sunday to
				// Monday (1).
				String weekdayStr = txtWeekday.getText().toString().trim();
				if (weekdayStr.equals("星期一")) {
					txtWeekday.setText("星期二");
					weekdayInt = 2;
				} else if (weekdayStr.equals("星期二")) {
					txtWeekday.setText("星期三");
					weekdayInt = 3;
				} else if (weekdayStr.equals("星期三")) {
					txtWeekday.setText("星期四");
					weekdayInt = 4;
				} else if (weekdayStr.equals("星期四")) {
					txtWeekday.setText("星期五");
					weekdayInt = 5;
				} else if (weekdayStr.equals("星期五")) {
					txtWeekday.setText("星期六");
					weekdayInt = 6;
				} else if (weekdayStr.equals("星期六")) {
					txtWeekday.setText("星期天");
					weekdayInt = 7;
				} else if (weekdayStr.equals("星期天")) {
					txtWeekday.setText("星期一");
					weekdayInt = 1;
				}
				viewPager.setCurrentItem(weekdayInt);
				setFootView();
			}
		});
	}

	private void initData() {
		// Seeds the seven empty days first, so the adapters have data before the asynchronous
		// response arrives.
		initVirtualData();
		// The version is stored under appUserid + "courseVersion" + watchUserid, with "0" when
		// nothing has been cached for this pair yet.
		version = SharedPreferencesUtils.getInstance(mContext).getString(appUserid + "courseVersion" + watchUserid, "0");
		CourseProxy.getCourseList(mobile, appUserid, watchUserid, version, new CourseListener());

		Calendar c = Calendar.getInstance();
		c.setTime(new Date(System.currentTimeMillis()));

		// Calendar numbers Sunday 1 through Saturday 7; subtracting 1 gives Monday 1, and Sunday
		// becomes 0 and is set to 7. Example: Wednesday is 4, giving 3.
		int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (weekday == 0) {
			weekday = 7; // 周日
		}
		this.setWeekday(weekday);
	}

	/**
	 * 方法功能：拉取课程表前，首先初始化本地数据 输入参数：无 返回值：无
	 */
	private void initVirtualData() {
		// Ensures each day 1 to 7 has a Course with lists; the first getCourseByWeekday call
		// creates courseList when it is null.
		for (int i = 1; i <= 7; i++) {
			initCourse(i);
		}
		Gson gson = new Gson();
		// Snapshot of the seeded lists, so an unchanged edit can be detected even before any
		// server data arrives.
		oldJson = gson.toJson(courseList);
	}

	/**
	 * 方法功能：切换状态，编辑模式和普通模式 输入参数：boolean editMode 返回值：无
	 */
	private void setState(boolean editMode) {
		// Shows or hides the add buttons and dividers on all nine pages, then changes courseList
		// to match the mode before refreshing the adapters.
		viewPager.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

		// Entering edit mode pads each day to four lessons per half; leaving it removes blank
		// lessons through formatCourse.
		if (editMode) {
			for (int j = 0; j < pageViews.size(); j++) {
				pageViews.get(j).findViewById(R.id.add_morning_course).setVisibility(View.VISIBLE);
				pageViews.get(j).findViewById(R.id.divider1).setVisibility(View.VISIBLE);
				pageViews.get(j).findViewById(R.id.add_afternoon_course).setVisibility(View.VISIBLE);
				pageViews.get(j).findViewById(R.id.divider2).setVisibility(View.VISIBLE);
			}
			setCourseToEditMode();
		} else {
			for (int j = 0; j < pageViews.size(); j++) {
				pageViews.get(j).findViewById(R.id.add_morning_course).setVisibility(View.GONE);
				pageViews.get(j).findViewById(R.id.divider1).setVisibility(View.GONE);
				pageViews.get(j).findViewById(R.id.add_afternoon_course).setVisibility(View.GONE);
				pageViews.get(j).findViewById(R.id.divider2).setVisibility(View.GONE);
			}
			formatCourse(courseList);
		}
		// Clears the add and delete focus modes, so no row requests focus on the next redraw.
		editMorCourse = COURSE_NORMAL_MODE;// 重新开始为普通模式
		editAftCourse = COURSE_NORMAL_MODE;
		notifyAllAdapter();

	}

	/**
	 * 方法功能：通知各个View的Adapter即更AdapterList更新显示 输入参数：无 返回值：无
	 */
	private void notifyAllAdapter() {
		// Refreshes all nine pages, the wrap copies included, since every adapter reads courseList
		// live.
		for (int i = 0; i < pageViews.size(); i++) {
			morningAdapters.get(i).notifyDataSetChanged();
			afternoonAdapters.get(i).notifyDataSetChanged();
		}
	}

	/**
	 * 方法功能：从本地配置文件中取courseJson，转成CourseList对象，并存到每一页的ListView里去
	 * 输入参数：无 返回值：无
	 */
	private void getCourseFromLocal() {
		// Reads the raw response body that CourseListener cached under appUserid + "course" +
		// watchUserid, so it parses with the same CourseList type.
		String json = SharedPreferencesUtils.getInstance(mContext).getString(appUserid + "course" + watchUserid, null); // 本地配置文件读courseJson,可能为空
		Gson gson = new Gson();
		CourseList data = gson.fromJson(json, CourseList.class);
		courseList = data.getCourses();
		notifyAllAdapter();

		// Resets the snapshot so the cached data counts as unchanged in uploadCourse.
		oldJson = gson.toJson(courseList);
	}

	/**
	 * Sets the label and weekdayInt for a day 1 to 7, then shows its page; any other value leaves
	 * the label and weekdayInt as they were.
	 */
	private void setWeekday(int weekday) {
		switch (weekday) {
		case 1:
			txtWeekday.setText("星期一");
			weekdayInt = 1;
			break;
		case 2:
			txtWeekday.setText("星期二");
			weekdayInt = 2;
			break;
		case 3:
			txtWeekday.setText("星期三");
			weekdayInt = 3;
			break;
		case 4:
			txtWeekday.setText("星期四");
			weekdayInt = 4;
			break;
		case 5:
			txtWeekday.setText("星期五");
			weekdayInt = 5;
			break;
		case 6:
			txtWeekday.setText("星期六");
			weekdayInt = 6;
			break;
		case 7:
			txtWeekday.setText("星期天");
			weekdayInt = 7;
			break;
		}
		viewPager.setCurrentItem(weekdayInt);
		setFootView();
	}

	/**
	 * 方法功能：用于添加课程表对象的具体属性，初始化课程表
	 * 具体属性包括该课程表对象属于星期几(weekday)，该课程表的上午课程表对象属性（morning），下午课程表对象属性（afternoon）
	 * weekday表示为一个字符串，周一至周日对应1至7
	 * 参数： weekdayInt 该课程表对应的星期数，用于对应相应的Course对象
	 * 返回值：无
	 */
	private void initCourse(int weekdayInt) {
		// Fills in one day: a missing day is added with its weekday string and two empty lists;
		// for an existing day a null morning, or else a null afternoon, is replaced with an empty
		// list.
		Course course = new Course();
		// A missing day is detected by the null weekday of the detached Course that
		// getCourseByWeekday returns when it finds no match.
		if (getCourseByWeekday(weekdayInt).getWeekday() == null) {
			course.setWeekday(Integer.toString(weekdayInt));
			ArrayList<Course.Lesson> morning = new ArrayList<Course.Lesson>();
			ArrayList<Course.Lesson> afternoon = new ArrayList<Course.Lesson>();
			course.setMorning(morning);
			course.setAfternoon(afternoon);
			courseList.add(course);
		} else if (getCourseByWeekday(weekdayInt).getMorning() == null) {
			ArrayList<Course.Lesson> morning = new ArrayList<Course.Lesson>();
			getCourseByWeekday(weekdayInt).setMorning(morning);
		} else {
			Log.i(TAG, getCourseByWeekday(weekdayInt).getMorning() + "");
			if (getCourseByWeekday(weekdayInt).getAfternoon() == null) {
				ArrayList<Course.Lesson> afternoon = new ArrayList<Course.Lesson>();
				getCourseByWeekday(weekdayInt).setAfternoon(afternoon);
			}
		}
	}

	/**
	 * 方法功能：用于通过星期数找到对应的课程表对象 当该课程不存在时，新建一个空的课程表对象 返回值：对应的课程表对象
	 */
	private Course getCourseByWeekday(int weekDay) {

		// Created lazily so callers can use courseList freely after any lookup.
		if (courseList == null) {
			courseList = new ArrayList<Course>();
		}
		// Each case returns the first entry whose weekday string equals the number, skipping null
		// entries and null weekdays; if a day appears twice, only the first one is ever seen.
		switch (weekDay) {
		case 1:
			for (int i = 0; i < courseList.size(); i++) {
				if (courseList.get(i) != null) {
					if (courseList.get(i).getWeekday() != null) {
						if (courseList.get(i).getWeekday().equals("1")) {
							return courseList.get(i);
						}
					}
				}
			}
			break;
		case 2:
			for (int i = 0; i < courseList.size(); i++) {
				if (courseList.get(i) != null) {
					if (courseList.get(i).getWeekday() != null) {
						if (courseList.get(i).getWeekday().equals("2")) {
							return courseList.get(i);
						}
					}
				}
			}
			break;
		case 3:
			for (int i = 0; i < courseList.size(); i++) {
				if (courseList.get(i) != null) {
					if (courseList.get(i).getWeekday() != null) {
						if (courseList.get(i).getWeekday().equals("3")) {
							return courseList.get(i);
						}
					}
				}
			}
			break;
		case 4:
			for (int i = 0; i < courseList.size(); i++) {
				if (courseList.get(i) != null) {
					if (courseList.get(i).getWeekday() != null) {
						if (courseList.get(i).getWeekday().equals("4")) {
							return courseList.get(i);
						}
					}
				}
			}
			break;
		case 5:
			for (int i = 0; i < courseList.size(); i++) {
				if (courseList.get(i) != null) {
					if (courseList.get(i).getWeekday() != null) {
						if (courseList.get(i).getWeekday().equals("5")) {
							return courseList.get(i);
						}
					}
				}
			}
			break;
		case 6:
			for (int i = 0; i < courseList.size(); i++) {
				if (courseList.get(i) != null) {
					if (courseList.get(i).getWeekday() != null) {
						if (courseList.get(i).getWeekday().equals("6")) {
							return courseList.get(i);
						}
					}
				}
			}
			break;
		case 7:
			for (int i = 0; i < courseList.size(); i++) {
				if (courseList.get(i) != null) {
					if (courseList.get(i).getWeekday() != null) {
						if (courseList.get(i).getWeekday().equals("7")) {
							return courseList.get(i);
						}
					}
				}
			}
			break;
		}
		// For a day not in the list, or any weekDay outside 1 to 7, a new Course is returned that
		// is not added to courseList, so changes made to it are not kept.
		return new Course();
	}

	/**
	 * 方法功能：用于设置衬底
	 * 判断当前页面中morning和afternoon下对应的Adapter中是否有item，若无item则直接显示衬底，若有item则不显示衬底
	 * 当处于编辑模式时候，不显示衬底，只显示addLayout
	 * 
	 * @param 无
	 * @return 无
	 */
	private void setFootView() {
		// In browse state a footer is shown only when its list is empty (getCount is 0, also for a
		// null list); in edit state all footers are hidden.
		if (!editState) {
			for (int i = 0; i < pageViews.size(); i++) {
				if (morningAdapters.get(i).getCount() == 0) {
					footViewMorning.get(i).setVisibility(View.VISIBLE);
				}
				if (afternoonAdapters.get(i).getCount() == 0) {
					footViewAfternoon.get(i).setVisibility(View.VISIBLE);
				}
				if (morningAdapters.get(i).getCount() > 0) {
					footViewMorning.get(i).setVisibility(View.GONE);
				}
				if (afternoonAdapters.get(i).getCount() > 0) {
					footViewAfternoon.get(i).setVisibility(View.GONE);
				}
			}
		} else {
			for (int i = 0; i < pageViews.size(); i++) {
				footViewMorning.get(i).setVisibility(View.GONE);
				footViewAfternoon.get(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 方法功能：进入编辑模式时补全每天的课程表，上午和下午各至少4节
	 * 
	 * @param 无
	 * @return 无
	 */
	private void setCourseToEditMode() {
		// Index i stands for weekday i + 1; days that are missing or have null lists are completed
		// first, so the size checks below always have a list to read.
		for (int i = 0; i < 7; i++) { // 最开始时候获得的courseList可能是不完整的课程表，即各天morning和afternoon包含的Lesson对象个数不足4
			/**
			 * 选中各天morning和afternoon包含的Lesson对象个数小于4的CourseList，使得要整合到courseList内
			 */
			if (getCourseByWeekday(i + 1).getWeekday() == null) {
				Course course = new Course();
				course.setWeekday(Integer.toString(i + 1));
				ArrayList<Course.Lesson> morning = new ArrayList<Course.Lesson>();
				ArrayList<Course.Lesson> afternoon = new ArrayList<Course.Lesson>();
				course.setMorning(morning);
				course.setAfternoon(afternoon);
				courseList.add(course);
			}
			if (getCourseByWeekday(i + 1).getMorning() == null) {
				ArrayList<Course.Lesson> morning = new ArrayList<Course.Lesson>();
				getCourseByWeekday(i + 1).setMorning(morning);
			}
			if (getCourseByWeekday(i + 1).getAfternoon() == null) {
				ArrayList<Course.Lesson> afternoon = new ArrayList<Course.Lesson>();
				getCourseByWeekday(i + 1).setAfternoon(afternoon);
			}
			// Pads with blank lessons up to four; example: a morning with 1 lesson gets 3 blanks
			// and ends with 4, while one with 5 lessons is left as it is.
			if (getCourseByWeekday(i + 1).getMorning().size() < 4) {
				// The loop condition reads the size again on every pass and the j update cancels
				// itself, so it adds lessons until the list holds four.
				for (int j = 0; 4 - getCourseByWeekday(i + 1).getMorning().size() > 0; j--, j++) {
					Course.Lesson lesson = new Course.Lesson();
					lesson.setLesson("");
					getCourseByWeekday(i + 1).getMorning().add(lesson);
				}
			}
			if (getCourseByWeekday(i + 1).getAfternoon().size() < 4) {
				for (int j = 0; 4 - getCourseByWeekday(i + 1).getAfternoon().size() > 0; j--, j++) {
					Course.Lesson lesson = new Course.Lesson();
					lesson.setLesson("");
					getCourseByWeekday(i + 1).getAfternoon().add(lesson);
				}
			}
		}
	}

	/**
	 * 方法功能：把courseList中的显示效果整理，如整理后若为空课则衬底显示，或删除空课程，不显示
	 * 
	 * @param courseList
	 * @return 无
	 */
	private void formatCourse(ArrayList<Course> courseList) {
		// For each day: drop null or blank lessons, turn empty lists into null, drop a day with
		// both halves null, then drop later entries with the same weekday.
		for (int i = 0; i < courseList.size(); i++) {
			if (courseList.get(i).getMorning() != null && courseList.get(i).getMorning().size() > 0) {
				for (int j = 0; j < courseList.get(i).getMorning().size(); j++) {
					// After a removal j is stepped back, so the element that moved into slot j is
					// also checked. Example: ["", "Math", ""] becomes ["Math"].
					if (courseList.get(i).getMorning().get(j).getLesson() == null || courseList.get(i).getMorning().get(j).getLesson().equals("")) {
						courseList.get(i).getMorning().remove(j);
						j--;
					}
				}
			}
			if (courseList.get(i).getAfternoon() != null && courseList.get(i).getAfternoon().size() > 0) {
				for (int j = 0; j < courseList.get(i).getAfternoon().size(); j++) {
					if (courseList.get(i).getAfternoon().get(j).getLesson() == null || courseList.get(i).getAfternoon().get(j).getLesson().equals("")) {
						courseList.get(i).getAfternoon().remove(j);
						j--;
					}
				}
			}
			// An empty half becomes null, so a day left with no lessons has both halves null and
			// is removed below.
			if (courseList.get(i).getMorning() != null && courseList.get(i).getMorning().size() == 0) {
				courseList.get(i).setMorning(null);
			}
			if (courseList.get(i).getAfternoon() != null && courseList.get(i).getAfternoon().size() == 0) {
				courseList.get(i).setAfternoon(null);
			}
			if ((courseList.get(i) == null || (courseList.get(i).getMorning() == null && courseList.get(i).getAfternoon() == null))) {
				// Stepping i back lets the entry that moved into slot i be handled in the next
				// pass.
				courseList.remove(i);
				i--;
			}
			// The i >= 0 guard covers a removal at index 0, which leaves i at -1.
			if (courseList.size() > 0 && i >= 0) {
				// Scans from the end, so removing j does not shift entries still to be checked;
				// the first occurrence of a weekday is kept.
				for (int j = courseList.size() - 1; j > i; j--) {
					if (courseList.get(i).getWeekday().equals(courseList.get(j).getWeekday())) {
						courseList.remove(j);
					}
				}
			}
		}
	}

	/**
	 * 方法功能:滤除课程名中的引号、斜杠、反斜杠和控制字符
	 * 输入参数：待检测的字符串
	 * 输出参数：过滤后的字符串
	 */

	private String filterString(String s) {
		// Copies each character except single and double quotes, backslash, slash, \n, \r, \f, \b
		// and \t, and sets hasFilter when one is dropped. Example: "a/b\n" gives "ab"; an empty
		// string gives "". Only the stored Lesson gets the result, so the EditText still shows the
		// raw text.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c[] = s.toCharArray();
			switch (c[i]) {
			case '\'':// 单引号
				sb.append("");
				hasFilter = true;
				break;
			case '\"':// 双引号
				sb.append("");
				hasFilter = true;
				break;
			case '\\':// 反斜杠
				sb.append("");
				hasFilter = true;
				break;
			case '/':// 斜杠
				sb.append("");
				hasFilter = true;
				break;
			case '\n':// 换行
				sb.append("");
				hasFilter = true;
				break;
			case '\r':// 回车
				sb.append("");
				hasFilter = true;
				break;
			case '\f':
				sb.append("");
				hasFilter = true;
				break;
			case '\b':
				sb.append("");
				hasFilter = true;
				break;
			case '\t':// 水平制表符
				sb.append("");
				hasFilter = true;
				break;
			default:
				sb.append(c[i]);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * 方法功能：清除字符串中的特殊字符 输入参数：待检测的字符串 输出参数：过滤后的字符串
	 */

	public static String StringFilter(String text) throws PatternSyntaxException {
		// 清除掉所有特殊字符
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		// Removes every character in the class above and trims the result; the pattern is compiled
		// again on each call. Example: "Math!" gives "Math".
		Pattern p = Pattern.compile(regEx);
		return p.matcher(text).replaceAll("").trim();
	}

	/**
	 * 方法功能:用于比对本地课程表和云端课程表，如果没有差异，则退出编辑模式； 若有不同，则询问是否提交到服务器
	 * 
	 * @param
	 * @return 无
	 */

	public void uploadCourse() {
		// A null list is replaced with an empty one, so it serializes as "[]" and can be compared
		// with oldJson.
		if (courseList == null) {
			courseList = new ArrayList<Course>();
		}
		// Removes the blank lessons added for edit mode first, so padding alone does not count as
		// a change against oldJson.
		formatCourse(courseList);
		notifyAllAdapter();
		Gson gson = new Gson();
		newJson = gson.toJson(courseList);
		if (hasFilter) {
			showToast("特殊字符已被过滤。");
			hasFilter = false;
		}
		// With no change it only returns to browse state locally, and finishActivity closes the
		// activity when the activity's back flags allow it.
		if (oldJson.equals(newJson)) {
			btnUpload.setText("编辑");
			((CourseActivity) getActivity()).stateOfCourse = 0;
			editState = false;
			setState(false);
			setFootView();
			finishActivity();
		} else {
			// The JSON is measured in bytes in the platform default charset and must be under
			// 3500; otherwise a toast is shown and edit state stays on.
			if (newJson.getBytes().length < 3500) {
				showSendMessageDialog();
			} else {
				showToast("课程数据过多，无法保存，请适当删减。");
			}
		}

	}

	/**
	 * Prepares and measures the JSON like uploadCourse but skips the comparison and the dialog,
	 * posting at once with backPressed true, so a successful save finishes the activity.
	 */
	public void uploadCourseByBackPressed() {
		if (courseList == null) {
			courseList = new ArrayList<Course>();
		}
		formatCourse(courseList);
		notifyAllAdapter();
		Gson gson = new Gson();
		newJson = gson.toJson(courseList);
		if (hasFilter) {
			showToast("特殊字符已被过滤。");
			hasFilter = false;
		}
		if (newJson.getBytes().length < 3500) {
			CourseProxy.setCourseList(mobile, appUserid, watchUserid, courseList, new setCourseListener(true));
		} else {
			showToast("课程数据过多，无法保存，请适当删减。");
		}

	}

	/**
	 * Closes the activity only when the activity's clickBack flag is set and its stateOfForbidden
	 * is 0.
	 */
	private void finishActivity() {
		if (((CourseActivity) getActivity()).clickBack) {
			if (((CourseActivity) getActivity()).stateOfForbidden == 0) {
				((CourseActivity) getActivity()).finish();
			}
		}

	}

	/**
	 * 弹出框显示云端和本地不一致，询问是否要更新到云上
	 */
	@SuppressLint("ResourceAsColor")
	private void showSendMessageDialog() {
		TextView view = new TextView(mContext);
		view.setTextSize(18);
		// Padding is 10 dp converted to pixels, so it looks the same on any screen density.
		int margin = (int) AbViewUtil.dip2px(mContext, 10);
		view.setPadding(margin, margin, margin, margin);
		view.setText(R.string.course_send_message);
		new AlertDialog.Builder(mContext).setTitle("课程表、禁用时间信息更新").setView(view).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Posts the already formatted courseList; choosing the negative button leaves edit
				// state on, with blank lessons already removed by uploadCourse.
				CourseProxy.setCourseList(mobile, appUserid, watchUserid, courseList, new setCourseListener(false));
				dialog.dismiss();
			}
		}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * 短信发送成功后，返回到主界面，将底部按钮改变成编辑
	 */
	private void sendImmediatelySetMessage(boolean backPressed) {
		// ret stays false when watchUserid is empty, the watch or its mobile number is missing, or
		// the send throws; then only the failure toast is shown and edit state stays as it is.
		boolean ret = false;
		if (!ZmStringUtil.isEmpty(watchUserid)) {
			WatchInfo watchInfo = WatchManager.instance().getWatch(watchUserid);
			if (watchInfo != null && !ZmStringUtil.isEmpty(watchInfo.getWatchMobile())) {
				try {
					ret = WatchCmdUtil.sendWatchCmdCourse(mContext, watchInfo.getWatchMobile(), watchUserid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (!ret) {
			showToast("短信发送不成功，通知手表端同步数据失败！");
		} else if (ret && backPressed == false) {
			showToast("更新成功！");
			btnUpload.setText("编辑");
			((CourseActivity) getActivity()).stateOfCourse = 0;
			editState = false;
			setState(false);
			setFootView();
		} else if (ret && backPressed == true) {
			getActivity().finish();
			showToast("更新成功！");
		}
	}

	/**
	 * Row views for one lesson; a new holder is made for each row because getView never reuses
	 * convertView.
	 */
	private final class ViewHolder {
		private TextView txtCourseNum;
		private EditText etLesson;
		private TextView tvLesson;
		private ImageView ivChooseLesson;
	}

	/**
	 * weekdayInt here is this adapter's own fixed day, the day mapped from its page, and it hides
	 * the fragment field of the same name.
	 */
	private class AfternoonAdapter extends BaseAdapter {
		int weekdayInt;

		public AfternoonAdapter(int weekdayInt) {
			this.weekdayInt = weekdayInt;
		}

		@Override
		public int getCount() {
			// Counts the day's afternoon list each time it is called, so the list follows changes
			// to courseList after notifyDataSetChanged.
			return courseList != null && getCourseByWeekday(weekdayInt).getAfternoon() != null ? getCourseByWeekday(weekdayInt).getAfternoon().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getCourseByWeekday(weekdayInt).getAfternoon().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call, so each row's EditText gets its own TextWatcher
			// and listeners.
			final ViewHolder afternoonHolder = new ViewHolder();
			View view = View.inflate(mContext, R.layout.listitem_course2, null);
			afternoonHolder.txtCourseNum = (TextView) view.findViewById(R.id.txt_course_num);
			afternoonHolder.etLesson = (EditText) view.findViewById(R.id.et_lesson);
			afternoonHolder.tvLesson = (TextView) view.findViewById(R.id.txt_lesson);
			afternoonHolder.ivChooseLesson = (ImageView) view.findViewById(R.id.iv_choose_lesson);
			afternoonHolder.etLesson.setSelected(true);
			// The position tag lets the TextWatcher find which lesson to update.
			afternoonHolder.etLesson.setTag(position);
			view.setTag(afternoonHolder);

			if (position % 2 == 0) {
				view.setAnimation(listitem_left_in);
			} else {
				view.setAnimation(listitem_right_in);
			}

			// Rows are numbered from 1: position 0 is shown as lesson 1.
			String courseNumStr = "第" + (position + 1) + "节";

			afternoonHolder.txtCourseNum.setText(courseNumStr);
			afternoonHolder.etLesson.setText(getCourseByWeekday(weekdayInt).getAfternoon().get(position).getLesson());
			afternoonHolder.tvLesson.setText(getCourseByWeekday(weekdayInt).getAfternoon().get(position).getLesson());

			if (editState) {
				afternoonHolder.etLesson.setVisibility(View.VISIBLE);
				afternoonHolder.ivChooseLesson.setVisibility(View.VISIBLE);
				afternoonHolder.tvLesson.setVisibility(View.GONE);
			} else {
				afternoonHolder.etLesson.setVisibility(View.GONE);
				afternoonHolder.tvLesson.setVisibility(View.VISIBLE);
				afternoonHolder.ivChooseLesson.setVisibility(View.GONE);
				afternoonHolder.tvLesson.setSelected(true);
			}

			// In add mode the last row, which was just appended, gets focus; in delete mode the
			// row at lastAftPosition does.
			if (editAftCourse == COURSE_ADD_MODE && position == getCourseByWeekday(weekdayInt).getAfternoon().size() - 1) {
				afternoonHolder.etLesson.requestFocus();
			} else if (editAftCourse == COURSE_DELETE_MODE && position == lastAftPosition) {
				afternoonHolder.etLesson.requestFocus();
			}

			// Added after setText, so binding the row does not fire it; later typing or a pick
			// from the course list stores the filtered text in the lesson at the tagged index.
			afternoonHolder.etLesson.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// 过滤特殊字符后写回对应的课程
					String filtered = filterString(s.toString());
					int index = ((Integer) afternoonHolder.etLesson.getTag()).intValue();
					getCourseByWeekday(weekdayInt).getAfternoon().get(index).setLesson(filtered);

				}
			});

			// The delete dialog opens only in edit state; returning true consumes the long press
			// in both states.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// 长按弹出删除课程的对话框
					AlertDialog.Builder bd = new AlertDialog.Builder(mContext);
					String[] items = { "删除课程" };
					bd.setCancelable(true);
					bd.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								editAftCourse = COURSE_DELETE_MODE;
								getCourseByWeekday(weekdayInt).getAfternoon().remove(position);

								// Page index equals the day here, and Monday and Sunday also
								// refresh their wrap copies on pages 8 and 0.
								afternoonAdapters.get(weekdayInt).notifyDataSetChanged();
								if (weekdayInt == 1) {
									afternoonAdapters.get(8).notifyDataSetChanged();
								} else if (weekdayInt == 7) {
									afternoonAdapters.get(0).notifyDataSetChanged();
								}
								// Focus goes to the first blank lesson left, or else to the last
								// row. Example: after a removal ["Math", "", "Art"] gives 1, and
								// with no blank it gives size - 1.
								lastAftPosition = getCourseByWeekday(weekdayInt).getAfternoon().size() - 1;
								for (int index = 0; index < getCourseByWeekday(weekdayInt).getAfternoon().size(); index++) {
									if (getCourseByWeekday(weekdayInt).getAfternoon().get(index).getLesson().equals("")) {
										lastAftPosition = index;
										break;
									}
								}
								setFootView();
								break;
							}
						}
					});
					if (editState) {
						bd.show();
					}
					return true;
				}
			});
			afternoonHolder.ivChooseLesson.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picked name is put into the EditText, and the TextWatcher then stores it
					// in the lesson.
					new AlertDialog.Builder(mContext).setTitle("选择课程").setItems(new String[] { "语文", "数学", "英语", "体育", "音乐", "美术", "品德与社会", "自习" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								afternoonHolder.etLesson.setText("语文");
								break;
							case 1:
								afternoonHolder.etLesson.setText("数学");
								break;
							case 2:
								afternoonHolder.etLesson.setText("英语");
								break;
							case 3:
								afternoonHolder.etLesson.setText("体育");
								break;
							case 4:
								afternoonHolder.etLesson.setText("音乐");
								break;
							case 5:
								afternoonHolder.etLesson.setText("美术");
								break;
							case 6:
								afternoonHolder.etLesson.setText("品德与社会");
								break;
							case 7:
								afternoonHolder.etLesson.setText("自习");
								break;
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			});
			return view;
		}
	}

	/**
	 * Same behaviour as AfternoonAdapter, applied to the day's morning list and using
	 * editMorCourse and lastMorPosition.
	 */
	private class MorningAdapter extends BaseAdapter {
		int weekdayInt;

		public MorningAdapter(int weekdayInt) {
			this.weekdayInt = weekdayInt;
		}

		@Override
		public int getCount() {
			return courseList != null && getCourseByWeekday(weekdayInt).getMorning() != null ? getCourseByWeekday(weekdayInt).getMorning().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getCourseByWeekday(weekdayInt).getMorning().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder morningholder = new ViewHolder();
			View view = View.inflate(mContext, R.layout.listitem_course2, null);
			morningholder.txtCourseNum = (TextView) view.findViewById(R.id.txt_course_num);
			morningholder.etLesson = (EditText) view.findViewById(R.id.et_lesson);
			morningholder.tvLesson = (TextView) view.findViewById(R.id.txt_lesson);
			morningholder.ivChooseLesson = (ImageView) view.findViewById(R.id.iv_choose_lesson);
			morningholder.etLesson.setSelected(true);
			view.setTag(morningholder);
			// Position tag used by the TextWatcher to choose which morning lesson to update.
			morningholder.etLesson.setTag(position);
			if (position % 2 == 0) {
				view.setAnimation(listitem_left_in);
			} else {
				view.setAnimation(listitem_right_in);
			}

			String courseNumStr = "第" + (position + 1) + "节";

			morningholder.txtCourseNum.setText(courseNumStr);
			morningholder.etLesson.setText(getCourseByWeekday(weekdayInt).getMorning().get(position).getLesson());
			morningholder.tvLesson.setText(getCourseByWeekday(weekdayInt).getMorning().get(position).getLesson());

			if (editState) {
				morningholder.etLesson.setVisibility(View.VISIBLE);
				morningholder.tvLesson.setVisibility(View.GONE);
				morningholder.ivChooseLesson.setVisibility(View.VISIBLE);
			} else {
				morningholder.etLesson.setVisibility(View.GONE);
				morningholder.tvLesson.setVisibility(View.VISIBLE);
				morningholder.ivChooseLesson.setVisibility(View.GONE);
				morningholder.tvLesson.setSelected(true);
			}

			if (editMorCourse == COURSE_ADD_MODE && position == getCourseByWeekday(weekdayInt).getMorning().size() - 1) {
				morningholder.etLesson.requestFocus();
			} else if (editMorCourse == COURSE_DELETE_MODE && position == lastMorPosition) {
				morningholder.etLesson.requestFocus();
			}

			// Added after setText, so only later edits, including picks from the course list, are
			// written to the morning lesson.
			morningholder.etLesson.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// 过滤特殊字符后写回对应的课程
					String filtered = filterString(s.toString());
					int index = ((Integer) morningholder.etLesson.getTag()).intValue();
					getCourseByWeekday(weekdayInt).getMorning().get(index).setLesson(filtered);
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// 长按弹出删除课程的对话框
					AlertDialog.Builder bd = new AlertDialog.Builder(mContext);
					String[] items = { "删除课程" };
					bd.setCancelable(true);
					bd.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								editMorCourse = COURSE_DELETE_MODE;
								getCourseByWeekday(weekdayInt).getMorning().remove(position);
								// Refreshes the page of this day, plus page 8 for Monday or page 0
								// for Sunday.
								morningAdapters.get(weekdayInt).notifyDataSetChanged();
								if (weekdayInt == 1) {
									morningAdapters.get(8).notifyDataSetChanged();
								} else if (weekdayInt == 7) {
									morningAdapters.get(0).notifyDataSetChanged();
								}
								// Focus target is the first blank morning lesson, or else the last
								// row.
								lastMorPosition = getCourseByWeekday(weekdayInt).getMorning().size() - 1;
								for (int index = 0; index < getCourseByWeekday(weekdayInt).getMorning().size(); index++) {
									if (getCourseByWeekday(weekdayInt).getMorning().get(index).getLesson().equals("")) {
										lastMorPosition = index;
										break;
									}
								}
								setFootView();
								break;
							}
						}
					});
					if (editState) {
						bd.show();
					}
					return true;
				}
			});
			morningholder.ivChooseLesson.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mContext).setTitle("选择课程").setItems(new String[] { "语文", "数学", "英语", "体育", "音乐", "美术", "品德与社会", "自习" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								morningholder.etLesson.setText("语文");
								break;
							case 1:
								morningholder.etLesson.setText("数学");
								break;
							case 2:
								morningholder.etLesson.setText("英语");
								break;
							case 3:
								morningholder.etLesson.setText("体育");
								break;
							case 4:
								morningholder.etLesson.setText("音乐");
								break;
							case 5:
								morningholder.etLesson.setText("美术");
								break;
							case 6:
								morningholder.etLesson.setText("品德与社会");
								break;
							case 7:
								morningholder.etLesson.setText("自习");
								break;
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			});
			return view;
		}
	}

	/**
	 * Appends an empty Lesson to the current day shown, creating the list when it is null, and
	 * sets the add focus mode so the new last row takes focus.
	 */
	private class addListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Course.Lesson lesson = new Course.Lesson();

			switch (v.getId()) {
			case R.id.add_morning_course:
				if (getCourseByWeekday(weekdayInt).getMorning() == null) {
					getCourseByWeekday(weekdayInt).setMorning(new ArrayList<Course.Lesson>());
				}
				getCourseByWeekday(weekdayInt).getMorning().add(lesson);
				editMorCourse = COURSE_ADD_MODE;
				// Refreshes the day's page and, for Sunday (7) or Monday (1), the wrap copy on
				// page 0 or page 8.
				morningAdapters.get(weekdayInt).notifyDataSetChanged();
				if (weekdayInt == 7) {
					morningAdapters.get(0).notifyDataSetChanged();
				} else if (weekdayInt == 1) {
					morningAdapters.get(8).notifyDataSetChanged();
				}
				break;
			case R.id.add_afternoon_course:

				if (getCourseByWeekday(weekdayInt).getAfternoon() == null) {
					getCourseByWeekday(weekdayInt).setAfternoon(new ArrayList<Course.Lesson>());
				}
				getCourseByWeekday(weekdayInt).getAfternoon().add(lesson);
				editAftCourse = COURSE_ADD_MODE;
				afternoonAdapters.get(weekdayInt).notifyDataSetChanged();
				if (weekdayInt == 7) {
					afternoonAdapters.get(0).notifyDataSetChanged();
				} else if (weekdayInt == 1) {
					afternoonAdapters.get(8).notifyDataSetChanged();
				}
				break;
			}
		}
	}

	private class PageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// 判断视图是否为ViewPager需要显示的对象。
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// 移除视图
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 获取视图，增加视图，返回实例化的视图对象。
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Pages 0 and 8 are wrap copies: landing on one jumps without animation to the real
			// Sunday (7) or Monday (1) page. Example: swiping back from Monday on page 1 reaches
			// page 0 and moves to page 7.
			if (position == 0) {
				position = 7; // 滑到最左边的页时跳到周日页
				viewPager.setCurrentItem(position, false);
			} else if (position == 8) {
				position = 1; // 滑到最右边的页时跳到周一页
				viewPager.setCurrentItem(position, false);
			}
			// Always 1 to 7 at this point, so weekdayInt names a real day and its page.
			weekdayInt = position;
			switch (position) {
			case 1:
				txtWeekday.setText("星期一");
				break;
			case 2:
				txtWeekday.setText("星期二");
				break;
			case 3:
				txtWeekday.setText("星期三");
				break;
			case 4:
				txtWeekday.setText("星期四");
				break;
			case 5:
				txtWeekday.setText("星期五");
				break;
			case 6:
				txtWeekday.setText("星期六");
				break;
			case 7:
				txtWeekday.setText("星期天");
				break;
			}
		}
	}

	private class CourseListener extends BaseHttpListener<CourseList> {

		@Override
		public void onEnd(Response<CourseList> response) {
			Log.i(TAG, "CourseListener.onEnd");
			// The response can arrive after the fragment has left its activity, so the null check
			// avoids a cast on a missing activity.
			if (getActivity() != null) {
				((CourseActivity) getActivity()).hideProgressDialog();
			}
			super.onEnd(response);
		}

		@Override
		public void onFailure(HttpException e, Response<CourseList> response) {
			Log.i(TAG, "CourseListener.onFailure");
			showToast("课程表获取失败，请检查网络。");
			super.onFailure(e, response);
		}

		@Override
		public void onStart(AbstractRequest<CourseList> request) {
			((CourseActivity) getActivity()).showProgressDialog();
			super.onStart(request);
		}

		@Override
		public void onSuccess(CourseList data, Response<CourseList> response) {
			Log.i(TAG, "CourseListener.onSuccess");
			if (data != null) {
				// Result 1 replaces courseList, stores the new version and the raw body for
				// getCourseFromLocal, and refreshes oldJson. Result -1 shows the server message.
				// Result 0 loads the local cache.
				if (data.getResult() == 1) {// 使用服务器返回的课程表并缓存到本地
					courseList = data.getCourses();
					notifyAllAdapter();
					SharedPreferencesUtils.getInstance(mContext).putString(appUserid + "courseVersion" + watchUserid, data.getVersion());
					SharedPreferencesUtils.getInstance(mContext).putString(appUserid + "course" + watchUserid, response.getRequest().getDataParser().getRawString());
					Gson gson = new Gson();
					oldJson = gson.toJson(courseList);
				} else if (data.getResult() == -1) {
					showToast(data.getErrMsg());
				} else if (data.getResult() == 0) {// 读取本地缓存的课程表
					getCourseFromLocal();
				}

				// Footers are updated for any non-null data, so a day that became empty shows its
				// footer.
				setFootView();
			}
			super.onSuccess(data, response);
		}
	}

	private class setCourseListener extends BaseHttpListener<Common> {
		/**
		 * True when the save came from uploadCourseByBackPressed; on success it makes
		 * sendImmediatelySetMessage finish the activity.
		 */
		private boolean backPressed;

		public setCourseListener(boolean backPressed) {
			this.backPressed = backPressed;
		}

		@Override
		public void onEnd(Response<Common> response) {
			Log.i(TAG, "setCourseListener.onEnd");
			if (getActivity() != null) {
				((CourseActivity) getActivity()).hideProgressDialog();
			}
			if (response.isConnectSuccess()) {
				Log.i(TAG, "setCourseListener.onEnd():" + response.toString());
			}
			super.onEnd(response);
		}

		@Override
		public void onFailure(HttpException e, Response<Common> response) {
			super.onFailure(e, response);
			Log.i(TAG, "setCourseListener.onFailure+" + e);
			// Clearing clickBack stops a later unchanged save from closing the activity through
			// finishActivity.
			showToast("数据提交失败，请检查网络。");
			((CourseActivity) getActivity()).clickBack = false;
		}

		@Override
		public void onStart(AbstractRequest<Common> request) {
			Log.i(TAG, "setCourseListener.onStart+" + request.toString());
			((CourseActivity) getActivity()).showProgressDialog();
			super.onStart(request);
		}

		@Override
		public void onSuccess(Common data, Response<Common> response) {
			Log.i(TAG, "setCourseListener.onSuccess.result:" + data.getResult());
			// On success the watch is told to sync, and oldJson takes the saved JSON, so saving
			// again without changes does not post again.
			if (data.getResult() == 1) {
				sendImmediatelySetMessage(backPressed);
				oldJson = newJson;
			} else {
				showToast(data.getErrMsg());
				((CourseActivity) getActivity()).clickBack = false;
			}
			super.onSuccess(data, response);
		}
	}
}
