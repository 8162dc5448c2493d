/*
 * Holds, in a replaceable singleton, a watch user's id, one current position and a list of trail
 * positions, each stored by reference as given.
 */
package com.elnolin.forwatch.watch.lbs;

import com.elnolin.forwatch.data.LBSGps;

import java.util.List;

public class LBSManager {

    private static LBSManager mInstance = null;

    private String mWatchUserId;

    private List<LBSGps> mTrailPostions;
    private LBSGps mCurrentPostion;


    public static LBSManager instance() {
        if (mInstance == null) {
            mInstance = new LBSManager();
        }
        return mInstance;
    }

    public static void destroy() {
        if(mInstance != null) {
            mInstance = null;
        }
    }

    public String getmWatchUserId() {
        return mWatchUserId;
    }

    public void setmWatchUserId(String mWatchUserId) {
        this.mWatchUserId = mWatchUserId;
    }


    /**
     * The loc-mode accessors read and write the current position field.
     */
    public LBSGps getLocMode() {
        return mCurrentPostion;
    }

    public void setLocMode(LBSGps locMode) {
        this.mCurrentPostion = locMode;
    }

    /**
     * The trail-mode accessors read and write the trail list, which stays null until it is set.
     */
    public List<LBSGps> getTrailMode() {
        return mTrailPostions;
    }

    public void setTrailMode(List<LBSGps> trailMode) {
        this.mTrailPostions = trailMode;
    }
}
