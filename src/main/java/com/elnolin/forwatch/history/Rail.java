/*
 * Stores and reads one row per watch user id and current app user in a SQLite table, holding rail,
 * radius, lat, lgp and an on/off flag as text. Each static method reaches the database through a
 * fresh Rail, whose open() builds a RailDbHelper and writable database. fetchRail hands back a
 * cursor whose close() also closes that Rail, so every caller must close the cursor. The
 * single-column getters read the first matching row and return null when there is none. insertRail
 * updates an existing row or inserts a new one.
 */
package com.elnolin.forwatch.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elnolin.forwatch.history.RailDbHelper.RailTable;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.watch.WatchManager;

import java.util.ArrayList;

public class Rail {
	private static final String TAG = Rail.class.getSimpleName();

	/**
	 * Both are set only by open() and released by close(); each Rail instance serves one
	 * short-lived database session.
	 */
	private RailDbHelper dbHelper;
	private SQLiteDatabase db;
	private Context context;

	public Rail(Context context) {
		this.context = context;
	}

	/**
	 * getWritableDatabase creates the rail table through RailDbHelper.onCreate the first time the
	 * file is opened.
	 */
	public Rail open() throws SQLException {
		dbHelper = new RailDbHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Must follow open(), since db and dbHelper are null until then.
	 */
	public void close() {
		db.close();
		dbHelper.close();
	}

	public static String getRailOnOrOffHistory(Context context, String watch_userid) {
		String result = null;
		Cursor cursor = Rail.fetchRail(context, watch_userid);
		// A new cursor sits before the first row, so moveToNext lands on row one; only that row is
		// read.
		if (cursor.getCount() > 0 && cursor.moveToNext()) {
			int index = cursor.getColumnIndex(RailTable.KEY_ON_OR_OFF);
			// The column is NOT NULL, so a stored value is at least an empty string before
			// trimming.
			result = cursor.getString(index).trim();
		}
		cursor.close();
		return result;
	}

	public static ArrayList<Integer> getAllRailOnOrOff(Context context) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// getAllWatch() is called again on each pass and for each field; the list is read by index
		// only.
		for (int i=0; i<WatchManager.instance().getAllWatch().size(); i++) {
			Cursor cursor = Rail.fetchRail(context, WatchManager.instance().getAllWatch().get(i).getUserid());
			if (cursor.getCount() > 0 && cursor.moveToNext()) {
				int index = cursor.getColumnIndex(RailTable.KEY_ON_OR_OFF);
				String onOroff = cursor.getString(index).trim();
				// notification id is the watch user id followed by the on/off flag
				String requestCode = WatchManager.instance().getAllWatch().get(i).getUserid() + onOroff;
				// For example, user id "1234" and flag "1" join to "12341" and parse to 12341; a
				// joined string that is not a decimal int makes parseInt throw
				// NumberFormatException.
				int nid = Integer.parseInt(requestCode);
				list.add(nid);
			}
			cursor.close();
		}
		return list;
	}

	public static String getRailPositionHistory(Context context, String watch_userid) {
		String result = null;
		Cursor cursor = Rail.fetchRail(context, watch_userid);
		if (cursor.getCount() > 0 && cursor.moveToNext()) {
			int index = cursor.getColumnIndex(RailTable.KEY_RAIL);
			result = cursor.getString(index).trim();
		}
		cursor.close();
		return result;
	}

	public static String getRailRadiusHistory(Context context, String watch_userid) {
		String result = null;
		Cursor cursor = Rail.fetchRail(context, watch_userid);
		if (cursor.getCount() > 0 && cursor.moveToNext()) {
			int index = cursor.getColumnIndex(RailTable.KEY_RADIUS);
			result = cursor.getString(index).trim();
		}
		cursor.close();
		return result;
	}

	public static Double getRailLatHistory(Context context, String watch_userid) {
		Double result = null;
		Cursor cursor = Rail.fetchRail(context, watch_userid);
		if (cursor.getCount() > 0 && cursor.moveToNext()) {
			int index = cursor.getColumnIndex(RailTable.KEY_LAT);
			String lat = cursor.getString(index).trim();
			// insertRail stores "" for a null lat, and Double.parseDouble("") throws
			// NumberFormatException, so this needs a numeric stored value.
			result = Double.parseDouble(lat);
		}
		cursor.close();
		return result;
	}

	public static Double getRailLgpHistory(Context context, String watch_userid) {
		Double result = null;
		Cursor cursor = Rail.fetchRail(context, watch_userid);
		if (cursor.getCount() > 0 && cursor.moveToNext()) {
			int index = cursor.getColumnIndex(RailTable.KEY_LGP);
			String lgp = cursor.getString(index).trim();
			result = Double.parseDouble(lgp);
		}
		cursor.close();
		return result;
	}

	/**
	 * Both the watch user id and the current UserManager user id must match; no row gives an empty
	 * cursor, not null.
	 */
	public static Cursor fetchRail(Context context, String watch_userid) {

		String[] columns = { RailTable.KEY_WATCH_USERID, RailTable.KEY_APP_USERID, RailTable.KEY_RAIL, RailTable.KEY_RADIUS, RailTable.KEY_LAT, RailTable.KEY_LGP, RailTable.KEY_ON_OR_OFF };
		final Rail hisotrical = new Rail(context);
		// The Rail is opened here and closed only through the returned cursor's close().
		hisotrical.open();
		return new CursorWrapper(hisotrical.db.query(RailTable.NAME, columns, RailTable.KEY_WATCH_USERID + "=? and " + RailTable.KEY_APP_USERID + "=?", new String[] { watch_userid, UserManager.instance().getUserid() }, null, null, null)) {
			@Override
			public void close() {
				super.close();
				hisotrical.close();
			}
		};
	}

	/**
	 * Null arguments become "" because every column is declared NOT NULL.
	 */
	public static void insertRail(Context context, String watch_userid, String rail, String radius, String lat, String lgp, String onOrOff) {

		if (rail == null) {
			rail = "";
		}
		if (radius == null) {
			radius = "";
		}
		if (lat == null) {
			lat = "";
		}
		if (lgp == null) {
			lgp = "";
		}
		if (onOrOff == null) {
			onOrOff = "";
		}

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put(RailTable.KEY_WATCH_USERID, watch_userid == null ? "" : watch_userid);
		// The app user id is taken from UserManager at call time, not from a parameter.
		values.put(RailTable.KEY_APP_USERID, UserManager.instance().getUserid());
		values.put(RailTable.KEY_RAIL, rail);
		values.put(RailTable.KEY_RADIUS, radius);
		values.put(RailTable.KEY_LAT, lat);
		values.put(RailTable.KEY_LGP, lgp);
		values.put(RailTable.KEY_ON_OR_OFF, onOrOff);

		// Acts as an upsert: a matching row for this watch and user is updated, otherwise values
		// is inserted.
		Cursor cursor = Rail.fetchRail(context, watch_userid);
		if (cursor.moveToFirst()) {
			Rail.updateRail(context, watch_userid, rail, radius, lat, lgp, onOrOff);
		} else {
			Rail hisotrical = new Rail(context);
			hisotrical.open();
			hisotrical.db.insert(RailTable.NAME, null, values);
			hisotrical.close();
		}
		// Closing the cursor also closes the Rail that fetchRail opened.
		cursor.close();
	}

	/**
	 * Changes every column except the two ids; when no row matches, update affects zero rows and
	 * nothing is written.
	 */
	public static void updateRail(Context context, String watch_userid, String rail, String radius, String lat, String lgp, String onOrOff) {

		if (rail == null) {
			rail = "";
		}
		if (radius == null) {
			radius = "";
		}
		if (lat == null) {
			lat = "";
		}
		if (lgp == null) {
			lgp = "";
		}
		if (onOrOff == null) {
			onOrOff = "";
		}

		ContentValues values = new ContentValues();
		values.put(RailTable.KEY_RAIL, rail);
		values.put(RailTable.KEY_RADIUS, radius);
		values.put(RailTable.KEY_LAT, lat);
		values.put(RailTable.KEY_LGP, lgp);
		values.put(RailTable.KEY_ON_OR_OFF, onOrOff);

		Rail historical = new Rail(context);
		historical.open();
		historical.db.update(RailTable.NAME, values, RailTable.KEY_WATCH_USERID + "=? and " + RailTable.KEY_APP_USERID + "=?", new String[] { watch_userid, UserManager.instance().getUserid() });
		historical.close();
	}
}
