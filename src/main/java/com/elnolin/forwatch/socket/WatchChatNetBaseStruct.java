/*
 * Defines the serializable packages exchanged with the server, each a nested subclass of
 * BasePackage whose mTradeCode field identifies its kind. Most request classes set a fixed trade
 * code in their constructors. Reply classes that declare no constructor, or one that sets no code,
 * keep the default -1 unless a caller assigns one. Every list field is created empty in its
 * constructor, so callers can append without a null check.
 */
package com.elnolin.forwatch.socket;

import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.ChatGroup;
import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.talk.FriendVerification;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 网络数据包结构
 */

public class WatchChatNetBaseStruct {

	/**
	 * Serializable, so subclasses can go through Java object serialization; serialVersionUID is
	 * fixed at 1, and any object held in a field must also be serializable for that to succeed.
	 */
	public static class BasePackage implements Serializable {
		private static final long serialVersionUID = 1L;
		// 交易码
		public int mTradeCode = -1;
	}

	// 签到回执
	public static class SignInRecv extends BasePackage {
		public String errMsg;
		public int result;

		public String ip;
		public int port;
		public long ipLength;

		public ArrayList<ChatMsg> msgs;
		/**
		 * msgCount is a separate field; nothing here keeps it equal to msgs.size().
		 */
		public int msgCount;

		/**
		 * Sets its own trade code and an empty msgs list.
		 */
		public SignInRecv( ) {
			this.mTradeCode = 2002;
			msgs = new ArrayList<ChatMsg>();
		}
	}

	/**
	 * No trade code is set, so it stays -1; unlike SendMsgReq, msg starts as a new ChatMsg rather
	 * than null.
	 */
	public static class SpeakComeFromMsg extends BasePackage {
		public ChatMsg msg;

		public SpeakComeFromMsg( ) {
			msg = new ChatMsg();
		}
	}

	// 发送消息
	public static class SendMsgReq extends BasePackage {
		public ChatMsg msg;

		/**
		 * Only the trade code is set; msg stays null until the caller assigns it.
		 */
		public SendMsgReq( ) {
			this.mTradeCode = 2003;
		}
	}

	// 发送消息回执
	public static class SendMsgRecv extends BasePackage {
		/**
		 * Like most reply classes here, it declares no constructor and keeps mTradeCode at -1.
		 */
		public int result;
		public int msgId;
	}

	// 好友添加确认
	public static class AddFriendConfirm extends BasePackage {
		public int msgid;
		public int result;
		public int userid;

		public AddFriendConfirm( ) {
			this.mTradeCode = 2018;
		}
	}

	// 变更服务器返回消息
	public static class ChangeSeverRet extends BasePackage {
		/**
		 * The time is kept as a String and is not parsed here.
		 */
		public String severTime;
		public int result;
	}

	// 搜索好友
	public static class SearchFriendReq extends BasePackage {
		public int userid;
		public int friendid;
		public String phone;

		public SearchFriendReq( ) {
			this.mTradeCode = 2049;
		}
	}

	// 搜索好友回执,nicname：对方昵称；url：对方头像的url
	public static class SearchFriendRecv extends BasePackage {
		public int userid;
		public String nicname;
		public String url;
		public int friend_type;
		public int result;

		public SearchFriendRecv() {}
	}

	// 应用好友添加请求
	public static class AddFriendRecv extends BasePackage {
		/**
		 * Carries only a result code; several reply classes below have the same one-field shape
		 * and differ only by type.
		 */
		public int result;
	}

	// 应用好友请求确认
	public static class AddFriendConfirmRecv extends BasePackage {
		public int result;
		public int msgId;
	}

	// 手机添加控精灵好友请求
	public static class AddFriendForWatchRecv extends BasePackage {
		public int result;
	}

	// 控精灵添加手机好友确认
	public static class WatchAddFriendConfirmReq extends BasePackage {
		public ArrayList<FriendVerification> vers;

		/**
		 * Starts with an empty vers list but sets no trade code.
		 */
		public WatchAddFriendConfirmReq() {
			vers = new ArrayList<FriendVerification>();
		}
	}

	// 控精灵添加手机好友确认回执
	public static class AddFriendSuccessRecv extends BasePackage {
		public int result;
		public int friendId;
		public int userId;
		public String msg;
	}

	// 控精灵删除应用好友消息
	public static class DelFriendRecv extends BasePackage {
		public int result;
	}

	// 控精灵好友更名消息---改备注名
	public static class AlterMarkRecv extends BasePackage {
		public int result;
	}

	// 手机端通知服务器更改应用好友备注
	public static class AlterWatchMarkRecv extends BasePackage {
		public int result;
	}

	// 手机端通知服务器删除控精灵好友
	public static class DelWatchFriendRecv extends BasePackage {
		public int result;
		public int watchId;
	}

	// 建群
	public static class CreateGroupRecv extends BasePackage {
		public int result;
		public int groupid; // 返回的ID
		public int version; // 群成员的版本号
	}

	// 加群成员
	public static class AddMemberInGroupRecv extends BasePackage {
		public int result;
		public int friend_id;
	}

	// 删除群成员
	public static class DelMemberFromGroupRecv extends BasePackage {
		public int result;
	}

	// 改群名
	public static class AlterGroupNameRecv extends BasePackage {
		public int result;
	}

	// 退群
	public static class QuitGroupRecv extends BasePackage {
		public int result;
	}

	// 群消息到达推送
	public static class GroupNotifyRecv extends BasePackage {
		public int groupid;
		public int type;
		public int userid;
		public String msg;
		public String groupname;
		public ChatMsg notify;// 通知。
	}

	// 获取好友列表
	public static class GetFriendsReq extends BasePackage {
		public int userid;
		/**
		 * No constructor sets a trade code, so it stays -1 unless the caller assigns one before
		 * sending.
		 */
		public int addrBookVersion;
	}

	public static class GetFriendsRecv extends BasePackage {
		public int result;
		public int groupCount;
		/**
		 * groupCount and freindCount are separate from the list sizes; nothing here keeps them in
		 * step.
		 */
		public int freindCount;
		public int newVersion;
		public ArrayList<ChatGroup> chatGroups;
		public ArrayList<ChatFriend> chatFriends;

		/**
		 * Sets its trade code and creates both lists empty.
		 */
		public GetFriendsRecv() {
			this.mTradeCode = 2014;
			this.chatGroups = new ArrayList<ChatGroup>();
			this.chatFriends = new ArrayList<ChatFriend>();
		}
	}

	// 获取控精灵好友列表
	public static class GetWatchFriendsRecv extends BasePackage {
		public int result;
		public int groupCount;
		public int freindCount;
		public int newVersion;
		public int watchId;
		public ArrayList<ChatGroup> chatGroups;
		public ArrayList<ChatFriend> chatFriends;

		/**
		 * Same shape as GetFriendsRecv plus watchId, with its own trade code.
		 */
		public GetWatchFriendsRecv( ) {
			this.mTradeCode = 2010;
			this.chatGroups = new ArrayList<ChatGroup>();
			this.chatFriends = new ArrayList<ChatFriend>();
		}
	}

	// 获取群成员信息
	public static class GetGroupMembersRecv extends BasePackage {
		public int result;
		public int newVersion;
		public int groupid;
		public int membersCount;
		public int masterid;
		public ArrayList<ChatFriend> chatFriends;

		/**
		 * Creates chatFriends empty but sets no trade code; subclasses get the list through the
		 * implicit super() call.
		 */
		public GetGroupMembersRecv( ) {
			chatFriends = new ArrayList<ChatFriend>();
		}
	}

	// 获取控精灵群成员列表
	public static class GetWatchGroupMembersRecv extends GetGroupMembersRecv {
		/**
		 * Adds only watchId; the inherited constructor still creates chatFriends.
		 */
		public int watchId;
	}

	// 请求签退
	public static class SignOutReq extends BasePackage {
		/**
		 * Like GetFriendsReq, no constructor sets a trade code.
		 */
		public int userid;
	}

	// 签退回执
	public static class SignOutRecv extends BasePackage {
		public int result;
	}

	// 获取应用好友列表推送
	public static class GetFriendListNotify extends BasePackage {
		public int nUserId;
	}

	// 添加应用好友（手机端）
	public static class AppAddFriendConfirmReq extends BasePackage {
		public ArrayList<FriendVerification> vers;

		/**
		 * Starts with an empty vers list; no trade code is set.
		 */
		public AppAddFriendConfirmReq() {
			vers = new ArrayList<FriendVerification>();
		}
	}

	// 添加控精灵好友（手机端）
	public static class WatchAddPhoneFriendRecv extends BasePackage {
		public int result;
		public int watchId;
	}

	// 心跳
	public static class HeartReq extends BasePackage {
		public int appUserId;

		/**
		 * Sets the trade code; appUserId stays 0 until the caller fills it in.
		 */
		public HeartReq() {
			this.mTradeCode = 2000;
		}
	}

	// 请求添加应用好友（手机端）
	public static class AddAppPhoneFriendReq extends BasePackage {
		public int appUserId;
		public int friendId;
		public String verifyMsg;
		public String markname; // 备注名
		public String appPinYin;// 应用好友拼音
		public String friendPinYin;

		public AddAppPhoneFriendReq() {
			this.mTradeCode = 2040;
		}
	}

	// 请求删除应用好友（手机端）
	public static class DelPhoneFriendReq extends BasePackage {
		public int appUserId;
		public int friendUserId;

		public DelPhoneFriendReq() {
			this.mTradeCode = 2043;
		}
	}

	// 请求更新应用好友备注
	public static class updatePhoneFriendMarknameReq extends BasePackage {
		public int appUserId;
		public int friendId;
		public String markName;

		public updatePhoneFriendMarknameReq() {
			this.mTradeCode = 2046;
		}
	}

	// 请求添加应用好友进群
	public static class AddFriendToGroupReq extends BasePackage {
		public int appUserId;
		public int groupId;
		public int friendUserId;

		/**
		 * As with the other request constructors here, only mTradeCode is set; the int fields
		 * start at 0 and any String fields at null.
		 */
		public AddFriendToGroupReq() {
			this.mTradeCode = 2023;
		}
	}

	// 请求删除群好友
	public static class DelGroupMemberReq extends BasePackage {
		public int appUserId;
		public int groupId;
		public int friendUserId;

		public DelGroupMemberReq() {
			this.mTradeCode = 2025;
		}

	}

	// 请求修改群名称
	public static class UpdateGroupNameReq extends BasePackage {
		public int appUserId;
		public int groupid;
		public String groupName;

		public UpdateGroupNameReq() {
			this.mTradeCode = 2027;
		}
	}

	// 请求群主或自己退群
	public static class QuitGroupReq extends BasePackage {
		public int appUserId;
		public int groupId;
		public int quitUserId;

		public QuitGroupReq( ) {
			this.mTradeCode = 2029;
		}
	}

	// 创建群
	public static class CreateGroupReq extends BasePackage {
		public int appUserId;
		public String groupName;

		public CreateGroupReq( ) {
			this.mTradeCode = 2021;
		}
	}

	// 获取手机好友列表
	public static class GetPhoneFriendListReq extends BasePackage {
		public int appUserId;
		public int version;

		public GetPhoneFriendListReq() {
			this.mTradeCode = 2013;
		}
	}

	// 控精灵添加应用好友
	public static class ControlWatchAddAppFriendReq extends BasePackage {
		public int appUserId;
		public int wacthUserId;
		public int friendUserId;
		public String verifyMsg;
		public String markname;
		public String phoneNum;
		public String watchPinYin;
		public String friendPinYin;

		public ControlWatchAddAppFriendReq( ) {
			this.mTradeCode = 2015;
		}
	}

	// 更新控精灵好友备注
	public static class UpdateWatchFriendMarkNameReq extends BasePackage {
		public int appUserId;
		public int wacthUserId;
		public int friendUserId;
		public String markname;
		public String pinyin;

		public UpdateWatchFriendMarkNameReq() {
			this.mTradeCode = 2034;
		}
	}

	// 获取控精灵好友列表
	public static class GetWatchFriendListReq extends BasePackage {
		public int appUserId;
		public int wacthUserId;
		public int version;

		public GetWatchFriendListReq() {
			this.mTradeCode = 2009;
		}
	}

	// 删除控精灵应用好友
	public static class DelWatchFriendReq extends BasePackage {
		public int appUserId;
		public int friendUserid;
		public int wacthUserid;
		public String phonenum;

		public DelWatchFriendReq( ) {
			this.mTradeCode = 2019;
		}
	}

	// 获取群成员列表
	public static class GetPhoneGroupMembersReq extends BasePackage {
		public int appUserId;
		public int groupId; // 群组ID
		public int version;

		public GetPhoneGroupMembersReq( ) {
			this.mTradeCode = 2038;
		}
	}

	// 控精灵添加手机好友
	public static class ControlWatchAddPhoneFriendReq extends BasePackage {
		public int appUserId;
		public int wacthUserId;
		public ArrayList<ApplicantMessage> applicants;

		public ControlWatchAddPhoneFriendReq() {
			this.mTradeCode = 2031;
			// The list starts empty and holds ApplicantMessage entries.
			this.applicants = new ArrayList<ApplicantMessage>();
		}
	}

	// 添加手机好友申请信息
	public static class ApplicantMessage {
		/**
		 * Plain value holder that does not extend BasePackage, so it has no trade code; it appears
		 * here as the element type of the applicants list.
		 */
		public String phonename;
		public String phoneNum;
		public String pinyin;
	}

	// 获取控精灵群成员列表
	public static class GetWatchGroupMembersReq extends BasePackage {
		public int appuserid;
		public int groupid;
		public int friendUserId;
		public int groupVersion;

		/**
		 * Sets only the trade code; the four int fields start at 0.
		 */
		public GetWatchGroupMembersReq() {
			this.mTradeCode = 2036;
		}
	}
}
