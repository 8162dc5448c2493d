/*
 * Request that sends a list of WatchAppPriority.AppPriority entries to one watch, held in the
 * field app_priority.
 */
package com.elnolin.forwatch.data.api;

import com.elnolin.forwatch.data.WatchAppPriority;

import java.util.ArrayList;

public class SetWatchPriorityParam extends WatchBaseParam {

    private ArrayList<WatchAppPriority.AppPriority> app_priority;

    public SetWatchPriorityParam(String mobile, String appUserid, String token,
            String watchUserid, ArrayList<WatchAppPriority.AppPriority> list) {
        super(mobile, appUserid, token, watchUserid);
        setList(list);
    }

    public ArrayList<WatchAppPriority.AppPriority> getList() {
        return app_priority;
    }

    public void setList(ArrayList<WatchAppPriority.AppPriority> list) {
        // The list is kept by reference rather than copied; a null list is stored as null.
        this.app_priority = list;
    }

}
