/*
 * Keeps a replaceable singleton with a watch user's course schedule: a user id, a version string,
 * a mutable list of Course entries and a list of Forbidden entries. The day constants index into a
 * matching array of lowercase day names, which getCouseByWeekday compares with each course's
 * weekday text.
 */
package com.elnolin.forwatch.watch.course;

import com.elnolin.forwatch.data.Course;
import com.elnolin.forwatch.data.Forbidden;

import java.util.ArrayList;
import java.util.List;

public class CourseManager {
    public final  static int MONDAY = 0;
    public final  static int TUESDAY = 1;
    public final  static int THURSDAY = 2;
    public final  static int WEDNESDAY = 3;
    public final  static int FRIDAY = 4;
    public final  static int SATURDAY = 5;
    public final  static int SUNDAY = 6;

    /**
     * Same order as the int constants above, so WEAKDAY[c] is the day name for constant c.
     */
    private final static String[] WEAKDAY={"monday","tuesday","thursday","wednesday","friday","saturday","sunday"};

    private static CourseManager mInstance=null;

    private String mWatchUserId;
    private String mCourseVersion;
    /**
     * Returned directly by getCourseList, so callers add and remove courses on this list itself.
     */
    private List<Course> mCourseList = new ArrayList<>();
    private List<Forbidden> mForbiddenList;

    /**
     * Lazily creates the shared instance. After destroy(), the next call builds a fresh one with
     * an empty course list and every other field null.
     */
    public static CourseManager instance() {
        if (mInstance == null) {
            mInstance = new CourseManager();
        }
        return mInstance;
    }

    /**
     * Drops only the shared reference; callers still holding the old instance keep using it.
     */
    public static void destroy() {
        if(mInstance != null) {
            mInstance = null;
        }
    }

    public String getWatchUserId() {
        return mWatchUserId;
    }

    public void setWatchUserId(String mWatchUserId) {
        this.mWatchUserId = mWatchUserId;
    }

    public String getCourseVersion() {
        return mCourseVersion;
    }

    public void setCourseVersion(String mCourseVersion) {
        this.mCourseVersion = mCourseVersion;
    }

    public List<Course> getCourseList() {
        return mCourseList;
    }

    public List<Forbidden> getForbiddenList() {
        return mForbiddenList;
    }

    /**
     * Values outside 0..6 return null. Otherwise the first course whose weekday equals the day
     * name, ignoring case, is returned, e.g. FRIDAY (4) matches Friday or FRIDAY. Returns null
     * when none matches.
     */
    public Course getCouseByWeekday(int weekDay){
        if(weekDay<MONDAY||weekDay>SUNDAY)
            return null;
        for(int i=0;i<mCourseList.size();i++){
            if(WEAKDAY[weekDay].equalsIgnoreCase(mCourseList.get(i).getWeekday()))
                return mCourseList.get(i);
        }
        return null;
    }





}
