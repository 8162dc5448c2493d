package com.elnolin.forwatch.data;

import java.util.ArrayList;

/**
 * CourseList（课程表应答）: result 1 = new data with its version, 0 = unchanged, -1 = error.
 **/
public class CourseList extends Common {

    private static final long serialVersionUID = 1L;

    private String version;

    private ArrayList<Course> course_list;

    public String getVersion() {
        return version;
    }

    public ArrayList<Course> getCourses() {
        return course_list;
    }
}
