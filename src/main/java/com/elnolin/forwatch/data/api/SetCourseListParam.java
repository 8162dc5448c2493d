package com.elnolin.forwatch.data.api;

import com.elnolin.forwatch.data.Course;

import java.util.List;

/**
 * Sends the whole timetable under the key CourseList is read with.
 */
public class SetCourseListParam extends WatchBaseParam {

    private List<Course> course_list;

    public SetCourseListParam(String mobile, String appUserid, String token, String watchUserid, List<Course> courseList) {
        super(mobile, appUserid, token, watchUserid);
        this.course_list = courseList;
    }
}
