package com.elnolin.forwatch.data;

import java.util.ArrayList;

/**
 * Forbidden（禁用时间）: the reply of get_forbidden, with the same keys that SetForbiddenParam
 * sends (disable, lock_disable, forbidden) plus version.
 **/
public class Forbidden extends Common {

    private static final long serialVersionUID = 1L;

    private String version;

    private String disable;

    private String lock_disable;

    private ForbiddenTime forbidden;

    public String getVersion() {
        return version;
    }

    public String getDisable() {
        return disable;
    }

    public void setDisable(String disable) {
        this.disable = disable;
    }

    public String getLockDisable() {
        return lock_disable;
    }

    public void setLockDisable(String lockDisable) {
        this.lock_disable = lockDisable;
    }

    public ForbiddenTime getForbiddenTime() {
        return forbidden;
    }

    public void setForbiddenTime(ForbiddenTime forbiddenTime) {
        this.forbidden = forbiddenTime;
    }

    /**
     * The days and periods of one Forbidden. A new one becomes its owner's time block
     * (forbidden.new ForbiddenTime()) and starts with an empty period list.
     */
    public class ForbiddenTime extends BaseModel {

        /** One '0'/'1' per day, Monday first, e.g. "1111100". */
        private String weekday;

        private ArrayList<Duration> duration;

        public ForbiddenTime() {
            duration = new ArrayList<Duration>();
            Forbidden.this.forbidden = this;
        }

        public String getWeekday() {
            return weekday;
        }

        public void setWeekday(String weekday) {
            this.weekday = weekday;
        }

        public ArrayList<Duration> getDuration() {
            return duration;
        }

        public void setDuration(ArrayList<Duration> duration) {
            this.duration = duration;
        }
    }

    /**
     * One forbidden period, start and end as "HH:mm".
     */
    public class Duration extends BaseModel {

        private String start_time;

        private String end_time;

        public String getStart_time() {
            return start_time;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        public String getEnd_time() {
            return end_time;
        }

        public void setEnd_time(String end_time) {
            this.end_time = end_time;
        }
    }
}
