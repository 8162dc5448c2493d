/*
 * Holds one app column: an id, a display name and the AppInfo list shown under it. AppList keeps a
 * list of these, and BaseModel makes it Serializable.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

/**
 * AppClassification（应用分类）
 **/
public class AppClassification extends BaseModel {
    private String column_id;
    private String column_name;
    private ArrayList<AppInfo> apps;

    public AppClassification(String columnId, String columnName) {
        super();
        column_id = columnId;
        column_name = columnName;
    }

    public String getColumnId() {
        return column_id;
    }

    public void setColumnId(String columnId) {
        column_id = columnId;
    }

    public String getColumnName() {
        // A null name reads back as "", while the id and app list come back exactly as stored,
        // possibly null.
        return column_name == null ? "" : column_name;
    }

    public void setColumnName(String columnName) {
        column_name = columnName;
    }

    public ArrayList<AppInfo> getApps() {
        return apps;
    }

    public void setApps(ArrayList<AppInfo> apps) {
        this.apps = apps;
    }
}
