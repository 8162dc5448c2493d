/*
 * Stores a chat client's local data in one SQLite database: messages, a latest-time row per
 * conversation, conversation rows with unread counts, groups and their members, friend
 * verification requests, address-book versions, and a set of tables scoped by a watch's user id.
 * The constructor opens the writable handle once and creates every table with CREATE TABLE IF NOT
 * EXISTS, which is why onCreate and onUpgrade are empty; every other method works through that
 * shared mDb handle. Sort rows and the single-user friend updates use group_id -1 for a private
 * conversation, and tests such as group_id > 0 pick the group path. Some writers keep tables in
 * step: insertChatData refreshes the sort row, and deleteFriend and deleteGroup cascade across the
 * friend, message, sort, group and member tables. Methods that return a Cursor hand over an open
 * cursor that the caller must close, and several return null rather than an empty cursor, leaving
 * a non-null one already on its first row.
 */
package com.elnolin.forwatch.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnolin.forwatch.utils.PathUtils;

/**
 * Each instance owns one open database handle for its lifetime, and most reads and deletes lock on
 * the instance with synchronized(this). Inserts and updates call mDb without that lock.
 */
public class ChatDbHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper. Because onUpgrade is empty, raising this number would run no
     * migration; schema changes only take effect through the constructor's DDL.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These constants are the stored table names used in every query, so changing a value points
     * the code at a new, empty table and leaves the old data unreachable.
     */
    public static final String CHAT_MEMBER_TABLE_NAME = "tgroupmember";// 群成员数据表名
    public static final String CHAT_GROUP_TABLE_NAME = "tgroup";// 群数据表名
    public static final String CHAT_FRIEND_TABLE_NAME = "tfriends";// 聊天好友数据表名
    public static final String CHAT_MAIN_TABLE_NAME = "tchat";// 信息数据表名
    public static final String CHAT_SORT_TABLE_NAME = "tsort";// 排序数据表名
    public static final String CHAT_FRIEND_VERIFICATION = "tverification";// 好友的验证信息表
    public static final String CHAT_PRIVATE_FRIENDS = "tprivatefriends";// 好友表
    /**
     * Holds one address-book version per user_id; that column is the primary key, so a user has at
     * most one row.
     */
    public static final String CHAT_ADDRESS_VERSIONS = "taddressversion";
    /**
     * The twatch tables all carry a user_id column that scopes their rows to one owner; the
     * phone-friend methods call that id watchId.
     */
    public static final String CHAT_WATCH_FRIENDS = "twatchfriends";
    public static final String CHAT_WATCH_GROUPS = "twatchgroups";
    /**
     * The value is spelled as stored, and queries reach the table through this constant, so it
     * must stay as it is.
     */
    public static final String CHAT_WATCH_FRIENDS_MSG = "twacthfriendsmsg";
    public static final String CHAT_WATCH_GROUPS_MEMBERS = "twatchgroupmembers";
    public static final String CHAT_WATCH_PHONE_FRIENDS = "twatchphonefriends";
    /**
     * Opened writable in the constructor and never reassigned; getDatabase exposes the same handle
     * to callers.
     */
    private SQLiteDatabase mDb;

    public ChatDbHelper(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
        // Opening the database here runs the empty onCreate on first use. The table creation below
        // then runs on every construction; IF NOT EXISTS makes the repeats harmless and adds new
        // tables to existing installs, but a column added to an existing table's DDL would not be
        // applied.
        mDb = getWritableDatabase();
        // Message table. AUTOINCREMENT keeps _id values from being reused after deletes, which
        // matters because message state updates address rows by _id. chat_time has TEXT affinity,
        // so it holds the decimal string of the timestamp and sorts as text.
        mDb.execSQL(
                "CREATE TABLE IF NOT EXISTS " + CHAT_MAIN_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "user_id INTEGER,"
                        + "group_id INTEGER," + "chat_time TEXT," + "msg_isrecv INTEGER,"
                        + "chat_type INTEGER," + "chat_data TEXT," + "msg_send_state INTEGER,"
                        + "msg_state INTEGER" + ")");
        // Conversation table: one row per chat partner or group, matched in code by the (user_id,
        // group_id) pair rather than a unique constraint, so duplicates are only prevented by
        // insertFriendToDataBase checking first. msg_unread_count is the badge count.
        mDb.execSQL(
                "CREATE TABLE IF NOT EXISTS " + CHAT_FRIEND_TABLE_NAME + " (_id INTEGER PRIMARY KEY," + "user_id INTEGER,"
                        + "group_id INTEGER," + "nicname TEXT," + "device_type TEXT," + "chat_mode TEXT," + "msg_unread_count INTEGER,"
                        + "user_icon TEXT," + "friend_type INTEGER," + "telephone_number TEXT,"
                        + "mark_name TEXT" + ")");
        // Latest activity time per conversation, keyed in code by (user_id, group_id);
        // queryMsgOrderByDate sorts on it to order the conversation list.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_SORT_TABLE_NAME + " (_id INTEGER PRIMARY KEY," + "user_id INTEGER,"
                + "group_id INTEGER," + "chat_time TEXT" + ")");
        // Group metadata keyed by group_id. update_flag is written as 1 by the insert and most
        // updates and can be reset in bulk, giving a marker for rows touched since the last reset.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_GROUP_TABLE_NAME + " (group_id INTEGER PRIMARY KEY," + "group_master INTEGER,"
                + "version INTEGER," + "update_flag INTEGER," + "show_nicname INTEGER," + "group_state INTEGER" + ")");
        // Group membership, one row per (group_id, user_id) pair as maintained by
        // insertMemberToGroup, with its own update_flag marker.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_MEMBER_TABLE_NAME + " (_id INTEGER PRIMARY KEY," + "group_id INTEGER," + "update_flag INTEGER,"
                + "user_id INTEGER" + ")");
        // Friend requests, matched by (user_id, friend_id) on insert and update; msg_id orders the
        // list returned by the query methods.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_FRIEND_VERIFICATION + " (_id INTEGER PRIMARY KEY," + "user_id INTEGER,"
                + "friend_id INTEGER," + "verification_state INTEGER," + "msg_id INTEGER,"
                + "verification_msg TEXT," + "nicname TEXT," + "device_type INTEGER," + "user_icon TEXT"
                + ")");
        // Private friend ids with an update_flag marker; user_id as primary key allows one row per
        // friend.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_PRIVATE_FRIENDS + " (user_id INTEGER PRIMARY KEY,"
                + "update_flag INTEGER" + ")");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_ADDRESS_VERSIONS + " (user_id INTEGER PRIMARY KEY," + "version INTEGER" + ")");
        // Watch-scoped friend list: only pairs of owner id and friend id, with duplicates blocked
        // by insertWatchFriend.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_WATCH_FRIENDS + " (_id INTEGER PRIMARY KEY," + "user_id INTEGER,"
                + "friend_id INTEGER" + ")");
        // Watch-scoped groups with their own version, mark name and update_flag marker, matched by
        // (user_id, group_id).
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_WATCH_GROUPS + " (_id INTEGER PRIMARY KEY," + "user_id INTEGER,"
                + "group_id INTEGER," + "mark_name TEXT," + "update_flag INTEGER," + "version INTEGER"
                + ")");
        // Watch-scoped friend details, matched by (user_id, friend_id) in insertWatchFriendMsg and
        // its update.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_WATCH_FRIENDS_MSG + " (_id INTEGER PRIMARY KEY," + "user_id INTEGER,"
                + "friend_id INTEGER," + "nicname TEXT," + "mark_name TEXT,"
                + "friend_type INTEGER," + "device_type INTEGER," + "user_icon TEXT,"
                + "telephone_number TEXT" + ")");
        // Watch-scoped group membership: friend_id holds the member's id within group_id for the
        // owner user_id.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_WATCH_GROUPS_MEMBERS + " (_id INTEGER PRIMARY KEY," + "user_id INTEGER,"
                + "group_id INTEGER," + "friend_id INTEGER" + ")");
        // Watch-scoped phone-book entries matched by (user_id, telephone_number).
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_WATCH_PHONE_FRIENDS + " (_id INTEGER PRIMARY KEY," + "user_id INTEGER,"
                + "telephone_number TEXT," + "mark_name TEXT" + ")");
    }

    /**
     * Left empty because the constructor creates all tables itself.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Left empty; with version 1 there is nothing to migrate, and new tables come from the
     * constructor's IF NOT EXISTS statements.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the shared handle, not a copy; closing it from outside affects every method of this
     * helper.
     */
    public SQLiteDatabase getDatabase() {
        return mDb;
    }

    /**
     * Inserts a message and, on success, records its time as the conversation's latest activity.
     * Messages whose msg_isrecv value equals ChatMsg.MSG_TYPE_NOTIFY, and failed inserts (insert
     * returns -1), leave the sort table untouched. The return value is the new row id or -1.
     */
    public long insertChatData(ChatMsg msg) {
        long ret = insertChatDataToDataBase(msg);
        if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY && ret >= 0) {
            int userid;
            int groupid;
            // 群聊按群记录排序，私聊按用户记录排序
            if (msg.getGrounpId() > 0) {
                // Group messages are sorted per group regardless of sender. For example a message
                // in group 42 from user 7 uses the sort key (-1, 42), while a private message from
                // user 7 uses (7, -1).
                userid = -1;
                groupid = msg.getGrounpId();
            } else {
                userid = msg.getUserId();
                groupid = -1;
            }
            final String WHERE_SORT = "user_id=? and group_id=?";
            final String[] WHERE_SORT_ARG = { Integer.toString(userid), Integer.toString(groupid) };
            // Looks for an existing sort row first so each conversation keeps a single row;
            // without the check every message would add another one.
            Cursor cur = getSortData(WHERE_SORT, WHERE_SORT_ARG);
            // A null or empty cursor both mean no row yet, so a new sort row is inserted; the
            // empty cursor is still closed.
            if (cur == null || !cur.moveToNext()) {
                insertDataToSortData(userid, groupid, msg.getDateTime());
                if (cur != null) {
                    cur.close();
                }
            } else {
                // Replaces the stored time with this message's time without comparing them, so the
                // last inserted message decides the conversation's position.
                updateSortDataByDate(WHERE_SORT, WHERE_SORT_ARG, Long.toString(msg.getDateTime()));
                cur.close();
            }
        }
        return ret;
    }

    /**
     * Maps a ChatMsg onto the message table columns, storing the timestamp as a decimal string;
     * returns the row id from SQLiteDatabase.insert, which is -1 on failure.
     */
    private long insertChatDataToDataBase(ChatMsg msg) {
        ContentValues values = new ContentValues();
        values.put("chat_time", Long.toString(msg.getDateTime()));
        values.put("chat_type", msg.getMsgType());
        values.put("msg_isrecv", msg.getMsgComeFrom());
        values.put("chat_data", msg.getData());
        values.put("group_id", msg.getGrounpId());
        values.put("user_id", msg.getUserId());
        values.put("msg_state", msg.getMsgState());
        values.put("msg_send_state", msg.getMsgSendState());
        return mDb.insert(CHAT_MAIN_TABLE_NAME, null, values);
    }

    /**
     * Messages are identified here by five columns rather than _id, so every row sharing that
     * time, type, direction, user and group is removed together.
     */
    public void deleteMsgFromDataBase(ChatMsg msg) {
        final String WHERE_MSG = "chat_time=? and chat_type=? and msg_isrecv=? and user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Long.toString(msg.getDateTime()), Integer.toString(msg.getMsgType()),
                Integer.toString(msg.getMsgComeFrom()), Integer.toString(msg.getUserId()), Integer.toString(msg.getGrounpId()) };
        // The lock and transaction keep this delete from interleaving with other synchronized
        // blocks on the same helper; endTransaction in finally commits only if
        // setTransactionSuccessful was reached.
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_MAIN_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Removes every message but leaves sort rows, unread counts and files untouched.
     */
    public void clearChatMsg() {
        mDb.delete(CHAT_MAIN_TABLE_NAME, null, null);
    }

    /**
     * Deletes a conversation's messages, resets its unread count to 0 and removes its stored
     * files. A negative group id selects the private path; any other group id, including 0,
     * deletes every message in that group whatever its user_id.
     */
    public void deleteMsgFromDataBase(int nUserId, int nGroupId) {
        if (nGroupId < 0) {
            final String WHERE_MSG = "user_id=? and group_id=?";
            final String[] WHERE_MSG_ARG = { Integer.toString(nUserId), Integer.toString(nGroupId) };
            synchronized (this) {
                mDb.beginTransaction();
                try {
                    mDb.delete(CHAT_MAIN_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }
            }
        } else {
            // With group id 0 this deletes all rows whose group_id is 0, while the unread reset
            // and file cleanup below take the user path because they test group id > 0.
            final String WHERE_MSG = "group_id=?";
            final String[] WHERE_MSG_ARG = { Integer.toString(nGroupId) };
            synchronized (this) {
                mDb.beginTransaction();
                try {
                    mDb.delete(CHAT_MAIN_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }
            }
        }
        // Runs after the delete so the badge matches the now empty history; if the conversation
        // row no longer exists the update simply affects no rows.
        updateUnreadMsgCount(nUserId, nGroupId, 0);
        if (nGroupId > 0) {
            // The second argument is 0 when the id passed is a group id and 1 when it is a user
            // id, following the branch taken.
            PathUtils.deleteFriendFile(nGroupId, 0);
        } else {
            PathUtils.deleteFriendFile(nUserId, 1);
        }
    }

    /**
     * 删除一个表
     * 
     * @param TableName 表名
     */
    public void deleteTable(String TableName) {
        // DROP TABLE has no IF EXISTS, so dropping a missing table throws; the finally block still
        // ends the transaction and the exception reaches the caller. A dropped table comes back
        // empty the next time this helper is constructed.
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.execSQL("DROP TABLE " + TableName);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Returns an open cursor over all messages with seven columns and no ORDER BY, so the row
     * order is whatever SQLite produces; the caller closes it.
     */
    public Cursor getMsgData() {
        final String[] data_string = new String[] { "_id", "chat_time", "msg_isrecv", "chat_type", "chat_data", "user_id", "group_id" };
        Cursor cur = null;
        // The return inside try still runs the finally block, so the transaction is ended before
        // the cursor reaches the caller.
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_MAIN_TABLE_NAME, data_string, null, null, null, null, null);
                mDb.setTransactionSuccessful();
                return cur;
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Pages through one conversation newest first: LIMIT ?,? skips offset rows and returns up to
     * msgCount. For example offset 20 and msgCount 20 gives the 21st to 40th newest messages.
     * Ordering is on the text chat_time column.
     */
    public Cursor getMsgDataById(int nUserId, int nGroupId, int offset, int msgCount) {
        Cursor cursor = null;
        // A negative group id means a private chat filtered by both ids; otherwise the whole group
        // history is returned whatever the sender.
        if (nGroupId < 0) {
            final String[] WHERE_ARG = new String[] { Integer.toString(nUserId), Integer.toString(nGroupId),
                    Integer.toString(offset), Integer.toString(msgCount) };
            String sql = "select * from " + CHAT_MAIN_TABLE_NAME + " where user_id=? and group_id=? order by chat_time desc limit ?,?";
            cursor = mDb.rawQuery(sql, WHERE_ARG);
        } else {
            final String[] WHERE_ARG = new String[] { Integer.toString(nGroupId), Integer.toString(offset), Integer.toString(msgCount) };
            String sql = "select * from " + CHAT_MAIN_TABLE_NAME + " where group_id=? order by chat_time desc limit ?,?";
            cursor = mDb.rawQuery(sql, WHERE_ARG);
        }
        return cursor;
    }

    /**
     * Sets msg_state on every message of the (user, group) pair, not only the given message, and
     * returns the number of rows changed.
     */
    public int updateMsgData(ChatMsg msg) {
        ContentValues values = new ContentValues();
        final String WHERE_STATE = "user_id=? and group_id=?";
        final String[] WHERE_ARG = { Integer.toString(msg.getUserId()), Integer.toString(msg.getGrounpId()) };
        values.put("msg_state", msg.getMsgState());
        return mDb.update(CHAT_MAIN_TABLE_NAME, values, WHERE_STATE, WHERE_ARG);
    }

    /**
     * Targets a single message by _id; returns 1 when found and 0 when the id no longer exists.
     */
    public int updateMsgStateByMsgId(int msgId, int state) {
        ContentValues values = new ContentValues();
        final String WHERE_STATE = "_id=?";
        final String[] WHERE_ARG = { Integer.toString(msgId) };
        values.put("msg_state", state);
        return mDb.update(CHAT_MAIN_TABLE_NAME, values, WHERE_STATE, WHERE_ARG);
    }

    /**
     * Same single-row update as updateMsgStateByMsgId but for the send state column.
     */
    public int updateMsgSendStateByMsgId(int msgId, int state) {
        ContentValues values = new ContentValues();
        final String WHERE_STATE = "_id=?";
        final String[] WHERE_ARG = { Integer.toString(msgId) };
        values.put("msg_send_state", state);
        return mDb.update(CHAT_MAIN_TABLE_NAME, values, WHERE_STATE, WHERE_ARG);
    }

    /**
     * Turns every message still marked as sending into failed, across all conversations, and
     * returns how many rows changed; after a restart no send can still be in progress, so this
     * clears stale states.
     */
    public int updateSendingMsgToFail() {
        ContentValues values = new ContentValues();
        final String WHERE_STATE = "msg_send_state=?";
        final String[] WHERE_ARG = { Integer.toString(ChatMsg.MSG_SEND_STATE_SENDING) };
        values.put("msg_send_state", ChatMsg.MSG_SEND_STATE_FAIL);
        return mDb.update(CHAT_MAIN_TABLE_NAME, values, WHERE_STATE, WHERE_ARG);
    }

    /**
     * Unpaged, unsorted variant of the paged getMsgDataById: all columns, same branch on the group
     * id, open cursor for the caller to close.
     */
    public Cursor getMsgDataById(int nUserId, int nGroupId) {
        Cursor cur = null;
        if (nGroupId < 0) {
            final String WHERE_MSG = "user_id=? and group_id=?";
            final String[] WHERE_MSG_ARG = { Integer.toString(nUserId), Integer.toString(nGroupId) };
            synchronized (this) {
                mDb.beginTransaction();
                try {
                    cur = mDb.query(CHAT_MAIN_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                    mDb.setTransactionSuccessful();
                    return cur;
                } finally {
                    mDb.endTransaction();
                }
            }
        } else {
            final String WHERE_MSG = "group_id=?";
            final String[] WHERE_MSG_ARG = { Integer.toString(nGroupId) };
            synchronized (this) {
                mDb.beginTransaction();
                try {
                    cur = mDb.query(CHAT_MAIN_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                    mDb.setTransactionSuccessful();
                    return cur;
                } finally {
                    mDb.endTransaction();
                }
            }
        }
    }

    /**
     * Queries the sort table with a caller-built WHERE clause and arguments; null for both returns
     * every row. Only user_id and chat_time are projected, so group_id cannot be read from this
     * cursor.
     */
    public Cursor getSortData(final String WHERE, final String[] WHERE_ARG) {
        final String[] data_string = new String[] { "user_id", "chat_time" };
        synchronized (this) {
            Cursor cur = null;
            try {
                mDb.beginTransaction();
                cur = mDb.query(CHAT_SORT_TABLE_NAME, data_string, WHERE, WHERE_ARG, null, null, null);
                mDb.setTransactionSuccessful();
                return cur;
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Sets chat_time on every sort row matching the clause; insertChatData passes the same clause
     * it used to find the row.
     */
    private int updateSortDataByDate(final String Clause, final String[] args, final String date) {
        ContentValues v = new ContentValues();
        v.put("chat_time", date);
        return mDb.update(CHAT_SORT_TABLE_NAME, v, Clause, args);
    }

    /**
     * The ids and time are put as strings; SQLite's INTEGER affinity stores "-1" and "42" as
     * integers, which is why later lookups that bind Integer.toString values still match.
     */
    private long insertDataToSortData(int userid, int groupid, long time) {
        long result;
        ContentValues values = new ContentValues();
        values.put("group_id", Integer.toString(groupid));
        values.put("user_id", Integer.toString(userid));
        values.put("chat_time", Long.toString(time));
        result = mDb.insert(CHAT_SORT_TABLE_NAME, null, values);
        return result;
    }

    /**
     * Deletes the sort rows matching the message's own user and group ids exactly.
     */
    public void deleteSortData(ChatMsg msg) {
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(msg.getUserId()), Integer.toString(msg.getGrounpId()) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_SORT_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Removes every sort row, which empties the list queryMsgOrderByDate returns; messages and
     * conversation rows stay.
     */
    public void clearSortData() {
        mDb.delete(CHAT_SORT_TABLE_NAME, null, null);
    }

    /**
     * Deletes the sort rows for one exact (user, group) pair; deleteFriend(int, int) calls it as
     * part of its cascade.
     */
    public void deleteSortData(int userid, int groupid) {
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userid), Integer.toString(groupid) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_SORT_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Delegates to the id-based overload with the friend's user and group ids.
     */
    public void deleteSortData(ChatFriend friend) {
        deleteSortData(friend.getUserId(), friend.getGrounpId());
    }

    /**
     * Inserts a conversation row or, when the (user, group) pair already exists, refreshes its
     * profile fields. The update path keeps the stored chat_mode and unread count, so only a first
     * insert writes them from the friend object.
     */
    public void insertFriendToDataBase(ChatFriend friend) {
        if (isHaveFriend(friend.getUserId(), friend.getGrounpId())) {
            updateFriendData(friend);
        } else {
            ContentValues values = new ContentValues();
            values.put("user_id", Integer.toString(friend.getUserId()));
            values.put("group_id", Integer.toString(friend.getGrounpId()));
            values.put("chat_mode", Integer.toString(friend.getChatMode()));
            values.put("device_type", Integer.toString(friend.getDeviceType()));
            values.put("nicname", friend.getNicName());
            values.put("mark_name", friend.getMarkName());
            values.put("msg_unread_count", friend.getUnreadMsgCount());
            values.put("user_icon", friend.getIconUrl());
            values.put("friend_type", friend.getFriendType());
            values.put("telephone_number", friend.getPhoneNumber());
            mDb.insert(CHAT_FRIEND_TABLE_NAME, null, values);
        }
    }

    /**
     * True when at least one conversation row has this exact (user, group) pair; the cursor is
     * closed on every path that gets one.
     */
    public boolean isHaveFriend(int nUserId, int nGroupId) {
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(nUserId), Integer.toString(nGroupId) };
        Cursor cur = null;
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_FRIEND_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        // A null cursor and an empty cursor both mean no match.
        if (cur == null) {
            return false;
        } else if (!cur.moveToFirst()) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * Removes only conversation rows for the exact pair; messages, sort rows and files are left to
     * the callers such as deleteFriend.
     */
    public void deleteFirendFromDataBase(int userid, int groupid) {
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userid), Integer.toString(groupid) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_FRIEND_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    private void deleteFirendFromDataBase(ChatFriend friend) {
        deleteFirendFromDataBase(friend.getUserId(), friend.getGrounpId());
    }

    /**
     * Reads conversation rows with a caller-built filter, projecting ten columns; passing null for
     * both arguments returns every row. The caller closes the cursor.
     */
    public Cursor getFriendMsg(final String WHERE, final String[] WHERE_ARG) {
        final String[] data_string = new String[] { "user_id", "group_id", "chat_mode", "device_type", "nicname", "msg_unread_count",
                "user_icon", "mark_name", "friend_type", "telephone_number" };
        synchronized (this) {
            mDb.beginTransaction();
            Cursor cur = null;
            try {
                cur = mDb.query(CHAT_FRIEND_TABLE_NAME, data_string, WHERE, WHERE_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            return cur;
        }
    }

    /**
     * Profile refresh for an existing conversation row: chat_mode and msg_unread_count are not
     * written, so a refresh never clears the badge. Returns the number of rows updated, 0 when the
     * pair is absent.
     */
    public int updateFriendData(ChatFriend friend) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friend.getUserId()), Integer.toString(friend.getGrounpId()) };
        values.put("device_type", Integer.toString(friend.getDeviceType()));
        values.put("nicname", friend.getNicName());
        values.put("mark_name", friend.getMarkName());
        values.put("user_icon", friend.getIconUrl());
        values.put("friend_type", friend.getFriendType());
        values.put("telephone_number", friend.getPhoneNumber());
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Fixed to group id -1, so only the user's private conversation row changes, not rows of
     * groups that share the user id.
     */
    public int updateDeviceType(int userid, int type) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userid), Integer.toString(-1) };
        values.put("device_type", Integer.toString(type));
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * With a positive group id every conversation row carrying that group_id is updated, whatever
     * its user_id; otherwise only the exact (user, group) row changes. For example (7, -1, 0)
     * clears user 7's private badge and (0, 42, 3) sets group 42's rows to 3.
     */
    public int updateUnreadMsgCount(int userid, int groupid, int msgcount) {
        int ret = 0;
        ContentValues values = new ContentValues();
        if (groupid > 0) {
            final String WHERE_MSG = "group_id=?";
            final String[] WHERE_MSG_ARG = { Integer.toString(groupid) };
            values.put("msg_unread_count", msgcount);
            ret = mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
        } else {
            final String WHERE_MSG = "user_id=? and group_id=?";
            final String[] WHERE_MSG_ARG = { Integer.toString(userid), Integer.toString(groupid) };
            values.put("msg_unread_count", msgcount);
            ret = mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
        }
        return ret;
    }

    /**
     * Updates the icon of one exact (user, group) row; the ChatFriend overload below also writes
     * friend_type.
     */
    public int updateIcon(int userid, int groupid, String url) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userid), Integer.toString(groupid) };
        values.put("user_icon", url);
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Like updateDeviceType(int, int), this touches only the user's private row with group id -1.
     */
    public int updateFriendType(int userid, int type) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userid), Integer.toString(-1) };
        values.put("friend_type", type);
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Also limited to the private row with group id -1.
     */
    public int updatePhoneNumber(int userid, String phone) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userid), Integer.toString(-1) };
        values.put("telephone_number", phone);
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * These single-column setters match the exact (user, group) pair passed in and return the
     * number of rows changed.
     */
    public int updateNicname(int userid, int groupid, String nicname) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userid), Integer.toString(groupid) };
        values.put("nicname", nicname);
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    public int updateMarname(int userid, int groupid, String markname) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userid), Integer.toString(groupid) };
        values.put("mark_name", markname);
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * The ChatFriend overloads below take the key pair from the friend object instead of a fixed
     * -1, so they can also reach group rows.
     */
    public int updateDeviceType(ChatFriend friend) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friend.getUserId()), Integer.toString(friend.getGrounpId()) };
        values.put("device_type", Integer.toString(friend.getDeviceType()));
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    public int updateNicname(ChatFriend friend) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friend.getUserId()), Integer.toString(friend.getGrounpId()) };
        values.put("nicname", friend.getNicName());
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    public int updateMarname(ChatFriend friend) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friend.getUserId()), Integer.toString(friend.getGrounpId()) };
        values.put("mark_name", friend.getMarkName());
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Writes the friend's unread count to its exact row; unlike updateUnreadMsgCount(int, int,
     * int) it never fans out across a group.
     */
    public int updateUnreadMsgCount(ChatFriend friend) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friend.getUserId()), Integer.toString(friend.getGrounpId()) };
        values.put("msg_unread_count", friend.getUnreadMsgCount());
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    public int updateIcon(ChatFriend friend) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friend.getUserId()), Integer.toString(friend.getGrounpId()) };
        values.put("user_icon", friend.getIconUrl());
        // friend_type is written together with the icon here, so the friend object must carry a
        // current type before this is called.
        values.put("friend_type", friend.getFriendType());
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    public int updateFriendType(ChatFriend friend) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friend.getUserId()), Integer.toString(friend.getGrounpId()) };
        values.put("friend_type", friend.getFriendType());
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    public int updatePhoneNumber(ChatFriend friend) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friend.getUserId()), Integer.toString(friend.getGrounpId()) };
        values.put("telephone_number", friend.getPhoneNumber());
        return mDb.update(CHAT_FRIEND_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Inserts the friend with update_flag 1 or, if already present, sets the existing row's flag
     * to 1. Combined with updatePrivateFriends(0) and deletePrivateByFlag, a full resync can reset
     * every flag, re-insert the current friends and then delete the rows still at 0.
     */
    public void insertPrivateFriendToDataBase(int friendId) {
        if (!IsHavePrivateFriend(friendId)) {
            ContentValues values = new ContentValues();
            values.put("user_id", Integer.toString(friendId));
            values.put("update_flag", Integer.toString(1));
            mDb.insert(CHAT_PRIVATE_FRIENDS, null, values);
        } else {
            updatePrivateFriends(friendId, 1);
        }
    }

    /**
     * Sets the flag for one friend id; the flag is put as a string and stored as an integer by the
     * column affinity.
     */
    public void updatePrivateFriends(int friendId, int update_flag) {
        final String WHERE_MSG = "user_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friendId) };
        ContentValues values = new ContentValues();
        values.put("update_flag", Integer.toString(update_flag));
        mDb.update(CHAT_PRIVATE_FRIENDS, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Sets the same flag on every private friend row, as the first step of the mark-and-sweep
     * described above.
     */
    public void updatePrivateFriends(int update_flag) {
        ContentValues values = new ContentValues();
        values.put("update_flag", Integer.toString(update_flag));
        mDb.update(CHAT_PRIVATE_FRIENDS, values, null, null);
    }

    /**
     * Returns null when no row has this flag; otherwise the cursor is already on its first row, so
     * callers should read before moving, for example with a do-while loop, or they skip that row.
     */
    public Cursor queryFriendByUpdateFlag(int update_flag) {
        Cursor cur = null;
        final String WHERE_MSG = "update_flag=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(update_flag) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_PRIVATE_FRIENDS, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        if (cur == null) {
            cur = null;
        } else if (!cur.moveToFirst()) {
            cur.close();
            cur = null;
        }
        return cur;
    }

    /**
     * Same delete as DeletePrivateFriend but without the lock and transaction.
     */
    public void deletePrivateFriend(int friendId) {
        final String WHERE_MSG = "user_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friendId) };
        mDb.delete(CHAT_PRIVATE_FRIENDS, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Removes every private friend whose flag is still 0, which after a reset and re-insert means
     * the friends not re-inserted.
     */
    public void deletePrivateByFlag() {
        final String WHERE_MSG = "update_flag=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(0) };
        mDb.delete(CHAT_PRIVATE_FRIENDS, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Returns an open cursor over all private friends, not positioned; the caller closes it.
     */
    public Cursor getPrivateFriend() {
        Cursor cur = null;
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_PRIVATE_FRIENDS, null, null, null, null, null, null);
                mDb.setTransactionSuccessful();
                return cur;
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * True when the friend id has a row; used by deleteGroupFromDataBase to keep conversation rows
     * of private friends.
     */
    public boolean IsHavePrivateFriend(int friendId) {
        final String WHERE_MSG = "user_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friendId) };
        Cursor cur = null;
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_PRIVATE_FRIENDS, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        if (cur == null) {
            return false;
        } else if (!cur.moveToFirst()) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * Deletes one private friend inside the lock and a transaction; deletePrivateFriend does the
     * same delete without them.
     */
    public void DeletePrivateFriend(int friendId) {
        final String WHERE_MSG = "user_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(friendId) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_PRIVATE_FRIENDS, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Empties the private friend table within one transaction.
     */
    public void DeleteAllPrivateFriends() {
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_PRIVATE_FRIENDS, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * A group already present only gets its flag set to 1; its state, master and version are not
     * refreshed, so those changes need updateGroupState, updateGroupMaster or updateGroupVersion.
     * A new group starts with show_nicname 0.
     */
    public void insertGroupToDataBase(ChatGroup group) {
        if (IsHaveGroup(group.getGrounpId())) {
            updateGroupUpdateFlag(group.getGrounpId(), 1);
        } else {
            ContentValues values = new ContentValues();
            values.put("group_id", Integer.toString(group.getGrounpId()));
            values.put("group_state", Integer.toString(group.getGroupState()));
            values.put("group_master", Integer.toString(group.getGroupMasterId()));
            values.put("version", Integer.toString(group.getVersion()));
            values.put("update_flag", Integer.toString(1));
            values.put("show_nicname", Integer.toString(0));
            mDb.insert(CHAT_GROUP_TABLE_NAME, null, values);
        }
    }

    /**
     * Removes the group row and its member rows in two separate transactions; conversation rows,
     * messages and sort rows for the group are left in place.
     */
    public void delteGroupFriend(int groupId) {
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupId) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_GROUP_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }

        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_MEMBER_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Full group removal in five steps, each committed on its own: the group row, member cleanup,
     * sort rows, messages and conversation rows with this group_id. A failure in a later step
     * leaves the earlier deletes in effect.
     */
    public void deleteGroup(int groupId) {
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupId) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_GROUP_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        // Runs before the member rows are gone because it reads the member list to decide which
        // members' private conversation rows to drop; it also deletes the member rows itself.
        deleteGroupFromDataBase(groupId);

        // Sort rows are matched by group_id alone, so this removes the group's (-1, group) row
        // written by insertChatData whatever user id deleteFriend passed.
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_SORT_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }

        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_MAIN_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }

        // Deletes every conversation row tied to the group, whatever its user_id.
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_FRIEND_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Returns an open, unpositioned cursor over all group rows; the caller closes it.
     */
    public Cursor getGroups() {
        Cursor cur = null;
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_GROUP_TABLE_NAME, null, null, null, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            return cur;
        }
    }

    /**
     * Returns the stored show_nicname value, or 0 when the group has no row, so a missing group
     * reads the same as the initial value written by insertGroupToDataBase.
     */
    public int getGroupShowNameState(int groupid) {
        int value = 0;
        final String[] data_string = new String[] { "show_nicname" };
        final String WHERE_TIME = "group_id=?";
        final String WHERE_TIME_ARG[] = { Integer.toString(groupid) };
        Cursor cur = mDb.query(CHAT_GROUP_TABLE_NAME, data_string, WHERE_TIME, WHERE_TIME_ARG, null, null, null);
        if (cur != null) {
            if (!cur.moveToFirst()) {
                cur.close();
            } else {
                value = cur.getInt(cur.getColumnIndex("show_nicname"));
                cur.close();
            }
        }
        return value;
    }

    /**
     * Sets the show_nicname value without touching update_flag, unlike the version, state and
     * master updates.
     */
    public int updateGroupShowNameState(int groupid, int show) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupid) };
        values.put("show_nicname", Integer.toString(show));
        return mDb.update(CHAT_GROUP_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Writing a new version also sets update_flag to 1, marking the group as touched in the same
     * step.
     */
    public int updateGroupVersion(int groupid, int version) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupid) };
        values.put("version", Integer.toString(version));
        values.put("update_flag", Integer.toString(1));
        return mDb.update(CHAT_GROUP_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Sets the flag for one group; insertGroupToDataBase uses it to mark an existing group as
     * present.
     */
    public int updateGroupUpdateFlag(int groupid, int flags) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupid) };
        values.put("update_flag", Integer.toString(flags));
        return mDb.update(CHAT_GROUP_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Returns the stored version, or 0 when the group is unknown.
     */
    public int getGroupVersion(int groupId) {
        int value = 0;
        final String[] data_string = new String[] { "version" };
        final String WHERE_TIME = "group_id=?";
        final String WHERE_TIME_ARG[] = { Integer.toString(groupId) };
        Cursor cur = mDb.query(CHAT_GROUP_TABLE_NAME, data_string, WHERE_TIME, WHERE_TIME_ARG, null, null, null);
        if (cur != null) {
            if (!cur.moveToFirst()) {
                cur.close();
            } else {
                value = cur.getInt(cur.getColumnIndex("version"));
                cur.close();
            }
        }
        return value;
    }

    /**
     * Sets the group state and marks the row with update_flag 1.
     */
    public int updateGroupState(ChatGroup group) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(group.getGrounpId()) };
        values.put("group_state", Integer.toString(group.getGroupState()));
        values.put("update_flag", Integer.toString(1));
        return mDb.update(CHAT_GROUP_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Sets the master id and marks the row with update_flag 1.
     */
    public int updateGroupMaster(int groupId, int masterid) {
        ContentValues values = new ContentValues();
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupId) };
        values.put("group_master", Integer.toString(masterid));
        values.put("update_flag", Integer.toString(1));
        return mDb.update(CHAT_GROUP_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Reads three group columns with a caller-built filter; null arguments return every group.
     */
    public Cursor getGroupMsg(final String WHERE, final String[] WHERE_ARG) {
        final String[] data_string = new String[] { "group_id", "group_state", "group_master" };
        synchronized (this) {
            Cursor cur = null;
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_GROUP_TABLE_NAME, data_string, WHERE, WHERE_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            return cur;
        }
    }

    /**
     * Returns null when no group has this flag, otherwise a cursor already on its first row.
     */
    public Cursor queryGroupsByUpdateFlag(int flag) {
        Cursor cur = null;
        final String WHERE_MSG = "update_flag=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(flag) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_GROUP_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        if (cur == null) {
            cur = null;
        } else if (!cur.moveToFirst()) {
            cur.close();
            cur = null;
        }
        return cur;
    }

    /**
     * True when a row exists for the group id; drives the insert-or-mark choice in
     * insertGroupToDataBase.
     */
    public boolean IsHaveGroup(int groupid) {
        Cursor cur = null;
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupid) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_GROUP_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        if (cur == null) {
            return false;
        } else if (!cur.moveToFirst()) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * Sets the flag on every group at once, for example to reset all markers before a resync.
     */
    public int updateGroupUpdateFlag(int update_flag) {
        ContentValues values = new ContentValues();
        values.put("update_flag", Integer.toString(update_flag));
        return mDb.update(CHAT_GROUP_TABLE_NAME, values, null, null);
    }

    /**
     * Adds the (group, user) membership with update_flag 1 or, when it already exists, sets its
     * flag to 1, so repeated calls never duplicate a member.
     */
    public void insertMemberToGroup(int groupId, int userId) {
        if (isGroupHaveUser(groupId, userId)) {
            updateMemberUpdateFlag(groupId, userId, 1);
        } else {
            ContentValues values = new ContentValues();
            values.put("group_id", Integer.toString(groupId));
            values.put("user_id", Integer.toString(userId));
            values.put("update_flag", Integer.toString(1));
            mDb.insert(CHAT_MEMBER_TABLE_NAME, null, values);
        }

    }

    /**
     * Returns null when no member row has this flag, otherwise a cursor already on its first row;
     * this version spans all groups.
     */
    public Cursor queryMembersByUpdateFlag(int flag) {
        Cursor cur = null;
        final String WHERE_MSG = "update_flag=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(flag) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_MEMBER_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        if (cur == null) {
            cur = null;
        } else if (!cur.moveToFirst()) {
            cur.close();
            cur = null;
        }
        return cur;
    }

    /**
     * Same as the single-argument query but limited to one group.
     */
    public Cursor queryMembersByUpdateFlag(int groupid, int flag) {
        Cursor cur = null;
        final String WHERE_MSG = "update_flag=? and group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(flag), Integer.toString(groupid) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_MEMBER_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        if (cur == null) {
            cur = null;
        } else if (!cur.moveToFirst()) {
            cur.close();
            cur = null;
        }
        return cur;
    }

    /**
     * Sets the flag on every member row of one group.
     */
    public int updateMemberUpdateFlag(int groupid, int flag) {
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupid) };
        ContentValues values = new ContentValues();
        values.put("update_flag", Integer.toString(flag));
        return mDb.update(CHAT_MEMBER_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Sets the flag on one membership row; insertMemberToGroup uses it with 1.
     */
    public int updateMemberUpdateFlag(int groupId, int userid, int flag) {
        final String WHERE_MSG = "group_id=? and user_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupId), Integer.toString(userid) };
        ContentValues values = new ContentValues();
        values.put("update_flag", Integer.toString(flag));
        return mDb.update(CHAT_MEMBER_TABLE_NAME, values, WHERE_MSG, WHERE_MSG_ARG);
    }

    /**
     * Removes every member row of the group; conversation rows of those members are not touched,
     * unlike deleteGroupFromDataBase.
     */
    public void deleteMemberFromGroup(int groupId) {
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupId) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_MEMBER_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Removes a single membership row.
     */
    public void deleteMemberFromGroup(int groupId, int userId) {
        final String WHERE_MSG = "group_id=? and user_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupId), Integer.toString(userId) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_MEMBER_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * True when the user belongs to any group other than groupId. For example a user in groups 42
     * and 50 gives true for groupId 42, and a user only in group 42 gives false.
     */
    public boolean isOtherGroupHaveUser(int groupId, int userId) {
        Cursor cur = null;
        final String WHERE_MSG = "user_id=? and group_id<>?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userId), Integer.toString(groupId) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_MEMBER_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        if (cur == null) {
            return false;
        } else if (!cur.moveToFirst()) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * True when the user is a member of at least one group.
     */
    public boolean isGroupHaveUser(int userId) {
        Cursor cur = null;
        final String WHERE_MSG = "user_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userId) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_MEMBER_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        if (cur == null) {
            return false;
        } else if (!cur.moveToFirst()) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * True when this exact membership row exists; insertMemberToGroup checks it before inserting.
     */
    public boolean isGroupHaveUser(int groupId, int userId) {
        Cursor cur = null;
        final String WHERE_MSG = "group_id=? and user_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupId), Integer.toString(userId) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_MEMBER_TABLE_NAME, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        if (cur == null) {
            return false;
        } else if (!cur.moveToFirst()) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * For each member of the group, drops that member's private conversation row (group -1) only
     * when the member is neither a private friend nor a member of another group; then deletes the
     * group's member rows. Member 7 who is also in group 50 therefore keeps the row, and a member
     * with no other link loses it.
     */
    public void deleteGroupFromDataBase(int groupId) {
        Cursor cur = null;
        final String WHERE_MSG = "group_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(groupId) };
        // The member cursor is read before the member rows are deleted below, since afterwards the
        // list would be empty.
        cur = getMemberFromGroup(groupId);
        if (cur != null && cur.moveToFirst()) {
            do {
                int userid = cur.getInt(cur.getColumnIndex("user_id"));
                // 成员既不是私人好友也不在其他群中时，才删除其好友记录
                if (!IsHavePrivateFriend(userid)) {
                    // Excluding this group through group_id<> matters because its own member rows
                    // still exist at this point.
                    if (!isOtherGroupHaveUser(groupId, userid)) {
                        deleteFirendFromDataBase(userid, -1);
                    }
                }
            } while (cur.moveToNext());
            cur.close();
        } else if (cur != null) {
            cur.close();
        }
        // Member rows are deleted after the loop so the checks above still see every member.
        synchronized (this) {
            mDb.beginTransaction();
            try {
                mDb.delete(CHAT_MEMBER_TABLE_NAME, WHERE_MSG, WHERE_MSG_ARG);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Returns an open cursor with only user_id for the group's members; unlike the flag queries it
     * is not positioned and may be empty, so callers move to the first row themselves.
     */
    public Cursor getMemberFromGroup(int groupId) {
        final String[] data_string = new String[] { "user_id" };
        final String WHERE_TIME = "group_id=?";
        final String WHERE_TIME_ARG[] = { Integer.toString(groupId) };
        Cursor cur = null;
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cur = mDb.query(CHAT_MEMBER_TABLE_NAME, data_string, WHERE_TIME, WHERE_TIME_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        return cur;
    }

    /**
     * Removes a conversation everywhere: its row, its messages with unread reset and files, its
     * sort row, and for a group id above 0 the whole group through deleteGroup.
     */
    public void deleteFriend(ChatFriend friend) {
        deleteFirendFromDataBase(friend);
        deleteMsgFromDataBase(friend.getUserId(), friend.getGrounpId());
        deleteSortData(friend);
        if (friend.getGrounpId() > 0) {
            deleteGroup(friend.getGrounpId());
        }
    }

    /**
     * Same cascade as the ChatFriend overload, keyed by explicit ids.
     */
    public void deleteFriend(int userid, int groupid) {
        deleteFirendFromDataBase(userid, groupid);
        deleteMsgFromDataBase(userid, groupid);
        deleteSortData(userid, groupid);
        if (groupid > 0) {
            deleteGroup(groupid);
        }
    }

    /**
     * Loads the newest message of a conversation into the friend object and returns true, or
     * returns false when none is found. Group chats skip messages whose msg_isrecv equals
     * MSG_TYPE_NOTIFY; the private branch has no such filter.
     */
    public boolean queryTheLastMsg(ChatFriend friend) {
        Cursor cursor;
        if (friend.getGrounpId() > 0) {
            final String WHERE_MSG = "group_id=? and msg_isrecv<>?";
            final String WHERE_MSG_ARG[] = { Integer.toString(friend.getGrounpId()), Integer.toString(ChatMsg.MSG_TYPE_NOTIFY) };
            String sql = "select * from " + CHAT_MAIN_TABLE_NAME + " where " + WHERE_MSG + " order by chat_time desc limit 1";
            cursor = mDb.rawQuery(sql, WHERE_MSG_ARG);
        } else {
            // The private branch matches the friend's exact (user, group) pair as stored on the
            // message rows.
            final String WHERE_MSG = "user_id=? and group_id=?";
            final String WHERE_MSG_ARG[] = { Integer.toString(friend.getUserId()), Integer.toString(friend.getGrounpId()) };
            String sql = "select * from " + CHAT_MAIN_TABLE_NAME + " where " + WHERE_MSG + " order by chat_time desc limit 1";
            cursor = mDb.rawQuery(sql, WHERE_MSG_ARG);
        }
        // LIMIT 1 with chat_time descending means a row here is the latest one by text order of
        // the stored timestamps.
        if (cursor.moveToNext()) {
            int type = cursor.getInt(cursor.getColumnIndex("chat_type"));
            friend.setLastMsg(cursor.getString(cursor.getColumnIndex("chat_data")), type);
            friend.setLastChatTime(cursor.getString(cursor.getColumnIndex("chat_time")));
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Returns the stored badge count for the exact pair, or 0 when the conversation row is
     * missing.
     */
    public int queryUnReadMsgCount(int userId, int groupId) {
        int count = 0;
        final String WHERE_MSG = "user_id=? and group_id=?";
        final String WHERE_MSG_ARG[] = { Integer.toString(userId), Integer.toString(groupId) };
        String sql = "select msg_unread_count from " + CHAT_FRIEND_TABLE_NAME + " where " + WHERE_MSG;
        Cursor cursor = mDb.rawQuery(sql, WHERE_MSG_ARG);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("msg_unread_count"));
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the conversation sort rows newest first, already on the first row, or null when the
     * table is empty. chat_time is compared as text, so "999" sorts above "1000"; timestamps with
     * the same number of digits still come out in numeric order.
     */
    public Cursor queryMsgOrderByDate() {
        String sql = "select * from " + CHAT_SORT_TABLE_NAME + " order by chat_time desc";
        Cursor cursor = mDb.rawQuery(sql, null);
        if (!cursor.moveToNext()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    // 好友验证消息
    public void insertVerification(int userId, FriendVerification fv) {
        // Upsert keyed on (userId, friend id): an existing request is overwritten with the new
        // details, otherwise a row is inserted.
        if (isHaveVerification(userId, fv.getFriendId())) {
            updateFriendVerificationMsg(userId, fv);
        } else {
            insertVerificationToDataBase(userId, fv);
        }
    }

    /**
     * True when a request row exists for the pair; the lock covers the query and the empty check,
     * and the cursor is closed after it.
     */
    public boolean isHaveVerification(int userId, int friendId) {
        Cursor cursor = null;
        final String WHERE_MSG = "user_id=? and friend_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(userId), Integer.toString(friendId) };
        synchronized (this) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(CHAT_FRIEND_VERIFICATION, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            if (cursor == null) {
                return false;
            } else if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
        }
        cursor.close();
        return true;
    }

    /**
     * Returns the new row id or -1 if the insert fails.
     */
    public long insertVerificationToDataBase(int userId, FriendVerification fv) {
        long result = -1;
        ContentValues values = new ContentValues();
        values.put("msg_id", fv.getMsgId());
        values.put("user_id", Integer.toString(userId));
        values.put("friend_id", fv.getFriendId());
        values.put("verification_msg", fv.getVerificationMsg());
        values.put("verification_state", fv.getVerificationState());
        values.put("nicname", fv.getNicname());
        values.put("user_icon", fv.getIconUrl());
        values.put("device_type", Integer.toString(fv.getDevice_type()));
        result = mDb.insert(CHAT_FRIEND_VERIFICATION, null, values);
        return result;
    }

    /**
     * Lists every request by msg_id descending; returns null when there are none, otherwise a
     * cursor already on its first row.
     */
    public Cursor queryAllFriendVerificationMsg() {
        String sql = "select * from " + CHAT_FRIEND_VERIFICATION + " order by msg_id desc";
        Cursor cursor = mDb.rawQuery(sql, null);
        if (cursor == null) {
            cursor = null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Same as the full list but limited to one user_id, with the same null-or-positioned result.
     */
    public Cursor queryFriendVerificationMsgByUserId(int userId) {
        String[] selectionArgs = { Integer.toString(userId) };
        String sql = "select * from " + CHAT_FRIEND_VERIFICATION + " where user_id=? order by msg_id desc";
        Cursor cursor = mDb.rawQuery(sql, selectionArgs);
        if (cursor == null) {
            cursor = null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns null when no request has this msg_id, otherwise a cursor on its first match.
     */
    public Cursor queryFriendVerificationMsgByMsgId(int msgid) {
        Cursor cursor = null;
        final String WHERE_MSG = "msg_id=?";
        final String[] WHERE_MSG_ARG = { Integer.toString(msgid) };
        cursor = mDb.query(CHAT_FRIEND_VERIFICATION, null, WHERE_MSG, WHERE_MSG_ARG, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Deletes the requests for one pair and returns the number removed.
     */
    public int deleteFriendVerificationMsg(int nUserId, int nFriendId) {
        String where = "user_id=? and friend_id=?";
        String[] arg = { Integer.toString(nUserId), Integer.toString(nFriendId) };
        return mDb.delete(CHAT_FRIEND_VERIFICATION, where, arg);
    }

    /**
     * Deletes all requests stored for the user and returns the count.
     */
    public int deleteFriendVerificationMsg(int nUserId) {
        String where = "user_id=?";
        String[] arg = { Integer.toString(nUserId) };
        return mDb.delete(CHAT_FRIEND_VERIFICATION, where, arg);
    }

    /**
     * Deletes by msg_id and returns the count.
     */
    public int deleteFriendVerificationMsgByMsgId(int msgid) {
        String where = "msg_id=?";
        String[] arg = { Integer.toString(msgid) };
        return mDb.delete(CHAT_FRIEND_VERIFICATION, where, arg);
    }

    /**
     * Overwrites every detail including msg_id, so an updated request moves to its new position in
     * the msg_id ordering of the list queries.
     */
    public int updateFriendVerificationMsg(int userid, FriendVerification fv) {
        ContentValues values = new ContentValues();
        values.put("nicname", fv.getNicname());
        values.put("verification_msg", fv.getVerificationMsg());
        values.put("verification_state", fv.getVerificationState());
        values.put("user_icon", fv.getIconUrl());
        values.put("device_type", Integer.toString(fv.getDevice_type()));
        values.put("msg_id", Integer.toString(fv.getMsgId()));
        String where = "user_id=? and friend_id=?";
        String[] args = { Integer.toString(userid), Integer.toString(fv.getFriendId()) };
        return mDb.update(CHAT_FRIEND_VERIFICATION, values, where, args);
    }

    /**
     * Changes only the state of the pair's request rows; returns the number changed.
     */
    public int updateFriendVerificationMsgState(int userid, int friendid, int state) {
        String where = "user_id=? and friend_id=?";
        String[] args = { Integer.toString(userid), Integer.toString(friendid) };
        ContentValues values = new ContentValues();
        values.put("verification_state", state);
        return mDb.update(CHAT_FRIEND_VERIFICATION, values, where, args);
    }

    // 地址簿版本操作
    public void insertAddressVersion(int nUserId, int nVersion) {
        // queryUserAddressVersion returns 0 both for a missing row and for a stored version of 0.
        // In either case the insert runs, and CONFLICT_REPLACE on the user_id primary key replaces
        // any existing row, so both cases end with nVersion stored.
        if (queryUserAddressVersion(nUserId) == 0) {
            final ContentValues values = new ContentValues();
            values.put("user_id", nUserId);
            values.put("version", nVersion);
            mDb.insertWithOnConflict(CHAT_ADDRESS_VERSIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            updateAddressVersion(nUserId, nVersion);
        }
    }

    /**
     * Sets the version on the user's row; returns 0 when the user has no row, which
     * insertAddressVersion avoids by inserting first.
     */
    public int updateAddressVersion(int nUserId, int nVersion) {
        ContentValues values = new ContentValues();
        values.put("version", nVersion);
        String[] arg = new String[] { Integer.toString(nUserId) };
        return mDb.update(CHAT_ADDRESS_VERSIONS, values, "user_id=?", arg);
    }

    /**
     * Returns the stored version, or 0 when the user has no row.
     */
    public int queryUserAddressVersion(int nUserId) {
        int value = 0;
        final String[] data_string = new String[] { "version" };
        final String WHERE_TIME = "user_id=?";
        final String WHERE_TIME_ARG[] = { Integer.toString(nUserId) };
        Cursor cur = mDb.query(CHAT_ADDRESS_VERSIONS, data_string, WHERE_TIME, WHERE_TIME_ARG, null, null, null);
        if (cur != null) {
            if (!cur.moveToFirst()) {
                cur.close();
            } else {
                value = cur.getInt(cur.getColumnIndex("version"));
                cur.close();
            }
        }
        return value;
    }

    /**
     * Removes the user's version row, so the next query returns 0.
     */
    public int deleteUserAddressVersion(int nUserId) {
        String[] arg = new String[] { Integer.toString(nUserId) };
        return mDb.delete(CHAT_ADDRESS_VERSIONS, "user_id=?", arg);
    }

    // 手表用地址簿数据操作
    public void insertWatchFriend(int userId, int friendId) {
        // The row holds only the two ids, so an existing pair needs no update and the call returns
        // without writing.
        if (!isHaveWatchFriend(userId, friendId)) {
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.put("friend_id", friendId);
            mDb.insert(CHAT_WATCH_FRIENDS, null, values);
        }
    }

    /**
     * True when the (owner, friend) pair has a row.
     */
    public boolean isHaveWatchFriend(int userid, int friendId) {
        Cursor cur = null;
        final String[] selectionArgs = { Integer.toString(userid), Integer.toString(friendId) };
        cur = mDb.query(CHAT_WATCH_FRIENDS, null, "user_id=? and friend_id=?", selectionArgs, null, null, null);
        if (cur == null) {
            return false;
        } else if (!cur.moveToNext()) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * Returns an open cursor with only friend_id, not positioned and possibly empty; the caller
     * closes it.
     */
    public Cursor queryWatchFriends(int userId) {
        Cursor cur = null;
        final String[] data_string = new String[] { "friend_id" };
        final String WHERE_TIME = "user_id=?";
        final String WHERE_TIME_ARG[] = { Integer.toString(userId) };
        cur = mDb.query(CHAT_WATCH_FRIENDS, data_string, WHERE_TIME, WHERE_TIME_ARG, null, null, null);
        return cur == null ? null : cur;
    }

    /**
     * Deletes one pair and returns the count removed.
     */
    public int deleteWatchFriends(int userId, int friendId) {
        String where = "user_id=? and friend_id=?";
        String[] selectionArgs = { Integer.toString(userId), Integer.toString(friendId) };
        return mDb.delete(CHAT_WATCH_FRIENDS, where, selectionArgs);
    }

    /**
     * Deletes every friend of the owner id and returns the count.
     */
    public int deleteWatchFriends(int userId) {
        String where = "user_id=?";
        String[] selectionArgs = { Integer.toString(userId) };
        return mDb.delete(CHAT_WATCH_FRIENDS, where, selectionArgs);
    }

    // 手表用群组数据操作
    public void insertWatchGroups(int nUserId, int nGroupId, int nVersion, String markname) {
        // An existing watch group only gets update_flag 1; its version and mark name are not
        // replaced, so a version change must go through updateWatchGroup or
        // updateWatchGroupVersion.
        if (isWatchHaveGroup(nUserId, nGroupId)) {
            updateWatchGroupUpdateFlag(nUserId, nGroupId, 1);
        } else {
            ContentValues values = new ContentValues();
            values.put("user_id", nUserId);
            values.put("group_id", nGroupId);
            values.put("version", nVersion);
            values.put("mark_name", markname);
            values.put("update_flag", 1);
            mDb.insert(CHAT_WATCH_GROUPS, null, values);
        }
    }

    /**
     * Sets the flag on one (owner, group) row.
     */
    public int updateWatchGroupUpdateFlag(int nUserid, int nGroupId, int nFlag) {
        final String where = "user_id=? and group_id=?";
        final String[] selectionArgs = { Integer.toString(nUserid), Integer.toString(nGroupId) };
        ContentValues values = new ContentValues();
        values.put("update_flag", nFlag);
        return mDb.update(CHAT_WATCH_GROUPS, values, where, selectionArgs);
    }

    /**
     * Stores a new version and marks the row with update_flag 1 in the same update.
     */
    public int updateWatchGroup(int nUserid, int nGroupId, int nVersion) {
        final String where = "user_id=? and group_id=?";
        final String[] selectionArgs = { Integer.toString(nUserid), Integer.toString(nGroupId) };
        ContentValues values = new ContentValues();
        values.put("update_flag", 1);
        values.put("version", nVersion);
        return mDb.update(CHAT_WATCH_GROUPS, values, where, selectionArgs);
    }

    /**
     * Sets the flag on every group of the owner, typically before re-inserting the current ones.
     */
    public int updateWatchGroupUpdateFlag(int nUserid, int nFlag) {
        final String where = "user_id=?";
        final String[] selectionArgs = { Integer.toString(nUserid) };
        ContentValues values = new ContentValues();
        values.put("update_flag", nFlag);
        return mDb.update(CHAT_WATCH_GROUPS, values, where, selectionArgs);
    }

    /**
     * Returns null when the owner has no group with this flag, otherwise a cursor already on its
     * first row.
     */
    public Cursor queryWatchGroupByUpdateFlag(int nUserid, int nFlag) {
        Cursor cursor = null;
        final String where = "user_id=? and update_flag=?";
        final String[] selectionArgs = { Integer.toString(nUserid), Integer.toString(nFlag) };
        cursor = mDb.query(CHAT_WATCH_GROUPS, null, where, selectionArgs, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * moveToLast succeeds only on a non-empty cursor, so this returns true when at least one row
     * matches.
     */
    public boolean isWatchHaveGroup(int userId, int groupId) {
        Cursor cur = null;
        final String[] args = { Integer.toString(userId), Integer.toString(groupId) };
        cur = mDb.query(CHAT_WATCH_GROUPS, null, "user_id=? and group_id=?", args, null, null, null);
        if (cur == null) {
            return false;
        } else if (!cur.moveToLast()) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * Returns the stored version for the owner's group, or 0 when no row exists.
     */
    public int getWatchGroupVersion(int nUserId, int nGroupId) {
        int value = 0;
        final String[] data_string = new String[] { "version" };
        final String WHERE_TIME = "user_id=? and group_id=?";
        final String WHERE_TIME_ARG[] = { Integer.toString(nUserId), Integer.toString(nGroupId) };
        Cursor cur = mDb.query(CHAT_WATCH_GROUPS, data_string, WHERE_TIME, WHERE_TIME_ARG, null, null, null);
        if (cur != null) {
            if (!cur.moveToFirst()) {
                cur.close();
            } else {
                value = cur.getInt(cur.getColumnIndex("version"));
                cur.close();
            }
        }
        return value;
    }

    /**
     * Returns an open, unpositioned cursor over all of the owner's groups; the caller closes it.
     */
    public Cursor getWatchGroups(int userId) {
        final String WHERE_TIME = "user_id=?";
        final String WHERE_TIME_ARG[] = { Integer.toString(userId) };
        return mDb.query(CHAT_WATCH_GROUPS, null, WHERE_TIME, WHERE_TIME_ARG, null, null, null);
    }

    /**
     * Sets the version without touching update_flag, unlike updateWatchGroup.
     */
    public int updateWatchGroupVersion(int nUserId, int nGroupId, int nVersion) {
        ContentValues values = new ContentValues();
        values.put("version", nVersion);
        String select = "user_id=? and group_id=?";
        String[] arg = { Integer.toString(nUserId), Integer.toString(nGroupId) };
        return mDb.update(CHAT_WATCH_GROUPS, values, select, arg);
    }

    /**
     * Deletes one of the owner's groups and returns the count; its member rows in the members
     * table are not removed here.
     */
    public int deleteWatchGroup(int nUser, int nGroupId) {
        final String where = "user_id=? and group_id=?";
        final String[] selectionArgs = { Integer.toString(nUser), Integer.toString(nGroupId) };
        return mDb.delete(CHAT_WATCH_GROUPS, where, selectionArgs);
    }

    /**
     * Deletes all of the owner's groups and returns the count.
     */
    public int deleteWatchGroups(int nUserId) {
        final String where = "user_id=?";
        final String[] selectionArgs = { Integer.toString(nUserId) };
        return mDb.delete(CHAT_WATCH_GROUPS, where, selectionArgs);
    }

    // 手表用好友信息
    public void insertWatchFriendMsg(int userId, ChatFriend fd) {
        // Upsert keyed on (userId, fd.getUserId()): the friend's own user id is stored as
        // friend_id, and an existing row gets every detail column rewritten.
        if (isWatchHaveFriend(userId, fd.getUserId())) {
            updateWatchFriendMsg(userId, fd);
        } else {
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.put("friend_id", fd.getUserId());
            values.put("mark_name", fd.getMarkName());
            values.put("nicname", fd.getNicName());
            values.put("user_icon", fd.getIconUrl());
            values.put("friend_type", fd.getFriendType());
            values.put("telephone_number", fd.getPhoneNumber());
            values.put("device_type", fd.getDeviceType());
            mDb.insert(CHAT_WATCH_FRIENDS_MSG, null, values);
        }
    }

    /**
     * Rewrites all six detail columns of the (owner, friend) row; returns the number updated.
     */
    public int updateWatchFriendMsg(int userId, ChatFriend fd) {
        ContentValues values = new ContentValues();
        values.put("mark_name", fd.getMarkName());
        values.put("nicname", fd.getNicName());
        values.put("user_icon", fd.getIconUrl());
        values.put("friend_type", fd.getFriendType());
        values.put("telephone_number", fd.getPhoneNumber());
        values.put("device_type", fd.getDeviceType());
        String select = "user_id=? and friend_id=?";
        String[] arg = { Integer.toString(userId), Integer.toString(fd.getUserId()) };
        return mDb.update(CHAT_WATCH_FRIENDS_MSG, values, select, arg);
    }

    /**
     * Changes only the mark name of the (owner, friend) row.
     */
    public int updateWatchFriendMarkName(int userId, int friendId, String markname) {
        ContentValues values = new ContentValues();
        values.put("mark_name", markname);
        String select = "user_id=? and friend_id=?";
        String[] arg = { Integer.toString(userId), Integer.toString(friendId) };
        return mDb.update(CHAT_WATCH_FRIENDS_MSG, values, select, arg);
    }

    /**
     * Returns null when the pair has no details row, otherwise a cursor already on its first row.
     */
    public Cursor queryWatchFriendMsg(int userid, int friendid) {
        Cursor cursor = null;
        String select = "user_id=? and friend_id=?";
        String arg[] = { Integer.toString(userid), Integer.toString(friendid) };
        cursor = mDb.query(CHAT_WATCH_FRIENDS_MSG, null, select, arg, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Filters the owner's friend details by device_type; null when none match, otherwise
     * positioned on the first row.
     */
    public Cursor queryWatchFriendMsgByType(int userid, int type) {
        Cursor cursor = null;
        String select = "user_id=? and device_type=?";
        String arg[] = { Integer.toString(userid), Integer.toString(type) };
        cursor = mDb.query(CHAT_WATCH_FRIENDS_MSG, null, select, arg, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Relies on queryWatchFriendMsg returning null for no match, and closes the cursor it gets.
     */
    public boolean isWatchHaveFriend(int userid, int friendid) {
        Cursor cur = queryWatchFriendMsg(userid, friendid);
        if (cur != null) {
            cur.close();
            return true;
        }
        return false;
    }

    /**
     * Returns all detail rows of the owner, or null when there are none, otherwise a cursor
     * already on its first row.
     */
    public Cursor queryWatchFriendsMsg(int userId) {
        Cursor cursor = null;
        String select = "user_id=?";
        String arg[] = { Integer.toString(userId) };
        cursor = mDb.query(CHAT_WATCH_FRIENDS_MSG, null, select, arg, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Deletes one friend's details for the owner and returns the count.
     */
    public int deleteWatchFriendMsg(int userId, int friendId) {
        final String where = "user_id=? and friend_id=?";
        final String[] selectionArgs = { Integer.toString(userId), Integer.toString(friendId) };
        return mDb.delete(CHAT_WATCH_FRIENDS_MSG, where, selectionArgs);
    }

    /**
     * Deletes every detail row of the owner and returns the count.
     */
    public int deleteWatchFriendMsg(int nUserId) {
        final String where = "user_id=?";
        final String[] selectionArgs = { Integer.toString(nUserId) };
        return mDb.delete(CHAT_WATCH_FRIENDS_MSG, where, selectionArgs);
    }

    // 手表用群组成员数据操作
    public void insertWatchGroupMember(int nUserId, int nGroupId, int nMemberId) {
        // Inserts the membership only if the exact (owner, group, member) triple is absent; the
        // ids are put as strings and stored as integers through column affinity.
        if (!IsWatchGroupHaveMember(nUserId, nGroupId, nMemberId)) {
            ContentValues values = new ContentValues();
            values.put("user_id", Integer.toString(nUserId));
            values.put("group_id", Integer.toString(nGroupId));
            values.put("friend_id", Integer.toString(nMemberId));
            mDb.insert(CHAT_WATCH_GROUPS_MEMBERS, null, values);
        }
    }

    /**
     * Returns null when the group has no members for this owner, otherwise a cursor already on its
     * first row.
     */
    public Cursor queryWatchGroupMembers(int nUserId, int nGroupId) {
        Cursor cursor = null;
        String select = "user_id=? and group_id=?";
        String[] arg = { Integer.toString(nUserId), Integer.toString(nGroupId) };
        cursor = mDb.query(CHAT_WATCH_GROUPS_MEMBERS, null, select, arg, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * True when the exact triple has a row; the cursor is closed on both paths.
     */
    public boolean IsWatchGroupHaveMember(int nUserId, int nGroupId, int nMemberId) {
        boolean bRet = false;
        Cursor cursor = null;
        String select = "user_id=? and group_id=? and friend_id=?";
        String[] arg = { Integer.toString(nUserId), Integer.toString(nGroupId), Integer.toString(nMemberId) };
        cursor = mDb.query(CHAT_WATCH_GROUPS_MEMBERS, null, select, arg, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                bRet = true;
                cursor.close();
            }
        }
        return bRet;
    }

    /**
     * Removes one member of the owner's group and returns the count.
     */
    public int deleteWatchGroupMember(int nUserId, int nGroupId, int nMemberId) {
        String select = "user_id=? and group_id=? and friend_id=?";
        String[] arg = { Integer.toString(nUserId), Integer.toString(nGroupId), Integer.toString(nMemberId) };
        return mDb.delete(CHAT_WATCH_GROUPS_MEMBERS, select, arg);
    }

    /**
     * Removes every member of the owner's group and returns the count.
     */
    public int deleteWatchGroupMember(int nUserId, int nGroupId) {
        String select = "user_id=? and group_id=?";
        String[] arg = { Integer.toString(nUserId), Integer.toString(nGroupId) };
        return mDb.delete(CHAT_WATCH_GROUPS_MEMBERS, select, arg);
    }

    public int updateWatchGroupMemberMarkname(int nUserId, int nGroupId, int memberId, String markname) {
        String select = "user_id=? and group_id=? and friend_id=?";
        String[] arg = { Integer.toString(nUserId), Integer.toString(nGroupId), Integer.toString(memberId) };
        ContentValues values = new ContentValues();
        values.put("mark_name", markname);
        return mDb.update(CHAT_WATCH_GROUPS_MEMBERS, values, select, arg);
    }

    // 手表用电话簿好友数据操作
    public void insertWatchPhoneFriends(int watchId, String phonenum, String markname) {
        // Upsert keyed on (watchId, phone number): an existing entry only has its mark name
        // replaced, a new one is inserted with all three values.
        if (isWatchHavePhoneFriend(watchId, phonenum)) {
            updateWatchPhoneFriend(watchId, phonenum, markname);
        } else {
            ContentValues values = new ContentValues();
            values.put("user_id", Integer.toString(watchId));
            values.put("telephone_number", phonenum);
            values.put("mark_name", markname);
            mDb.insert(CHAT_WATCH_PHONE_FRIENDS, null, values);
        }
    }

    /**
     * True when the watch already has an entry for this exact phone string; numbers written
     * differently count as different entries.
     */
    public boolean isWatchHavePhoneFriend(int watchId, String phone) {
        String selection = "user_id=? and telephone_number=?";
        String[] arg = { Integer.toString(watchId), phone };
        Cursor cur = mDb.query(CHAT_WATCH_PHONE_FRIENDS, null, selection, arg, null, null, null);
        if (cur == null) {
            return false;
        } else if (!cur.moveToFirst()) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * Replaces the mark name of the matching entry and returns the number updated.
     */
    public int updateWatchPhoneFriend(int watchId, String phone, String markname) {
        ContentValues values = new ContentValues();
        values.put("mark_name", markname);
        String select = "user_id=? and telephone_number=?";
        String[] arg = { Integer.toString(watchId), phone };
        return mDb.update(CHAT_WATCH_PHONE_FRIENDS, values, select, arg);
    }

    /**
     * Deletes the entry for one phone number and returns the count.
     */
    public int deleteWatchPhoneFriend(int watchId, String phone) {
        String select = "user_id=? and telephone_number=?";
        String[] arg = { Integer.toString(watchId), phone };
        return mDb.delete(CHAT_WATCH_PHONE_FRIENDS, select, arg);
    }

    /**
     * Deletes every phone entry of the watch and returns the count.
     */
    public int deleteWatchPhoneFriend(int watchId) {
        String select = "user_id=?";
        String[] arg = { Integer.toString(watchId) };
        return mDb.delete(CHAT_WATCH_PHONE_FRIENDS, select, arg);
    }

    /**
     * Returns null when the watch has no phone entries, otherwise a cursor already on its first
     * row.
     */
    public Cursor queryWatchPhoneFriend(int watchId) {
        Cursor cursor = null;
        String select = "user_id=?";
        String[] arg = { Integer.toString(watchId) };
        cursor = mDb.query(CHAT_WATCH_PHONE_FRIENDS, null, select, arg, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }
}
