/*
 * Keeps a replaceable singleton list of integer ids that is created empty on first read.
 */
package com.elnolin.forwatch.watch.lbs;

import android.content.Context;

import java.util.ArrayList;

public class LocationNotifyIdsManager {

    private static LocationNotifyIdsManager mInstance = null;

    /**
     * The context is used only when the instance is first created, and the constructor does not
     * keep it.
     */
    public static LocationNotifyIdsManager instance(Context context) {
        if (mInstance == null) {
            mInstance = new LocationNotifyIdsManager(context);
        }
        return mInstance;
    }

    public static void destroy() {
        if(mInstance != null) {
            mInstance = null;
        }
    }

    private ArrayList<Integer> notifyIds;

    public LocationNotifyIdsManager(Context context) {

    }

    /**
     * Setting null makes the next call create a fresh empty list, so this getter never returns
     * null.
     */
    public ArrayList<Integer> getNotifyIds() {
        if(notifyIds == null){
            notifyIds = new ArrayList<>();
        }

        return notifyIds;
    }

    public void setNotifyIds(ArrayList<Integer> notifyIds) {
        this.notifyIds = notifyIds;
    }
}
