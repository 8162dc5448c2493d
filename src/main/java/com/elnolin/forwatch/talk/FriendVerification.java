/*
 * Records one friend request: the requester's id and nickname, avatar, request text, device type,
 * server message id, and a state that starts as not passed. VerifivationComparator sorts these
 * records by mMsgId from highest to lowest.
 */
package com.elnolin.forwatch.talk;

import java.io.Serializable;

/**
 * 好友验证消息信息类
 *
 */
public class FriendVerification implements Serializable{

	//所有消息状态
	static public int VERIFICATION_UN_PASS = 0; 
	/**
	 * These state values are public, non-final statics, so any code can reassign them.
	 */
	static public int VERIFICATION_PASS = 1; 
	static public int VERIFICATION_READ = 2;
	
	private int mUserId = -1;
	private int mFriendId = -1;
	private String mNicname = null;
	private int mVerificationState = VERIFICATION_UN_PASS;
	private String mIconUrl = null;
	private String mVerificationMsg = null;
	/**
	 * The default 0 has the same value as ChatFriend.DEVICE_PHONE.
	 */
	private int mDevice_type = 0;
	/**
	 * This is the sort key used by VerifivationComparator, so a larger id places the record
	 * earlier in the list.
	 */
	private int mMsgId = 0;
	
	public int getVerificationState()
	{
		return mVerificationState;
	}
	
	public void setVerificationState(int nVerificationState)
	{
		mVerificationState = nVerificationState;
	}
	
	public void setUserId(int nUserId)
	{
		mUserId =nUserId;
	}
	
	public int getUserId()
	{
		return mUserId;
	}
	
	/**
	 * 设置申请方昵称<br>
	 * 
	 * @param nicname
	 *            void:
	 */
	public void setNicname(String nicname) {
		mNicname = nicname;
	}

	/**
	 * 返回申请方昵称<br>
	 * 
	 * @return String:
	 */
	public String getNicname() {
		return mNicname;
	}
	
	/**
	 * 设置验证请求信息<br>
	 * 
	 * @param msg
	 *            void:
	 */
	public void setVerificationMsg(String msg) {
		mVerificationMsg = msg;
	}

	/**
	 * 返回验证请求信息<br>
	 * 
	 * @return String:
	 */
	public String getVerificationMsg() {
		return mVerificationMsg;
	}

	
	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	public int getDevice_type() {
		return mDevice_type;
	}

	public void setDevice_type(int mDevice_type) {
		this.mDevice_type = mDevice_type;
	}

	public int getMsgId() {
		return mMsgId;
	}

	public void setMsgId(int mMsgId) {
		this.mMsgId = mMsgId;
	}

    public int getFriendId() {
        return mFriendId;
    }

    public void setFriendId(int mFriendId) {
        this.mFriendId = mFriendId;
    }
}
