/*
 * Opens attention.db at schema version 1 and defines the single attention table whose column-name
 * constants Attention uses for its queries and writes.
 */
package com.elnolin.forwatch.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AttentionDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "attention.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Column-name constants shared with Attention, so that queries and the schema stay in step
     * when a name changes.
     */
    public class AttentionTable {
        public static final String NAME = "attention";

        // Name for column of watch_userid.
        public static final String KEY_WATCH_USERID = "watch_userid";
        // Name for column of app_userid.
        public static final String KEY_APP_USERID = "app_userid";
        // Name for column of attention.
        public static final String KEY_ATTENTION = "attention";
        // Name for column of radius.
        public static final String KEY_RADIUS = "radius";
        // Name for column of lat.
        public static final String KEY_LAT = "lat";
        // Name for column of lgp.
        public static final String KEY_LGP = "lgp";
        // Name for column of on_or_off.
        public static final String KEY_ON_OR_OFF = "on_or_off";

        /**
         * watch_userid alone is the primary key, so only one row per watch can exist even across
         * different app users. Every column is NOT NULL text, which is why callers substitute
         * empty strings for nulls.
         */
        private static final String CREATE_TABLE_ATTENTION =
                "CREATE TABLE [" + NAME + "] ("
                        + "[" + KEY_WATCH_USERID + "] varchar(32) NOT NULL PRIMARY KEY, "
                        + "[" + KEY_APP_USERID + "] varchar(32) NOT NULL, "
                        + "[" + KEY_ATTENTION + "] varchar(32) NOT NULL, "
                        + "[" + KEY_RADIUS + "] varchar(32) NOT NULL, "
                        + "[" + KEY_LAT + "] varchar(32) NOT NULL, "
                        + "[" + KEY_LGP + "] varchar(32) NOT NULL, "
                        + "[" + KEY_ON_OR_OFF + "] varchar(32) NOT NULL);";

    }

    public AttentionDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Called by SQLiteOpenHelper only when the database file does not yet exist.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(AttentionTable.CREATE_TABLE_ATTENTION);
    }

    /**
     * Left empty: raising DATABASE_VERSION without adding steps here leaves an existing table
     * exactly as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

}
