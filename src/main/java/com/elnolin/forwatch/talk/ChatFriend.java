/*
 * Holds one chat-list entry, either a person or a group, with its ids, display names, avatar, last
 * message text and time, unread count and pinyin sort key. getShowName picks what the list
 * displays, falling back from mark name to nickname to user id to group id. Picture and voice
 * messages are stored as bracketed placeholders rather than their data, and getLastMsg turns a
 * stored expression key into its bracketed display name. setLastChatTime keeps both the numeric
 * time that HistoryMesComparator sorts by and a formatted display string.
 */
package com.elnolin.forwatch.talk;

import com.elnolin.forwatch.utils.DateUtil;
import com.elnolin.forwatch.utils.ExpressUtil;

import java.io.Serializable;

public class ChatFriend implements Serializable {
	public static final int DEVICE_PHONE = 0;
	public static final int DEVICE_WACTH = 1;
	public static final int CHAT_PUBLIC = 0;
	public static final int CHAT_PRIVATE = 1;
	public static final int TYPE_FRIEND = 0;
	static final int TYPE_STRANGER = 1;
	private int mUserId = -1;
	private int mGrounpId = -1;
	private int mDeviceType = DEVICE_PHONE;
	private boolean mPhoneFriend = false;
	private int mChatMode = CHAT_PRIVATE;
	private String mPhoneNumber = null;
	protected int mFriendType = TYPE_FRIEND;
	private String mNicName = null;
	private String mMarkName = null;
	private String mIconUrl = null;
	private String mLastMsg = null;
	private String mLastTime = null;
	private int mUnreadMsgCount = 0;
	private long mTime = 0;
	private String mPinYin = null;
	private int mShowNicname = DO_SHOW_NICNAME;
	public static final int NO_SHOW_NICNAME = 0;
	public static final int DO_SHOW_NICNAME = 1;

	  public String getPhoneNumber() {
          return mPhoneNumber;
      }

      public void setPhoneNumber(String mPhoneNumber) {
          this.mPhoneNumber = mPhoneNumber;
      }
	
	public String getPinYin() {
		return mPinYin;
	}

	public void setPinYin(String pinYin) {
		this.mPinYin = pinYin;
	}

	public int getFriendType() {
		return mFriendType;
	}

	public void setFriendType(int friendType) {
		this.mFriendType = friendType;
	}

	public int getUnreadMsgCount() {
		return mUnreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadCount) {
		this.mUnreadMsgCount = unreadCount;
	}

	/**
	 * 返回好友备注名
	 * 
	 * @return String:返回好友备注名
	 */
	public String getMarkName() {
		return mMarkName;
	}

	/**
	 * Picture and voice types replace the given text with a placeholder; every other type, text
	 * included, stores lastMsg unchanged.
	 */
	public void setLastMsg(String lastMsg, int msgType) {

		if (msgType == ChatMsg.MSG_TYPE_PIC) {
			mLastMsg = "[图片]";
		} else if (msgType == ChatMsg.MSG_TYPE_VOICE) {
			mLastMsg = "[语音]";
		} else {
			mLastMsg = lastMsg;
		}
	}

	public void setLastMsg(String lastMsg) {

		mLastMsg = lastMsg;
	}

	/**
	 * 返回最近一条消息
	 * 
	 * @return String:返回最近一条消息内容
	 */
	public String getLastMsg() {
		// A stored text that is a key of ChatDbOperationManager.mDefaultMap is an expression code,
		// so it is shown by its display name rather than raw.
		if (ChatDbOperationManager.mDefaultMap.containsKey(mLastMsg)) {
			return "[" + ExpressUtil.getExpressShowName(mLastMsg) + "]";
		} else {
			return mLastMsg;
		}
	}

	public long getChatTime() {
		return mTime;
	}

	public void setLastChatTime(String time) {

		// Long.parseLong throws on null or non-numeric input before either field is assigned, so a
		// bad value leaves both the sort time and the display time unchanged.
		mTime = Long.parseLong(time);

		mLastTime = DateUtil.getShowTimeFormat(time);
	}

	/**
	 * Only the display string changes; mTime, which is used for sorting, keeps its previous value.
	 */
	public void setLastChatTimeString(String time) {
		mLastTime = time;
	}

	/**
	 * 返回最近一次消息发送的时间
	 * 
	 * @return String:返回消息时间
	 */
	public String getLastChatTime() {
		// An entry with no last message shows no time, even if a time was set.
		if (mLastMsg == null) {
			return null;
		}
		return mLastTime;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	/**
	 * 设置备注名，"NULL" 视为无备注名
	 */
	public void setMarkName(String markName) {
		// Both null and the literal "NULL" leave no mark name; an empty string is stored, but
		// getShowName skips it.
		if (markName == null) {
			this.mMarkName = markName;
		} else if (markName.equals("NULL")) {
			this.mMarkName = null;
		} else {
			this.mMarkName = markName;
		}
	}
  
	/**
	 * GET Nicname
	 * 
	 * @return String:
	 */
	public String getNicName() {
		return mNicName;
	}

	public void setNicName(String nicName) {
		this.mNicName = nicName;
	}

	public String getShowName() {
		if (mMarkName != null && mMarkName.length() > 0)
			return mMarkName;
		if (mNicName != null && mNicName.length() > 0)
			return mNicName;
		// Example: with an empty mark name, a null nickname, the default user id -1 and group id
		// 12, this returns "12"; with both ids left at -1 it returns "-1".
		if (mUserId > 0) {
			return Integer.toString(mUserId);
		} else {
			return Integer.toString(mGrounpId);
		}
	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	public int getGrounpId() {
		return mGrounpId;
	}

	public void setGrounpId(int grounpId) {
		this.mGrounpId = grounpId;
	}

	public int getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(int deviceType) {
		this.mDeviceType = deviceType;
	}

	public int getChatMode() {
		return mChatMode;
	}

	public void setChatMode(int chatMode) {
		this.mChatMode = chatMode;
	}

	public boolean isPhoneFriend() {
		return mPhoneFriend;
	}

	public void setPhoneFriend(boolean mPhoneFriend) {
		this.mPhoneFriend = mPhoneFriend;
	}

	public int getShowNicnameType() {
		return mShowNicname;
	}

	public void setShowNicnameType(int mShowNicname) {
		this.mShowNicname = mShowNicname;
	}
}
