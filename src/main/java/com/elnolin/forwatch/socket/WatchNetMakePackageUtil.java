/*
 * Serializes chat, friend and group requests into byte packages for the watch socket connection.
 * makeSocketPackage picks a private builder by the request's trade code, and each builder follows
 * the same steps. It works out the total size and allocates a ByteBuffer of that size, asks
 * getPackageHead for a 16-byte head carrying that size minus 8, then writes its fields in a fixed
 * order. The sign-in, heartbeat, sign-out, change-server and send-message builders read the
 * current user id, and sign-in and change-server also read the token, from the UserManager
 * singleton. Null comes back when the code is unknown or message media cannot be loaded.
 */
package com.elnolin.forwatch.socket;

import android.annotation.SuppressLint;

import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddAppPhoneFriendReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddFriendConfirm;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddFriendToGroupReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.ApplicantMessage;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.ControlWatchAddAppFriendReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.CreateGroupReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.DelGroupMemberReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.DelPhoneFriendReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.DelWatchFriendReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GetPhoneFriendListReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GetPhoneGroupMembersReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GetWatchFriendListReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GetWatchGroupMembersReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.QuitGroupReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.SearchFriendReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.SendMsgReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.UpdateGroupNameReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.UpdateWatchFriendMarkNameReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.updatePhoneFriendMarknameReq;
import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.FormatTransfer;
import com.elnolin.forwatch.utils.ZmFileUtil;
import com.elnolin.forwatch.utils.ZmImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;

/**
 * Stateless: every member is static and each call allocates its own buffer, so builders share
 * nothing except the UserManager values some of them read.
 */
public class WatchNetMakePackageUtil {

	// Builds the wire package for the request's trade code; null for unknown codes.
	public static byte[] makeSocketPackage(BasePackage data) {
		byte[] pkg = null;

		// Each case casts data to the request class paired with that code, so a mismatched object
		// raises ClassCastException. Builders that take the request read mTradeCode for the head,
		// which here always equals the case value.
		switch (data.mTradeCode) {
		case 2000:
			pkg = makeHeartPackage();
			break;
		case 2001:
			pkg = makeSignInPackage();
			break;
		case 2007:
			pkg = makeSignOutPackage();
			break;
		case 2003:
			pkg = makeSendMsgPackage((SendMsgReq) data);
			break;
		case 2018:
			pkg = makeAddFriendConfirmPackage((AddFriendConfirm) data);
			break;
		case 2042:
			pkg = makeChangeServerPackage();
			break;
		case 2031:
			pkg = makeControlWacthAddPhoneFriendPackage((ControlWatchAddPhoneFriendReq) data);
			break;
		case 2015:
			pkg = makeControlWacthAddAppFriendPackage((ControlWatchAddAppFriendReq) data);
			break;
		case 2034:
			pkg = makeUpdateWacthFriendMarkNamePackage((UpdateWatchFriendMarkNameReq) data);
			break;
		case 2019:
			pkg = makeDelWacthFriendReqPackage((DelWatchFriendReq) data);
			break;
		case 2009:
			pkg = makeGetWacthFriendListReqPackage((GetWatchFriendListReq) data);
			break;
		case 2036:
			pkg = makeWatchGetGroupMembersReqPackage((GetWatchGroupMembersReq) data);
			break;
		case 2013:
			pkg = makeGetAppFriendListReqPackage((GetPhoneFriendListReq) data);
			break;
		case 2038:
			pkg = makeGetPhoneGroupMembersReqPackage((GetPhoneGroupMembersReq) data);
			break;
		case 2040:
			pkg = makeAddAppPhoneFriendReqPackage((AddAppPhoneFriendReq) data);
			break;
		case 2046:
			pkg = makeUpdatePhoneFriendMarknameReqPackage((updatePhoneFriendMarknameReq) data);
			break;
		case 2043:
			pkg = makeDelPhoneFriendReqPackage((DelPhoneFriendReq) data);
			break;
		case 2021:
			pkg = makeCreateGroupReqPackage((CreateGroupReq) data);
			break;
		case 2023:
			pkg = makeAddFriendToGroupReqPackage((AddFriendToGroupReq) data);
			break;
		case 2025:
			pkg = makeDelGroupMemberReqPackage((DelGroupMemberReq) data);
			break;
		case 2027:
			pkg = makeUpdateGroupNameReqPackage((UpdateGroupNameReq) data);
			break;
		case 2029:
			pkg = makeQuitGroupReqPackage((QuitGroupReq) data);
			break;
		case 2049:
			pkg = makeSearchFriendReqPackage((SearchFriendReq) data);
			break;
		default:
			break;
		}

		return pkg;
	}

	// 16-byte head: magic, length after the first 8 bytes, trade code, version
	private static byte[] getPackageHead(int tradeCode, int len) {
		// Sixteen bytes are filled exactly because every toLH value is counted as 4 bytes, the
		// same size each builder assumes per int field. Values go in as byte arrays, so the
		// ByteBuffer's own byte order never applies.
		ByteBuffer head = ByteBuffer.allocate(16);
		head.put("ZPTT".getBytes());
		// Example: a 20-byte heartbeat passes len 12, covering the trade code, the version and the
		// user id.
		head.put(FormatTransfer.toLH(len));
		head.put(FormatTransfer.toLH(tradeCode));
		head.put("1.00".getBytes());

		return head.array();
	}

	private static byte[] makeSignInPackage() {
		// Head plus a 4-byte user id and a 32-byte token slot gives 52 bytes, so the length field
		// carries 44.
		int len = 16 + 36;
		ByteBuffer buf = ByteBuffer.allocate(len);

		len = len - 8;

		byte[] head = getPackageHead(2001, len);
		// parseInt throws NumberFormatException if the stored user id is not a decimal int, so
		// UserManager must already hold a numeric id.
		int userid = Integer
				.parseInt(UserManager.instance().getUserid());


		buf.put(head);
		buf.put(FormatTransfer.toLH(userid));

		String token = UserManager.instance().getToken();

		// The token goes into a fixed 32-byte slot through putStringToByteBuffer, matching the 32
		// counted in len.
		FormatTransfer.putStringToByteBuffer(buf, token, 32);

		return buf.array();
	}

	private static byte[] makeHeartPackage() {
		// The heartbeat is the head plus the user id only: 20 bytes in total.
		int len = 16 + 4;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(2000, len);
		int userid = Integer
				.parseInt(UserManager.instance().getUserid());

		buf.put(head);
		buf.put(FormatTransfer.toLH(userid));

		return buf.array();
	}

	private static byte[] makeSearchFriendReqPackage(SearchFriendReq msg) {
		// Two int ids and a 16-byte phone slot after the head give 40 bytes, 32 of them in the
		// length field.
		int len = 4*2+16+16;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len-=8;
		byte[] head = getPackageHead(msg.mTradeCode, len);
		buf.put(head);
		buf.put(FormatTransfer.toLH(msg.userid));
		buf.put(FormatTransfer.toLH(msg.friendid));
		FormatTransfer.putStringToByteBuffer(buf, msg.phone, 16);
		return buf.array();
	}
	
	private static byte[] makeAddFriendConfirmPackage(AddFriendConfirm msg) {
		// Head plus userid, msgid and result: 28 bytes, which the three ints fill exactly.
		int len = 4 * 3 + 16;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(msg.mTradeCode, len);
		buf.put(head);
		buf.put(FormatTransfer.toLH(msg.userid));
		buf.put(FormatTransfer.toLH(msg.msgid));
		buf.put(FormatTransfer.toLH(msg.result));

		return buf.array();
	}
	
	@SuppressLint("SimpleDateFormat")
	private static byte[] makeSendMsgPackage(SendMsgReq msg) {
		// The fixed part is the head, six ints and a 14-byte send time, 54 bytes in all; the
		// payload length is added once the payload is loaded.
		int len = 16 + 4 * 6 + 14;
		int msgLen = 0;
		int iszu = 0;
		byte[] data = null;

		/*
		 * head 16
		 * userid 4
		 * msgId 4
		 * dstUserId 4
		 * isGroup 4
		 * msgType 4
		 * msgLen 4
		 * msgData msgLen
		 * sendTime 14
		 */

		if (msg.msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
			try {
				data = ZmImageUtil.decodeFile("file://"+msg.msg.getData());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (data == null) {
				return null;
			}
			msgLen = data.length;
		} else
			if (msg.msg.getMsgType() == ChatMsg.MSG_TYPE_VOICE) {
			// A voice payload is the raw file read into an array sized to the file's length. If
			// the file cannot be opened, data stays null and null is returned.
			File f = new File(msg.msg.getData());
			InputStream in = null;

			try {
				in = new FileInputStream(f);
				data = new byte[(int) f.length()];
				in.read(data);
				msgLen = data.length;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				ZmFileUtil.closeQuietly(in);
			}
			if (data == null) {
				return null;
			}
		} else {
			// Any other message type sends the data string's bytes, in the platform default
			// charset, as the payload.
			data = msg.msg.getData().getBytes();
			msgLen = data.length;
		}

		// Worked example: the text "hi" gives msgLen 2, a 56-byte buffer and 48 in the length
		// field.
		len += msgLen;

		ByteBuffer buf = ByteBuffer.allocate(len);

		len = len - 8;
		
		byte[] head = getPackageHead(2003, len);

		int selfUserId = Integer
				.parseInt(UserManager.instance().getUserid());
		int otherId = msg.msg.getUserId();
		// a negative user id means the message goes to a group
		if (otherId < 0) {
			// Example: user id -1 with group id 57 sends 57 as the destination with isGroup 1; a
			// non-negative user id keeps isGroup at 0.
			otherId = msg.msg.getGrounpId();
			iszu = 1;
		}
		// The send time is written last with getBytes(); len counts 14 bytes for it, so the string
		// must encode to exactly 14 bytes to fill the buffer.
		String date = msg.msg.getMsgSendDate();

		buf.put(head);
		buf.put(FormatTransfer.toLH(selfUserId));
		buf.put(FormatTransfer.toLH(msg.msg.getMsgId()));
		buf.put(FormatTransfer.toLH(otherId));
		buf.put(FormatTransfer.toLH(iszu));
		buf.put(FormatTransfer.toLH(msg.msg.getMsgType()));
		// The payload length precedes the variable-length payload, and that is what separates the
		// payload from the trailing send time.
		buf.put(FormatTransfer.toLH(msgLen));
		buf.put(data);
		buf.put(date.getBytes());

		return buf.array();
	}

	private static byte[] makeSignOutPackage() {
		// Sign-out uses the heartbeat layout and differs only in trade code 2007.
		int len = 16 + 4;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(2007, len);
		int userid = Integer
				.parseInt(UserManager.instance().getUserid());

		buf.put(head);
		buf.put(FormatTransfer.toLH(userid));

		return buf.array();
	}

	private static byte[] makeChangeServerPackage() {
		// Same 52-byte layout as sign-in, with the user id and a 32-byte token slot, sent under
		// trade code 2042.
		int len = 16 + 36;
		ByteBuffer buf = ByteBuffer.allocate(len);

		len = len - 8;

		byte[] head = getPackageHead(2042, len);
		int userid = Integer
				.parseInt(UserManager.instance().getUserid());


		buf.put(head);
		buf.put(FormatTransfer.toLH(userid));

		String token = UserManager.instance().getToken();

		FormatTransfer.putStringToByteBuffer(buf, token, 32);

		return buf.array();
	}

	private static byte[] makeControlWacthAddPhoneFriendPackage(
			ControlWatchAddPhoneFriendReq applicants) {
		// 28 covers the head plus the app id, watch id and applicant count. Each applicant adds a
		// 16-byte phone slot, a 32-byte name slot, a 4-byte pinyin length and the pinyin itself.
		// Example: two applicants with 5-character pinyin give 28 + 2*52 + 10 = 142 bytes.
		int len = 28;
		len += applicants.applicants.size() * (16 + 32 + 4);

		for (ApplicantMessage applicant : applicants.applicants) {
			len += applicant.pinyin.length();
		}

		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(applicants.mTradeCode, len);
		int appUserid = applicants.appUserId;
		int wacthUserid = applicants.wacthUserId;

		buf.put(head);
		buf.put(FormatTransfer.toLH(appUserid));
		buf.put(FormatTransfer.toLH(wacthUserid));
		// The count tells the reader how many variable-length applicant records follow.
		buf.put(FormatTransfer.toLH(applicants.applicants.size()));
		for (ApplicantMessage applicant : applicants.applicants) {
			FormatTransfer.putStringToByteBuffer(buf, applicant.phoneNum, 16);
			FormatTransfer.putStringToByteBuffer(buf, applicant.phonename, 32);
			// Each pinyin has no fixed slot, so its length is written first to mark where the next
			// record starts.
			buf.put(FormatTransfer.toLH(applicant.pinyin.length()));
			buf.put(applicant.pinyin.getBytes());
		}

		return buf.array();
	}

	private static byte[] makeControlWacthAddAppFriendPackage(
			ControlWatchAddAppFriendReq applicants) {
		// Head, three ids, 16-, 32- and 64-byte string slots, then two length-prefixed pinyin
		// strings. With 3- and 4-character pinyin that is 140 + 4 + 3 + 4 + 4 = 155 bytes.
		int len = 16 + 12 + 16 + 32 + 64 + applicants.watchPinYin.length() + 4
				+ applicants.friendPinYin.length() + 4;

		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(applicants.mTradeCode, len);
		int appUserid = applicants.appUserId;
		int wacthUserid = applicants.wacthUserId;
		int friendUserid = applicants.friendUserId;

		buf.put(head);
		buf.put(FormatTransfer.toLH(appUserid));
		buf.put(FormatTransfer.toLH(wacthUserid));
		buf.put(FormatTransfer.toLH(friendUserid));
		FormatTransfer.putStringToByteBuffer(buf, applicants.phoneNum, 16);
		FormatTransfer.putStringToByteBuffer(buf, applicants.markname, 32);
		FormatTransfer.putStringToByteBuffer(buf, applicants.verifyMsg, 64);
		buf.put(FormatTransfer.toLH(applicants.watchPinYin.length()));
		buf.put(applicants.watchPinYin.getBytes());
		buf.put(FormatTransfer.toLH(applicants.friendPinYin.length()));
		buf.put(applicants.friendPinYin.getBytes());

		return buf.array();
	}

	private static byte[] makeUpdateWacthFriendMarkNamePackage(
			UpdateWatchFriendMarkNameReq data) {
		// Totals 64 bytes plus the pinyin: the head, three ints, the 32-byte mark name and the
		// pinyin length prefix.
		int len = 12 + 16 + 32 +data.pinyin.length() + 4;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(data.mTradeCode, len);
		int appUserid = data.appUserId;
		int wacthUserid = data.wacthUserId;
		int friendid = data.friendUserId;

		buf.put(head);
		buf.put(FormatTransfer.toLH(appUserid));
		// Field order differs from the other watch requests: the friend id comes right after the
		// app id, and the watch id follows the mark name.
		buf.put(FormatTransfer.toLH(friendid));
		FormatTransfer.putStringToByteBuffer(buf, data.markname, 32);
		buf.put(FormatTransfer.toLH(wacthUserid));
		buf.put(FormatTransfer.toLH(data.pinyin.length()));
		buf.put(data.pinyin.getBytes());

		return buf.array();
	}

	private static byte[] makeDelWacthFriendReqPackage(DelWatchFriendReq req) {
		// Head, app id, 16-byte phone slot, watch id and friend id: 44 bytes.
		int len = 16 + 4 + 16 + 8;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);

		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		FormatTransfer.putStringToByteBuffer(buf, req.phonenum, 16);
		buf.put(FormatTransfer.toLH(req.wacthUserid));
		buf.put(FormatTransfer.toLH(req.friendUserid));

		return buf.array();
	}

	private static byte[] makeGetWacthFriendListReqPackage(
			GetWatchFriendListReq req) {
		// Head plus app id, watch id and version: 28 bytes.
		int len = 16 + 12;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);

		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		buf.put(FormatTransfer.toLH(req.wacthUserId));
		buf.put(FormatTransfer.toLH(req.version));
		return buf.array();
	}

	private static byte[] makeWatchGetGroupMembersReqPackage(
			GetWatchGroupMembersReq req) {
		// Four ints after the head give 32 bytes, 24 of them in the length field.
		int len = 16 + 4 * 4;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);

		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appuserid));
		buf.put(FormatTransfer.toLH(req.friendUserId));
		buf.put(FormatTransfer.toLH(req.groupid));
		buf.put(FormatTransfer.toLH(req.groupVersion));

		return buf.array();
	}

	private static byte[] makeGetAppFriendListReqPackage(
			GetPhoneFriendListReq req) {
		// Head plus app id and version: 24 bytes, with 16 in the length field.
		int len = 16 + 8;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);

		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		buf.put(FormatTransfer.toLH(req.version));

		return buf.array();
	}

	private static byte[] makeGetPhoneGroupMembersReqPackage(
			GetPhoneGroupMembersReq req) {
		// Head plus app id, group id and version: 28 bytes.
		int len = 16 + 12;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);
		
		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		buf.put(FormatTransfer.toLH(req.groupId));
		buf.put(FormatTransfer.toLH(req.version));

		return buf.array();
	}

	private static byte[] makeAddAppPhoneFriendReqPackage(AddAppPhoneFriendReq req) {
		// 128 fixed bytes (head, two ids, the 32- and 64-byte slots and two length prefixes) plus
		// the lengths of both pinyin strings.
		int len = 16+4*2+32+64+4+4+req.appPinYin.length()+req.friendPinYin.length();
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);
		
		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		buf.put(FormatTransfer.toLH(req.friendId));
		FormatTransfer.putStringToByteBuffer(buf, req.markname, 32);
		FormatTransfer.putStringToByteBuffer(buf, req.verifyMsg, 64);
		buf.put(FormatTransfer.toLH(req.appPinYin.length()));
		buf.put(req.appPinYin.getBytes());
		buf.put(FormatTransfer.toLH(req.friendPinYin.length()));
		buf.put(req.friendPinYin.getBytes());
		
		return buf.array();
	}
	
	private static byte[] makeUpdatePhoneFriendMarknameReqPackage(updatePhoneFriendMarknameReq req) {
		int len = 16+4*2+32;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);
		
		buf.put(head);
		// The friend id comes before the app id in this layout, with the 32-byte mark name slot
		// between them, for 56 bytes in total.
		buf.put(FormatTransfer.toLH(req.friendId));
		FormatTransfer.putStringToByteBuffer(buf, req.markName, 32);
		buf.put(FormatTransfer.toLH(req.appUserId));
		
		return buf.array();
	}
	
	private static byte[] makeDelPhoneFriendReqPackage(DelPhoneFriendReq req) {
		// 8+8+8 is the 16-byte head plus two ints, 24 bytes.
		int	len = 8+8+8;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);
		
		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		buf.put(FormatTransfer.toLH(req.friendUserId));
	
		return buf.array();
	}
	
	private static byte[] makeCreateGroupReqPackage(CreateGroupReq req) {
		// Equals 16 + 4 + 32: the head, the app id and a 32-byte group name slot, 52 bytes.
		int len = 8+4+32+8;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);
		
		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		FormatTransfer.putStringToByteBuffer(buf, req.groupName, 32);
		
		return buf.array();
	}
	
	
	private static byte[] makeAddFriendToGroupReqPackage(AddFriendToGroupReq req) {
		// Head plus app id, friend id and group id: 28 bytes.
		int len = 16+12;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);
		
		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		buf.put(FormatTransfer.toLH(req.friendUserId));
		buf.put(FormatTransfer.toLH(req.groupId));
		
		return buf.array();
	}
	
	private static byte[] makeDelGroupMemberReqPackage(DelGroupMemberReq req) {
		// Same 28-byte layout as adding a friend to a group; only the trade code in the head tells
		// the two apart.
		int len = 16+12;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);
		
		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		buf.put(FormatTransfer.toLH(req.friendUserId));
		buf.put(FormatTransfer.toLH(req.groupId));
		
		return buf.array();
	}
	private static byte[] makeUpdateGroupNameReqPackage(UpdateGroupNameReq req) {
		// Head, app id, a 32-byte name slot and group id: 56 bytes.
		int len = 8+8+32+8;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);
		
		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		FormatTransfer.putStringToByteBuffer(buf, req.groupName, 32);
		buf.put(FormatTransfer.toLH(req.groupid));
		
		return buf.array();
	}
	private static byte[] makeQuitGroupReqPackage(QuitGroupReq req) {
		// Head plus app id, group id and the quitting user's id: 28 bytes.
		int len = 8+8+12;
		ByteBuffer buf = ByteBuffer.allocate(len);
		len = len - 8;
		byte[] head = getPackageHead(req.mTradeCode, len);
		
		buf.put(head);
		buf.put(FormatTransfer.toLH(req.appUserId));
		buf.put(FormatTransfer.toLH(req.groupId));
		buf.put(FormatTransfer.toLH(req.quitUserId));
		
		return buf.array();
	}
}
