package com.elnolin.forwatch.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.elnolin.forwatch.keeper.WatchCmdKeeper;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.CourseProxy;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.WatchCmdUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.MyListView;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 课程Fragment
 *
 */
public class CourseFragment extends BaseFragment {

    /**
     * Root view built once and reused by later onCreateView calls; it is detached from any earlier
     * parent before being returned.
     */
    private View mView;
    /**
     * Kept from onCreateView so initView and initImmediatelySetDialog can inflate layouts later.
     */
    private LayoutInflater inflater;

    private ListView morningLV;// 上午课程列表
    private ListView afternoonLV;// 下午课程列表

    private MorningAdapter morningAdapter;// 上午课程适配器
    private AfternoonAdapter afternoonAdapter;// 下午课程适配器

    private TextView btnUpload;
    private TextView txtWeekday;

    /**
     * Holds at most one Course per weekday, matched by the weekday string "1" to "7" rather than
     * by index. It is replaced wholesale by server or cached data, and getCourseByWeekday creates
     * it when it is null.
     */
    public ArrayList<Course> courseList;// 课程列表
    private static final String TAG = "CourseFragment";

    private Context mContext;

    /**
     * These identifiers are passed to every CourseProxy call and form the preference keys, e.g.
     * appUserid + "course" + watchUserid for the cached list.
     */
    private String mobile;
    private String appUserid;
    private String watchUserid;
    private String version;
    /**
     * Each footer view sits inside its own FrameLayout holder, which stays attached as the list
     * footer while setFootView toggles the inner view between VISIBLE and GONE.
     */
    private FrameLayout footerLayoutHolder;// 空视图
    private FrameLayout footerLayoutHolder2;// 空视图
    private View footView;// 空视图
    private View footView2;// 空视图

    /**
     * These values are compared with CourseActivity.stateOfCourse. The add and delete values are
     * also stored in editMorCourse and editAftCourse to tell getView which row should take focus.
     */
    private static final int COURSE_NORMAL_MODE = 0;// 正常模式
    private static final int COURSE_ADD_MODE = 1;// 新增模式
    private static final int COURSE_DELETE_MODE = 2;// 删除模式
    /**
     * Read only by MorningAdapter.getView to pick a row for requestFocus. Set to 1 by the add
     * button and to 2 by a deletion, and reset to 0 by setState.
     */
    private int editMorCourse;// 0：正常模式；1：新增一项；2：删除了一项
    private int editAftCourse;// 0：正常模式；1：新增一项；2：删除了一项

    /**
     * Row to focus after a morning deletion: the first remaining blank lesson, or else the last
     * row.
     */
    private int lastMorPosition;// 上一次class的位置
    private int lastAftPosition;// 上一次class的位置

    /**
     * oldJson is the snapshot of the last loaded or stored list. uploadCourse serializes the
     * cleaned list into newJson and skips the upload when the two strings are equal; a successful
     * store copies newJson into oldJson.
     */
    public String newJson;// 最新课程表json
    public String oldJson;// 旧课程表json

    /**
     * Rebuilt by initImmediatelySetDialog every time it is about to be shown.
     */
    private PopupWindow immediatelySetDialog; // 立刻设置窗口
    private View immediatelySetView;
    /**
     * Stored through keepWatchCmdCourseForbiddenNextTip when either popup button is pressed; it is
     * true only while the popup's checkbox is unchecked.
     */
    private boolean isTipOfNext;

    /**
     * Shared by all rows: even positions slide in with the left animation and odd positions with
     * the right one.
     */
    private Animation listitem_left_in;
    private Animation listitem_right_in;

    /**
     * Selects the day both adapters display, from 1 (Monday) to 7 (Sunday); it must match the
     * label in txtWeekday because the day buttons step from the label text.
     */
    private int weekdayInt = 1;// 周几
    /**
     * While true, rows show the EditText and picker icon, long press may delete, and setFootView
     * hides both empty-list footers.
     */
    private boolean editState = false;// 上传按钮显示状态属性(编辑、保存)

    /**
     * Set by filterString whenever it drops a character; the upload methods show one toast and
     * then clear it.
     */
    private boolean hasFilter = false;// 是否包含特殊字符标识

    /**
     * Runs on every (re)creation: it builds the view only the first time, but it reads the
     * identifiers and reloads data on each call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        this.inflater = inflater;

        // Listeners are attached only together with the first inflation, so a reused view does not
        // get duplicate handlers.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_course, null);
            initView();
            initListener();
        }

        mobile = UserManager.instance().getUsername();
        appUserid = UserManager.instance().getUserid();
        // The fragment's arguments must be set and carry "watch_userid"; the value is part of
        // every request and cache key.
        watchUserid = getArguments().getString("watch_userid");
        // initData replaces this at once with the version cached for this user and watch.
        version = "0";// 本地课程表数据版本号(每次请求都刷新该版本号)
        // Runs even when mView was reused, so the placeholder week is rebuilt and the server is
        // queried again each time.
        initData();

        // A reused view may still belong to the previous container, and Android throws when a view
        // that already has a parent is added again.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        return mView;
    }

    /**
     * Lists are cast to MyListView, so the layout's list ids must refer to that class.
     */
    private void initView() {
        morningLV = (MyListView) mView.findViewById(R.id.lv_course_morning);
        afternoonLV = (MyListView) mView.findViewById(R.id.lv_course_afternoon);

        morningAdapter = new MorningAdapter();
        afternoonAdapter = new AfternoonAdapter();

        morningLV.setAdapter(morningAdapter);
        afternoonLV.setAdapter(afternoonAdapter);

        // The upload button is looked up in the activity's view hierarchy, not in mView, so the
        // hosting layout must contain it.
        btnUpload = (TextView) getActivity().findViewById(R.id.btn_upload_course);
        txtWeekday = (TextView) mView.findViewById(R.id.txt_weekday);

        // Two separate footer views are inflated because a single View can have only one parent.
        footView = inflater.inflate(R.layout.footview_course, null);
        footView2 = inflater.inflate(R.layout.footview_course, null);

        footerLayoutHolder = new FrameLayout(mContext);
        footerLayoutHolder.addView(footView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerLayoutHolder2 = new FrameLayout(mContext);
        footerLayoutHolder2.addView(footView2, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        morningLV.addFooterView(footerLayoutHolder);
        afternoonLV.addFooterView(footerLayoutHolder2);

        listitem_left_in = AnimationUtils.loadAnimation(mContext, R.anim.listitem_left_in);
        listitem_right_in = AnimationUtils.loadAnimation(mContext, R.anim.listitem_right_in);
        // Both durations are forced to 500 ms whatever the animation resources specify.
        listitem_left_in.setDuration(500);
        listitem_right_in.setDuration(500);
    }

    /**
     * The placeholder week is built first so the adapters have days to show before the
     * asynchronous server reply arrives.
     */
    private void initData() {
        initVirtualData();

        // 读取本地课程表版本号并请求服务器
        version = SharedPreferencesUtils.getInstance(mContext).getString(appUserid + "courseVersion" + watchUserid, "0");
        // The answer comes back through CourseListener, which may replace courseList.
        CourseProxy.getCourseList(mobile, appUserid, watchUserid, version, new CourseListener());

        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));// 获得当前时间
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 1 gives Monday
        // = 1 through Saturday = 6 and Sunday = 0; a Wednesday gives 4 - 1 = 3.
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;// 日历中星期天为第一天，对应为0
        // setWeekday also refreshes both adapters and the footers.
        setWeekday(day == 0 ? 7 : day);// 星期天按7处理
    }

    /**
     * 初始化虚拟数据
     */
    private void initVirtualData() {
        // initCourse adds an empty Course only for a day not yet in courseList, so a later call
        // does not duplicate existing days.
        for (int i = 1; i <= 7; i++) {
            initCourse(i);
        }
        Gson gson = new Gson();
        // Snapshot of seven empty days; it lets uploadCourse tell whether anything was entered
        // before the server answers.
        oldJson = gson.toJson(courseList);
    }

    /**
     * 从本地获取课程信息
     */
    private void getCourseFromLocal() {
        // Reads the raw server response stored by CourseListener. Gson returns null for a null
        // string, so a missing cache leaves the current list untouched.
        String json = SharedPreferencesUtils.getInstance(mContext).getString(appUserid + "course" + watchUserid, null);
        Gson gson = new Gson();
        CourseList data = gson.fromJson(json, CourseList.class);
        if (data == null) {
            return;
        }
        // The adapters look up the selected day again on notify, so swapping the list is enough to
        // redraw.
        courseList = data.getCourses();
        morningAdapter.notifyDataSetChanged();
        afternoonAdapter.notifyDataSetChanged();
        // The snapshot is taken after the swap so that an unchanged reload does not count as an
        // edit.
        oldJson = gson.toJson(courseList);
    }

    private void initListener() {
        // 保存与编辑
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "点击");
                // The mode lives on CourseActivity so the activity can see it too; the delete
                // value has no case here, so a click in that mode does nothing.
                switch (((CourseActivity)getActivity()).stateOfCourse) {

                    case COURSE_NORMAL_MODE://点击编辑显示默认课程表
                        // Entering edit mode: editState is set before setState and the notifies so
                        // rows are redrawn as EditTexts and setFootView hides the footers.
                        editState = true;
                        btnUpload.setText("保存");
                        ((CourseActivity)getActivity()).stateOfCourse = COURSE_ADD_MODE;
                        // setState(true) also pads every day to four blank rows through
                        // setCourseToEditMode.
                        setState(editState);
                        morningAdapter.notifyDataSetChanged();
                        afternoonAdapter.notifyDataSetChanged();
                        setFootView();
                        break;
                    case COURSE_ADD_MODE://点击保存检查数据，合法则上传到云端并刷新课程表
                        // uploadCourse either asks before uploading, refuses oversized data, or
                        // leaves edit mode when nothing changed; the footers are then refreshed
                        // for the resulting state.
                        uploadCourse();
                        setFootView();
                        break;
                }

            }
        });

        // 前一天
        mView.findViewById(R.id.btn_last_weekday).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Works from the label text rather than weekdayInt. Monday wraps back to Sunday,
                // e.g. "星期一" becomes "星期天" with weekdayInt 7; any other text changes nothing.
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
                // Both lists and the footers must be redrawn because they show only the selected
                // day.
                morningAdapter.notifyDataSetChanged();
                afternoonAdapter.notifyDataSetChanged();
                setFootView();
            }
        });

        // 后一天
        mView.findViewById(R.id.btn_next_weekday).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the previous-day handler: Sunday ("星期天") wraps forward to Monday
                // ("星期一") with weekdayInt 1.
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
                morningAdapter.notifyDataSetChanged();
                afternoonAdapter.notifyDataSetChanged();
                setFootView();
            }
        });

        // 上午添加课程按钮
        mView.findViewById(R.id.add_morning_course).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Appends a new lesson to the selected day, creating the morning list if it is
                // null. It relies on the day existing in courseList, since getCourseByWeekday
                // otherwise hands back a new Course on each call and the lesson would not be kept.
                Course.Lesson lesson = new Course.Lesson();
                if (getCourseByWeekday(weekdayInt).getMorning() == null) {
                    getCourseByWeekday(weekdayInt).setMorning(new ArrayList<Course.Lesson>());
                }
                getCourseByWeekday(weekdayInt).getMorning().add(lesson);
                // Makes MorningAdapter.getView focus the last row, which is the lesson just
                // appended.
                editMorCourse = 1;
                morningAdapter.notifyDataSetChanged();
            }
        });
        // 下午添加课程按钮
        mView.findViewById(R.id.add_afternoon_course).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as the morning handler, working on the afternoon list and editAftCourse.
                Course.Lesson lesson = new Course.Lesson();
                if (getCourseByWeekday(weekdayInt).getAfternoon() == null) {
                    getCourseByWeekday(weekdayInt).setAfternoon(new ArrayList<Course.Lesson>());
                }
                getCourseByWeekday(weekdayInt).getAfternoon().add(lesson);
                editAftCourse = 1;
                afternoonAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     *  设置当前星期几
     * @param weekday 周几
     */
    private void setWeekday(int weekday) {
        // Maps 1 to 7 onto the day label and weekdayInt; any other value leaves both unchanged but
        // still refreshes the lists.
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
        morningAdapter.notifyDataSetChanged();
        afternoonAdapter.notifyDataSetChanged();
        setFootView();
    }

    /**
     * @param editing 上传按钮显示状态属性(编辑、保存)
     */
    private void setState(boolean editing) {
        // In edit mode FOCUS_AFTER_DESCENDANTS lets the row EditTexts take focus, and
        // setCourseToEditMode runs so every day exists before the add buttons are used.
        if (editing) {
            morningLV.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);// 子项可以获取焦点
            afternoonLV.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            mView.findViewById(R.id.add_morning_course).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.divider1).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.add_afternoon_course).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
            setCourseToEditMode();
        } else {
            morningLV.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);// 列表先于子项获取焦点
            afternoonLV.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            mView.findViewById(R.id.add_morning_course).setVisibility(View.GONE);
            mView.findViewById(R.id.divider1).setVisibility(View.GONE);
            mView.findViewById(R.id.add_afternoon_course).setVisibility(View.GONE);
            mView.findViewById(R.id.divider2).setVisibility(View.GONE);
            // Leaving edit mode strips the blank padding rows, empty day lists and duplicate days
            // from courseList in place.
            formatCourse(courseList);
        }

        // Both focus markers are cleared so that no row grabs focus on the redraw that follows.
        editMorCourse = 0;// 0：正常模式；1：新增一项；2：删除了一项
        editAftCourse = 0;// 0：正常模式；1：新增一项；2：删除了一项
        morningAdapter.notifyDataSetChanged();
        afternoonAdapter.notifyDataSetChanged();
    }

    /**
     * 更新课程表数据到编辑状态（添加空数据用来提示编辑）
     */
    private void setCourseToEditMode() {

        // Covers days 1 to 7. A missing day is added with empty lists, null lists are replaced,
        // and each list is then filled with blank lessons up to four rows.
        for (int i = 0; i < 7; i++) {
            // A null weekday means getCourseByWeekday found no Course for this day and returned a
            // new one.
            if (getCourseByWeekday((i + 1)).getWeekday() == null) {
                Course course = new Course();
                course.setWeekday(Integer.toString(i + 1));
                ArrayList<Course.Lesson> morning = new ArrayList<Course.Lesson>();
                ArrayList<Course.Lesson> afternoon = new ArrayList<Course.Lesson>();
                course.setMorning(morning);
                course.setAfternoon(afternoon);
                courseList.add(course);
            }
            if (getCourseByWeekday((i + 1)).getMorning() == null) {
                ArrayList<Course.Lesson> morning = new ArrayList<Course.Lesson>();
                getCourseByWeekday((i + 1)).setMorning(morning);
            }
            if (getCourseByWeekday((i + 1)).getAfternoon() == null) {
                ArrayList<Course.Lesson> afternoon = new ArrayList<Course.Lesson>();
                getCourseByWeekday((i + 1)).setAfternoon(afternoon);
            }
            // Pads the day's morning list up to four rows: with 1 lesson, 3 blank lessons are
            // added; with 5 lessons, nothing is added and nothing is cut. formatCourse removes the
            // blanks again before any comparison or upload.
            if (getCourseByWeekday((i + 1)).getMorning().size() < 4) {
                int j = 0;
                while ((4 - getCourseByWeekday((i + 1)).getMorning().size()) > 0) {
                    Course.Lesson lesson = new Course.Lesson();
                    lesson.setLesson("");
                    getCourseByWeekday((i + 1)).getMorning().add(lesson);
                    j--;
                    j++;
                }
            }
            // Same padding for the afternoon list.
            if (getCourseByWeekday((i + 1)).getAfternoon().size() < 4) {
                int j = 0;
                while ((4 - getCourseByWeekday((i + 1)).getAfternoon().size()) > 0) {
                    Course.Lesson lesson = new Course.Lesson();
                    lesson.setLesson("");
                    getCourseByWeekday((i + 1)).getAfternoon().add(lesson);
                    j--;
                    j++;
                }
            }
        }
    }

    /**
     * 根据星期几获取对应的课程数据
     * @param weekDay 周几
     */
    private Course getCourseByWeekday(int weekDay) {
        // Creating the list here lets every caller use the result without a null check on
        // courseList.
        if (courseList == null) {
            courseList = new ArrayList<Course>();
        }
        // Returns the first Course whose weekday string equals the requested number, e.g. 3
        // matches "3". Null entries and entries with a null weekday are skipped.
        switch (weekDay) {
            case 1:
                for (int i = 0; i < courseList.size(); i++) {
                    if (courseList.get(i) != null && courseList.get(i).getWeekday() != null && courseList.get(i).getWeekday().equals("1")) {
                        return courseList.get(i);
                    }
                }
                break;
            case 2:
                for (int i = 0; i < courseList.size(); i++) {
                    if (courseList.get(i) != null && courseList.get(i).getWeekday() != null && courseList.get(i).getWeekday().equals("2")) {
                        return courseList.get(i);
                    }
                }
                break;
            case 3:
                for (int i = 0; i < courseList.size(); i++) {
                    if (courseList.get(i) != null && courseList.get(i).getWeekday() != null && courseList.get(i).getWeekday().equals("3")) {
                        return courseList.get(i);
                    }
                }
                break;
            case 4:
                for (int i = 0; i < courseList.size(); i++) {
                    if (courseList.get(i) != null && courseList.get(i).getWeekday() != null && courseList.get(i).getWeekday().equals("4")) {
                        return courseList.get(i);
                    }
                }
                break;
            case 5:
                for (int i = 0; i < courseList.size(); i++) {
                    if (courseList.get(i) != null && courseList.get(i).getWeekday() != null && courseList.get(i).getWeekday().equals("5")) {
                        return courseList.get(i);
                    }
                }
                break;
            case 6:
                for (int i = 0; i < courseList.size(); i++) {
                    if (courseList.get(i) != null && courseList.get(i).getWeekday() != null && courseList.get(i).getWeekday().equals("6")) {
                        return courseList.get(i);
                    }
                }
                break;
            case 7:
                for (int i = 0; i < courseList.size(); i++) {
                    if (courseList.get(i) != null && courseList.get(i).getWeekday() != null && courseList.get(i).getWeekday().equals("7")) {
                        return courseList.get(i);
                    }
                }
                break;
            default:
                break;
        }

        // Returned for a day that is not found or out of range. It is not added to courseList, and
        // callers treat its null weekday as "missing".
        return new Course();
    }

    /**
     * 设置foot
     */
    private void setFootView() {
        if (!editState) {
            if (morningAdapter.getCount() == 0) {
                footView.setVisibility(View.VISIBLE);
            }
            if (afternoonAdapter.getCount() == 0) {
                footView2.setVisibility(View.VISIBLE);
            }
            if (morningAdapter.getCount() > 0) {
                footView.setVisibility(View.GONE);
            }
            if (afternoonAdapter.getCount() > 0) {
                footView2.setVisibility(View.GONE);
            }
        } else {
            footView.setVisibility(View.GONE);
            footView2.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化每天课程各个课程信息
     * @param weekdayInt 周几
     */
    private void initCourse(int weekdayInt) {
        // This object is used only when the day is missing. Only one branch runs per call: the day
        // is added with both lists, or a null morning list is replaced, or else a null afternoon
        // list is replaced.
        Course course = new Course();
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
            Log.i(TAG, "" + getCourseByWeekday(weekdayInt).getMorning());
            if (getCourseByWeekday(weekdayInt).getAfternoon() == null) {
                ArrayList<Course.Lesson> afternoon = new ArrayList<Course.Lesson>();
                getCourseByWeekday(weekdayInt).setAfternoon(afternoon);
            }
        }
    }

    /**
     * Called from the upload button while in edit mode. It cleans the list, serializes it, and
     * compares the result with oldJson to decide between asking to upload and leaving edit mode.
     */
    public void uploadCourse() {
        if (courseList == null) {
            courseList = new ArrayList<Course>();
        }
        // Blank padding rows are removed from the shown list too, which is why the adapters are
        // notified right away.
        formatCourse(courseList);
        morningAdapter.notifyDataSetChanged();
        afternoonAdapter.notifyDataSetChanged();
        Gson gson = new Gson();
        newJson = gson.toJson(courseList);
        if (hasFilter) {
            showToast("特殊字符已被过滤。");
            hasFilter = false;
        }
        // oldJson is always set by initVirtualData before this runs. For example, filling one
        // blank row with "数学" makes the JSON strings differ and leads to the dialog.
        if (!oldJson.equals(newJson)) {
            // The serialized size in the platform default charset must stay under 3500 bytes;
            // larger lists only get a toast and stay in edit mode.
            if (newJson.getBytes().length < 3500) {
                showSendMessageDialog();
            } else {
                showToast("课程数据过多，无法保存，请适当删减。");
            }
        } else {
            // Nothing changed, so the screen returns to view mode, and the activity closes if
            // CourseActivity's flags allow it.
            leaveEditMode();
            finishActivity();
        }
    }

    /**
     * 按返回键时直接上传课程表
     */
    public void uploadCourseByBackPressed() {
        // Same cleaning as uploadCourse, but there is no oldJson comparison and no dialog: any
        // list under the size limit is sent at once, with true passed to the listener.
        if (courseList == null) {
            courseList = new ArrayList<Course>();
        }
        formatCourse(courseList);
        morningAdapter.notifyDataSetChanged();
        afternoonAdapter.notifyDataSetChanged();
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
     * 退出
     */
    private void finishActivity() {
        // Closes the screen only when CourseActivity has recorded a back click and its
        // stateOfForbidden is 0.
        if (((CourseActivity)getActivity()).clickBack && ((CourseActivity)getActivity()).stateOfForbidden == 0) {
            ((CourseActivity)getActivity()).finish();
        }
    }

    /**
     * Upload callback. On success the watch is told by SMS as the SMS setting says (or the
     * send-now/next-time question asks).
     */
    private class setCourseListener extends BaseHttpListener<Common> {

        /**
         * Records whether the upload started from the back key; it is set in the constructor.
         */
        private boolean backPressed;

        public setCourseListener(boolean backPressed) {
            this.backPressed = backPressed;
        }

        @Override
        public void onEnd(Response<Common> response) {
            Log.i(TAG, "setCourseListener.onEnd");
            // The fragment may be detached by the time the request ends, so the progress dialog is
            // hidden only while an activity is attached.
            if (getActivity() != null) {
                ((CourseActivity)getActivity()).hideProgressDialog();
            }
            // A connected response is only logged here; its result is handled in onSuccess.
            if (response.isConnectSuccess()) {
                Log.i(TAG, "setCourseListener.onEnd():" + response.toString());
            }
            super.onEnd(response);
        }

        @Override
        public void onFailure(HttpException e, Response<Common> response) {
            // Clearing clickBack keeps finishActivity and the popup handlers from closing the
            // activity after a failed save.
            super.onFailure(e, response);
            Log.i(TAG, "setCourseListener.onFailure+" + e);
            showToast("数据提交失败，请检查网络。");
            ((CourseActivity)getActivity()).clickBack = false;
        }

        @Override
        public void onStart(AbstractRequest<Common> request) {
            // The progress dialog opened here is closed in onEnd.
            Log.i(TAG, "setCourseListener.onStart+" + request.toString());
            ((CourseActivity)getActivity()).showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(Common data, Response<Common> response) {
            Log.i(TAG, "setCourseListener.onSuccess.result:" + data.getResult());
            // A result of 1 means the list was stored: view mode comes first, then the watch
            // prompt, and oldJson takes the uploaded JSON so the next save of the same data counts
            // as unchanged.
            if (data.getResult() == 1) {
                leaveEditMode();
                showImmediatelySetDialog();
                oldJson = newJson;
            } else {//插入失败
                // Any other result shows the server's message and clears clickBack, so the screen
                // stays open for another try.
                showToast(data.getErrMsg());
                ((CourseActivity)getActivity()).clickBack = false;
            }
            super.onSuccess(data, response);
        }
    }

    /**
     * 格式化课表，去掉空的项
     *
     * @param courseList
     */
    private void formatCourse(ArrayList<Course> courseList) {

        // Works in place on the given list, one day at a time. Lessons with null or empty text are
        // removed, empty lists become null, days with no lessons are dropped, and later entries
        // with the same weekday are removed.
        for (int i = 0; i < courseList.size(); i++) {
            if (courseList.get(i).getMorning() != null && courseList.get(i).getMorning().size() > 0) {
                for (int j = 0; j < courseList.get(i).getMorning().size(); j++) {
                    // After a remove the next lesson shifts into index j, so j-- makes the loop
                    // test that index again. For example, ["", "数学"] becomes ["数学"].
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
            // A day whose lessons were all blank ends up with a null list, so the next check can
            // drop the whole day.
            if (courseList.get(i).getMorning() != null && courseList.get(i).getMorning().size() == 0) {
                courseList.get(i).setMorning(null);
            }
            if (courseList.get(i).getAfternoon() != null && courseList.get(i).getAfternoon().size() == 0) {
                courseList.get(i).setAfternoon(null);
            }
            // After a day is removed, i-- lets the loop visit the entry that moved into slot i; i
            // is -1 when the first day was removed.
            if (courseList.get(i) == null || (courseList.get(i).getMorning() == null && courseList.get(i).getAfternoon() == null)) {
                courseList.remove(i);
                i--;
            }
            // 去掉重复的星期
            if (courseList.size() > 0 && i >= 0) {
                // Scans from the end so that removals do not shift entries still to be checked. It
                // keeps the first Course for each weekday and requires every remaining Course to
                // carry a weekday.
                for (int j = courseList.size() - 1; j > i; j--) {
                    if (courseList.get(i).getWeekday().equals(courseList.get(j).getWeekday())) {
                        courseList.remove(j);
                    }
                }
            }
        }
    }

    /**
     * 课程表有改动时显示是否立即更新Dialog
     */
    @SuppressLint("ResourceAsColor")
    private void showSendMessageDialog() {
        // A plain TextView with 10 dp of padding carries the message text from resources as the
        // dialog body.
        TextView view = new TextView(mContext);
        view.setTextSize(18);
        int margin = (int) AbViewUtil.dip2px(mContext, 10);
        view.setPadding(margin, margin, margin, margin);
        view.setText(R.string.course_send_message);
        new AlertDialog.Builder(mContext).setTitle("课程表、禁用时间信息更新").setView(view).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Uploads the list already cleaned by uploadCourse; the listener is told this did
                // not come from the back key.
                CourseProxy.setCourseList(mobile, appUserid, watchUserid, courseList, new setCourseListener(false));
                dialog.dismiss();
            }
        }).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // uploadCourse stripped the padding rows while the screen stayed in edit mode, so
                // the data is padded back to four rows per day before editing continues.
                setCourseToEditMode();
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 初始化 立刻设置课表/设备禁用时间 窗口
     */
    private void initImmediatelySetDialog() {
        // Full-screen focusable popup that asks whether to notify the watch now; outside touches
        // do not dismiss it.
        immediatelySetView = inflater.inflate(R.layout.dialog_course_set, null);
        immediatelySetDialog = new PopupWindow(immediatelySetView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        immediatelySetDialog.setOutsideTouchable(false);
        immediatelySetView.setFocusableInTouchMode(true);

        immediatelySetView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel stores "do not send", stores the checkbox choice, and closes the activity
                // only when all three CourseActivity flags allow it.
                hideImmediatelySetDialog();
                keepWatchCmdCourseForbidden(false);
                keepWatchCmdCourseForbiddenNextTip(isTipOfNext);
                if (((CourseActivity)getActivity()).clickBack && ((CourseActivity)getActivity()).stateOfForbidden == 0
                        && ((CourseActivity)getActivity()).hideImmediatelySetForbidden) {
                    ((CourseActivity)getActivity()).finish();
                }
            }
        });
        immediatelySetView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK stores "send" as the lasting choice, stores the checkbox choice, and sends
                // the SMS before the same conditional finish.
                hideImmediatelySetDialog();
                keepWatchCmdCourseForbidden(true);
                keepWatchCmdCourseForbiddenNextTip(isTipOfNext);
                sendImmediatelySetMessage(false);
                if (((CourseActivity)getActivity()).clickBack && ((CourseActivity)getActivity()).stateOfForbidden == 0
                        && ((CourseActivity)getActivity()).hideImmediatelySetForbidden) {
                    ((CourseActivity)getActivity()).finish();
                }
            }
        });
        // Reset on every build so it matches the checkbox, which starts checked.
        isTipOfNext = false;
        CheckBox checkbox = (CheckBox) immediatelySetView.findViewById(R.id.checkbox);
        checkbox.setChecked(!isTipOfNext);
        // Checked stores isTipOfNext = false; showImmediatelySetDialog then skips this popup on
        // the next stored upload and just applies the choice saved here.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isTipOfNext = false;
                } else {
                    isTipOfNext = true;
                }
            }
        });
    }

    private void showImmediatelySetDialog() {
        // The stored "send" choice: when it is true the popup never appears and the SMS goes out
        // directly.
        boolean sync = WatchCmdKeeper.getCourseForbidden(mContext);
        // The popup appears only when sending is off and the stored flag asks for it. With both
        // off nothing is sent, and the else branch may still finish the activity.
        if (!sync && WatchCmdKeeper.getCourseForbiddenNextTip(mContext)) {
            ((CourseActivity)getActivity()).hideImmediatelySetCourse = false;
            // The popup is rebuilt each time, so its checkbox and isTipOfNext start fresh.
            initImmediatelySetDialog();
            if (immediatelySetDialog != null && !immediatelySetDialog.isShowing()) {
                immediatelySetDialog.setAnimationStyle(R.style.dialog_anim);
                immediatelySetDialog.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                immediatelySetDialog.setFocusable(true);
            }
        } else {
            if (sync) {
                sendImmediatelySetMessage(false);
            }
            if (((CourseActivity)getActivity()).clickBack && ((CourseActivity)getActivity()).stateOfForbidden == 0
                    && ((CourseActivity)getActivity()).hideImmediatelySetForbidden) {
                ((CourseActivity)getActivity()).finish();
            }
        }
    }

    private void hideImmediatelySetDialog() {
        // Only acts while the popup is showing, and marks it hidden on CourseActivity before
        // dismissing it.
        if (immediatelySetDialog != null && immediatelySetDialog.isShowing()) {
            ((CourseActivity)getActivity()).hideImmediatelySetCourse = true;
            immediatelySetDialog.setFocusable(false);
            immediatelySetDialog.dismiss();
        }
    }

    /**
     * Stores the choice that showImmediatelySetDialog reads back through
     * WatchCmdKeeper.getCourseForbidden.
     */
    private void keepWatchCmdCourseForbidden(boolean enable) {
        WatchCmdKeeper.putCourseForbidden(mContext, enable);
    }

    /**
     * Stores the flag that showImmediatelySetDialog reads back through
     * WatchCmdKeeper.getCourseForbiddenNextTip.
     */
    private void keepWatchCmdCourseForbiddenNextTip(boolean tip) {
        WatchCmdKeeper.putCourseForbiddenNextTip(mContext, tip);
    }

    /**
     * Sends only when watchUserid is not empty and WatchManager knows a watch with a mobile
     * number; otherwise, or when the send throws, ret stays false and the failure toast is shown.
     */
    private void sendImmediatelySetMessage(boolean backPressed) {
        boolean ret = false;
        if (!ZmStringUtil.isEmpty(watchUserid)) {
            WatchInfo watchInfo = WatchManager.instance().getWatch(watchUserid);
            if (watchInfo != null && !ZmStringUtil.isEmpty(watchInfo.getWatchMobile())) {
                // 发送短信通知手表同步课程表
                try {
                    ret = WatchCmdUtil.sendWatchCmdCourse(mContext, watchInfo.getWatchMobile(), watchUserid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The screen left edit mode when the server stored the list; the SMS only adds a toast.
        if (!ret) {
            showToast("短信发送不成功，通知手表端同步数据失败！");
        } else if (ret && !backPressed) {
            showToast("更新成功！");
        } else if (ret && backPressed) {
            getActivity().finish();
            showToast("更新成功！");
        }

    }

    /** Back to view mode: the list is unchanged, or the server has stored it (whether or not the SMS goes out). */
    private void leaveEditMode() {
        // The button text switches back and the shared mode returns to normal, so the next click
        // enters edit mode again.
        btnUpload.setText("编辑");
        ((CourseActivity)getActivity()).stateOfCourse = COURSE_NORMAL_MODE;
        editState = false;
        // setState(false) runs formatCourse, so padding rows disappear from both lists before
        // setFootView checks their counts.
        setState(false);
        setFootView();
    }

    /**
     * Row views for one lesson. A new holder is built for every getView call, and etLesson's tag
     * carries the row position for the text watcher.
     */
    private final class ViewHolder {
        private TextView txtCourseNum;
        private EditText etLesson;// 上课科目
        private TextView tvLesson;// 上课科目
        private ImageView ivChooseLesson;// 选择科目图标
    }


    /**
     * Serves the morning lessons of the day selected by weekdayInt. Rows edit courseList directly,
     * and a long press in edit mode can delete a lesson.
     */
    private class MorningAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 when the list is null or the day has no morning list, so the list shows
            // only its footer.
            return (courseList != null && getCourseByWeekday(weekdayInt).getMorning() != null) ? getCourseByWeekday(weekdayInt).getMorning().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getCourseByWeekday(weekdayInt).getMorning().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a new row is inflated every time, so each watcher and
            // listener below belongs to exactly one fresh row.
            final ViewHolder morningholder = new ViewHolder();

            View view = View.inflate(mContext, R.layout.listitem_course2, null);

            morningholder.txtCourseNum = (TextView) view.findViewById(R.id.txt_course_num);
            morningholder.etLesson = (EditText) view.findViewById(R.id.et_lesson);
            morningholder.tvLesson = (TextView) view.findViewById(R.id.txt_lesson);
            morningholder.ivChooseLesson = (ImageView) view.findViewById(R.id.iv_choose_lesson);
            morningholder.etLesson.setSelected(true);
            view.setTag(morningholder);
            // The position tag is read back in afterTextChanged to find which lesson to update.
            morningholder.etLesson.setTag(position);

            if (position % 2 == 0) {
                view.setAnimation(listitem_left_in);
            } else {
                view.setAnimation(listitem_right_in);
            }

            // Lesson numbers are one-based: position 0 shows "第1节".
            String courseNumStr = "第" + (position + 1) + "节";
            morningholder.txtCourseNum.setText(courseNumStr);
            // The text is set before the watcher is added, so filling the row does not write the
            // value back into the model.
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

            // After an add, the newly appended last row takes focus; after a delete, the row
            // chosen in the delete handler does.
            if (editMorCourse == COURSE_ADD_MODE && position == getCourseByWeekday(weekdayInt).getMorning().size() - 1) {
                morningholder.etLesson.requestFocus();
            } else if (editMorCourse == COURSE_DELETE_MODE && position == lastMorPosition) {
                morningholder.etLesson.requestFocus();
            }
            morningholder.etLesson.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change is filtered and stored at once into the lesson at the tagged
                    // position of the currently selected day, so edits remain when the user
                    // switches days.
                    String str = filterString(s.toString());
                    int i = (Integer) morningholder.etLesson.getTag();
                    getCourseByWeekday(weekdayInt).getMorning().get(i).setLesson(str);
                }
            });

            // The delete dialog opens only in edit mode, but the long click is consumed in both
            // modes.
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder bd = new AlertDialog.Builder(mContext);
                    String[] items = {"删除课程"};
                    bd.setCancelable(true);
                    bd.setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    editMorCourse = 2;// 0：正常模式；1：新增一项；2：删除了一项
                                    // Removes the row this view was built for, then picks the
                                    // focus row: the first lesson with empty text, else the last
                                    // row. For example, rows "语文", "", "" give lastMorPosition 1.
                                    getCourseByWeekday(weekdayInt).getMorning().remove(position);
                                    morningAdapter.notifyDataSetChanged();
                                    lastMorPosition = getCourseByWeekday(weekdayInt).getMorning().size() - 1;
                                    for (int index = 0; index < getCourseByWeekday(weekdayInt).getMorning().size(); index++) {
                                        if (getCourseByWeekday(weekdayInt).getMorning().get(index).getLesson().equals("")) {
                                            lastMorPosition = index;
                                            break;
                                        }
                                    }
                                    // If the deletion left the day empty, setFootView can show the
                                    // footer, but only outside edit mode.
                                    setFootView();
                                    break;
                            }
                        }
                    });

                    if (editState)
                        bd.show();
                    return true;
                }
            });

            // Picking a subject sets the EditText's text, which fires its TextWatcher, so the
            // choice reaches courseList the same way as typing.
            morningholder.ivChooseLesson.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Index which follows the order of this array, e.g. 1 selects "数学".
                    new AlertDialog.Builder(mContext).setTitle("选择课程").setItems(new String[]{"语文", "数学", "英语", "体育",
                            "音乐", "美术", "品德与社会", "自习"}, new DialogInterface.OnClickListener() {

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
     * Same as MorningAdapter but for the selected day's afternoon lessons, using editAftCourse and
     * lastAftPosition for focus.
     */
    private class AfternoonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 when the list is null or the day has no afternoon list.
            return (courseList != null && getCourseByWeekday(weekdayInt).getAfternoon() != null) ? getCourseByWeekday(weekdayInt).getAfternoon().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getCourseByWeekday(weekdayInt).getAfternoon().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder afternoonHolder = new ViewHolder();

            // A new row is inflated on every call, as in the morning adapter.
            View view = View.inflate(mContext, R.layout.listitem_course2, null);

            afternoonHolder.txtCourseNum = (TextView) view.findViewById(R.id.txt_course_num);
            afternoonHolder.etLesson = (EditText) view.findViewById(R.id.et_lesson);
            afternoonHolder.tvLesson = (TextView) view.findViewById(R.id.txt_lesson);
            afternoonHolder.ivChooseLesson = (ImageView) view.findViewById(R.id.iv_choose_lesson);
            afternoonHolder.etLesson.setSelected(true);
            afternoonHolder.etLesson.setTag(position);
            view.setTag(afternoonHolder);

            if (position % 2 == 0) {
                view.setAnimation(listitem_left_in);
            } else {
                view.setAnimation(listitem_right_in);
            }

            String courseNumStr = "第" + (position + 1) + "节";
            afternoonHolder.txtCourseNum.setText(courseNumStr);
            // Set before the watcher is attached so loading the row does not write back to the
            // model.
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

            // Focus follows the same add and delete rules as the morning list.
            if (editAftCourse == COURSE_ADD_MODE && position == getCourseByWeekday(weekdayInt).getAfternoon().size() - 1) {
                afternoonHolder.etLesson.requestFocus();
            } else if (editAftCourse == COURSE_DELETE_MODE && position == lastAftPosition) {
                afternoonHolder.etLesson.requestFocus();
            }
            afternoonHolder.etLesson.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the filtered text into the afternoon lesson at the tagged position of
                    // the current day.
                    String str = filterString(s.toString());
                    int i = (Integer) afternoonHolder.etLesson.getTag();
                    getCourseByWeekday(weekdayInt).getAfternoon().get(i).setLesson(str);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder bd = new AlertDialog.Builder(mContext);
                    String[] items = {"删除课程"};
                    bd.setCancelable(true);
                    bd.setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    editAftCourse = COURSE_DELETE_MODE;//0：正常模式；1：新增一项；2：删除了一项
                                    // Removes this row's lesson, then focuses the first blank
                                    // lesson left, or the last row if none is blank.
                                    getCourseByWeekday(weekdayInt).getAfternoon().remove(position);
                                    afternoonAdapter.notifyDataSetChanged();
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
                    if (editState)
                        bd.show();
                    return true;
                }
            });

            afternoonHolder.ivChooseLesson.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The chosen subject goes through the EditText and its watcher into
                    // courseList.
                    new AlertDialog.Builder(mContext).setTitle("选择课程").setItems(new String[]{"语文", "数学", "英语", "体育",
                            "音乐", "美术", "品德与社会", "自习"}, new DialogInterface.OnClickListener() {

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
     * Handles the load started by initData; result 1 replaces and caches the list, -1 shows the
     * server message, and 0 reloads the locally cached copy.
     */
    private class CourseListener extends BaseHttpListener<CourseList> {

        @Override
        public void onEnd(Response<CourseList> response) {
            Log.i(TAG, "CourseListener.onEnd");
            if (getActivity() != null) {
                ((CourseActivity)getActivity()).hideProgressDialog();
            }
            super.onEnd(response);
        }

        @Override
        public void onFailure(HttpException e, Response<CourseList> response) {
            Log.i(TAG, "CourseListener.onFailure");
            // On failure the placeholder week from initVirtualData stays shown.
            showToast("课程表获取失败，请检查网络。");
            super.onFailure(e, response);
        }

        /**
         * Progress is shown here and hidden in onEnd.
         */
        @Override
        public void onStart(AbstractRequest<CourseList> request) {
            ((CourseActivity)getActivity()).showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(CourseList data, Response<CourseList> response) {
            Log.i(TAG, "CourseListener.onSuccess");
            // A null body changes nothing and skips the footer refresh.
            if (data != null) {
                if (data.getResult() == 1) {
                    // The server list replaces the local one wholesale. If getCourses() returns
                    // null, the next getCourseByWeekday call replaces it with an empty list.
                    courseList = data.getCourses();
                    morningAdapter.notifyDataSetChanged();
                    // The version is cached for the next request, and the raw response text is
                    // cached in the CourseList format that getCourseFromLocal parses.
                    afternoonAdapter.notifyDataSetChanged();
                    // 缓存课程表版本号到本地
                    SharedPreferencesUtils.getInstance(mContext).putString(appUserid + "courseVersion" + watchUserid, data.getVersion());
                    // 缓存课程表数据
                    SharedPreferencesUtils.getInstance(mContext).putString(appUserid + "course" + watchUserid, response.getRequest().getDataParser().getRawString());
                    Gson gson = new Gson();
                    // The snapshot is taken from the loaded list so that saving it untouched
                    // counts as unchanged.
                    oldJson = gson.toJson(courseList);
                } else if (data.getResult() == -1) {
                    if (!ZmStringUtil.isEmpty(data.getErrMsg())) {
                        showToast(data.getErrMsg());
                    }
                } else if (data.getResult() == 0) {
                    // Result 0 falls back to the copy cached by an earlier result 1; with no cache
                    // the current list stays.
                    getCourseFromLocal();
                }
                // The footers follow whichever list is now shown.
                setFootView();
            }
            super.onSuccess(data, response);
        }
    }

    /**
     * 去掉引号、斜杠、反斜杠及控制字符
     */
    private String filterString(String s) {
        // Keeps every character except double and single quotes, slash, backslash, newline,
        // backspace, form feed, tab and carriage return. For example, "数/学" gives "数学" and sets
        // hasFilter.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.toCharArray()[i];
            // Each listed character is skipped and flags hasFilter, so the upload methods can tell
            // the user that text was changed.
            switch (c) {
                case '\"':
                    sb.append("");
                    hasFilter = true;
                    break;
                case '\'':
                    sb.append("");
                    hasFilter = true;
                    break;
                case '/':
                    sb.append("");
                    hasFilter = true;
                    break;
                case '\n':
                    sb.append("");
                    hasFilter = true;
                    break;
                case '\b':
                    sb.append("");
                    hasFilter = true;
                    break;
                case '\f':
                    sb.append("");
                    hasFilter = true;
                    break;
                case '\t':
                    sb.append("");
                    hasFilter = true;
                    break;
                case '\r':
                    sb.append("");
                    hasFilter = true;
                    break;
                case '\\':
                    sb.append("");
                    hasFilter = true;
                    break;
                // All other characters are copied unchanged, including the ASCII quotes and slash
                // variants that are not listed.
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes every character in the regex class, ASCII and full-width punctuation alike, then
     * trims surrounding whitespace; for example, "语文！" gives "语文".
     */
    public static String StringFilter(String input) throws PatternSyntaxException {
        // Inside the brackets, the escaped \[ \] and the dot stand for those literal characters.
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"; //清除掉所有特殊字符
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(input);
        return m.replaceAll("").trim();
    }

}
