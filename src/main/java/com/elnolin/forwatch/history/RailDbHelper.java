/*
 * Defines the SQLite file "rail.db" at version 1 with a single rail table whose seven columns are
 * all varchar(32) NOT NULL. onCreate runs the CREATE TABLE statement when the file is first
 * opened. onUpgrade is empty, so raising DATABASE_VERSION leaves an existing table as it is.
 */
package com.elnolin.forwatch.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RailDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "rail.db";

    public RailDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Column and table names here are the ones Rail uses in its queries, inserts and updates.
     */
    public class RailTable {
        public static final String NAME = "rail";

        public static final String KEY_WATCH_USERID = "watch_userid";
        public static final String KEY_APP_USERID = "app_userid";
        public static final String KEY_RAIL = "rail";
        public static final String KEY_RADIUS = "radius";
        public static final String KEY_LAT = "lat";
        public static final String KEY_LGP = "lgp";
        public static final String KEY_ON_OR_OFF = "on_or_off";

        /**
         * watch_userid alone is the primary key, so the table holds at most one row per watch user
         * id, whichever app user wrote it.
         */
        private static final String CREATE_TABLE_RAIL = "CREATE TABLE [" + NAME + "] (" + "[" + KEY_WATCH_USERID + "] varchar(32) NOT NULL PRIMARY KEY, " + "[" + KEY_APP_USERID + "] varchar(32) NOT NULL, " + "[" + KEY_RAIL + "] varchar(32) NOT NULL, " + "[" + KEY_RADIUS + "] varchar(32) NOT NULL, " + "[" + KEY_LAT + "] varchar(32) NOT NULL, " + "[" + KEY_LGP + "] varchar(32) NOT NULL, " + "[" + KEY_ON_OR_OFF + "] varchar(32) NOT NULL" + ");";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RailTable.CREATE_TABLE_RAIL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
