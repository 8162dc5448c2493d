package com.elnolin.forwatch.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.leaking.slideswitch.ToggleButton;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.CourseActivity;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.Forbidden;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.keeper.WatchCmdKeeper;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.CourseProxy;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.WatchCmdUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;

public class ForbiddenFragment extends BaseFragment {
    private static final String TAG = "ForbiddenFragment";
    /**
     * The model every widget reads and writes in place; it is replaced wholesale by the server
     * reply or the local cache, so listeners must always go through this field, never a saved
     * reference.
     */
    public Forbidden forbidden;

    private Context mContext;
    private View mView;
    private TextView btnUpload;
    private LayoutInflater inflater;
    private ListView listView;
    private CheckBox monday, tuesday, wednesday, thursday, friday, saturday, sunday;
    private ToggleButton slide, slideLock;
    private LinearLayout screenLock;

    private PopupWindow immediatelySetDialog;
    private View immediatelySetView;
    private TimePicker timePickerEnd;
    private TimePicker timePickerStart;

    /**
     * Sent with getForbidden; read from the preference key appUserid + "forbiddenVersion" +
     * watchUserid, defaulting to "0", and overwritten when the server returns result 1.
     */
    private String version;
    private String mobile;
    private String appUserid;
    private String watchUserid;
    /**
     * Baselines of the two toggles as last loaded; rollback compares the model against them.
     * lockDisableStr "-1" (set when the server answers result -1) also keeps the screen-lock row
     * hidden.
     */
    private String disableStr;
    private String lockDisableStr;
    /**
     * Seven characters, index 0 = Monday through index 6 = Sunday; only used to set the checkboxes
     * in initCheckbox.
     */
    private String weekday;
    /**
     * oldJson is the serialized model as last loaded or saved, newJson the one built at save time;
     * equal strings mean nothing was edited.
     */
    public String oldJson, newJson;

    /**
     * Initial hour and minute of the single-time picker, parsed from the clicked row just before
     * showDialog runs.
     */
    private int forbiddenHour;
    private int forbiddenMinute;
    /**
     * Last position bound by getView; only logged, click handlers read the position from the view
     * tag instead.
     */
    private int mPosition;
    private String time = "00:00";

    private ForbiddenAdapter forbiddenAdapter;

    private ViewHolder holder;
    /**
     * Written to the "next tip" preference; showImmediatelySetDialog only opens the popup while
     * that preference is true, so a checked box (false) stops later prompts and an unchecked one
     * (true) keeps them.
     */
    private boolean isTipOfNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must carry "watch_userid"; all preference keys and requests are scoped by
        // appUserid plus this id.
        mContext = getActivity();
        this.inflater = inflater;
        mobile = UserManager.instance().getUsername();
        appUserid = UserManager.instance().getUserid();
        watchUserid = getArguments().getString("watch_userid");
        version = "0";
        // Runs on every call and resets forbidden to the default before the request starts, even
        // when mView is reused.
        initData();
        // The inflated view is kept across re-creation, so initView and its widget lookups run
        // only once while the listeners are attached again each time.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_forbidden, null);
            initView();
        }
        initListener();
        // The screen always opens in view mode, whatever stateOfForbidden the activity still
        // holds.
        setState(false);
        return mView;
    }

    private void initView() {
        // The save/edit button belongs to the hosting activity's layout, not to mView, so the
        // activity must contain R.id.btn_upload_forbidden.
        btnUpload = (TextView) getActivity().findViewById(R.id.btn_upload_forbidden);

        btnUpload.setText("编辑");
        listView = (ListView) mView.findViewById(R.id.listview_forbidden);
        forbiddenAdapter = new ForbiddenAdapter();
        listView.setAdapter(forbiddenAdapter);
        slide = (ToggleButton) mView.findViewById(R.id.btn_slide);
        slideLock = (ToggleButton) mView.findViewById(R.id.btn_screen_lock);
        screenLock = (LinearLayout) mView.findViewById(R.id.ll_screen_lock);
        monday = (CheckBox) mView.findViewById(R.id.monday);
        tuesday = (CheckBox) mView.findViewById(R.id.tuesday);
        wednesday = (CheckBox) mView.findViewById(R.id.wednesday);
        thursday = (CheckBox) mView.findViewById(R.id.thursday);
        friday = (CheckBox) mView.findViewById(R.id.friday);
        saturday = (CheckBox) mView.findViewById(R.id.saturday);
        sunday = (CheckBox) mView.findViewById(R.id.sunday);
    }

    /**
     * Pushes the model into the widgets: disable "0" turns the master toggle off and any other
     * value turns it on; a null lockDisable is treated as "0" and written back into the model.
     */
    private void initViewAfterWeb() {
        // getDisable() must not be null here; the default model sets "0" and server data is only
        // adopted when its disable is non-null.
        if (forbidden.getDisable().trim().equals("0")) {
            slide.setToggleOff();
        } else {
            slide.setToggleOn();
        }
        if (forbidden.getLockDisable() == null) {
            forbidden.setLockDisable("0");
        }
        if (forbidden.getLockDisable().trim().equals("0")) {
            slideLock.setToggleOff();
        } else {
            slideLock.setToggleOn();
        }
        initCheckbox();
        // A fresh load always drops back to view mode, discarding the edit controls.
        setState(false);
        showScreenLock();
        forbiddenAdapter.notifyDataSetChanged();
    }

    /**
     * The default model comes first so the widgets have values while the request runs; a reply
     * with result 0 later makes onSuccess read the local cache instead.
     */
    private void initData() {
        initVirtualData();
        version = SharedPreferencesUtils.getInstance(mContext).getString(appUserid + "forbiddenVersion" + watchUserid, "0");
        CourseProxy.getForbidden(mobile, appUserid, watchUserid, version, new ForbiddenListener());
    }

    /**
     * Default schedule: master off, lock "0", no weekdays; the baselines are taken from it so
     * rollback has values before any server reply.
     */
    private void initVirtualData() {
        forbidden = new Forbidden();
        forbidden.setDisable("0");
        forbidden.setLockDisable("0");
        forbidden.new ForbiddenTime().setWeekday("0000000");
        disableStr = forbidden.getDisable();
        lockDisableStr = forbidden.getLockDisable();
        weekday = forbidden.getForbiddenTime().getWeekday();
    }

    /**
     * Reads the raw JSON cached from the last result-1 reply. The default "null" parses to null
     * with Gson, and then only a ForbiddenTime with an empty duration list is ensured on the
     * current model.
     */
    private void getForbiddenFromLocal() {
        String json = SharedPreferencesUtils.getInstance(mContext).getString(appUserid + "forbidden" + watchUserid, "null");
        Gson gson = new Gson();
        Forbidden local = gson.fromJson(json, Forbidden.class);
        if (local == null) {
            initForbidden();
            return;
        }
        forbidden = local;
        weekday = forbidden.getForbiddenTime().getWeekday();
        // The cached model becomes the comparison baseline, so saving it unchanged counts as no
        // edit.
        oldJson = gson.toJson(forbidden);
        disableStr = forbidden.getDisable();
        lockDisableStr = forbidden.getLockDisable();
        initViewAfterWeb();
    }


    private void initListener() {
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "点击");
                // State 1 only starts a save here. The state goes back to 0 when nothing changed
                // or once the server has stored the data.
                switch (((CourseActivity) getActivity()).stateOfForbidden) {
                    // Enter edit mode: label becomes save, the shared flag becomes 1, and the
                    // adapter rebind shows trash icons and makes the times clickable.
                    case 0:
                        btnUpload.setText("保存");
                        ((CourseActivity) getActivity()).stateOfForbidden = 1;
                        setState(true);
                        forbiddenAdapter.notifyDataSetChanged();
                        showScreenLock();
                        break;
                    case 1:
                        // This may not post anything (unchanged, invalid or oversized data); the
                        // flag stays 1 in those cases except when unchanged.
                        uploadForbidden();
                        forbiddenAdapter.notifyDataSetChanged();
                        hideScreenLock();
                        break;
                }
            }
        });

        // The master toggle writes "1"/"0" into the model immediately; the screen-lock row follows
        // it.
        slide.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (on) {
                    forbidden.setDisable("1");
                    showScreenLock();
                } else {
                    forbidden.setDisable("0");
                    hideScreenLock();
                }
            }
        });

        // Only the model changes here; the value is sent with the next save.
        slideLock.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (on) {
                    forbidden.setLockDisable("1");
                    Log.i(TAG, forbidden.getLockDisable());
                } else {
                    forbidden.setLockDisable("0");
                    Log.i(TAG, forbidden.getLockDisable());
                }
            }

        });

        // The add button is only visible in edit mode (see setState).
        mView.findViewById(R.id.add_forbiden).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePickerDialog();

            }
        });
    }

    /**
     * Enables or disables the weekday boxes, toggle editing and the add button. Rows read
     * stateOfForbidden themselves, so the adapter refresh only changes them after that flag has
     * been updated.
     */
    private void setState(boolean state) {
        monday.setClickable(state);
        tuesday.setClickable(state);
        wednesday.setClickable(state);
        thursday.setClickable(state);
        friday.setClickable(state);
        saturday.setClickable(state);
        sunday.setClickable(state);
        slide.setEditMode(state);
        slideLock.setEditMode(state);
        if (state) {
            mView.findViewById(R.id.add_forbiden).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.add_forbiden).setVisibility(View.GONE);
        }
        forbiddenAdapter.notifyDataSetChanged();

    }

    private void showScreenLock() {
        // Uses the lock baseline, not the current model: after a result -1 reply the row stays
        // hidden even with the master toggle on. This method only shows; hideScreenLock hides.
        if (!lockDisableStr.equals("-1") && slide.getToggleState()) {
            screenLock.setVisibility(View.VISIBLE);
        }
    }

    private void hideScreenLock() {
        // Hides the row only when the master toggle is off, so calling it after a save leaves the
        // row visible for an enabled schedule.
        if (!slide.getToggleState()) {
            screenLock.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a 24-hour picker at forbiddenHour/forbiddenMinute and writes the chosen time into the
     * duration at position; textView is not read.
     */
    private void showDialog(final TextView textView, final int position, final boolean isStartTime) {
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Zero-padding makes string order match clock order: 9:05 becomes "09:05", which
                // sorts before "10:00", whereas "9:05" would sort after it.
                String hour;
                if (hourOfDay < 10) {
                    hour = "0" + Integer.toString(hourOfDay);
                } else {
                    hour = Integer.toString(hourOfDay);
                }
                String min;
                if (minute < 10) {
                    min = "0" + Integer.toString(minute);
                } else {
                    min = Integer.toString(minute);
                }
                time = hour + ":" + min;
                // A new start time is stored without checking it against the end time.
                if (isStartTime) {
                    forbidden.getForbiddenTime().getDuration().get(position).setStart_time(time);
                } else {
                    // The end must be strictly later than the start: with start "08:00", an end of
                    // "08:00" or "07:59" is rejected with a toast and the old end stays.
                    if (time.compareTo(forbidden.getForbiddenTime().getDuration().get(position).getStart_time()) > 0) {
                        forbidden.getForbiddenTime().getDuration().get(position).setEnd_time(time);
                    } else {
                        showToast("修改失败，结束时间必须在起始时间之后。");
                    }
                }
                forbiddenAdapter.notifyDataSetChanged();
            }
        };

        TimePickerDialog dialog = new TimePickerDialog(mContext, timeSetListener, forbiddenHour, forbiddenMinute, true);
        dialog.show();

    }

    /**
     * Save path from the edit button: syncs weekdays, serializes, then either returns to view mode
     * (unchanged) or validates and asks for confirmation before posting.
     */
    public void uploadForbidden() {
        if (forbidden == null) {
            forbidden = new Forbidden();
        }
        // Syncing before serializing makes a checkbox change count as an edit in the JSON
        // comparison.
        if (!getUploadWeekday().equals(forbidden.getForbiddenTime().getWeekday())) {
            forbidden.getForbiddenTime().setWeekday(getUploadWeekday());
        }
        Gson gson = new Gson();
        newJson = gson.toJson(forbidden);
        if (!newJson.equals(oldJson)) {
            if (hasWeekDayAndTime()) {
                // The limit is on getBytes() length in the platform charset, so multi-byte
                // characters count more than once; on failure the screen stays in edit mode.
                if (newJson.getBytes().length < 3500) {
                    showSendMessageDialog();
                } else {
                    showToast("禁用时间数据过多，无法保存，请适当删减。");
                }
            }
        } else {
            // Nothing changed: no request, back to view mode, and the activity finishes if a back
            // press is pending.
            leaveEditMode();
            finishActivity();
        }
    }

    /**
     * Checks only an enabled schedule (disable null or not "0"): it needs at least one weekday and
     * at least one duration, and shows a toast for the first gap found. A disabled schedule always
     * passes, even with weekday "0000000" and no durations.
     */
    private boolean hasWeekDayAndTime() {
        boolean isChecked = true;
        if (forbidden != null && (forbidden.getDisable() == null || !forbidden.getDisable().equals("0"))) {

            if (forbidden.getForbiddenTime() == null || ZmStringUtil.isEmpty(forbidden.getForbiddenTime().getWeekday()) || forbidden.getForbiddenTime().getWeekday().equals("0000000")) {
                showToast("未设置星期，无法保存。");
                isChecked = false;
            } else if (forbidden.getForbiddenTime().getDuration() == null || forbidden.getForbiddenTime().getDuration().size() == 0) {
                showToast("未设置时间段，无法保存。");
                isChecked = false;
            }
        }
        return isChecked;
    }

    /**
     * Back-press path: same weekday sync and size limit, but no change comparison, no
     * weekday/duration check and no confirmation dialog before posting.
     */
    public void uploadForbiddenByBackPressed() {
        if (forbidden == null) {
            forbidden = new Forbidden();
        }
        if (!getUploadWeekday().equals(forbidden.getForbiddenTime().getWeekday())) {
            forbidden.getForbiddenTime().setWeekday(getUploadWeekday());
        }
        Gson gson = new Gson();
        newJson = gson.toJson(forbidden);
        if (newJson.getBytes().length < 3500) {
            CourseProxy.setForbidden(mobile, appUserid, watchUserid, forbidden.getDisable(),
                    forbidden.getLockDisable(), forbidden.getForbiddenTime(),
                    new setForbiddenListener(true));
        } else {
            showToast("禁用时间数据过多，无法保存，请适当删减。");
        }
    }

    /**
     * Finishes the activity only when it recorded a back press and its course state is 0.
     */
    private void finishActivity() {
        if (((CourseActivity) getActivity()).clickBack && ((CourseActivity) getActivity()).stateOfCourse == 0) {
            ((CourseActivity) getActivity()).finish();
        }
    }

    /**
     * Only the two toggles are restored, and only those whose model value differs from the
     * baseline; weekday and duration edits stay in the model.
     */
    private void rollback() {
        if (!disableStr.equals(forbidden.getDisable())) {
            slide.rollBackToggleWithLis();
        }
        if (!lockDisableStr.equals(forbidden.getLockDisable())) {
            slideLock.rollBackToggleWithLis();
        }
    }

    /**
     * Requires at least seven characters; for example "1000001" checks Monday and Sunday and
     * clears the rest. A null string clears all seven.
     */
    private void initCheckbox() {
        if (weekday == null) {
            weekday = "0000000";
        }
        if (weekday.substring(0, 1).equals("1")) {
            monday.setChecked(true);
        } else {
            monday.setChecked(false);
        }

        if (weekday.substring(1, 2).equals("1")) {
            tuesday.setChecked(true);
        } else {
            tuesday.setChecked(false);
        }

        if (weekday.substring(2, 3).equals("1")) {
            wednesday.setChecked(true);
        } else {
            wednesday.setChecked(false);
        }

        if (weekday.substring(3, 4).equals("1")) {
            thursday.setChecked(true);
        } else {
            thursday.setChecked(false);
        }

        if (weekday.substring(4, 5).equals("1")) {
            friday.setChecked(true);
        } else {
            friday.setChecked(false);
        }

        if (weekday.substring(5, 6).equals("1")) {
            saturday.setChecked(true);
        } else {
            saturday.setChecked(false);
        }

        if (weekday.substring(6, 7).equals("1")) {
            sunday.setChecked(true);
        } else {
            sunday.setChecked(false);
        }
    }

    /**
     * Inverse of initCheckbox: Tuesday and Friday checked give "0100100".
     */
    private String getUploadWeekday() {
        String weekMonday = "0", weekTuesday = "0", weekWednesday = "0", weekThursday = "0", weekFriday = "0",
                weekSaturday = "0", weekSunday = "0";
        if (monday.isChecked()) {
            weekMonday = "1";
        }
        if (tuesday.isChecked()) {
            weekTuesday = "1";
        }
        if (wednesday.isChecked()) {
            weekWednesday = "1";
        }
        if (thursday.isChecked()) {
            weekThursday = "1";
        }
        if (friday.isChecked()) {
            weekFriday = "1";
        }
        if (saturday.isChecked()) {
            weekSaturday = "1";
        }
        if (sunday.isChecked()) {
            weekSunday = "1";
        }
        return weekMonday + weekTuesday + weekWednesday + weekThursday + weekFriday + weekSaturday + weekSunday;
    }

    /**
     * One row per duration of the current model, read live on each bind.
     */
    private class ForbiddenAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // Any missing link in the chain (model, ForbiddenTime or list) shows an empty list
            // instead of failing.
            if (forbidden == null || forbidden.getForbiddenTime() == null || forbidden.getForbiddenTime().getDuration() == null) {
                return 0;
            } else {
                return forbidden.getForbiddenTime().getDuration().size();
            }

        }

        @Override
        public Object getItem(int position) {
            return forbidden.getForbiddenTime().getDuration().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            mPosition = position;
            Log.i(TAG, "mPosition:" + mPosition);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.listitem_forbidden, null);
                holder.forbiddenStart = (TextView) convertView.findViewById(R.id.txt_forbidden_start);
                holder.forbiddenEnd = (TextView) convertView.findViewById(R.id.txt_forbidden_end);
                holder.trash = (ImageView) convertView.findViewById(R.id.trash);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Tags are reset on every bind, so a recycled row's listeners read the index of the
            // row it now shows.
            holder.forbiddenStart.setTag(position);
            holder.forbiddenEnd.setTag(position);
            holder.trash.setTag(position);
            holder.divider.setTag(position);

            holder.forbiddenStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Start and end strings must be "HH:MM": characters 0-2 are the hour and 3-5
                    // the minute, so "07:30" presets the picker to 7 and 30.
                    forbiddenHour = Integer.parseInt((String) forbidden.getForbiddenTime().getDuration().get((Integer) v.getTag()).getStart_time().subSequence(0, 2));
                    forbiddenMinute = Integer.parseInt((String) forbidden.getForbiddenTime().getDuration().get((Integer) v.getTag()).getStart_time().subSequence(3, 5));
                    Log.i(TAG, "点击了" + mPosition);
                    Log.i(TAG, "点击了" + v.getTag());
                    showDialog(holder.forbiddenStart, (Integer) v.getTag(), true);
                }
            });

            holder.forbiddenEnd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    forbiddenHour = Integer.parseInt((String) forbidden.getForbiddenTime().getDuration().get((Integer) v.getTag()).getEnd_time().subSequence(0, 2));
                    forbiddenMinute = Integer.parseInt((String) forbidden.getForbiddenTime().getDuration().get((Integer) v.getTag()).getEnd_time().subSequence(3, 5));
                    showDialog(holder.forbiddenEnd, (Integer) v.getTag(), false);
                }
            });

            holder.trash.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Parsing the tag to an int selects List.remove(int), which removes by index
                    // rather than by object.
                    forbidden.getForbiddenTime().getDuration().remove(Integer.parseInt(v.getTag().toString()));
                    forbiddenAdapter.notifyDataSetChanged();
                }
            });

            // The last row hides its divider in view mode only; the edit branch below makes it
            // visible again.
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            // Edit controls follow the activity's shared flag, not a field of this fragment.
            if (((CourseActivity) getActivity()).stateOfForbidden == 0) {
                holder.trash.setVisibility(View.GONE);
                holder.forbiddenStart.setClickable(false);
                holder.forbiddenEnd.setClickable(false);
            } else {
                holder.trash.setVisibility(View.VISIBLE);
                holder.forbiddenStart.setClickable(true);
                holder.forbiddenEnd.setClickable(true);
                holder.divider.setVisibility(View.VISIBLE);
            }

            holder.forbiddenStart.setText(forbidden.getForbiddenTime().getDuration().get(position).getStart_time());
            holder.forbiddenEnd.setText(forbidden.getForbiddenTime().getDuration().get(position).getEnd_time());

            return convertView;
        }

    }

    private final class ViewHolder {
        private TextView forbiddenStart, forbiddenEnd;
        private ImageView trash;
        private View divider;
    }

    /**
     * Creates a ForbiddenTime with an empty duration list only when none exists; an existing one,
     * with its weekday and durations, is left as is.
     */
    private void initForbidden() {
        if (forbidden.getForbiddenTime() == null) {
            Forbidden.ForbiddenTime forbiddenTime = forbidden.new ForbiddenTime();
            ArrayList<Forbidden.Duration> duration = new ArrayList<>();
            forbiddenTime.setDuration(duration);
            forbidden.setForbiddenTime(forbiddenTime);

        }
    }

    /**
     * Builds a two-picker dialog; confirming formats both times as zero-padded "HH:MM" and appends
     * a duration only if start is strictly before end.
     */
    private void showTimePickerDialog() {
        View view = inflater.inflate(R.layout.dialog_forbidden_timepicer, null);
        timePickerStart = (TimePicker) view.findViewById(R.id.timePicker1);
        timePickerEnd = (TimePicker) view.findViewById(R.id.timePicker2);
        timePickerStart.setIs24HourView(true);
        timePickerEnd.setIs24HourView(true);
        new AlertDialog.Builder(mContext)
                .setTitle("添加时间段")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String hour, min;
                        if (timePickerStart.getCurrentHour() < 10) {
                            hour = "0" + Integer.toString(timePickerStart.getCurrentHour());
                        } else {
                            hour = Integer.toString(timePickerStart.getCurrentHour());
                        }

                        if (timePickerStart.getCurrentMinute() < 10) {
                            min = "0" + Integer.toString(timePickerStart.getCurrentMinute());
                        } else {
                            min = Integer.toString(timePickerStart.getCurrentMinute());
                        }
                        String timeOfStart = hour + ":" + min;

                        if (timePickerEnd.getCurrentHour() < 10) {
                            hour = "0" + Integer.toString(timePickerEnd.getCurrentHour());
                        } else {
                            hour = Integer.toString(timePickerEnd.getCurrentHour());
                        }

                        if (timePickerEnd.getCurrentMinute() < 10) {
                            min = "0" + Integer.toString(timePickerEnd.getCurrentMinute());
                        } else {
                            min = Integer.toString(timePickerEnd.getCurrentMinute());
                        }
                        String timeOfEnd = hour + ":" + min;
                        // String order rejects ranges that cross midnight: 22:00 to 06:00 fails
                        // because "22:00" sorts after "06:00". No overlap or duplicate check is
                        // made against existing durations.
                        if (timeOfStart.compareTo(timeOfEnd) < 0) {
                            Forbidden.Duration duration = forbidden.new Duration();
                            duration.setStart_time(timeOfStart);
                            duration.setEnd_time(timeOfEnd);
                            // Ensures the duration list exists before adding, for a model that
                            // came without one.
                            initForbidden();
                            forbidden.getForbiddenTime().getDuration().add(duration);
                            forbiddenAdapter.notifyDataSetChanged();
                        } else {
                            showToast("添加失败，结束时间必须在起始时间之后。");
                        }
                    }
                }).show();

    }

    /**
     * Callbacks of the initial load: a progress dialog spans onStart to onEnd, and onSuccess
     * decides which model the screen keeps.
     */
    private class ForbiddenListener extends BaseHttpListener<Forbidden> {

        @Override
        public void onEnd(Response<Forbidden> response) {
            Log.i(TAG, "http.onEnd");
            // onEnd guards against a detached fragment; onStart casts getActivity() without that
            // check.
            if (getActivity() != null)
                ((CourseActivity) getActivity()).hideProgressDialog();
            if (response.isConnectSuccess()) {
                Log.i(TAG, "ForbiddenListener.onEnd():" + response.toString());
            }
            super.onEnd(response);
        }

        @Override
        public void onFailure(HttpException e, Response<Forbidden> response) {
            Log.i(TAG, "http.onFailure");
            showToast("禁用时间获取失败，请检查网络。");
            super.onFailure(e, response);
        }

        @Override
        public void onStart(AbstractRequest<Forbidden> httpRequest) {
            Log.i(TAG, "http.onStart");
            ((CourseActivity) getActivity()).showProgressDialog();
            super.onStart(httpRequest);
        }

        @Override
        public void onSuccess(Forbidden data, Response<Forbidden> response) {
            Log.i(TAG, "http.onSuccess");
            if (response.isConnectSuccess()) {
                Log.i(TAG, "ForbiddenListener.onEnd():" + response.toString());
            }
            if (data != null) {
                // A reply without disable keeps the current model, and the result checks below
                // then read that model's result.
                if (data.getDisable() != null) {
                    forbidden = data;
                }
                // Result 1: adopt the server model, make it the baseline, and cache both its
                // version and the raw response text for later result-0 replies.
                if (forbidden.getResult() == 1) {
                    weekday = forbidden.getForbiddenTime().getWeekday();
                    Gson gson = new Gson();
                    oldJson = gson.toJson(forbidden);
                    SharedPreferencesUtils.getInstance(mContext).putString(appUserid + "forbiddenVersion" + watchUserid, forbidden.getVersion());
                    SharedPreferencesUtils.getInstance(mContext).putString(appUserid + "forbidden" + watchUserid,
                            response.getRequest().getDataParser().getRawString());
                } else if (forbidden.getResult() == -1) {
                    forbidden.setDisable("0");
                    forbidden.setLockDisable("-1");
                    weekday = "0000000";
                    if (!ZmStringUtil.isEmpty(data.getErrMsg())) {
                        showToast(data.getErrMsg());
                    }
                } else if (forbidden.getResult() == 0) {
                    getForbiddenFromLocal();
                }
                // The rollback baselines come from the model that is kept, which may be the local
                // cache loaded just before.
                disableStr = forbidden.getDisable();
                // A null lockDisable gives the baseline "0", the same default initViewAfterWeb
                // writes into the model.
                lockDisableStr = forbidden.getLockDisable() == null ? "0" : forbidden.getLockDisable();

                initViewAfterWeb();
            }
            super.onSuccess(data, response);
        }

    }

    /**
     * On success the watch is told by SMS as the SMS setting says (or the send-now/next-time
     * question asks).
     */
    private class setForbiddenListener extends BaseHttpListener<Common> {
        /**
         * True when the request came from uploadForbiddenByBackPressed, false from the
         * confirmation dialog.
         */
        private boolean backPressed;

        public setForbiddenListener(boolean backPressed) {
            this.backPressed = backPressed;
        }

        @Override
        public void onEnd(Response<Common> response) {
            Log.i(TAG, "setForbiddenListener.onEnd");
            if (getActivity() != null)
                ((CourseActivity) getActivity()).hideProgressDialog();
            if (response.isConnectSuccess()) {
                Log.i(TAG, "setForbiddenListener.onEnd():" + response.toString());
            }
            super.onEnd(response);
        }

        /**
         * A failed post restores the toggles and clears clickBack so a pending back press does not
         * finish the activity; the screen stays in edit mode.
         */
        @Override
        public void onFailure(HttpException e, Response<Common> response) {
            Log.i(TAG, "setForbiddenListener.onFailure+" + e);
            showToast("数据提交失败，请检查网络。");
            rollback();
            ((CourseActivity) getActivity()).clickBack = false;
            super.onFailure(e, response);
        }

        @Override
        public void onStart(AbstractRequest<Common> httpRequest) {
            Log.i(TAG, "setForbiddenListener.onStart");
            ((CourseActivity) getActivity()).showProgressDialog();
            super.onStart(httpRequest);
        }

        @Override
        public void onSuccess(Common data, Response<Common> response) {
            Log.i(TAG, "setForbiddenListener.onSuccess");
            // On success the watch is notified as the SMS setting says, and the sent JSON becomes the
            // new baseline, so an immediate second save counts as unchanged.
            if (data.getResult() == 1) {
                leaveEditMode();
                showImmediatelySetDialog();
                oldJson = newJson;
            } else {
                // A server-side rejection is handled like a network failure: message, toggle
                // rollback, pending back press cancelled.
                showToast(data.getErrMsg());
                rollback();
                ((CourseActivity) getActivity()).clickBack = false;
            }
            super.onSuccess(data, response);
        }
    }

    @SuppressLint("ResourceAsColor")
    private void showSendMessageDialog() {
        TextView tv = new TextView(mContext);
        tv.setTextSize(18);
        // Ten dip converted to pixels, used as equal padding on all sides.
        int i = (int) AbViewUtil.dip2px(mContext, 10);
        tv.setPadding(i, i, i, i);
        tv.setText(R.string.course_send_message);

        new AlertDialog.Builder(mContext)
                .setTitle("课程表、禁用时间信息更新")
                .setView(tv)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CourseProxy.setForbidden(mobile, appUserid, watchUserid, forbidden.getDisable(),
                                forbidden.getLockDisable(),
                                forbidden.getForbiddenTime(), new setForbiddenListener(false));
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
     * Builds a full-screen popup each time it is shown. Cancel stores "do not sync" and OK stores
     * "sync" and sends the command; both store isTipOfNext and finish the activity when a back
     * press is pending, course state is 0 and the course popup is hidden.
     */
    private void initImmediatelySetDialog() {
        immediatelySetView = inflater.inflate(R.layout.dialog_course_set, null);
        immediatelySetDialog = new PopupWindow(immediatelySetView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        immediatelySetDialog.setOutsideTouchable(false);
        immediatelySetView.setFocusableInTouchMode(true);
        ((TextView) immediatelySetView.findViewById(R.id.tv_dialog)).setText(getResources().getString(R.string.dialog_watch_cmd));
        immediatelySetView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideImmediatelySetDialog();
                keepWatchCmdCourseForbidden(false);
                keepWatchCmdCourseForbiddenNextTip(isTipOfNext);
                if (((CourseActivity) getActivity()).clickBack && ((CourseActivity) getActivity()).stateOfCourse == 0 && ((CourseActivity) getActivity()).hideImmediatelySetCourse) {
                    ((CourseActivity) getActivity()).finish();
                }
            }
        });
        immediatelySetView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepWatchCmdCourseForbidden(true);
                keepWatchCmdCourseForbiddenNextTip(isTipOfNext);
                sendImmediatelySetMessage(false);
                hideImmediatelySetDialog();
                if (((CourseActivity) getActivity()).clickBack && ((CourseActivity) getActivity()).stateOfCourse == 0 && ((CourseActivity) getActivity()).hideImmediatelySetCourse) {
                    ((CourseActivity) getActivity()).finish();
                }
            }
        });
        // Reset on every build, so the checkbox always starts checked, meaning no prompt next time
        // unless the user unchecks it.
        isTipOfNext = false;
        CheckBox checkbox = (CheckBox) immediatelySetView.findViewById(R.id.checkbox);
        checkbox.setChecked(!isTipOfNext);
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

    /**
     * Decides after a successful save: sync off with prompts on opens the popup; sync on sends
     * straight away; sync off with prompts off sends nothing and asks nothing.
     */
    private void showImmediatelySetDialog() {
        boolean sync = WatchCmdKeeper.getCourseForbidden(mContext);
        if (!sync && WatchCmdKeeper.getCourseForbiddenNextTip(mContext)) {
            ((CourseActivity) getActivity()).hideImmediatelySetForbidden = false;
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
            // Without a popup, the pending back press is completed here under the same three
            // conditions as the popup buttons.
            if (((CourseActivity) getActivity()).clickBack && ((CourseActivity) getActivity()).stateOfCourse == 0 && ((CourseActivity) getActivity()).hideImmediatelySetCourse) {
                ((CourseActivity) getActivity()).finish();
            }
        }
    }

    private void hideImmediatelySetDialog() {
        // Acts only on a popup that is showing, so the shared flag is untouched when none was
        // opened.
        if (immediatelySetDialog != null && immediatelySetDialog.isShowing()) {
            ((CourseActivity) getActivity()).hideImmediatelySetForbidden = true;
            immediatelySetDialog.setFocusable(false);
            immediatelySetDialog.dismiss();
        }
    }

    private void keepWatchCmdCourseForbidden(boolean cmd) {
        WatchCmdKeeper.putCourseForbidden(mContext, cmd);
    }

    private void keepWatchCmdCourseForbiddenNextTip(boolean nextTip) {
        WatchCmdKeeper.putCourseForbiddenNextTip(mContext, nextTip);
    }

    /** Back to view mode: the data is unchanged, or the server has stored it (whether or not the SMS goes out). */
    private void leaveEditMode() {
        btnUpload.setText("编辑");
        ((CourseActivity) getActivity()).stateOfForbidden = 0;
        setState(false);
    }

    /**
     * result stays false unless the watch id, the watch record and its number are all present and
     * the send call returns true. finish true also closes the activity after success; every call
     * here passes false.
     */
    private void sendImmediatelySetMessage(boolean finish) {
        boolean result = false;
        if (!ZmStringUtil.isEmpty(watchUserid)) {
            WatchInfo watchInfo = WatchManager.instance().getWatch(watchUserid);
            if (watchInfo != null && !ZmStringUtil.isEmpty(watchInfo.getWatchMobile())) {
                try {
                    result = WatchCmdUtil.sendWatchCmdCourse(mContext, watchInfo.getWatchMobile(), watchUserid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The screen left edit mode when the server stored the data; a failed notification (no
        // watch id, no watch or watch number, or an exception) only adds a toast.
        if (!result) {
            showToast("短信发送不成功，通知手表端同步数据失败！");
        } else if (result && !finish) {
            showToast("更新成功!");
        } else if (result && finish) {
            getActivity().finish();
            showToast("更新成功!");
        }
    }
}
