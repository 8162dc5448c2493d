/*
 * Request that sends a list of WatchAppCmd entries to one watch.
 */
package com.elnolin.forwatch.data.api;

import com.elnolin.forwatch.data.WatchAppCmd;

import java.util.ArrayList;

public class SetWatchCmdParam extends WatchBaseParam {

    private ArrayList<WatchAppCmd> cmd;

    public SetWatchCmdParam(String mobile, String appUserid, String token,
            String watchUserid, ArrayList<WatchAppCmd> cmdList) {
        super(mobile, appUserid, token, watchUserid);
        setCmdList(cmdList);
    }

    public ArrayList<WatchAppCmd> getCmdList() {
        return cmd;
    }

    public void setCmdList(ArrayList<WatchAppCmd> cmdList) {
        // Stores the caller's list itself, so adding to or clearing that list afterwards alters
        // this parameter.
        this.cmd = cmdList;
    }

    
}
