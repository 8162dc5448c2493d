/*
 * Keeps one attention record per watch (position, radius, latitude, longitude and an on/off flag)
 * in SQLite, scoped to the app user that UserManager currently reports. Each static reader calls
 * fetchAttention, which opens its own helper and database and returns a cursor that also closes
 * that database when the cursor is closed. insertAttention acts as an upsert: it probes with
 * fetchAttention, then either delegates to updateAttention or inserts directly. All values are
 * stored as text, and null inputs are replaced by empty strings because every column is NOT NULL.
 */
package com.elnolin.forwatch.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elnolin.forwatch.history.AttentionDbHelper.AttentionTable;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;

public class Attention {

    private static final String TAG = "Attention";

    /**
     * Used only by open to build the helper; the static methods create a throwaway instance per
     * call.
     */
    private Context context;

    /**
     * The db of sqlite.
     */
    private SQLiteDatabase db;

    private AttentionDbHelper dbHelper;

    public Attention(Context context) {
        this.context = context;
    }

    /**
     * Builds a new helper and connection on every call and returns this, so callers can write new
     * Attention(ctx).open() and reach db directly.
     */
    public Attention open() throws SQLException {
        dbHelper = new AttentionDbHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        db.close();
        dbHelper.close();
    }

    // 获取是否设置过关注（开或关）
    public static String getAttentionOnOrOffHistory(Context context, String watch_userid) {
        String on_or_off = null;
        Cursor cursor = fetchAttention(context, watch_userid);
        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                int index = cursor
                        .getColumnIndex(AttentionTable.KEY_ON_OR_OFF);
                on_or_off = cursor.getString(index).trim();
            }
        }
        cursor.close();
        return on_or_off;
    }

    // 获取所有关注的手表
    public static ArrayList<Integer> getAllAttentionOnOrOff(Context context) {
        ArrayList<Integer> id = new ArrayList<Integer>();
        // getAllWatch is re-read on every pass, and each pass opens and closes its own database
        // through fetchAttention.
        for (int i = 0; i < WatchManager.instance().getAllWatch().size(); i++) {
            String on_or_off = null;
            Cursor cursor = fetchAttention(context, WatchManager.instance()
                    .getAllWatch().get(i).getUserid());
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    int index = cursor
                            .getColumnIndex(AttentionTable.KEY_ON_OR_OFF);
                    on_or_off = cursor.getString(index).trim();
                    int id_ = Integer.parseInt(WatchManager.instance()
                            .getAllWatch().get(i).getUserid() + on_or_off);
                    id.add(id_);
                }
            }
            // Closing the wrapper also closes the per-call database, so this must run for every
            // watch.
            cursor.close();
        }
        return id;
    }

    // 获取是否设置过关注位置
    public static String getAttentionPositionHistory(Context context, String watch_userid) {
        String attention = null;
        Cursor cursor = fetchAttention(context, watch_userid);
        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(AttentionTable.KEY_ATTENTION);
                attention = cursor.getString(index).trim();
            }
        }
        cursor.close();
        return attention;
    }

    // 获取是否设置过关注半径
    public static String getAttentionRadiusHistory(Context context, String watch_userid) {
        String radius = null;
        Cursor cursor = fetchAttention(context, watch_userid);
        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(AttentionTable.KEY_RADIUS);
                radius = cursor.getString(index).trim();
            }
        }
        cursor.close();
        return radius;
    }

    // 获取关注位置的纬度
    public static Double getAttentionLatHistory(Context context, String watch_userid) {
        Double lat = null;
        // Returns null when no row matches; otherwise parses the stored text, so a row saved with
        // an empty lat string makes Double.parseDouble throw NumberFormatException.
        Cursor cursor = fetchAttention(context, watch_userid);
        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(AttentionTable.KEY_LAT);
                String lat_ = cursor.getString(index).trim();
                lat = Double.parseDouble(lat_);
            }
        }
        cursor.close();
        return lat;
    }

    // 获取关注位置的经度
    public static Double getAttentionLgpHistory(Context context, String watch_userid) {
        Double lgp = null;
        // Same parsing rule as the latitude reader: an empty stored lgp string throws
        // NumberFormatException instead of returning null.
        Cursor cursor = fetchAttention(context, watch_userid);
        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(AttentionTable.KEY_LGP);
                String lgp_ = cursor.getString(index).trim();
                lgp = Double.parseDouble(lgp_);
            }
        }
        cursor.close();
        return lgp;
    }

    /**
     * Because watch_userid is the table's primary key and app_userid is also filtered on, the
     * cursor holds zero or one row. The caller owns the returned cursor and must close it to
     * release the database that was opened here.
     */
    public static Cursor fetchAttention(Context context, String watch_userid) {
        String[] projection = {AttentionTable.KEY_WATCH_USERID,
                AttentionTable.KEY_APP_USERID, AttentionTable.KEY_ATTENTION,
                AttentionTable.KEY_RADIUS, AttentionTable.KEY_LAT,
                AttentionTable.KEY_LGP, AttentionTable.KEY_ON_OR_OFF};
        Attention history = new Attention(context);
        final Attention startsqlite = history.open();
        Cursor c = startsqlite.db.query(AttentionTable.NAME, projection,
                AttentionTable.KEY_WATCH_USERID + "=? and "
                        + AttentionTable.KEY_APP_USERID + "=?", new String[]{
                        watch_userid, UserManager.instance().getUserid()},
                null, null, null);
        // The anonymous wrapper keeps the opened Attention alive and closes it after the cursor,
        // so the query result stays readable until the caller is done.
        return new CursorWrapper(c) {
            @Override
            public void close() {
                super.close();
                startsqlite.close();
            }
        };
    }

    /**
     * The ContentValues are built first but are used only in the insert branch. The update branch
     * passes the already-defaulted strings to updateAttention, which opens its own connection.
     */
    public static void insertAttention(Context context, String watch_userid,
                                       String attention, String radius, String lat, String lgp,
                                       String on_or_off) {
        if (attention==null){
            attention="";
        }
        if (radius==null){
            radius="";
        }
        if (lat==null){
            lat="";
        }
        if (lgp==null){
            lgp="";
        }
        if (on_or_off==null){
            on_or_off="";
        }
        ContentValues cv = new ContentValues();
        cv.put(AttentionTable.KEY_WATCH_USERID, watch_userid == null ? "" : watch_userid);
        cv.put(AttentionTable.KEY_APP_USERID, UserManager.instance()
                .getUserid());
        cv.put(AttentionTable.KEY_ATTENTION, attention);
        cv.put(AttentionTable.KEY_RADIUS, radius);
        cv.put(AttentionTable.KEY_LAT, lat);
        cv.put(AttentionTable.KEY_LGP, lgp);
        cv.put(AttentionTable.KEY_ON_OR_OFF, on_or_off);
        Cursor cursor = fetchAttention(context, watch_userid);
        // moveToFirst is false on an empty cursor, so a false value means no row exists yet for
        // this watch and user.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        if (exists)
            updateAttention(context, watch_userid, attention, radius, lat, lgp,
                    on_or_off);
        else {
            Attention history = new Attention(context);
            Attention startsqlite = history.open();
            startsqlite.db.insert(AttentionTable.NAME, null, cv);
            startsqlite.close();
        }
    }

    /**
     * Rewrites only the five value columns of the row that matches the watch and the current app
     * user; the key columns are left unchanged. If no row matches, zero rows are affected and
     * nothing is stored.
     */
    public static void updateAttention(Context context, String watch_userid,
                                       String attention, String radius, String lat, String lgp,
                                       String on_or_off) {
        if (attention==null){
            attention="";
        }
        if (radius==null){
            radius="";
        }
        if (lat==null){
            lat="";
        }
        if (lgp==null){
            lgp="";
        }
        if (on_or_off==null){
            on_or_off="";
        }
        ContentValues cv = new ContentValues();
        cv.put(AttentionTable.KEY_ATTENTION, attention);
        cv.put(AttentionTable.KEY_RADIUS, radius);
        cv.put(AttentionTable.KEY_LAT, lat);
        cv.put(AttentionTable.KEY_LGP, lgp);
        cv.put(AttentionTable.KEY_ON_OR_OFF, on_or_off);
        Attention history = new Attention(context);
        Attention startsqlite = history.open();
        startsqlite.db.update(AttentionTable.NAME, cv,
                AttentionTable.KEY_WATCH_USERID + "=? and "
                        + AttentionTable.KEY_APP_USERID + "=?", new String[]{
                        watch_userid, UserManager.instance().getUserid()});
        startsqlite.close();
    }

}
