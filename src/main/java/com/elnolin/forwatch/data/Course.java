/*
 * One weekday's timetable: a weekday string plus morning and afternoon lists of Lesson, each
 * wrapping a lesson name.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

/**
 * Course
 **/
public class Course extends BaseModel implements Cloneable {

    private String weekday;
    private ArrayList<Lesson> morning;
    private ArrayList<Lesson> afternoon;

    /**
     * Copies the object, then gives the copy new morning and afternoon lists holding the same
     * Lesson objects. Adding to or removing from one list leaves the other alone, while the
     * lessons themselves stay shared. A null list throws NullPointerException.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        Course clone = (Course) super.clone();
        clone.morning = (ArrayList<Course.Lesson>) morning.clone();
        clone.afternoon = (ArrayList<Course.Lesson>) afternoon.clone();
        return clone;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public ArrayList<Lesson> getMorning() {
        return morning;
    }

    public void setMorning(ArrayList<Lesson> morning) {
        this.morning = morning;
    }

    public ArrayList<Lesson> getAfternoon() {
        return afternoon;
    }

    public void setAfternoon(ArrayList<Lesson> afternoon) {
        this.afternoon = afternoon;
    }

    public static class Lesson extends BaseModel implements Cloneable {

        private static final long serialVersionUID = 1L;

        private String lesson;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            Lesson clone = (Lesson) super.clone();
            return clone;
        }

        public String getLesson() {
            // A null lesson is replaced by "" and stored, so this getter never returns null.
            if (lesson == null) {
                lesson = "";
            }

            return lesson;
        }

        public void setLesson(String lesson) {
            this.lesson = lesson;
        }
    }
}
