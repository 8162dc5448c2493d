/*
 * Decodes framed packets from the chat socket and passes each decoded package to the rest of the
 * app as a broadcast. parseSocketPackage reads the 16-byte head through parsePackageHead and
 * checks its tag and length. It then slices out the body and picks a body parser by the head's
 * trade code. Each body parser reads fixed-width ints and strings at running offsets through
 * FormatTransfer and fills one package object, and every length or count it reads from the wire is
 * checked with isWithinBuffer, giving null when it runs past the body. Text payloads stay in the
 * message, while other payloads go to files named by nextChatFileName, whose shared static time
 * value keeps names increasing within the process.
 */
package com.elnolin.forwatch.socket;

import android.content.Intent;
import android.os.Bundle;

import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.*;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.ChatGroup;
import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.talk.FriendVerification;
import com.elnolin.forwatch.utils.FormatTransfer;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.PathUtils;

import java.nio.ByteBuffer;

/**
 * 
 * @描述: 接收到的消息分解类.
 */
public class WatchNetParsePackageUtil {
	/**
	 * Expects buf to hold one whole packet starting at index 0, and changes the caller's buffer as
	 * it works. After a rejected head the buffer is left at position 0 and limit 16; after that it
	 * is left at position 16 with its limit at the packet end.
	 */
	public static BasePackage parseSocketPackage(ByteBuffer buf){
		
		// 包头解析（包头长度16字节）
		buf.position(0);
		// The head is the first 16 bytes: a 4-byte tag, the 4-byte length, the 4-byte trade code
		// and a 4-byte version. The slice starts at index 0, so parsePackageHead can read them at
		// offsets 0, 4, 8 and 12.
		buf.limit(16);
		ByteBuffer temp = buf.slice();
		PackageHead header = parsePackageHead(temp);
		// packageLen counts everything after the tag and length fields, so the packet ends at
		// packageLen + 8. Example: packageLen 20 means 8 bytes of trade code and version plus a
		// 12-byte body, ending at byte 28. A value under 8 cannot hold those two fields, and one
		// above capacity - 8 would end past the buffer, so both give null before any body is read.
		if (header == null || header.packageLen < 8 || header.packageLen > buf.capacity() - 8) {
			return null;
		}
		
		// 包体解析
		buf.rewind();
		buf.position(16);
		buf.limit(header.packageLen+8);
		temp = buf.slice();
        BasePackage pack = null;
		// Any trade code not listed is treated as a bad packet and gives null with nothing
		// broadcast. Only parseSignPackage also gets packageLen, which it needs to size its error
		// text.
		switch(header.tradeCode){
		case 2002:
			pack = parseSignPackage(temp, header.tradeCode,header.packageLen);
			break;
		case 2004:
			pack = parseSendMsgPackage(temp, header.tradeCode);
			break;
		case 2008:
			pack = parseSignOutPackage(temp, header.tradeCode);
			break;
		case 2014:
			pack = parseGetFriendsPackage(temp, header.tradeCode);
			break;
		case 2010:
			pack = parseGetWatchFriendsPackage(temp, header.tradeCode);
			break;
		case 2037:
			pack = parseGetWatchGroupMembers(temp, header.tradeCode);
			break;
		case 2039:
			pack = parseGetGroupMembers(temp, header.tradeCode);
			break;
		case 2041:
			pack = parseAddFriendPackage(temp, header.tradeCode);
			break;
		case 2047:
			pack = parseAlterMarkPackage(temp, header.tradeCode);
			break;
		case 2035:
			pack = parseWatchAlterMarkPackage(temp, header.tradeCode);
			break;
		case 2044:
			pack = parseDelFriendPackage(temp, header.tradeCode);
			break;
		case 2005:
			pack = parseRecvSpeakPackage(temp, header.tradeCode);
			break;
		case 2020:
			pack = parseDelWatchFriendRecvPackage(temp, header.tradeCode);
			break;
		case 2022:
			pack = parseCreateGroupPackage(temp, header.tradeCode);
			break;
		case 2024:
			pack = parseAddMemberInGroupPackage(temp, header.tradeCode);
			break;
		case 2026:
			pack = parseDelMemberFromGroup(temp, header.tradeCode);
			break;
		case 2028:
			pack = parseAlterGroupNamePackage(temp, header.tradeCode);
			break;
		case 2030:
			pack = parseQuitGroupPackage(temp, header.tradeCode);
			break;
		case 2045:
			pack = parseGroupNotifyPackage(temp, header.tradeCode);
			break;
		case 2053:
			pack = parseDoubleSignInNotifyRecv(temp, header.tradeCode);
			break;
		case 2016:	//手表加好友返回
			pack = parseWatchAddFriendRecv(temp, header.tradeCode);
			break;
		case 2032:	//手表加电话好友返回
			pack = parseWatchAddPhoneFriendRecv(temp, header.tradeCode);
			break;
		case 2051:	//加好友确认信息返回
			pack = parseAddFriendConfirmRecv(temp, header.tradeCode);
			break;
		case 2050:	//搜索好友信息返回
			pack = parseSearchFriendRecv(temp, header.tradeCode);
			break;
		case 2048:	//手机加好友返回
			pack = parseAppFriendConfirmReq(temp, header.tradeCode);
			break;
		case 2017:	//手表加好友返回
			pack = parseWatchFriendConfirmReq(temp, header.tradeCode);
			break;
		case 2033:	//加好友成功返回
			pack = parseWatchAddFriendSuccessRecv(temp, header.tradeCode);
			break;
		case 2052:	//通知重新获取好友列表
			pack = parseGetFriendListNotify(temp, header.tradeCode);
			break;
		case 2054:	//更换服务器返回
			pack = parseChangeSeverRecv(temp, header.tradeCode);
			break;
		default:
			// 如果是错误数据包，返回空
			return null;
		}
		
		// A body parser gives null when a length or count in the body runs past the slice, and
		// such packets are dropped without a broadcast. Otherwise the package is put into a Bundle
		// under the key message, and that Bundle into the intent under the same key, so the
		// package types must be Serializable for putSerializable to accept them.
		if (pack != null) {
			Intent intent = new Intent();
			intent.setAction("MSG_RECEVICE");
			Bundle b=new Bundle();
			b.putSerializable("message", pack); 
	        intent.putExtra("message",b); 
	    	FWApplication.getContext().sendBroadcast(intent);
		}
		// Callers learn of a decoded package only from the broadcast, because this method returns
		// null on every path.
		return null;
	}
	
	/**
	 * 
	 * @描述: 解析包头.
	 *
	 * @param buf
	 * @return PackageHead
	 */
	public static PackageHead parsePackageHead(ByteBuffer buf){
		// All four fields are read before the tag is checked. A tag other than ZPTT gives null,
		// and parseSocketPackage treats that as a rejected packet.
		PackageHead header = new PackageHead();
		int pos = 0;
		header.tag = FormatTransfer.getStringFromByteBuffer(buf, pos, 4);
		pos += 4;
		header.packageLen = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		header.tradeCode = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		header.version = FormatTransfer.getStringFromByteBuffer(buf, pos, 4);
		if(!header.tag.equals("ZPTT"))
		{
			header = null;
		}
		return header;
	}
	
	/**
	 * True when len bytes starting at pos lie inside the limit. Since pos >= 0 is checked first,
	 * limit - pos cannot overflow, so a huge len cannot wrap around and pass. Example: with limit
	 * 40 and pos 30, len 10 passes, while len 11 and len -1 fail. The parsers also pass item
	 * counts here, which only caps a count by the number of bytes left.
	 */
	private static boolean isWithinBuffer(ByteBuffer buf, int pos, int len) {
		return pos >= 0 && len >= 0 && len <= buf.limit() - pos;
	}
	
	/**
	 * Last file-name time handed out by nextChatFileName. It is shared by all parse calls and only
	 * touched under that method's class lock. It starts at 0, so the first name is simply the
	 * current time.
	 */
	private static long lastChatFileTime;
	
	/**
	 * Returns the current millisecond time as text, or one more than the last name when the clock
	 * has not moved past it. Example: two calls in millisecond 1000 give 1000 then 1001, and a
	 * third call at 1001 gives 1002. Because the method is synchronized, names stay distinct even
	 * when parse calls run on more than one thread.
	 */
	private static synchronized String nextChatFileName() {
		long now = System.currentTimeMillis();
		lastChatFileTime = now > lastChatFileTime ? now : lastChatFileTime + 1;
		return Long.toString(lastChatFileTime);
	}
	
	/**
	 * The body is a 4-byte result, followed only on result 0 by a 14-character server time at
	 * offset 4. For any other result severTime is left unset.
	 */
	private static BasePackage parseChangeSeverRecv(ByteBuffer buf,
			int tradeCode) {
		ChangeSeverRet pack = new ChangeSeverRet();
		pack.mTradeCode = tradeCode;
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		if (pack.result == 0) {
			pos += 4;
			pack.severTime = FormatTransfer.getStringFromByteBuffer(buf, pos, 14);
		}
		return pack;
	}

	/**
	 * 
	 * @描述: 解析手表添加电话好友返回包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseWatchAddPhoneFriendRecv(ByteBuffer buf, int tradeCode){
		WatchAddPhoneFriendRecv pack = new WatchAddPhoneFriendRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		// The watch id at offset 4 is read only on result 0.
		if (pack.result == 0) {
			pos += 4;
			pack.watchId = FormatTransfer.getIntFromByteBuffer(buf, pos);
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 手机添加好友返回确认信息.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseAddFriendConfirmRecv(ByteBuffer buf, int tradeCode){
		AddFriendConfirmRecv pack = new AddFriendConfirmRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		// The message id at offset 4 is read for result 0 and also for NET_ERROR_CODE_MSG_HANDLED.
		// Any other result leaves msgId unset.
		if (pack.result == 0 || pack.result == WatchNetDefine.NET_ERROR_CODE_MSG_HANDLED) {
			pos += 4;
			pack.msgId = FormatTransfer.getIntFromByteBuffer(buf, pos);
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 解析重新拉取手机好友列表包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseGetFriendListNotify(ByteBuffer buf, int tradeCode){
		GetFriendListNotify pack = new GetFriendListNotify();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		// The whole body is a single 4-byte user id, with no result field.
		pack.nUserId = FormatTransfer.getIntFromByteBuffer(buf, pos);
		return pack;
	}
	
	/**
	 * 
	 * @描述: 返回搜索好友包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseSearchFriendRecv(ByteBuffer buf, int tradeCode){
		SearchFriendRecv pack = new SearchFriendRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		// On result 0 the body holds the user id, a 32-byte nickname trimmed of padding, a 4-byte
		// URL length, the URL, and then a 4-byte friend type. Example: a URL length of 20 puts the
		// URL at 44 and friend_type at 64.
		if (pack.result == 0) {
			pos += 4;
			pack.userid = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			pack.nicname = FormatTransfer.getStringFromByteBuffer(buf, pos, 32).trim();
			pos += 32;
			int url_len = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			// A URL length that is negative or longer than the rest of the body gives null for the
			// whole package, never a partly filled one.
			if (!isWithinBuffer(buf, pos, url_len)) {
				return null;
			}
			pack.url = FormatTransfer.getStringFromByteBuffer(buf, pos, url_len);
			pos += url_len;
			pack.friend_type = FormatTransfer.getIntFromByteBuffer(buf, pos);
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 手表接收添加好友请求包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseWatchFriendConfirmReq(ByteBuffer buf, int tradeCode){
		WatchAddFriendConfirmReq pack = new WatchAddFriendConfirmReq();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		// Each entry holds the message id, a device field, the user id and the friend id (4 bytes
		// each), a 64-byte verification text, a 32-byte nickname, a 4-byte URL length and the URL.
		// That is 116 bytes plus the URL. Example: two entries with 10-byte URLs take 4 + 2 * 126
		// = 256 bytes.
		int msgCount = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		// The count is checked as if it were a byte length, so this only caps the loop by the
		// bytes left. Each entry's URL length is checked again inside the loop.
		if (!isWithinBuffer(buf, pos, msgCount)) {
			return null;
		}
		for (int count=0;count<msgCount;count++) {
			FriendVerification ver = new FriendVerification();
			int msgid = FormatTransfer.getIntFromByteBuffer(buf, pos);
			ver.setMsgId(msgid);
			pos += 4;
			int ntermtype = FormatTransfer.getIntFromByteBuffer(buf, pos);
			// Every entry parsed for this trade code is recorded with device type 1, whatever the
			// device field holds.
			ver.setDevice_type(1);
			pos += 4;
			int user_id = FormatTransfer.getIntFromByteBuffer(buf, pos);
			ver.setUserId(user_id);
			pos += 4;
			int friend_id = FormatTransfer.getIntFromByteBuffer(buf, pos);
			ver.setFriendId(friend_id);
			pos += 4;
			String verMsg = FormatTransfer.getStringFromByteBuffer(buf, pos, 64).trim();
			ver.setVerificationMsg(verMsg);
			pos += 64;
			String nicName = FormatTransfer.getStringFromByteBuffer(buf, pos, 32).trim();
			ver.setNicname(nicName);
			pos += 32;
			int urlLen = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			if (!isWithinBuffer(buf, pos, urlLen)) {
				return null;
			}
			String url = FormatTransfer.getStringFromByteBuffer(buf, pos, urlLen);
			ver.setIconUrl(url);
			pos += urlLen;
			// Entries are appended in wire order. A bad URL length in any later entry throws away
			// the entries already read, along with the whole package.
			pack.vers.add(ver);
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 手机接收添加好友请求包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseAppFriendConfirmReq(ByteBuffer buf, int tradeCode){
		AppAddFriendConfirmReq pack = new AppAddFriendConfirmReq();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		// Same entry layout and bounds checks as parseWatchFriendConfirmReq.
		int msgCount = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		if (!isWithinBuffer(buf, pos, msgCount)) {
			return null;
		}
		for (int count=0;count<msgCount;count++) {
			FriendVerification ver = new FriendVerification();
			int msgid = FormatTransfer.getIntFromByteBuffer(buf, pos);
			ver.setMsgId(msgid);
			pos += 4;
			int ntermtype = FormatTransfer.getIntFromByteBuffer(buf, pos);
			// Every entry here is recorded with device type 0, which is the only difference from
			// parseWatchFriendConfirmReq in how entries are filled.
			ver.setDevice_type(0);
			pos += 4;
			int user_id = FormatTransfer.getIntFromByteBuffer(buf, pos);
			ver.setUserId(user_id);
			pos += 4;
			int friend_id = FormatTransfer.getIntFromByteBuffer(buf, pos);
			ver.setFriendId(friend_id);
			pos += 4;
			String verMsg = FormatTransfer.getStringFromByteBuffer(buf, pos, 64).trim();
			ver.setVerificationMsg(verMsg);
			pos += 64;
			String nicName = FormatTransfer.getStringFromByteBuffer(buf, pos, 32).trim();
			ver.setNicname(nicName);
			pos += 32;
			int urlLen = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			if (!isWithinBuffer(buf, pos, urlLen)) {
				return null;
			}
			String url = FormatTransfer.getStringFromByteBuffer(buf, pos, urlLen);
			ver.setIconUrl(url);
			pos += urlLen;
			pack.vers.add(ver);
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 解析收到的说话包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseRecvSpeakPackage(ByteBuffer buf, int tradeCode){
		SpeakComeFromMsg pack = new SpeakComeFromMsg();
		pack.mTradeCode = tradeCode;
		// Layout: user id, friend id, group id, message type and payload length (4 bytes each, at
		// offsets 0 to 16), then the payload at offset 20, then a 14-character send time.
		pack.msg.setMsgComeFrom(ChatMsg.MSG_RECV_TYPE_RECV);
		
		int pos = 0;
		int userid = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		int friendid = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		int groupId = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		pack.msg.setUserId(userid);
		int chattype;
		/** 如果是单聊，groupid设置为-1*/
		if (groupId == 0) {
			// chattype 1 marks a one-to-one message and 0 a group message. For a file payload,
			// createChatFile below gets the group id for group messages and the sender's user id
			// otherwise.
			pack.msg.setGrounpId(-1);
			chattype = 1;
		}else {
			pack.msg.setGrounpId(groupId);
			chattype = 0;
		}
		int msgtype = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		pack.msg.setMsgType(msgtype);
		int msgLen = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		// A payload length that is negative or runs past the body gives null before anything is
		// read from the payload, so no file is written for it.
		if (!isWithinBuffer(buf, pos, msgLen)) {
			return null;
		}
		String data = null;
		// Non-text payloads are saved to a file named by nextChatFileName (a millisecond time). The
		// stored data is then the value createChatFile returns, not the raw bytes.
		if (msgtype != ChatMsg.MSG_TYPE_TEXT) {
			byte[] picbuf = FormatTransfer.getBytesFromByteBuffer(buf, pos, msgLen);
			String filename = nextChatFileName();
			data = PathUtils.createChatFile(picbuf, filename, chattype == 0 ? groupId : userid,chattype,msgtype);
		}else {
			data = FormatTransfer.getStringFromByteBuffer(buf, pos, msgLen);
		}
		pack.msg.setData(data);
		pos += msgLen;
		// The send time follows the payload directly, at offset 20 + msgLen, so a 5-byte payload
		// puts it at 25. It is trimmed of padding.
		String Sendtime = FormatTransfer.getStringFromByteBuffer(buf, pos, 14).trim();
		pack.msg.setTime(Sendtime);
		return pack;
	}
	
	/**
	 * 
	 * @描述: 解析登陆返回包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseSignPackage(ByteBuffer buf, int tradeCode, int packagelen){
		SignInRecv pack = new SignInRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		// Layout: a 4-byte IP length, the IP text, a 4-byte port and a 4-byte result. Then either
		// error text fills the rest of the body, or on result 0 a message count is followed by
		// that many messages. Example: an IP length of 13 puts the port at 17 and the result at
		// 21, so the rest starts at 25.
		int ipLength = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		if (!isWithinBuffer(buf, pos, ipLength)) {
			return null;
		}
		pack.ip = FormatTransfer.getStringFromByteBuffer(buf, pos, ipLength);
		pos += ipLength;
		pack.port = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		// total is the body length (the header length minus the 8 head bytes it counts) minus the
		// bytes consumed so far in the body. It is used only as the error-text length when result
		// is non-zero.
		int total = packagelen - 8;
		total -= pos;
		// Any non-zero result takes the error-text branch. Example: packageLen 60 gives a 52-byte
		// body, and with the rest starting at 25 the error text is 27 bytes long.
		if (pack.result != 0) {
			pack.errMsg = FormatTransfer.getStringFromByteBuffer(buf, pos, total).trim();
		}else {
			// msgCount is stored before the count is checked, and a failed check gives null for
			// the whole package.
			int msgCount = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pack.msgCount = msgCount;
			pos += 4;
			if (!isWithinBuffer(buf, pos, msgCount)) {
				return null;
			}
			for (int i=0;i<msgCount;i++){
				ChatMsg msg = new ChatMsg();
				msg.setMsgComeFrom(ChatMsg.MSG_RECV_TYPE_RECV);
				int userid = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				msg.setUserId(userid);
				int groupid = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				// A zero group id means a one-to-one message and is stored as -1, the same rule
				// parseRecvSpeakPackage uses. After this mapping, the groupid > 0 test below picks
				// the group id as the file key only for real group ids.
				if (groupid == 0) {
					groupid = -1;
				}
				msg.setGrounpId(groupid);
				int msgType = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				msg.setMsgType(msgType);
				int msgLen = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				if (!isWithinBuffer(buf, pos, msgLen)) {
					return null;
				}
				String msgData = null;
				int id = userid;
				int chattype = 1;
				if (groupid > 0) {
					id = groupid;
					chattype = 0;
				}
				// A non-text payload is written to a file named after the current millisecond
				// time, moved forward when needed so each name is unique, and the message data
				// becomes whatever createChatFile returns. Text
				// payloads are decoded straight from the buffer.
				if (msgType != ChatMsg.MSG_TYPE_TEXT) {
					byte[] picbuf = FormatTransfer.getBytesFromByteBuffer(buf, pos, msgLen);
					String filename = nextChatFileName();
					msgData = PathUtils.createChatFile(picbuf, filename, id,chattype,msgType);
				}else {
					msgData = FormatTransfer.getStringFromByteBuffer(buf, pos, msgLen);
				}
				pos += msgLen;
				msg.setData(msgData);
				// This 14-character date is stored as read, without trimming. It closes the
				// message record, so the next message begins right after it.
				String msgDate = FormatTransfer.getStringFromByteBuffer(buf, pos, 14);
				pos += 14;
				msg.setTime(msgDate);
				
				pack.msgs.add(msg);
			}
		}

		return pack;
	}
	/**
	 * 
	 * @描述: 解析发送消息返回包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseSendMsgPackage(ByteBuffer buf, int tradeCode){
		SendMsgRecv pack = new SendMsgRecv();
		pack.mTradeCode = tradeCode;

		// The result and the message id sit at fixed offsets 0 and 4. The id is read whatever the
		// result is, and the result is logged.
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, 0);
		pack.msgId = FormatTransfer.getIntFromByteBuffer(buf, 4);
		Log.i("发送消息返回", "result="+pack.result);
		if (pack.result != 0) {
			
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析登出返回包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseSignOutPackage(ByteBuffer buf, int tradeCode){
		SignOutRecv pack = new SignOutRecv();
		pack.mTradeCode = tradeCode;

		// Only the 4-byte result at offset 0 is read.
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, 0);
		if (pack.result != 0) {
			
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 解析手表获取好友数据包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseGetWatchFriendsPackage(ByteBuffer buf, int tradeCode){
		GetWatchFriendsRecv pack = new GetWatchFriendsRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		// Result 4012 stops parsing after the result. Any other result also carries a watch id at
		// offset 4, and only result 1 carries the version and the friend and group lists after it.
		if (pack.result != 4012) {
			pack.watchId = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			if (pack.result == 1) {
				
				pack.newVersion = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				
				// Each friend entry holds the user id and device type (4 bytes each), a 16-byte
				// phone number, a 32-byte nickname, a 32-byte mark name, a 4-byte icon URL length
				// and the URL. That is 92 bytes plus the URL.
				int friendCount = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				if (!isWithinBuffer(buf, pos, friendCount)) {
					return null;
				}
				
				for (int i=0;i<friendCount;i++){
					ChatFriend friend = new ChatFriend();
					int userid = FormatTransfer.getIntFromByteBuffer(buf, pos);
					pos += 4;
					friend.setUserId(userid);
					// A zero user id marks the friend as a phone friend.
					if (userid == 0) {
						friend.setPhoneFriend(true);
					}
					int type = FormatTransfer.getIntFromByteBuffer(buf, pos);
					friend.setDeviceType(type);
					pos += 4;
					String phone = FormatTransfer.getStringFromByteBuffer(buf, pos, 16).trim();
					pos += 16;
					friend.setPhoneNumber(phone);
					String nickname = FormatTransfer.getStringFromByteBuffer(buf, pos, 32).trim();
					pos += 32;
					nickname = nickname.trim();
					friend.setNicName(nickname);
					String mark = FormatTransfer.getStringFromByteBuffer(buf, pos, 32).trim();
					pos += 32;
					mark = mark.trim();
					// A mark that is empty after trimming is stored as null, not as an empty
					// string.
					if (mark.length() == 0) {
						mark = null;
					}
					friend.setMarkName(mark);
					int headUrlLen = FormatTransfer.getIntFromByteBuffer(buf, pos);
					pos += 4;
					if (!isWithinBuffer(buf, pos, headUrlLen)) {
						return null;
					}
					String headUrl = FormatTransfer.getStringFromByteBuffer(buf, pos, headUrlLen);
					pos += headUrlLen;
					friend.setIconUrl(headUrl);
					
					pack.chatFriends.add(friend);
				}
				
				// The group list starts right after the last friend's URL. Each group entry is a
				// 4-byte id and a 32-byte name, 36 bytes in all, and the trimmed name is stored as
				// the ChatGroup's mark name.
				int groupCount = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				if (!isWithinBuffer(buf, pos, groupCount)) {
					return null;
				}
				
				for (int i=0;i<groupCount;i++){
					ChatGroup friend = new ChatGroup();
					int groupid = FormatTransfer.getIntFromByteBuffer(buf, pos);
					pos += 4;
					friend.setGrounpId(groupid);
					String groupname = FormatTransfer.getStringFromByteBuffer(buf, pos, 32);
					pos += 32;
					groupname = groupname.trim();
					friend.setMarkName(groupname);
					
					pack.chatGroups.add(friend);
				}
			}
		}

		return pack;
	}
	/**
	 * 
	 * @描述: 解析获取好友数据包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseGetFriendsPackage(ByteBuffer buf, int tradeCode){
		GetFriendsRecv pack = new GetFriendsRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;

		// Same friend and group layout as parseGetWatchFriendsPackage, but with no watch id. Only
		// result 1 carries data, which starts with the version at offset 4. A zero user id is not
		// flagged as a phone friend here.
		if (pack.result == 1) {
			
			pack.newVersion = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			
			int friendCount = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			if (!isWithinBuffer(buf, pos, friendCount)) {
				return null;
			}
			
			for (int i=0;i<friendCount;i++){
				ChatFriend friend = new ChatFriend();
				int userid = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				friend.setUserId(userid);
				int type = FormatTransfer.getIntFromByteBuffer(buf, pos);
				friend.setDeviceType(type);
				pos += 4;
				String phone = FormatTransfer.getStringFromByteBuffer(buf, pos, 16).trim();
				pos += 16;
				friend.setPhoneNumber(phone);
				String nickname = FormatTransfer.getStringFromByteBuffer(buf, pos, 32);
				pos += 32;
				nickname = nickname.trim();
				friend.setNicName(nickname);
				String mark = FormatTransfer.getStringFromByteBuffer(buf, pos, 32);
				pos += 32;
				mark = mark.trim();
				if (mark.length() == 0) {
					mark = null;
				}
				friend.setMarkName(mark);
				int headUrlLen = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				if (!isWithinBuffer(buf, pos, headUrlLen)) {
					return null;
				}
				String headUrl = FormatTransfer.getStringFromByteBuffer(buf, pos, headUrlLen);
				pos += headUrlLen;
				friend.setIconUrl(headUrl);
				
				pack.chatFriends.add(friend);
			}
			
			int groupCount = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			if (!isWithinBuffer(buf, pos, groupCount)) {
				return null;
			}
			
			for (int i=0;i<groupCount;i++){
				ChatGroup friend = new ChatGroup();
				int groupid = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				friend.setGrounpId(groupid);
				String groupname = FormatTransfer.getStringFromByteBuffer(buf, pos, 32);
				pos += 32;
				groupname = groupname.trim();
				friend.setMarkName(groupname);
				
				pack.chatGroups.add(friend);
			}
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 解析获取手表组成员数据包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseGetWatchGroupMembers(ByteBuffer buf, int tradeCode){
		GetWatchGroupMembersRecv pack = new GetWatchGroupMembersRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		// Only result 1 carries data: watch id, group id, master id and version at offsets 4, 8,
		// 12 and 16, then a member count at 20. Each member entry is a 4-byte user id, a 32-byte
		// nickname, a 4-byte icon URL length and the URL.
		if (pack.result == 1) {
			
			pack.watchId = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			pack.groupid = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			pack.masterid = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			pack.newVersion = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			
			int friendCount = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			if (!isWithinBuffer(buf, pos, friendCount)) {
				return null;
			}
			
			for (int i=0;i<friendCount;i++){
				ChatFriend friend = new ChatFriend();
				int userid = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				friend.setUserId(userid);
				String nickname = FormatTransfer.getStringFromByteBuffer(buf, pos, 32).trim();
				pos += 32;
				friend.setNicName(nickname);
				int headUrlLen = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				if (!isWithinBuffer(buf, pos, headUrlLen)) {
					return null;
				}
				String headUrl = FormatTransfer.getStringFromByteBuffer(buf, pos, headUrlLen);
				pos += headUrlLen;
				friend.setIconUrl(headUrl);
				
				pack.chatFriends.add(friend);
			}
			
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析获取组成员数据包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseGetGroupMembers(ByteBuffer buf, int tradeCode){
		GetGroupMembersRecv pack = new GetGroupMembersRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;

		// Same as parseGetWatchGroupMembers without the watch id. Group id, master id and version
		// sit at offsets 4, 8 and 12, and the member count at 16.
		if (pack.result == 1) {
			
			pack.groupid = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			pack.masterid = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			pack.newVersion = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			
			int friendCount = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			if (!isWithinBuffer(buf, pos, friendCount)) {
				return null;
			}
			
			for (int i=0;i<friendCount;i++){
				ChatFriend friend = new ChatFriend();
				int userid = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				friend.setUserId(userid);
				String nickname = FormatTransfer.getStringFromByteBuffer(buf, pos, 32).trim();
				pos += 32;
				friend.setNicName(nickname);
				int headUrlLen = FormatTransfer.getIntFromByteBuffer(buf, pos);
				pos += 4;
				if (!isWithinBuffer(buf, pos, headUrlLen)) {
					return null;
				}
				String headUrl = FormatTransfer.getStringFromByteBuffer(buf, pos, headUrlLen);
				pos += headUrlLen;
				friend.setIconUrl(headUrl);
				
				pack.chatFriends.add(friend);
			}
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析加好友数据包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseAddFriendPackage(ByteBuffer buf, int tradeCode){
		AddFriendRecv pack = new AddFriendRecv();
		pack.mTradeCode = tradeCode;

		// Only the 4-byte result at offset 0 is read, and the package carries nothing else from
		// the body.
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, 0);
		if (pack.result != 0) {
			
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析修改备注包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseAlterMarkPackage(ByteBuffer buf, int tradeCode){
		AlterMarkRecv pack = new AlterMarkRecv();
		pack.mTradeCode = tradeCode;

		pack.result = FormatTransfer.getIntFromByteBuffer(buf, 0);
		if (pack.result != 0) {
			
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析修改备注包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseWatchAlterMarkPackage(ByteBuffer buf, int tradeCode){
		AlterWatchMarkRecv pack = new AlterWatchMarkRecv();
		pack.mTradeCode = tradeCode;

		// Only the 4-byte result at offset 0 is read.
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, 0);
		if (pack.result != 0) {
			
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析删除好友数据包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseDelFriendPackage(ByteBuffer buf, int tradeCode){
		DelFriendRecv pack = new DelFriendRecv();
		pack.mTradeCode = tradeCode;

		pack.result = FormatTransfer.getIntFromByteBuffer(buf, 0);
		if (pack.result != 0) {
			
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析手机接收手表删除好友请求.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseDelWatchFriendRecvPackage(ByteBuffer buf, int tradeCode){
		DelWatchFriendRecv pack = new DelWatchFriendRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		// The watch id at offset 4 is read only on result 0.
		if (pack.result == 0) {
			pos += 4;
			pack.watchId = FormatTransfer.getIntFromByteBuffer(buf, pos);
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 解析创建组包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseCreateGroupPackage(ByteBuffer buf, int tradeCode){
		CreateGroupRecv pack = new CreateGroupRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		// On result 0 the new group id and its version follow at offsets 4 and 8. Any other result
		// leaves both unset.
		if (pack.result == 0) {
			pack.groupid = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
			pack.version = FormatTransfer.getIntFromByteBuffer(buf, pos);
			pos += 4;
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析加成员包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseAddMemberInGroupPackage(ByteBuffer buf, int tradeCode){
		AddMemberInGroupRecv pack = new AddMemberInGroupRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		// The friend id at offset 4 is read whatever the result is.
		pack.friend_id = FormatTransfer.getIntFromByteBuffer(buf, pos);
		if (pack.result != 0) {
			
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 解析组邀请多人.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseGroupNotifyPackage(ByteBuffer buf, int tradeCode){
		GroupNotifyRecv pack = new GroupNotifyRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		// Fixed 108-byte layout with no result field: user id, a 32-byte group name, the group id,
		// a 64-byte message and a 4-byte type. The type sits at offset 104.
		pack.userid = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		pack.groupname = FormatTransfer.getStringFromByteBuffer(buf, pos, 32).trim();
		pos += 32;
		pack.groupid = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		pack.msg = FormatTransfer.getStringFromByteBuffer(buf, pos, 64).trim();
		pos += 64;
		pack.type = FormatTransfer.getIntFromByteBuffer(buf, pos);
		return pack;
	}
	
	/**
	 * 
	 * @描述: 解析删除成员包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseDelMemberFromGroup(ByteBuffer buf, int tradeCode){
		DelMemberFromGroupRecv pack = new DelMemberFromGroupRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		if (pack.result != 0) {
			
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析修改组名包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseAlterGroupNamePackage(ByteBuffer buf, int tradeCode){
		AlterGroupNameRecv pack = new AlterGroupNameRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		if (pack.result != 0) {
			
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析退出组包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	public static BasePackage parseQuitGroupPackage(ByteBuffer buf, int tradeCode){
		QuitGroupRecv pack = new QuitGroupRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		if (pack.result != 0) {
			
		}
		return pack;
	}
	
	/**
	 * 
	 * @描述: 解析重复登录返回包.
	 *
	 * @param bodyBuffer
	 * @param tradeCode
	 * @return BasePackage
	 */
	private static BasePackage parseDoubleSignInNotifyRecv(ByteBuffer bodyBuffer,
			int tradeCode) {
		// The body is not read at all, so only the trade code reaches the broadcast.
		BasePackage pack = new BasePackage();
		pack.mTradeCode = tradeCode;

		return pack;
	}
	/**
	 * 
	 * @描述: 解析手表添加手表好友返回包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	private static BasePackage parseWatchAddFriendRecv(ByteBuffer buf,
			int tradeCode) {
		AddFriendForWatchRecv pack = new AddFriendForWatchRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		// Only the 4-byte result at offset 0 is read.
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;

		if (pack.result != 0) {
			
		}
		return pack;
	}
	/**
	 * 
	 * @描述: 解析手机加好友成功返回包.
	 *
	 * @param buf
	 * @param tradeCode
	 * @return BasePackage
	 */
	private static BasePackage parseWatchAddFriendSuccessRecv(
			ByteBuffer buf, int tradeCode) {
		AddFriendSuccessRecv pack = new AddFriendSuccessRecv();
		pack.mTradeCode = tradeCode;
		
		int pos = 0;
		// Here the result comes last: user id at 0, friend id at 4, a 64-byte message at 8, and
		// the result at 72.
		pack.userId = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		pack.friendId = FormatTransfer.getIntFromByteBuffer(buf, pos);
		pos += 4;
		pack.msg = FormatTransfer.getStringFromByteBuffer(buf, pos, 64).trim();
		pos += 64;
		pack.result = FormatTransfer.getIntFromByteBuffer(buf, pos);
		
		return pack;
	}
	
	
	/**
	 * 
	 * @VIEW: 包头.
	 *
	 */
	public static class PackageHead {
		/**
		 * parsePackageHead returns the head only when this equals ZPTT.
		 */
		public String tag;
		/**
		 * Counts the trade code, version and body bytes, so the packet ends at packageLen + 8.
		 */
		public int packageLen;
		/**
		 * Selects the body parser in parseSocketPackage and is copied into each package's
		 * mTradeCode.
		 */
		public int tradeCode;
		public String version;
	}
}
