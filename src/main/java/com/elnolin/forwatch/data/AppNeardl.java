/*
 * Result message holding a list of WatchNeardl entries, each pairing a watch user id with a
 * near_deadline string, plus a nested holder for a single watch user id.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

/**
 * AppNeardl（即将到期应用信息）
 **/
public class AppNeardl extends Common {
    private ArrayList<WatchNeardl> watch_list;

    /**
     * Creates and keeps an empty list when none is set, so the result is never null and items
     * added to it stay in this object.
     */
    public ArrayList<WatchNeardl> getWatchlist() {

        if (watch_list == null) {
            watch_list = new ArrayList<WatchNeardl>();
        }
        return watch_list;
    }

    public void setWatchlist(ArrayList<WatchNeardl> watch_list) {
        this.watch_list = watch_list;
    }

    public static class WatchNeardl extends BaseModel {
        private String watch_userid;
        private String near_deadline;

        public String getWatch_userid() {
            return watch_userid;
        }

        public void setWatch_userid(String watch_userid) {
            this.watch_userid = watch_userid;
        }

        public String getNear_deadline() {
            return near_deadline;
        }

        public void setNear_deadline(String near_deadline) {
            this.near_deadline = near_deadline;
        }
    }

    public static class WatchUserid extends BaseModel {
        private String watch_userid;

        public String getWatchUserid() {
            return watch_userid;
        }

        public void setWatchUserid(String watchUserid) {
            this.watch_userid = watchUserid;
        }
    }
}
