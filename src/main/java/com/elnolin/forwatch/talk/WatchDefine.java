/*
 * Defines the column names and chat-type codes shared by the chat database code, plus
 * column-definition fragments for its tables. Each DB_ fragment starts at " (" and holds only the
 * parenthesised column list with SQLite types, so a caller must put the CREATE TABLE keywords and
 * a table name in front of it. Fragments are built from the column-name constants, so renaming a
 * constant changes that column in every table that uses it, and databases already created with the
 * old name would no longer match.
 */
package com.elnolin.forwatch.talk;

/**
 * database table field
 */

public class WatchDefine {

	/**
	 * Codes stored in the chat_type column of the chat table; they are persisted, so their values
	 * must stay distinct and stable.
	 */
	public static final int CHAT_TYPE_PRIVATE_CHAT = 0;
	public static final int CHAT_TYPE_PUBLIC_CHAT = 1;

	/**
	 * _id is the primary key of most fragments; the private friends, chat group and address
	 * version fragments key on user_id or group_id instead.
	 */
	public static final String KEY_ID = "_id";
	public static final String CHAT_USER_ID = "user_id";
	public static final String FRIEND_ID = "friend_id";
	public static final String CHAT_GROUP_ID = "group_id";
	public static final String CHAT_TYPE = "chat_type";
	/**
	 * The constant is named for a date but the column is chat_time, declared TEXT in both the chat
	 * and chat sort fragments, so ordering by it compares strings.
	 */
	public static final String CHAT_DATE = "chat_time";
	public static final String CHAT_NICNAME = "nicname";
	public static final String GROUP_MASTER = "group_master";
	public static final String PHONE_TYPE = "phone_type";
	public static final String UNREAD_MSG_COUNT = "msg_unread_count";
	public static final String CHAT_MODE = "chat_mode";
	public static final String CHAT_DATA = "chat_data";
	public static final String CHAT_MSG_ISRECV = "msg_isrecv";
	public static final String UPDATE_FLAG = "update_flag";
	public static final String DEVICE_TYPE = "device_type";
	public static final String MARK_NAME = "mark_name";
	public static final String MSG_STATE = "msg_state";
	public static final String USER_ICON = "user_icon";
	public static final String VERIFICATION_STATE = "verification_state";
	public static final String VERIFICATION_MSG = "verification_msg";
	public static final String MSG_ID = "msg_id";
	public static final String FRIEND_TYPE = "friend_type";
	public static final String VERSION = "version";
	public static final String TELEPHONE_NUMBER = "telephone_number";
	public static final String MSG_SEND_STATE = "msg_send_state";
	public static final String GROUP_STATE = "group_state";
	public static final String SHOW_NICNAME = "show_nicname";
	// chat data create
	public static final String DB_CREATE_WATCH_FRINEDS_MSG = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + CHAT_USER_ID + " INTEGER,"
			+ FRIEND_ID + " INTEGER," + CHAT_NICNAME + " TEXT,"
			+ MARK_NAME + " TEXT," + FRIEND_TYPE + " INTEGER,"
			+ DEVICE_TYPE + " INTEGER," + USER_ICON + " TEXT,"
			+ TELEPHONE_NUMBER + " TEXT" + ")";

	public static final String DB_CREATE_WATCH_FRIENDS = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + CHAT_USER_ID + " INTEGER," + FRIEND_ID
			+ " INTEGER" + ")";

	public static final String DB_CREATE_WATCH_GROUPS = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + CHAT_USER_ID + " INTEGER,"
			+ CHAT_GROUP_ID + " INTEGER," + MARK_NAME + " TEXT," + UPDATE_FLAG
			+ " INTEGER," + VERSION + " INTEGER" + ")";

	public static final String DB_CREATE_WATCH_GROUP_MEMBERS = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + CHAT_USER_ID + " INTEGER,"
			+ CHAT_GROUP_ID + " INTEGER," + FRIEND_ID + " INTEGER" + ")";

	public static final String DB_CREATE_WATCH_PHONE_FRIENDS = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + CHAT_USER_ID + " INTEGER,"
			+ TELEPHONE_NUMBER + " TEXT," + MARK_NAME + " TEXT" + ")";

	/**
	 * This is the only fragment using AUTOINCREMENT, so SQLite never reuses the id of a deleted
	 * message row; the other INTEGER PRIMARY KEY columns alias the rowid and may reuse ids.
	 */
	public static final String DB_CREATE_CHAT = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + CHAT_USER_ID
			+ " INTEGER," + CHAT_GROUP_ID + " INTEGER," + CHAT_DATE + " TEXT,"
			+ CHAT_MSG_ISRECV + " INTEGER," + CHAT_TYPE + " INTEGER,"
			+ CHAT_DATA + " TEXT," + MSG_SEND_STATE + " INTEGER," + MSG_STATE
			+ " INTEGER" + ")";

	/**
	 * Keyed by user_id, so each user has at most one row holding its update flag.
	 */
	public static final String DB_PRIVATE_FRIENDS = " (" + CHAT_USER_ID
			+ " INTEGER PRIMARY KEY," + UPDATE_FLAG + " INTEGER" + ")";

	public static final String DB_CREATE_VERIFICATION = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + CHAT_USER_ID + " INTEGER,"
			+ FRIEND_ID + " INTEGER," + VERIFICATION_STATE + " INTEGER,"
			+ MSG_ID + " INTEGER," + VERIFICATION_MSG + " TEXT," + CHAT_NICNAME
			+ " TEXT," + DEVICE_TYPE + " INTEGER," + USER_ICON + " TEXT" + ")";

	/**
	 * Here device_type and chat_mode are TEXT columns, whereas the message-friend and verification
	 * fragments declare device_type INTEGER, so code reading this table must expect text values.
	 */
	public static final String DB_CREATE_CHAT_FRIENDS = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + CHAT_USER_ID + " INTEGER,"
			+ CHAT_GROUP_ID + " INTEGER," + CHAT_NICNAME + " TEXT,"
			+ DEVICE_TYPE + " TEXT," + CHAT_MODE + " TEXT,"
			+ UNREAD_MSG_COUNT + " INTEGER," + USER_ICON + " TEXT,"
			+ FRIEND_TYPE + " INTEGER," + TELEPHONE_NUMBER + " TEXT,"
			+ MARK_NAME + " TEXT" + ")";

	public static final String DB_CREATE_CHAT_SORT = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + CHAT_USER_ID + " INTEGER,"
			+ CHAT_GROUP_ID + " INTEGER," + CHAT_DATE + " TEXT" + ")";

	/**
	 * Keyed by group_id, so each group has one row with its master, version and flags.
	 */
	public static final String DB_CREATE_CHAT_GROUP = " (" + CHAT_GROUP_ID
			+ " INTEGER PRIMARY KEY," + GROUP_MASTER + " INTEGER," + VERSION
			+ " INTEGER," + UPDATE_FLAG + " INTEGER," + SHOW_NICNAME
			+ " INTEGER," + GROUP_STATE + " INTEGER" + ")";

	public static final String DB_CREATE_GROUP_MEMBER = " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + CHAT_GROUP_ID + " INTEGER,"
			+ UPDATE_FLAG + " INTEGER," + CHAT_USER_ID + " INTEGER" + ")";

	/**
	 * Keyed by user_id, so each user keeps a single version number.
	 */
	public static final String DB_CREATE_CHAT_ADDR_VERSION = " (" + CHAT_USER_ID
			+ " INTEGER PRIMARY KEY," + VERSION + " INTEGER" + ")";
	public static final long SHOW_TIME_INERVAL = 300L;

}
