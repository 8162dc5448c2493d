package com.elnolin.forwatch.data;

import java.util.ArrayList;

/**
 * MoreAppList（栏目更多应用/搜索应用的分页应答）
 **/
public class MoreAppList extends Common {

    private static final long serialVersionUID = 1L;

    private String total_count;

    private ArrayList<AppInfo> apps;

    public String getTotalCount() {
        return total_count;
    }

    /**
     * Returns the stored list, or null when none was sent.
     */
    public ArrayList<AppInfo> getApps() {
        return apps;
    }
}
