/*
 * Static helpers that build one request object per call, fill in its fields and pass it to
 * SocketConnectManger.manager.send. Every helper first returns false, or just returns in the void
 * heartbeat, when no manager exists. Most also need Global.isChangeServerSuccess(); sign-in,
 * change-server and the add-friend confirm check only the manager. Strings over a per-field length
 * limit make a helper return false with nothing sent. A null or empty string leaves the request
 * field as constructed. A true result only means the request was handed to send.
 */
package com.elnolin.forwatch.socket;

import android.text.TextUtils;

import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;

import java.util.ArrayList;

public class SendPackageManager {
	/**
	 * Sends a BasePackage whose only field set here is trade code 0x7D1; it does not check
	 * Global.isChangeServerSuccess(), so it is sent even while that flag is false.
	 */
	public static boolean sendSignInPackage(){ //登陆请求
		if(SocketConnectManger.manager == null){
			return false;
		}
		WatchChatNetBaseStruct.BasePackage mLoging = new WatchChatNetBaseStruct.BasePackage();
		mLoging.mTradeCode = 0x7D1;
		SocketConnectManger.manager.send(mLoging);
		return true;
	}
	
	/**
	 * Skipped silently unless a manager exists and reports isConnected(); the caller gets no
	 * result to check.
	 */
	public static void sendHeartPackage(){ //心跳请求
		if(SocketConnectManger.manager == null || !SocketConnectManger.manager.isConnected()){
			return;
		}
		WatchChatNetBaseStruct.HeartReq mHeart = new WatchChatNetBaseStruct.HeartReq();
		SocketConnectManger.manager.send(mHeart);
	}
	
	public static boolean sendSendMsgPackage(ChatMsg chatmsg){ //发消息
		// A null chatmsg returns false as well, so the request never carries a null msg.
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess() || chatmsg == null){
			return false;
		}

		WatchChatNetBaseStruct.SendMsgReq mMsg = new WatchChatNetBaseStruct.SendMsgReq();
		mMsg.msg = chatmsg;
		SocketConnectManger.manager.send(mMsg);
		return true;
	}
	
	public static boolean sendSignOutPackage(){ //退出登录
		// Trade code 0x7D7, and unlike sign-in it needs the server-change flag.
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.BasePackage mLoging = new WatchChatNetBaseStruct.BasePackage();
		mLoging.mTradeCode = 0x7D7;
		SocketConnectManger.manager.send(mLoging);
		return true;
	}
	
	public static boolean sendChangeServerPackage(){//改变服务器地址
		// Only the manager is checked, so this request goes out whether or not the server-change
		// flag is set.
		if(SocketConnectManger.manager == null){
			return false;
		}
		Log.i("SendPackageManager", "sendChangeServerPackage");
		WatchChatNetBaseStruct.BasePackage mLoging = new WatchChatNetBaseStruct.BasePackage();
		mLoging.mTradeCode = 0x7FA;
		SocketConnectManger.manager.send(mLoging);
		return true;
	}
	
	//添加申请手机好友
	public static boolean sendControlWacthAddPhoneFriendPackage(
			int userId, int watchId, ArrayList<WatchChatNetBaseStruct.ApplicantMessage> friendList){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		
		WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq mFriend = new WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq();
		
		mFriend.appUserId = userId;
		mFriend.wacthUserId = watchId;
		// friendList must not be null, since it is passed straight to addAll after the guard and
		// not checked.
		mFriend.applicants.addAll(friendList);

		SocketConnectManger.manager.send(mFriend);
		
		return true;
	}
	
	public static boolean sendControlWacthAddAppFriendPackage(
			int appuserId,int watchId,int friendid,String phonenum,String markname,String verifymsg
			,String watchPinYin,String friendPinYin){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.ControlWatchAddAppFriendReq mFriend = new WatchChatNetBaseStruct.ControlWatchAddAppFriendReq();
		mFriend.appUserId = appuserId;
		mFriend.wacthUserId = watchId;
		mFriend.friendUserId = friendid;
		// The limits are 16 for phonenum, 32 for markname and 64 for verifymsg; for example, a
		// 17-character phonenum returns false and nothing is sent.
		if(!TextUtils.isEmpty(phonenum) && phonenum.length() > 16){
			return false;
		}
		if(!TextUtils.isEmpty(phonenum)){
			mFriend.phoneNum = phonenum;
		}
		if(!TextUtils.isEmpty(markname) && markname.length() > 32){
			return false;
		}
		if(!TextUtils.isEmpty(markname)){
			mFriend.markname = markname;
		}
		if(!TextUtils.isEmpty(verifymsg) && verifymsg.length() > 64){
			return false;
		}
		if(!TextUtils.isEmpty(verifymsg)){
			mFriend.verifyMsg = verifymsg;
		}
		// The two pinyin strings are copied without a length or null check.
		mFriend.watchPinYin = watchPinYin;
		mFriend.friendPinYin = friendPinYin;
		SocketConnectManger.manager.send(mFriend);
		return true;
	}
	
	public static boolean sendUpdateWacthFriendMarkNamePackage(int appUserId,int watchId,int friendId,String markname){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.UpdateWatchFriendMarkNameReq mFriend = new WatchChatNetBaseStruct.UpdateWatchFriendMarkNameReq();
		mFriend.appUserId = appUserId;
		mFriend.wacthUserId = watchId;
		mFriend.friendUserId = friendId;
		// markname over 32 characters returns false before the pinyin is computed.
		if(!TextUtils.isEmpty(markname) && markname.length() > 32){
			return false;
		}
		if(!TextUtils.isEmpty(markname)){
			mFriend.markname = markname;
		}
		// pinyin is derived from the raw markname argument even when markname is null or empty and
		// the markname field was left unset.
		mFriend.pinyin = ChangeToPinYinUtil.getFristSpelling(markname);
		SocketConnectManger.manager.send(mFriend);
		return true;
	}
	
	//手表删除好友请求包
	public static boolean sendDelWacthFriendReqPackage(int appUserId,int watchId,int friendId,String phonenum){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.DelWatchFriendReq mFriend = new WatchChatNetBaseStruct.DelWatchFriendReq();
		mFriend.appUserId = appUserId;
		mFriend.wacthUserid = watchId;
		mFriend.friendUserid = friendId;
		
		// Phone number limit is 16 characters here, the same as when adding a watch friend.
		if(!TextUtils.isEmpty(phonenum) && phonenum.length() > 16){
			return false;
		}
		
		if(!TextUtils.isEmpty(phonenum)){
			mFriend.phonenum = phonenum;
		}
		
		SocketConnectManger.manager.send(mFriend);
		return true;
	}
	
	//获取手表好友列表请求包
	public static boolean sendGetWacthFriendListReqPackage(int userid,int watchid,int version){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.GetWatchFriendListReq mFriend = new WatchChatNetBaseStruct.GetWatchFriendListReq();
		mFriend.appUserId = userid;
		mFriend.wacthUserId = watchid;
		// version is sent as given; what the server does with it is not decided here.
		mFriend.version = version;
		SocketConnectManger.manager.send(mFriend);
		return true;
	}
	
	//手表获取群成员包
	public static boolean sendWatchGetGroupMembersReqPackage(
			int appuserId,int watchId,int groupid,int groupversion){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.GetWatchGroupMembersReq mGroup = new WatchChatNetBaseStruct.GetWatchGroupMembersReq();
		mGroup.appuserid = appuserId;
		// watchId is stored in the request's friendUserId field.
		mGroup.friendUserId = watchId;
		mGroup.groupid = groupid;
		mGroup.groupVersion = groupversion;
		SocketConnectManger.manager.send(mGroup);
		return true;
	}
	
	//获取手机好友列表请求包
	public static boolean sendGetAppFriendListReqPackage(int appuserid,int version){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.GetPhoneFriendListReq mFriends = new WatchChatNetBaseStruct.GetPhoneFriendListReq();
		mFriends.appUserId = appuserid;
		// version is forwarded unchanged, like the group member requests below.
		mFriends.version = version;
		SocketConnectManger.manager.send(mFriends);
		return true;
	}
	
	//手机获取群成员包
	public static boolean sendGetPhoneGroupMembersReqPackage(int appuserid,int groupid, int version){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.GetPhoneGroupMembersReq mGroup = new WatchChatNetBaseStruct.GetPhoneGroupMembersReq();
		mGroup.appUserId = appuserid;
		mGroup.groupId = groupid;
		mGroup.version = version;
		SocketConnectManger.manager.send(mGroup);
		return true;
	}
	
	//手机添加好友请求包
	public static boolean sendAddAppPhoneFriendReqPackage(int userid,int friendid,String markname,String verifyMsg, String appPinYin, String friendPinYin){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.AddAppPhoneFriendReq mFriend = new WatchChatNetBaseStruct.AddAppPhoneFriendReq();
		mFriend.appUserId = userid;
		mFriend.friendId = friendid;
		// Both limits are checked before either field is set: markname up to 32 and verifyMsg up
		// to 64 characters.
		if( (!TextUtils.isEmpty(markname) && markname.length() > 32) 
			||(!TextUtils.isEmpty(verifyMsg) && verifyMsg.length() > 64)){
			return false;
		}
		if(!TextUtils.isEmpty(markname)){
			mFriend.markname = markname;
		}
		
		if(!TextUtils.isEmpty(verifyMsg)){
			mFriend.verifyMsg = verifyMsg;
		}
		
		// The pinyin strings are passed through unchecked, as in the watch add-friend request.
		mFriend.appPinYin = appPinYin;
		mFriend.friendPinYin = friendPinYin;
		
		SocketConnectManger.manager.send(mFriend);
		return true;
	}
	
	//手机修改好友备注请求包
	public static boolean sendUpdatePhoneFriendMarknameReqPackage(int appUserId,int friendUserId,String markname){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		
		WatchChatNetBaseStruct.updatePhoneFriendMarknameReq mFriend = new WatchChatNetBaseStruct.updatePhoneFriendMarknameReq();
		mFriend.appUserId = appUserId;
		mFriend.friendId = friendUserId;
		// The same 32-character markname limit as the other markname requests.
		if(!TextUtils.isEmpty(markname) && markname.length() > 32){
			return false;
		}
		if(!TextUtils.isEmpty(markname)){
			mFriend.markName = markname;
		}
		SocketConnectManger.manager.send(mFriend);
		return true;
	}
	
	//手机删除好友请求包
	public static boolean sendDelPhoneFriendReqPackage(int appuserid,int friendid){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.DelPhoneFriendReq mFriend = new WatchChatNetBaseStruct.DelPhoneFriendReq();
		// Carries only the two user ids, so the only checks are the manager and the server-change
		// flag.
		mFriend.appUserId = appuserid;
		mFriend.friendUserId = friendid;
		SocketConnectManger.manager.send(mFriend);
		return true;
	}
	
	//创建群请求包
	public static boolean sendCreateGroupReqPackage(int appuserid,String groupname){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.CreateGroupReq mGroup = new WatchChatNetBaseStruct.CreateGroupReq();
		mGroup.appUserId = appuserid;
		
		// An empty or null groupname still sends the request, with groupName left as constructed.
		if(!TextUtils.isEmpty(groupname) && groupname.length() > 32){
			return false;
		}
		
		if(!TextUtils.isEmpty(groupname)){
			mGroup.groupName = groupname;
		}
		
		SocketConnectManger.manager.send(mGroup);
		return true;
	}
	
	//添加群成员请求包
	public static boolean sendAddFriendToGroupReqPackage(int appuserid,int friendid,int groupid){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.AddFriendToGroupReq mGroup = new WatchChatNetBaseStruct.AddFriendToGroupReq();
		mGroup.appUserId = appuserid;
		mGroup.friendUserId = friendid;
		mGroup.groupId = groupid;
		SocketConnectManger.manager.send(mGroup);
		return true;
	}
	
	//添加好友回执包
	public static boolean sendAddFriendConfirmPackage(int userid,int msgid,int result){
		// Like sign-in, this confirm needs only a manager, not the server-change flag.
		if(SocketConnectManger.manager == null){
			return false;
		}
		WatchChatNetBaseStruct.AddFriendConfirm aConfirm = new WatchChatNetBaseStruct.AddFriendConfirm();
		aConfirm.userid = userid;
		aConfirm.msgid = msgid;
		aConfirm.result = result;
		SocketConnectManger.manager.send(aConfirm);
		return true;
	}
	
	//查找好友请求包
	public static boolean sendSearchFriendReqPackage(int userid,int friendid,String phone){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.SearchFriendReq mSearch = new WatchChatNetBaseStruct.SearchFriendReq();
		mSearch.userid = userid;
		mSearch.friendid = friendid;
		// phone may be up to 32 characters here, while the friend requests above allow 16.
		if(!TextUtils.isEmpty(phone) && phone.length() > 32){
			return false;
		}
		if(!TextUtils.isEmpty(phone)){
			mSearch.phone = phone;
		}
		SocketConnectManger.manager.send(mSearch);
		return true;
	}
	
	//删除群成员请求包
	public static boolean sendDelGroupMemberReqPackage(int appuserid,int friendid,int groupid){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.DelGroupMemberReq mGroup = new WatchChatNetBaseStruct.DelGroupMemberReq();
		// Same three ids as adding a member to a group.
		mGroup.appUserId = appuserid;
		mGroup.friendUserId = friendid;
		mGroup.groupId = groupid;
		SocketConnectManger.manager.send(mGroup);
		return true;
	}
	
	//更新群名称请求包
	public static boolean sendUpdateGroupNameReqPackage(int userid,int groupid,String groupname){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.UpdateGroupNameReq mGroup = new WatchChatNetBaseStruct.UpdateGroupNameReq();
		mGroup.appUserId = userid;
		mGroup.groupid = groupid;
		// The group name limit is 32 characters, as when creating a group.
		if(!TextUtils.isEmpty(groupname) && groupname.length() > 32){
			return false;
		}
		if(!TextUtils.isEmpty(groupname)){
			mGroup.groupName = groupname;
		}
		SocketConnectManger.manager.send(mGroup);
		return true;
	}
	
	//退出群请求包
	public static boolean sendQuitGroupReqPackage(int appuserid,int groupid,int quituserid){
		if(SocketConnectManger.manager == null || !Global.isChangeServerSuccess()){
			return false;
		}
		WatchChatNetBaseStruct.QuitGroupReq mGroup = new WatchChatNetBaseStruct.QuitGroupReq();
		// quituserid is sent separately from appuserid, so one user's request can name a different
		// user who leaves.
		mGroup.appUserId = appuserid;
		mGroup.groupId = groupid;
		mGroup.quitUserId = quituserid;
		SocketConnectManger.manager.send(mGroup);
		return true;
	}
}
