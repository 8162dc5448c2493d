/*
 * Describes one chat message: its direction, type, content, timestamp, sender and group ids, voice
 * length, and send and display state. The timestamp is kept as a "yyyyMMddHHmmss" string.
 * setTime(long) formats epoch milliseconds into that string, getDateTime reads its digits back as
 * a single number, and getStrTime turns it into a relative label. getViewType combines direction
 * and type into one ViewType code. For voice messages, setData reads the recording length, so
 * setMsgType must be called before setData.
 */
package com.elnolin.forwatch.talk;

import com.elnolin.forwatch.utils.DateUtil;
import com.elnolin.forwatch.utils.MediaUtil;

import java.io.Serializable;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ChatMsg implements Serializable{

	/**
	 * Send codes 0 to 2 equal the message type values, and receive codes are the type plus 3;
	 * COUNT is the number of codes.
	 */
	public static final class ViewType {
		 public static final int SEND_TEXT = 0; // 发送文本信息
		 public static final int SEND_VOICE = 1; // 发送语音信息
		 public static final int SEND_IMAGE = 2; // 发送图片信息
		 public static final int RECV_TEXT = 3; // 接收文本信息
		 public static final int RECV_VOICE = 4; // 接收语音信息
		 public static final int RECV_IMAGE = 5; // 接收图片信息
		 public static final int NOTIFY =6; //通知
		 public static final int COUNT = 7; //共7中 
	}
	

	public static int MSG_TYPE_TEXT = 0;
	public static int MSG_TYPE_VOICE = 1;
	public static int MSG_TYPE_PIC = 2;
	public static int MSG_RECV_TYPE_SEND = 0;
	public static int MSG_RECV_TYPE_RECV = 1;
	/**
	 * Has the same value as MSG_TYPE_PIC; as a direction value it matches neither send nor
	 * receive, so getViewType yields NOTIFY.
	 */
	public static int MSG_TYPE_NOTIFY = 2;

	public static int MSG_SEND_STATE_NORMAL = 0;
	public static int MSG_SEND_STATE_SENDING = 1;
	public static int MSG_SEND_STATE_FAIL = 2;
	
	
	
	
	private int mIsRecvMsg = MSG_RECV_TYPE_SEND;
	private int mMsgType = MSG_TYPE_TEXT;
	private String mData;
	private String mDate;
	private String mstrTime;
	private int mUserId = -1;
	private int mGroupId = -1;
	private int mMsgState = 0;
	private int mRcdTime = 0;
	// 在图片类型的消息列表中的位置，用于浏览查看
	private int mPicIndex =-1;

	public static int MSG_VOICE_UNREAD = 0;
    public static int MSG_VOICE_READ   = 1;
    
    //当前消息 是否是需要分割线 显示 时间 
    private boolean mIsShowTime =false;;
    //服务器 端 过来的 消息id
    private int  mMsgId =0;
    private int  mMsgSendState =MSG_SEND_STATE_NORMAL;
    //发送 文本消息的长度
    private int  mTextLength =0;
    //语音消息是否播放过了
    private boolean isPlayVoice;
    
    

    
    
    
    
	public int getRcdTime() {
		return mRcdTime;
	}

	/**
	 * 返回发送方用户id<br>
	 * 
	 * @return int:
	 */
	public int getUserId() {
		return mUserId;
	}

	public void setMsgState(int state) {
		mMsgState = state;
	}

	public int getMsgState() {
		return mMsgState;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	/**
	 * 返回群组id<br>
	 * 
	 * @return int:
	 */
	public int getGrounpId() {
		return mGroupId;
	}

	public void setGrounpId(int grounpId) {
		this.mGroupId = grounpId;
	}

	public int getMsgComeFrom() {
		return mIsRecvMsg;
	}

	public void setMsgComeFrom(int isRecvMsg) {
		this.mIsRecvMsg = isRecvMsg;
	}

	public int getMsgType() {
		return mMsgType;
	}

	public void setMsgType(int msgType) {
		this.mMsgType = msgType;
	}

	public String getDate() {
		return mDate;
	}

	public long getDateTime() {

		// This is the timestamp's digits read as one number, not epoch milliseconds; it throws if
		// mstrTime is null or not numeric.
		return Long.parseLong(mstrTime);
	}

	public String getMsgSendDate() {

		return mstrTime;
	}

	public void setTime(long time) {
		Date curDate = new Date(time);
		// No time zone is set, so the string uses the default zone of the JVM.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		setTime(formatter.format(curDate));
	}

	/**
	 * 设置收到的消息<br>
	 * 
	 * @param msg
	 *            void:
	 */
	public void setData(String msg) {

		if (mMsgType == MSG_TYPE_VOICE) {
			// Only voice messages get their length from the data here; other types keep the
			// current mRcdTime.
			mRcdTime = MediaUtil.getMediaRecordTime(msg);
		}
		this.mData = msg;
	}
	
	public void setRcdTime(int nTiem){
	    mRcdTime = nTiem;
	}

	/**
	 * 获取消息内容<br>
	 * 
	 * @return String:
	 */
	public String getData() {
		return mData;
	}

	/**
	 * 获取时间转换之后格式(如:昨天 17:00)<br>
	 * 
	 * @return String:
	 */
	public String getStrTime() {
		// Today's date is taken in the GMT+8 zone.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		String Year = String.valueOf(c.get(Calendar.YEAR));
		String Month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String Day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

		// mstrTime must hold at least 12 characters (yyyyMMddHHmm), or substring throws.
		String strDay = mstrTime.substring(6, 8);
		String strYear = mstrTime.substring(0, 4);
		String strMonth = mstrTime.substring(4, 6);

		String strHour = mstrTime.substring(8, 10);
		String strMin = mstrTime.substring(10, 12);
		String oldDay = strYear + "-" + strMonth + "-" + strDay;
		String curDay = Year + "-" + Month + "-" + Day;
		String showDate = null;
		long daytoToday = DateUtil.getDays(oldDay, curDay);
		// Example: a message sent at 09:30 today gives "09:30"; one day back gives the yesterday
		// label plus " 09:30"; any other difference up to 7 gives a weekday name from
		// DateUtil.getWeek; larger differences give "yyyy-MM-dd 09:30".
		if (daytoToday != 0) {
			if (daytoToday == 1) {
				showDate = "昨天";
			} else if (daytoToday <= 7) {
				int week = DateUtil.getWeek(oldDay);
				// Any other value leaves showDate null, which
				// prints as "null HH:mm".
				switch (week) {
				case Calendar.SUNDAY:
					showDate = "星期日";
					break;
				case Calendar.MONDAY:
					showDate = "星期一";
					break;
				case Calendar.TUESDAY:
					showDate = "星期二";
					break;
				case Calendar.WEDNESDAY:
					showDate = "星期三";
					break;
				case Calendar.THURSDAY:
					showDate = "星期四";
					break;
				case Calendar.FRIDAY:
					showDate = "星期五";
					break;
				case Calendar.SATURDAY:
					showDate = "星期六";
					break;
				default:
					break;
				}
			} else {
				showDate = oldDay;
			}
			showDate = showDate + " " + strHour + ":" + strMin;
		} else {
			showDate = strHour + ":" + strMin;
		}
		return showDate;
	}

	public void setTime(String time) {

		this.mstrTime = time;
	}
	/**
	 * 记录图片信息在当前的消息ListView集合中的位置
	 * @param nIndex void
	 */
	public void setPicMsgIndex(int nIndex){
		mPicIndex = nIndex;
	}
	
	public int getPicMsgIndex()
	{
	    return mPicIndex;
	}

    public boolean isShowTime() {
        return mIsShowTime;
    }

    public void setShowTime(boolean mIsShowTime) {
        this.mIsShowTime = mIsShowTime;
    }

    public int getMsgId() {
        return mMsgId;
    }

    public void setMsgId(int mMsgId) {
        this.mMsgId = mMsgId;
    }

    public int getMsgSendState() {
        return mMsgSendState;
    }

    public void setMsgSendState(int mMsgSendState) {
        this.mMsgSendState = mMsgSendState;
    }

    public int getTextLength() {
        return mTextLength;
    }

    public void setTextLength(int mTextLength) {
        this.mTextLength = mTextLength;
    }
    public int getViewType() {

        // Example: a received voice message gives 1 + 3 = 4, which is RECV_VOICE. Any direction
        // other than send or receive stays NOTIFY (6).
        int type = ViewType.NOTIFY;
        if (getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND) {
            type =  getMsgType();
        } else if (getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
            type = getMsgType() + 3;
        }
        return type;
    }

    public boolean isPlayVoice() {
        return isPlayVoice;
    }

    public void setPlayVoice(boolean isPlayVoice) {
        this.isPlayVoice = isPlayVoice;
    }
    
}
