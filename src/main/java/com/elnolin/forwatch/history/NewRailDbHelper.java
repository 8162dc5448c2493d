/*
 * Opens newrail.db at schema version 3 with two tables: rail holds geofences and attention holds
 * fence event history, both read and written by NewRail with literal column names. A version
 * change drops and recreates only the history table and keeps the fences.
 */
package com.elnolin.forwatch.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewRailDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "newrail.db";
    private static final int DATABASE_VERSION = 3;

    /**
     * railid is the only integer column and is the autoincrement key that updateRail matches on;
     * radius, lat and lgp are text that NewRail parses to numbers.
     */
    public class RailTable {
        private static final String CREATE_TABLE_RAIL =
                "CREATE TABLE [rail] ("
                        + "[watch_userid] varchar(32) NOT NULL, "
                        + "[app_userid] varchar(32) NOT NULL, "
                        + "[rail_name] varchar(32) NOT NULL, "
                        + "[radius] varchar(32) NOT NULL, "
                        + "[address] varchar(32) NOT NULL, "
                        + "[railid] integer PRIMARY KEY autoincrement, "
                        + "[lat] varchar(32) NOT NULL, "
                        + "[lgp] varchar(32) NOT NULL);" ;
    }

    /**
     * start_time is the only nullable column, which matches the empty-string default used for it
     * in NewRail.insertAttentions. key has no unique constraint, so duplicates are removed only
     * when the history is read.
     */
    public class AttentionTable {
        private static final String CREATE_TABLE_ATTENTION =
                "CREATE TABLE [attention] ("
                        + "[watch_userid] varchar(32) NOT NULL, "
                        + "[app_userid] varchar(32) NOT NULL, "
                        + "[type] varchar(32) NOT NULL, "
                        + "[start_time] varchar(32), "
                        + "[end_time] varchar(32) NOT NULL, "
                        + "[key] varchar(32) NOT NULL , "
                        + "[rail_name] varchar(32) NOT NULL, "
                        + "[insert_time] varchar(32) NOT NULL, "
                        + "[watch_name] varchar(32) NOT NULL);";
    }

    public NewRailDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(RailTable.CREATE_TABLE_RAIL);
        sqLiteDatabase.execSQL(AttentionTable.CREATE_TABLE_ATTENTION);
    }

    /**
     * Only the attention table is rebuilt, so stored history is lost on upgrade while rail rows
     * are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS attention");
            sqLiteDatabase.execSQL(AttentionTable.CREATE_TABLE_ATTENTION);
        }
    }

}
