/*
 * Manages geofences in the rail table and fence event history in the attention table of
 * newrail.db, filtered by the app user that UserManager currently reports. The connection is a
 * static field, so open on any instance sets it for every instance and for the static readers, and
 * open must run before any query. insertRail and updateRail validate a fence against the watch's
 * existing fences (non-empty name, at most five on insert, unique name on insert, no overlap by
 * great-circle distance) and report each rejection with a toast. History rows are read newest
 * first and de-duplicated by key.
 */
package com.elnolin.forwatch.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elnolin.forwatch.data.Attention;
import com.elnolin.forwatch.data.Rail;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.ToastUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;

public class NewRail {

    private Context context;
    private static final String TAG = "NewRail";

    public NewRail(Context context) {
        this.context = context;
    }

    /**
     * The db of sqlite.
     */
    private static SQLiteDatabase db;

    private com.elnolin.forwatch.history.NewRailDbHelper dbHelper;

    /**
     * Replaces the shared static connection with a new one from a fresh helper.
     */
    public NewRail open() throws SQLException {
        dbHelper = new com.elnolin.forwatch.history.NewRailDbHelper(context);
        db = dbHelper.getWritableDatabase();
        Log.i("NewRailDb", "open1");
        return this;
    }

    public void close() {
        // dbHelper is an instance field, so only an instance that has itself called open can close
        // the shared connection.
        if (db != null && dbHelper != null) {
            db.close();
            dbHelper.close();
            Log.i("NewRailDb", "close");
        }
    }

    /**
     * Exposes the shared handle, which may be null before any open.
     */
    public static SQLiteDatabase getDb() {
        return db;
    }

    public static void setDb(SQLiteDatabase db) {
        NewRail.db = db;
    }

    /**
     * The cursor reads columns by position, so the columns array and the index of each getString
     * call must be reordered together.
     */
    public static ArrayList<Rail> getAllRails(String watch_userid) {
        ArrayList<Rail> list = new ArrayList<Rail>();
        String[] columns = new String[]{"watch_userid", "app_userid"
                , "rail_name", "radius", "address", "railid", "lat", "lgp"};
        Cursor cursor = db.query("rail", columns, "watch_userid=? and app_userid=?", new String[]{watch_userid, UserManager.instance().getUserid()}, null, null, null);
        while (cursor.moveToNext()) {
            Rail rail = new Rail();
            rail.setWatchUserid(cursor.getString(0));
            rail.setAppUserid(cursor.getString(1));
            rail.setRailName(cursor.getString(2));
            rail.setRadius(cursor.getString(3));
            rail.setRailAddress(cursor.getString(4));
            rail.setId(cursor.getString(5));
            rail.setLat(cursor.getString(6));
            rail.setLgp(cursor.getString(7));
            list.add(rail);
        }
        cursor.close();
        return list;
    }

    /**
     * Always returns a Rail: with no match its fields stay unset, and with several matches the
     * last row read wins.
     */
    public static Rail getRail(String watch_userid, String railname) {
        Rail rail = new Rail();
        String[] columns = new String[]{"watch_userid", "app_userid"
                , "rail_name", "radius", "address", "railid", "lat", "lgp"};
        Cursor cursor = db.query("rail", columns, "watch_userid=? and app_userid=? and rail_name = ?", new String[]{watch_userid, UserManager.instance().getUserid(),railname}, null, null, null);
        while (cursor.moveToNext()) {
            rail.setWatchUserid(cursor.getString(0));
            rail.setAppUserid(cursor.getString(1));
            rail.setRailName(cursor.getString(2));
            rail.setRadius(cursor.getString(3));
            rail.setRailAddress(cursor.getString(4));
            rail.setId(cursor.getString(5));
            rail.setLat(cursor.getString(6));
            rail.setLgp(cursor.getString(7));
        }
        cursor.close();
        return rail;
    }

    /**
     * Checks run in a fixed order: the five-fence limit, then an empty name, then the name and
     * overlap tests against each existing fence, stopping at the first failure. Lat, lgp and
     * radius must be numeric strings, or parsing throws NumberFormatException.
     */
    public boolean insertRail(Rail rail, String watch_userid) {
        ArrayList<Rail> rails = getAllRails(watch_userid);
        if (rails.size() >= 5) {
            ToastUtil.showMessage(context, "最多只能设置五个围栏。");
        } else if (rail.getRailName() == null || rail.getRailName().equals("")) {
            ToastUtil.showMessage(context, "围栏名不能为空。");
        } else {
            Double lgp1;
            Double lat1;
            Double lgp2;
            Double lat2;
            int distance;
            int radius;
            for (int i = 0; i < rails.size(); i++) {
                lgp1 = Double.parseDouble(rails.get(i).getLgp());
                lat1 = Double.parseDouble(rails.get(i).getLat());
                lgp2 = Double.parseDouble(rail.getLgp());
                lat2 = Double.parseDouble(rail.getLat());
                // Two fences overlap when their centre distance is less than the sum of their
                // radii; for example, radii 200 and 150 with centres 300 m apart give 300 < 350,
                // so the fence is rejected.
                distance = (int) GetDistance(lgp1, lat1, lgp2, lat2);
                radius = Integer.parseInt(rails.get(i).getRadius()) + Integer.parseInt(rail.getRadius());
                if (rail.getRailName().equals(rails.get(i).getRailName())) {
                    ToastUtil.showMessage(context, "围栏名字重复，无法添加。");
                    return false;
                } else if (distance < radius) {
                    ToastUtil.showMessage(context, "围栏存在重叠，无法添加。");
                    return false;
                }
            }
            // address is NOT NULL in the schema, so a null address is stored as an empty string.
            if (rail.getRailAddress() == null) {
                rail.setRailAddress("");
            }
            ContentValues values = new ContentValues();
            values.put("watch_userid", rail.getWatchUserid());
            values.put("app_userid", rail.getAppUserid());
            values.put("rail_name", rail.getRailName());
            values.put("radius", rail.getRadius());
            values.put("address", rail.getRailAddress());
            values.put("lat", rail.getLat());
            values.put("lgp", rail.getLgp());
            // railid is not supplied, so SQLite's autoincrement assigns it.
            db.insert("rail", null, values);
            return true;
        }
        return false;
    }

    public void deleteRail(String watch_userid, String railname) {
        db.delete("rail", "watch_userid =? and app_userid = ? and rail_name = ?"
                , new String[]{watch_userid, UserManager.instance().getUserid(),railname});
    }

    /**
     * Unlike insertRail, this applies no count limit and no duplicate-name test. The overlap loop
     * skips the stored fence whose id equals rail's id, so a fence is never compared with its old
     * self, and rail.getId() must therefore be non-null. The row is then matched by railid alone.
     */
    public boolean updateRail(Rail rail) {
        ArrayList<Rail> rails = getAllRails(rail.getWatchUserid());
        if (rail.getRailName() == null || rail.getRailName().equals("")) {
            ToastUtil.showMessage(context, "围栏名不能为空。");
        } else {
            Double lgp1;
            Double lat1;
            Double lgp2;
            Double lat2;
            int distance;
            int radius;
            for (int i = 0; i < rails.size(); i++) {
                lgp1 = Double.parseDouble(rails.get(i).getLgp());
                lat1 = Double.parseDouble(rails.get(i).getLat());
                lgp2 = Double.parseDouble(rail.getLgp());
                lat2 = Double.parseDouble(rail.getLat());
                distance = (int) GetDistance(lgp1, lat1, lgp2, lat2);
                radius = Integer.parseInt(rails.get(i).getRadius()) + Integer.parseInt(rail.getRadius());
                if (distance < radius && !rail.getId().equals(rails.get(i).getId())) {
                    ToastUtil.showMessage(context, "围栏存在重叠，无法添加。");
                    return false;
                }
            }
            ContentValues values = new ContentValues();
            values.put("watch_userid", rail.getWatchUserid());
            values.put("app_userid", rail.getAppUserid());
            values.put("rail_name", rail.getRailName());
            values.put("radius", rail.getRadius());
            values.put("address", rail.getRailAddress());
            values.put("lat", rail.getLat());
            values.put("lgp", rail.getLgp());
            db.update("rail", values, "railid = ?", new String[]{rail.getId()});
            return true;
        }
        return false;
    }

    private static final double EARTH_RADIUS = 6378137.0;//赤道半径(单位m)

    /**
     * Haversine great-circle distance in metres; the longitude comes before the latitude in each
     * pair of arguments.
     */
    private double GetDistance(double lon1, double lat1, double lon2, double lat2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lon1) - rad(lon2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Math.round returns a long and 10000 is an int, so the division discards the fraction:
        // 123.4567 m becomes 1234567 / 10000 = 123, returned as 123.0.
        s = Math.round(s * 10000) / 10000;
        return s;
    }

    /**
     * Converts degrees to radians, for example 180 to π.
     */
    private double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Rows arrive sorted by end_time descending as text. Entries with an empty start time are
     * dropped, then only the first entry per key is kept, which is the one with the latest
     * end_time.
     */
    public ArrayList<Attention> getAttentionHistory(String watch_userid) {
        ArrayList<Attention> list = new ArrayList<Attention>();
        String[] columns = new String[]{"watch_userid", "app_userid"
                , "type", "start_time", "end_time", "rail_name","watch_name"};
        Cursor cursor = db.query("attention", columns, "watch_userid=? and app_userid=?", new String[]{watch_userid, UserManager.instance().getUserid()}, null, null, "end_time desc");
        while (cursor.moveToNext()) {
            Attention attention = new Attention(cursor.getString(0),
                    cursor.getString(1),cursor.getString(2),cursor.getString(3),
                    cursor.getString(4), cursor.getString(5));
            list.add(attention);
        }
        for (int i=0;i<list.size();i++){
            if (ZmStringUtil.isEmpty(list.get(i).getStartTime())){
                list.remove(i);
                // Stepping i back after a removal keeps the element that shifted into slot i from
                // being skipped.
                i--;
            }
        }
        ArrayList<Attention> list2 = new ArrayList<>();
        for (Attention attention : list) {
            boolean flag = true;
            for (Attention attention2:list2){
                if (attention2.getKey().equals(attention.getKey())){
                    flag = false;
                    break;
                }
            }
            if (flag){
                list2.add(attention);
            }
        }
        cursor.close();
        return list2;
    }

    /**
     * Writes one history row with insert_time and key, which getType, getStartTime and the
     * de-duplication in getAttentionHistory rely on.
     */
    public void insertAttention(Attention attention) {
        ContentValues values = new ContentValues();
        values.put("watch_userid", attention.getWatchUserid());
        values.put("app_userid", attention.getAppUserid());
        values.put("type", attention.getType());
        values.put("start_time", attention.getStartTime());
        values.put("end_time", attention.getEndTime());
        values.put("rail_name", attention.getRailName());
        values.put("watch_name", attention.getWatchName());
        values.put("insert_time", attention.getInsertTime());
        values.put("key", attention.getKey());
        db.insert("attention", null, values);
    }

    /**
     * Reuses one compiled statement inside a single transaction for the whole batch. bindString
     * rejects null, so only start_time, the one nullable column, is defaulted to an empty string;
     * every other field must be non-null.
     */
    public void insertAttentions(ArrayList<Attention> attentions) {
        String sql = "insert into attention(watch_userid,app_userid,type,start_time,end_time,rail_name,watch_name,insert_time,key) values(?,?,?,?,?,?,?,?,?)";
        SQLiteStatement stat = db.compileStatement(sql);
        db.beginTransaction();
        for (Attention attention : attentions) {
            stat.bindString(1, attention.getWatchUserid());
            stat.bindString(2, attention.getAppUserid());
            stat.bindString(3, attention.getType());
            if (attention.getStartTime() == null) {
                stat.bindString(4, "");
            } else
                stat.bindString(4, attention.getStartTime());
            stat.bindString(5, attention.getEndTime());
            stat.bindString(6, attention.getRailName());
            stat.bindString(7, attention.getWatchName());
            stat.bindString(8, attention.getInsertTime());
            stat.bindString(9, attention.getKey());
            stat.executeInsert();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        stat.close();
    }

    /**
     * Scans rows newest first by insert_time and returns false for "0" or true for "1" from the
     * first row that holds either value. Rows with any other value are passed over, and null is
     * returned if none qualifies.
     */
    public Boolean getType(String watch_userid,String rail_name) {
        Boolean type = null;
        String[] columns = new String[]{"type"
        };
        Cursor cursor = db.query("attention", columns, "watch_userid=? and app_userid=? and rail_name=? ", new String[]{watch_userid,UserManager.instance().getUserid(),rail_name}, null, null, "insert_time desc");
        while (cursor.moveToNext()) {
            if (cursor.getString(0).equals("0")) {
                type = false;
                cursor.close();
                return type;
            }
            if (cursor.getString(0).equals("1")) {
                type = true;
                cursor.close();
                return type;
            }
        }
        cursor.close();
        return type;
    }

    /**
     * Returns the end_time column of the row with the latest insert_time, or null when the watch
     * has no history for the current user.
     */
    public String getStartTime(String watch_userid ) {
        String start_time = null;
        String[] columns = new String[]{"end_time"
        };
        Cursor cursor = db.query("attention", columns, "watch_userid=? and app_userid=?" , new String[]{watch_userid,UserManager.instance().getUserid()}, null, null, "insert_time desc");
        while (cursor.moveToNext()) {
            start_time = cursor.getString(0);
            cursor.close();
            return start_time;
        }

        cursor.close();
        return start_time;
    }

    /**
     * Clears only the history rows for this watch and user; fences in the rail table are left in
     * place.
     */
    public void deleteAllAttention(String watch_userid) {
        db.delete("attention", "watch_userid =? and app_userid = ?"
                , new String[]{watch_userid, UserManager.instance().getUserid()});
    }
}
