/*
 * Wraps the per-user chat SQLite database behind one shared instance: openDataBase builds a
 * ChatDbHelper whose file name is the current user id followed by chat.db, and most methods cast
 * that helper and forward to it, turning cursors into ChatMsg, ChatFriend, ChatGroup and
 * FriendVerification objects. The app user's friends and groups, and the address books of watches,
 * are kept in step in two ways: mark and sweep, where update flags are reset to 0, the new list is
 * inserted and rows still flagged 0 are removed; and full replacement, where a watch's contacts
 * are deleted and reinserted. Callers must open the database before use and close it when the user
 * changes, since the helper is null in between. Methods that check for null then do nothing or
 * return null or false, while those without a check throw NullPointerException.
 */
package com.elnolin.forwatch.talk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.PathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds at most one helper at a time, and no method is synchronized, so callers decide the order
 * of open, use and close.
 */
public class DbManager
{
    /**
     * The only database type that openDataBase and getDbHelperByDbType recognise; any other value
     * gives false or null.
     */
    public final static int CHAT_DB                 = 1;
    
    /**
     * Selectors for updateFriendMsgByType, each mapped to one helper call that saves a single
     * friend column; values outside 0 to 5 are ignored there.
     */
    public final static int UPDATE_NICNAME          = 0;
    public final static int UPDATE_DEVICE_TYPE      = 1;
    public final static int UPDATE_MARK_NAME        = 2;
    public final static int UPDATE_UNREAD_MSG       = 3;
    public final static int UPDATE_FRIEND_TYPE       = 4;
    public final static int UPDATE_PHONE_NUMBER     = 5;
    /**
     * Suffix of the database file name; openDataBase prefixes the current user id, so each account
     * gets its own file, for example user id 1024 gives 1024chat.db.
     */
    private final static String DATABASE_NAME  = "chat.db";
    
    /**
     * Shared instance, created lazily by getIntance; it keeps the Context from the first call.
     */
    private static DbManager mDbMgr = null;
    /**
     * Null until openDataBase runs and again after closeDB; most methods cast it to ChatDbHelper.
     */
    private SQLiteOpenHelper mDbChatHelper  = null;
    
    private Context mContext = null;
    
    /**
     * The constructor is public, so an instance made here is separate from the shared one and
     * keeps its own helper.
     */
    public DbManager(Context cxt){
        mContext = cxt;
    }
    
    /**
     * Returns the shared instance, creating it on the first call; later calls ignore cxt and
     * return the same object.
     */
    public static DbManager getIntance(Context cxt){
        DbManager ret;
        if(mDbMgr!=null){
            ret =  mDbMgr;
        }else{
            mDbMgr = new DbManager(cxt);
            ret = mDbMgr;
        }
        return ret;
    }
    
    /**
     * Creates the chat helper only if none exists, so a second call keeps the file of whichever
     * user id was current at the first call. Returns true for CHAT_DB whether or not a helper was
     * just created, and false for any other type. Constructing a SQLiteOpenHelper does not open
     * the file yet.
     */
    public boolean openDataBase(int nDbType){
        boolean nRet = false;
        if(nDbType == CHAT_DB){
            if(null==mDbChatHelper){
                // The user id is read at open time, so UserManager must already hold the logged-in
                // user; switching users needs closeDB before reopening.
                String db_name = UserManager.instance().getUserid() + DATABASE_NAME;
                mDbChatHelper = new ChatDbHelper(mContext, db_name);
            }
            nRet = true;
        }
        return nRet;
    }
    
    /**
     * Returns null for any type other than CHAT_DB, and also while the database is closed.
     */
    public SQLiteOpenHelper getDbHelperByDbType(int nDbType){
        SQLiteOpenHelper     pDbHelper = null;
        if(nDbType == CHAT_DB)
            pDbHelper = mDbChatHelper;
        return pDbHelper;
    }
    
    /**
     * Closes and drops the helper so the next openDataBase builds a new one, possibly for another
     * user id; a second call in a row does nothing.
     */
    public void     closeDB(){
        if(null != mDbChatHelper){
            mDbChatHelper.close();
            mDbChatHelper = null;
        }
        
    }
    
    
    //Msg
    public int insertChatMsg(ChatMsg data){
        // Has no null check, so calling it before openDataBase throws NullPointerException; the
        // helper's long insert result is narrowed to int.
        return (int)((ChatDbHelper)mDbChatHelper).insertChatData(data);
    }
    
    public void updateFirendMsg(ChatFriend fd){
        if(null != mDbChatHelper)
            ((ChatDbHelper)mDbChatHelper).updateFriendData(fd);
    }
    
    public void updateGroupState(ChatGroup group){
        if(null != mDbChatHelper)
            ((ChatDbHelper)mDbChatHelper).updateGroupState(group);
    }
    
    /**
     * Only the msg_state value is written, keyed by the message id; the other fields of msg are
     * not saved.
     */
    public void  updateMsgState(ChatMsg msg){
        if(null != mDbChatHelper)
            ((ChatDbHelper)mDbChatHelper).updateMsgStateByMsgId(msg.getMsgId(), msg.getMsgState());
    }
    

    
    /**
     * Passes the helper's result through unchanged; like updateSendingMsgToFail below it has no
     * null check.
     */
    public int updateMsgSendStateByMsgId(int msgId, int state){
        return ((ChatDbHelper)mDbChatHelper).updateMsgSendStateByMsgId(msgId, state);
    }
    
    public int updateSendingMsgToFail(){
        return ((ChatDbHelper)mDbChatHelper).updateSendingMsgToFail();
    }
    
    
    /**
     * Reads one page of a conversation chosen by user and group, passing offset and msgCount to
     * the helper. Rows are prepended, so the list comes out in the reverse of cursor order.
     * Returns null when the database is closed or the cursor is null or empty; a page whose rows
     * are all skipped returns an empty list.
     */
    public List<ChatMsg> getChatMsg(int nUserId, int nGroupId, int offset, int msgCount){
        List<ChatMsg>     ret = null;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).getMsgDataById(nUserId, nGroupId, offset, msgCount);
            if(null == cur){
                Log.i("DbManager", "can not find chat histroy");
            }else{
                // moveToFirst both positions the cursor and detects an empty result; an empty
                // cursor is closed before the early return.
                boolean isNext = cur.moveToFirst();
                if(!isNext){
                    cur.close();
                    return ret;
                }
                // The list is created only after a non-empty cursor, which is why null, not an
                // empty list, means there were no rows.
                ret = new ArrayList<ChatMsg>();
                int nTimeColumnIndex    = cur.getColumnIndex("chat_time");
                int nRecvColumnIndex    = cur.getColumnIndex("msg_isrecv");
                int nTypeColumnIndex    = cur.getColumnIndex("chat_type");
                int nDataColumIndex     = cur.getColumnIndex("chat_data");
                int nStateColumIndex    = cur.getColumnIndex("msg_state");
                int nSendStateColumIndex    = cur.getColumnIndex("msg_send_state");
                int nMsgIdColumIndex    = cur.getColumnIndex("_id");
                int nUserIdColumIndex = cur.getColumnIndex("user_id");
                long nLastShowTime     = 0;
                // Inside a do-while, continue jumps to the moveToNext condition, so a skipped row
                // still moves the cursor forward.
                do{
                    String data = cur.getString(nDataColumIndex);
                    int type = cur.getInt(nTypeColumnIndex);
                    // skip picture and voice messages whose file is gone
                    if((type == ChatMsg.MSG_TYPE_PIC||type == ChatMsg.MSG_TYPE_VOICE)&&!PathUtils.isFileExist(data)){
                        continue;
                    }
                    ChatMsg msg = new ChatMsg();
                    msg.setUserId(cur.getInt(nUserIdColumIndex));
                    // The group id comes from the argument, not from the row.
                    msg.setGrounpId(nGroupId);
                    msg.setMsgId(cur.getInt(nMsgIdColumIndex));
                    msg.setMsgSendState(cur.getInt(nSendStateColumIndex));
                    msg.setMsgComeFrom(cur.getInt(nRecvColumnIndex));
                    msg.setTime(cur.getString(nTimeColumnIndex));
                    msg.setMsgType(type);
                    msg.setData(data);
                    msg.setMsgState(cur.getInt(nStateColumIndex));
                    // Inserting at index 0 reverses the cursor order: rows read as C, B, A end up
                    // as A, B, C.
                    ret.add(0, msg);
                }while(cur.moveToNext());
                
                // The cursor is closed before the second pass, which works only on the built list.
                cur.close();
                // show the time only on messages at least 300 apart from the last shown one
                for(ChatMsg msg:ret){
                    // nLastShowTime starts at 0, so the first message at least one interval from 0
                    // gets a label. With an interval of 300 and times 1000, 1100, 1400, 1500: 1000
                    // is labelled, 1100 is 100 away and is not, 1400 is 400 away and is labelled,
                    // and 1500 is 100 after 1400 and is not. abs counts the gap in either
                    // direction.
                    if(Math.abs(msg.getDateTime()-nLastShowTime)>=WatchDefine.SHOW_TIME_INERVAL){
                        nLastShowTime = msg.getDateTime();
                        msg.setShowTime(true);
                    }
                }
            }
        }   
        return ret;
    }
    
    /**
     * Appends each kept message of the conversation to arr in cursor order, without clearing arr
     * first, and sets the show-time flag while reading. Returns true when the cursor had at least
     * one row, even if every row was skipped. Returns false when the database is closed or the
     * cursor is null or empty.
     */
    public boolean getChatMsg(int nUserId, int nGroupId, List<ChatMsg> arr){
        boolean ret = false;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).getMsgDataById(nUserId, nGroupId);
            if(null == cur){
                Log.i("DbManager", "can not find chat histroy");
            }else{
                boolean isNext = cur.moveToFirst();
                if(!isNext){
                    cur.close();
                    return ret;
                }
                
                int nTimeColumnIndex    = cur.getColumnIndex("chat_time");
                int nRecvColumnIndex    = cur.getColumnIndex("msg_isrecv");
                int nTypeColumnIndex    = cur.getColumnIndex("chat_type");
                int nDataColumIndex     = cur.getColumnIndex("chat_data");
                int nStateColumIndex    = cur.getColumnIndex("msg_state");
                int nSendStateColumIndex    = cur.getColumnIndex("msg_send_state");
                int nMsgIdColumIndex    = cur.getColumnIndex("_id");
                int nUserIdColumIndex = cur.getColumnIndex("user_id");
                long nLastShowTime     = 0;
                do{
                    String data = cur.getString(nDataColumIndex);
                    int type = cur.getInt(nTypeColumnIndex);
                    // Same file check as the paged reader; continue moves on through the
                    // moveToNext condition.
                    if((type == ChatMsg.MSG_TYPE_PIC||type == ChatMsg.MSG_TYPE_VOICE)&&!PathUtils.isFileExist(data)){
                        continue;
                    }
                    ChatMsg msg = new ChatMsg();
                    msg.setUserId(cur.getInt(nUserIdColumIndex));
                    msg.setGrounpId(nGroupId);
                    msg.setMsgComeFrom(cur.getInt(nRecvColumnIndex));
                    msg.setTime(cur.getString(nTimeColumnIndex));
                    msg.setMsgId(cur.getInt(nMsgIdColumIndex));
                    msg.setMsgSendState(cur.getInt(nSendStateColumIndex));
                    msg.setMsgType(type);
                    msg.setData(data);
                    msg.setMsgState(cur.getInt(nStateColumIndex));
                    // Unlike the paged reader, the difference is not made absolute, so a message
                    // earlier than the last labelled one never gets a label.
                    if(msg.getDateTime()-nLastShowTime>=WatchDefine.SHOW_TIME_INERVAL){
                        nLastShowTime = msg.getDateTime();
                        msg.setShowTime(true);
                    }
                    arr.add(msg);
                }while(cur.moveToNext());
                cur.close();
                ret = true;
            }
        }   
        return ret;
    }
    
    //friend
    private void getFriendMsg(ChatFriend fd){
        if(null != mDbChatHelper){
            String selection = "user_id=? and group_id=?";
            String[] selectionArgs = { Integer.toString(fd.getUserId()),Integer.toString(fd.getGrounpId()) };    
            Cursor cur = ((ChatDbHelper)mDbChatHelper).getFriendMsg(selection, selectionArgs);
            if(null == cur){
                Log.i("DbManager", "can not find friend");
            }else{
                boolean isNext = cur.moveToFirst();
                if(!isNext){
                    cur.close();
                    return;
                }
                int nModeColumnIndex    = cur.getColumnIndex("chat_mode");
                int nTypeColumIndex     = cur.getColumnIndex("device_type");
                int nNicnameColumIndex  = cur.getColumnIndex("nicname");
                int nMarkNameColumIndex = cur.getColumnIndex("mark_name");
                int nUnReadColumIndex   = cur.getColumnIndex("msg_unread_count");
                int nIconColumIndex    = cur.getColumnIndex("user_icon");
                int nFtypeColumIndex    = cur.getColumnIndex("friend_type");
                int nPhoneColumIndex    = cur.getColumnIndex("telephone_number");
                fd.setChatMode(cur.getInt(nModeColumnIndex));
                fd.setDeviceType(cur.getInt(nTypeColumIndex));
                
                fd.setNicName(cur.getString(nNicnameColumIndex));
                fd.setMarkName(cur.getString(nMarkNameColumIndex));
                fd.setUnreadMsgCount(cur.getInt(nUnReadColumIndex));
                fd.setIconUrl(cur.getString(nIconColumIndex));
                fd.setFriendType(cur.getInt(nFtypeColumIndex));
                fd.setPhoneNumber(cur.getString(nPhoneColumIndex));
                cur.close();
            }
        }
    }
    
    /**
     * Returns a new ChatFriend built from the first row matching the user and group id, or null
     * when the database is closed or nothing matches. A private contact is looked up with group id
     * -1 and a group's own row with user id -1, as getGroupData does.
     */
    public ChatFriend getFriendMsg(int nUserId, int nGroupId){
        ChatFriend  fd = null;
        if(null != mDbChatHelper){
            String selection = "user_id=? and group_id=?";
            String[] selectionArgs = { Integer.toString(nUserId),Integer.toString(nGroupId) };    
            Cursor cur = ((ChatDbHelper)mDbChatHelper).getFriendMsg(selection, selectionArgs);
            if(null == cur){
                Log.i("DbManager", "can not find friend");
            }else{
                boolean isNext = cur.moveToFirst();
                if(!isNext){
                    cur.close();
                    return fd;
                }
                int nModeColumnIndex    = cur.getColumnIndex("chat_mode");
                int nTypeColumIndex     = cur.getColumnIndex("device_type");
                int nNicnameColumIndex  = cur.getColumnIndex("nicname");
                int nMarkNameColumIndex = cur.getColumnIndex("mark_name");
                int nUnReadColumIndex   = cur.getColumnIndex("msg_unread_count");
                int nIconColumIndex    = cur.getColumnIndex("user_icon");
                int nFtypeColumIndex    = cur.getColumnIndex("friend_type");
                int nPhoneColumIndex    = cur.getColumnIndex("telephone_number");
                fd = new ChatFriend();
                fd.setUserId(nUserId);
                fd.setGrounpId(nGroupId);
                fd.setChatMode(cur.getInt(nModeColumnIndex));
                fd.setDeviceType(cur.getInt(nTypeColumIndex));
                
                fd.setNicName(cur.getString(nNicnameColumIndex));
                fd.setMarkName(cur.getString(nMarkNameColumIndex));
                fd.setUnreadMsgCount(cur.getInt(nUnReadColumIndex));
                fd.setIconUrl(cur.getString(nIconColumIndex));
                fd.setFriendType(cur.getInt(nFtypeColumIndex));
                fd.setPhoneNumber(cur.getString(nPhoneColumIndex));
                cur.close();
            }
        }
        return fd;
    }
    
    /**
     * Dispatches on the UPDATE_ constants so a caller can save one changed column of fd. Unknown
     * types reach default and write nothing. There is no null check on the helper.
     */
    public void updateFriendMsgByType(ChatFriend fd, int nType){
        switch (nType) 
        {
            case UPDATE_DEVICE_TYPE:
                ((ChatDbHelper)mDbChatHelper).updateDeviceType(fd);
                break;
                
            case UPDATE_MARK_NAME:
                ((ChatDbHelper)mDbChatHelper).updateMarname(fd);
                break;
                
            case UPDATE_NICNAME:
                ((ChatDbHelper)mDbChatHelper).updateNicname(fd);
                break;
                
            case UPDATE_UNREAD_MSG:
                ((ChatDbHelper)mDbChatHelper).updateUnreadMsgCount(fd);
                break;
            case UPDATE_FRIEND_TYPE:
                ((ChatDbHelper)mDbChatHelper).updateFriendType(fd);
                break;
            case UPDATE_PHONE_NUMBER:
                ((ChatDbHelper)mDbChatHelper).updatePhoneNumber(fd);
                break;
            default:
                break;
        }
    }
    
    /**
     * These do the same updates as the matching UPDATE_ cases but are keyed by ids instead of a
     * ChatFriend. Like getUserUnReadMsgCount below, they throw NullPointerException if the
     * database is not open.
     */
    public void updateFriendUnReadMsgCount(int userId,int groupId,int count){
        ((ChatDbHelper)mDbChatHelper).updateUnreadMsgCount(userId, groupId, count);
    }
    
    public void updateFriendNicname(int userId,int groupId,String nicname){
        ((ChatDbHelper)mDbChatHelper).updateNicname(userId, groupId, nicname);
    }
    
    public void updateFriendMarkname(int userId,int groupId,String markname){
        ((ChatDbHelper)mDbChatHelper).updateMarname(userId, groupId, markname);
    }
    
    /**
     * Returns the helper's unread count for one conversation, chosen by user and group id.
     */
    public int getUserUnReadMsgCount(int userId,int groupId){
        return ((ChatDbHelper)mDbChatHelper).queryUnReadMsgCount(userId, groupId);
    }
    
    /**
     * Lists phone-device private friends. For each user id in the private-friend list, it reads
     * that user's friend row with group id -1, and getAddressBook keeps only TYPE_FRIEND rows.
     * Returns true once the private-friend cursor had rows, even when nothing was appended; a null
     * cursor returns false without logging.
     */
    public boolean getAppPrivateAddressBook(List<ChatFriend> addrs){
        boolean ret = false;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).getPrivateFriend();
            if(null == cur){
                    return ret;
            }else{
                boolean isNext = cur.moveToFirst();
                if(!isNext){
                    cur.close();
                    return ret;
                }
                do {
                    int userId = cur.getInt(cur.getColumnIndex("user_id"));
                    String selection = "device_type=? and group_id=? and user_id=?";
                    // Group id -1 marks a one-to-one entry rather than a group.
                    String[] selectionArg = { Integer.toString(ChatFriend.DEVICE_PHONE),Integer.toString(-1),Integer.toString(userId) };
                    getAddressBook(addrs,selection,selectionArg);
                }while(cur.moveToNext());
                cur.close();
                ret = true;
            }
        }
        
        return ret;
    }
    
    /**
     * Same walk as getAppPrivateAddressBook, filtered to watch devices instead of phones.
     */
    public boolean getWatchPrivateAddressBook(List<ChatFriend> addrs){
        boolean ret = false;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).getPrivateFriend();
            if(null == cur){
                    return ret;
            }else{
                boolean isNext = cur.moveToFirst();
                if(!isNext){
                    cur.close();
                    return ret;
                }
                do {
                    int userId = cur.getInt(cur.getColumnIndex("user_id"));
                    String selection = "device_type=? and group_id=? and user_id=?";
                    String[] selectionArg = { Integer.toString(ChatFriend.DEVICE_WACTH),Integer.toString(-1),Integer.toString(userId) };
                    getAddressBook(addrs,selection,selectionArg);
                }while(cur.moveToNext());
                cur.close();
                ret = true;
            }
        }
        
        return ret;
    }
    
    /**
     * Adds one ChatGroup per stored group, read from the friend row with that group id and user id
     * -1, then copies show_nicname and version from the groups cursor into it.
     */
    public boolean getGroupsAddressBook(List<ChatFriend> addrs){
        boolean ret = false;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).getGroups();
            if(null == cur){
                    return ret;
            }else{
                boolean isNext = cur.moveToFirst();
                if(!isNext){
                    cur.close();
                    return ret;
                }
                
                int count = 0;
                do {
                    int groupId = cur.getInt(cur.getColumnIndex("group_id"));
                    String selection = "group_id=? and user_id=?";
                    String[] selectionArg = { Integer.toString(groupId),Integer.toString(-1) };
                    getAddressBook(addrs,selection,selectionArg);
                    
                    // count indexes into addrs, so this expects addrs to be empty on entry and
                    // each group to append exactly one entry; with two groups, entries 0 and 1 are
                    // the groups read in the first and second passes.
                    ChatGroup group = (ChatGroup) addrs.get(count);
                    group.setShowNicnameType(cur.getInt(cur.getColumnIndex("show_nicname")));
                    group.setVersion(cur.getInt(cur.getColumnIndex("version")));
                    ++count;
                }while(cur.moveToNext());
                
                cur.close();
                ret = true;
            }
        }
        
        return ret;
    }
    
    /**
     * Appends one object per matching friend row of TYPE_FRIEND and skips other friend types.
     * Returns true when the query had rows, even if all were filtered out; returns false when the
     * database is closed or the cursor is null or empty.
     */
    private boolean getAddressBook(List<ChatFriend> addrs,String selection,String[] selectionArgs){
        boolean ret = false;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).getFriendMsg(selection, selectionArgs);
            if(null == cur){
                Log.i("DbManager", "can not find friend");
            }else{
                boolean isNext = cur.moveToFirst();
                if(!isNext){
                    cur.close();
                    return ret;
                }
                
                int nUserColumnIndex    = cur.getColumnIndex("user_id");
                int nGroupColumnIndex    = cur.getColumnIndex("group_id");
                int nModeColumnIndex    = cur.getColumnIndex("chat_mode");
                int nTypeColumIndex     = cur.getColumnIndex("device_type");
                int nNicnameColumIndex  = cur.getColumnIndex("nicname");
                int nMarkNameColumIndex = cur.getColumnIndex("mark_name");
                int nUnReadColumIndex   = cur.getColumnIndex("msg_unread_count");
                int nIconColumIndex    = cur.getColumnIndex("user_icon");
                int nFtypeColumIndex    = cur.getColumnIndex("friend_type");
                int nPhoneColumIndex    = cur.getColumnIndex("telephone_number");
                do{
                    // only real friends go into the address book
                    int ftype = cur.getInt(nFtypeColumIndex);
                    if(ftype != ChatFriend.TYPE_FRIEND)
                        continue;
                    ChatFriend fd;
                    // A negative user id means the row stands for a group: user_id -1 with
                    // group_id 7 gives a ChatGroup, while user_id 1024 with group_id -1 gives a
                    // ChatFriend.
                    if(cur.getInt(nUserColumnIndex)>=0)
                        fd = new ChatFriend();
                    else
                        fd = new ChatGroup();
                    fd.setUserId(cur.getInt(nUserColumnIndex));
                    fd.setGrounpId(cur.getInt(nGroupColumnIndex));
                    fd.setChatMode(cur.getInt(nModeColumnIndex));
                    fd.setDeviceType(cur.getInt(nTypeColumIndex));
                    
                    fd.setNicName(cur.getString(nNicnameColumIndex));
                    String markName = cur.getString(nMarkNameColumIndex);
                    fd.setMarkName(markName);
                    fd.setUnreadMsgCount(cur.getInt(nUnReadColumIndex));
                    fd.setIconUrl(cur.getString(nIconColumIndex));
                    fd.setFriendType(cur.getInt(nFtypeColumIndex));
                    fd.setPhoneNumber(cur.getString(nPhoneColumIndex));
                    addrs.add(fd);
                }while(cur.moveToNext());
                cur.close();
                ret = true;
            }
        }   
        return ret;
    }
    
    /**
     * Builds the recent-conversation list in the order queryMsgOrderByDate returns. Each history
     * row names a user and group; display fields come from the matching friend row, and the last
     * message comes from queryTheLastMsg. Returns true when the history cursor had rows, even if
     * every row was skipped.
     */
    public boolean getMsgHistorySort(List<ChatFriend> his){
        boolean ret = false;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).queryMsgOrderByDate();
            if(null == cur){
                Log.i("DbManager", "no history message");
            }else{
                boolean isNext = cur.moveToFirst();
                if(!isNext){
                    cur.close();
                    return ret;
                }
                
                int nUserColumnIndex    = cur.getColumnIndex("user_id");
                int nGroupColumnIndex    = cur.getColumnIndex("group_id");
                int nTiemColumnIndex    = cur.getColumnIndex("chat_time");
                do{
                    ChatFriend fd;
                    // Here the kind is chosen by group id: 0 or below gives a ChatFriend, and
                    // above 0 gives a ChatGroup.
                    if(cur.getInt(nGroupColumnIndex)<=0)
                        fd = new ChatFriend();
                    else
                        fd = new ChatGroup();
                    fd.setUserId(cur.getInt(nUserColumnIndex));
                    fd.setGrounpId(cur.getInt(nGroupColumnIndex));
                    
                    String selection = "user_id=? and group_id=?";
                    String[] selectionArg = { Integer.toString(fd.getUserId()),Integer.toString(fd.getGrounpId()) }; 
                    Cursor cFriend = ((ChatDbHelper)mDbChatHelper).getFriendMsg(selection, selectionArg);
                    // A history row with no matching friend row (no longer in the address book)
                    // is skipped.
                    if(!cFriend.moveToFirst()){
                        cFriend.close();
                        continue;
                    }
                    int nNicnameColumnIndex    = cFriend.getColumnIndex("nicname");
                    int nMarknameColumnIndex    = cFriend.getColumnIndex("mark_name");
                    int nIconColumnIndex    = cFriend.getColumnIndex("user_icon");
                    int nDeviveTypeColumnIndex = cFriend.getColumnIndex("device_type");
                    
                    fd.setNicName(cFriend.getString(nNicnameColumnIndex));
                    fd.setMarkName(cFriend.getString(nMarknameColumnIndex));
                    fd.setIconUrl(cFriend.getString(nIconColumnIndex));
                    fd.setDeviceType(cFriend.getInt(nDeviveTypeColumnIndex));
                    cFriend.close();
                    // queryTheLastMsg fills fd itself; only when it reports false does the time
                    // stored in the history row become the last chat time.
                    boolean isSet = ((ChatDbHelper)mDbChatHelper).queryTheLastMsg(fd);
                    if(!isSet)
                        fd.setLastChatTime(cur.getString(nTiemColumnIndex));
                    his.add(fd);
                }while(cur.moveToNext());
                cur.close();
                ret = true;
            }
        }
            
        return ret;
    }
    
    /**
     * Delegates to the id-based overload below, using the friend's own user and group ids.
     */
    public void deleteFriend(ChatFriend data){
        deleteFriend(data.getUserId(), data.getGrounpId());
    }
    
    /**
     * Removes a friend or group from the contact tables but keeps its chat messages. For a private
     * friend, whose group id is below 0, the private-friend entry is removed first. A group id of
     * 0 or more takes the group branch, where userid is not used.
     */
    public void deleteFriendWithNoDeleteHistoryMsgs(int userid,int groupid){
        if(null != mDbChatHelper){
            // A negative group id means a one-to-one contact: (1024, -1) takes this branch and
            // (-1, 7) takes the group branch.
            if(groupid<0){
                ((ChatDbHelper)mDbChatHelper).deletePrivateFriend(userid);
                // If the user still belongs to some group, the friend row is kept, demoted to
                // stranger with its mark name cleared, because group member lists read friend rows
                // by user id with group -1; otherwise the row is deleted.
                if(((ChatDbHelper)mDbChatHelper).isGroupHaveUser(userid)){
                    ((ChatDbHelper)mDbChatHelper).updateFriendType(userid,ChatFriend.TYPE_STRANGER);
                    ((ChatDbHelper)mDbChatHelper).updateMarname(userid, -1, null);
                }else{
                    ((ChatDbHelper)mDbChatHelper).deleteFirendFromDataBase(userid, -1);
                }
            }else{
                ((ChatDbHelper)mDbChatHelper).delteGroupFriend(groupid);
            }
        }
    }
    
    /**
     * Makes the same decisions as deleteFriendWithNoDeleteHistoryMsgs but also removes the
     * conversation. In the demoted-stranger case the messages and sort entry are dropped too. The
     * group case calls deleteGroup and then deleteSortData.
     */
    public void deleteFriend(int userid,int groupid){
        if(null != mDbChatHelper){
            if(groupid<0){
                ((ChatDbHelper)mDbChatHelper).deletePrivateFriend(userid);
                if(((ChatDbHelper)mDbChatHelper).isGroupHaveUser(userid)){
                    ((ChatDbHelper)mDbChatHelper).updateFriendType(userid,ChatFriend.TYPE_STRANGER);
                    ((ChatDbHelper)mDbChatHelper).updateMarname(userid, -1, null);
                    ((ChatDbHelper)mDbChatHelper).deleteMsgFromDataBase(userid, groupid);
                    ((ChatDbHelper)mDbChatHelper).deleteSortData(userid, groupid);
                }else
                    ((ChatDbHelper)mDbChatHelper).deleteFriend(userid,-1);
            }else{
                ((ChatDbHelper)mDbChatHelper).deleteGroup(groupid);
                ((ChatDbHelper)mDbChatHelper).deleteSortData(userid, groupid);
            }
        }
    }
    
    /**
     * If the removed member is the app user, the whole group is deleted locally; for anyone else,
     * only the membership row goes. The user id string goes through Integer.parseInt, which throws
     * NumberFormatException if it is not numeric.
     */
    public void deleteGroupMember(int nGroupId,int nUserId){
        if(null != mDbChatHelper){
            if(nUserId == Integer.parseInt(UserManager.instance().getUserid()))
                ((ChatDbHelper)mDbChatHelper).deleteGroup(nGroupId);
            else
                ((ChatDbHelper)mDbChatHelper).deleteMemberFromGroup(nGroupId,nUserId);
        }
    }
    
    public void deleteGroup(int nGroupId){
        if(null != mDbChatHelper){
            ((ChatDbHelper)mDbChatHelper).deleteGroup(nGroupId);
        }
    }
    
    /**
     * Refreshes a group's stored members by mark and sweep. Member flags are reset to 0, the
     * version and master are updated, each member in group is reinserted, and members left at flag
     * 0 are removed. There is no null check on the helper.
     */
    public void updateGroupList(ChatGroup group){
        ((ChatDbHelper)mDbChatHelper).updateMemberUpdateFlag(group.getGrounpId(), 0);
        ((ChatDbHelper)mDbChatHelper).updateGroupVersion(group.getGrounpId(),group.getVersion());
        ((ChatDbHelper)mDbChatHelper).updateGroupMaster(group.getGrounpId(),group.getGroupMasterId());
        
        int index = 0;
        while(index < group.getMemberCount()){
            insertGroupMember(group.getGrounpId(),group.getMember(index));
            ++index;
        }
        
        // members still flagged 0 were not in the new list and get removed
        Cursor cur = ((ChatDbHelper)mDbChatHelper).queryMembersByUpdateFlag(group.getGrounpId(), 0);
        if(null == cur)
            return;
        List<Integer> userids = new ArrayList<Integer>();
        do{
            int memid = cur.getInt(cur.getColumnIndex("user_id"));
            userids.add(memid);
        }while(cur.moveToNext());
        cur.close();
        
        // Parsed once before the loop; parseInt throws NumberFormatException for a non-numeric id.
        int appUserid = Integer.parseInt(UserManager.instance().getUserid());
        // If the app user is among the leftovers, the whole group is deleted and the loop stops
        // there instead of removing the remaining leftovers one by one.
        for(int user :userids){
            if(user == appUserid){
                ((ChatDbHelper)mDbChatHelper).deleteGroup(group.getGrounpId());
                break;
            }else
                ((ChatDbHelper)mDbChatHelper).deleteMemberFromGroup(group.getGrounpId(),user);
        }
    }
    
    /**
     * Stores the group row, then the group itself as a friend row, since ChatGroup is a
     * ChatFriend, then each member through insertGroupMember so that non-friends get stranger
     * rows.
     */
    public void createGroup(ChatGroup group){
        if(null != mDbChatHelper){
            ((ChatDbHelper)mDbChatHelper).insertGroupToDataBase(group);
            ((ChatDbHelper)mDbChatHelper).insertFriendToDataBase(group);
            int index = 0;
            while(index < group.getMemberCount()){
                insertGroupMember(group.getGrounpId(),group.getMember(index));
                ++index;
            }
        }
    }
    
    /**
     * Loads state, master and mark name for the group whose id is already set on group, then adds
     * each member. Returns true only when both the group row and at least one member row exist.
     * Members are added to whatever group already holds.
     */
    public boolean getGroupData(ChatGroup group){
        boolean isOk = false;
        if(null != mDbChatHelper){
            String selection = "group_id=?";
            String[] selectionArgs = {Integer.toString(group.getGrounpId()) };
            Cursor curGroup = ((ChatDbHelper)mDbChatHelper).getGroupMsg(selection, selectionArgs);
            if(null == curGroup){
                Log.i("DbManager", "no group");
                return isOk;
            }
            // On a fresh cursor, moveToNext moves from before the first row onto it, so here it
            // works like moveToFirst.
            boolean isNext =curGroup.moveToNext();
            if(!isNext){
                curGroup.close();
                return isOk;
            }
            // The group's display name is stored in its friend row, the one with user id -1.
            ChatFriend fg = getFriendMsg(-1, group.getGrounpId());
            group.setMarkName(fg.getMarkName());
            group.setGroupState(curGroup.getInt(curGroup.getColumnIndex("group_state")));
            group.setGroupMasterId(curGroup.getInt(curGroup.getColumnIndex("group_master")));
            curGroup.close();
            Cursor cur = ((ChatDbHelper)mDbChatHelper).getMemberFromGroup(group.getGrounpId());
            if(null == cur){
                Log.i("DbManager", "no member");
                return isOk;
            }
            isNext = cur.moveToNext();
            if(!isNext){
                cur.close();
                return isOk;
            }
            do{
                int userId = cur.getInt(cur.getColumnIndex("user_id"));
                // Member details come from the private-contact row with group id -1; getFriendMsg
                // returns null when a member has no such row.
                ChatFriend fd = getFriendMsg(userId, -1);
                group.addMember(fd);
            }while(cur.moveToNext());
            cur.close();
            isOk = true;
        }
        
        return isOk;
    }
    
    /**
     * Adds a membership row, then makes sure the member has a friend row. A user who is not a
     * private friend is stored as a stranger, and fd's type is changed in place. An existing
     * private friend is instead filled in place from the stored row, so the caller's object
     * carries the saved names and type.
     */
    public void insertGroupMember(int nGroupId,ChatFriend friend){
        if(null != mDbChatHelper){
            ((ChatDbHelper)mDbChatHelper).insertMemberToGroup(nGroupId,friend.getUserId());
            boolean isFriend = ((ChatDbHelper)mDbChatHelper).IsHavePrivateFriend(friend.getUserId());
            if(!isFriend){
                friend.setFriendType(ChatFriend.TYPE_STRANGER);
                ((ChatDbHelper)mDbChatHelper).insertFriendToDataBase(friend);
            }else
            {
                getFriendMsg(friend);
            }
        }
    }
    
    /**
     * Deletes only the conversation's messages; removeMsgSort below also drops its entry from the
     * recent list.
     */
    public void removeChatHistory(ChatFriend data){
        if(null != mDbChatHelper)
            ((ChatDbHelper)mDbChatHelper).deleteMsgFromDataBase(data.getUserId(),data.getGrounpId());
    }
    
    public void removeMsgSort(ChatFriend data){
        if(null != mDbChatHelper){
            ((ChatDbHelper)mDbChatHelper).deleteSortData(data);
            ((ChatDbHelper)mDbChatHelper).deleteMsgFromDataBase(data.getUserId(),data.getGrounpId());
        }
    }
    
    /**
     * Clears every chat message through the helper; there is no null check.
     */
    public void clearAllChatMsg(){
    	((ChatDbHelper)mDbChatHelper).clearChatMsg();
    }

    /**
     * Keeps the chat history with the watch but removes its contact data. The friend entry goes
     * first, as in deleteFriendWithNoDeleteHistoryMsgs. Then unBindWatch removes the stored
     * address version and all of the watch's friends, their messages and its phone contacts.
     */
    public void deleteBindWatch(int nUserid){
        deleteFriendWithNoDeleteHistoryMsgs(nUserid, -1);
        
        unBindWatch(nUserid);
    }
    
    /**
     * Replaces the app user's friends and groups with the given lists by mark and sweep.
     * Private-friend flags are reset to 0, and each friend is forced to TYPE_FRIEND and
     * CHAT_PRIVATE before being added. Friends still flagged 0 are then removed with their history
     * kept. Groups follow the same steps using createGroup and the group flags. There is no null
     * check on the helper.
     */
    public void updateFriendList(List<ChatFriend> friends,List<ChatGroup> groups){
        ((ChatDbHelper)mDbChatHelper).updatePrivateFriends(0);
        
        Iterator iterator = friends.iterator();
        while (iterator.hasNext()) {
            ChatFriend fd=(ChatFriend) iterator.next();
            fd.setFriendType(ChatFriend.TYPE_FRIEND);
            fd.setChatMode(ChatFriend.CHAT_PRIVATE);
            addNewFriend(fd);
        }
        
        // friends still flagged 0 are no longer in the list
        Cursor cur = ((ChatDbHelper)mDbChatHelper).queryFriendByUpdateFlag(0);
        if(cur != null){
            int nUserIdColumn = cur.getColumnIndex("user_id");
            List<Integer> users = new ArrayList<Integer>();
            do{
                int userid = cur.getInt(nUserIdColumn);
                users.add(userid);
            }while(cur.moveToNext());
            cur.close();
            
            iterator = users.iterator();
            while(iterator.hasNext()){
                int user = (Integer) iterator.next();
                deleteFriendWithNoDeleteHistoryMsgs(user, -1);
                // A leftover user with a non-zero stored address version still has watch contact
                // data, which unBindWatch then removes as well.
                if(getUserAddressVersion(user)!=0){
                    unBindWatch(user);
                }
            }
            
        }
        
        ((ChatDbHelper)mDbChatHelper).updateGroupUpdateFlag(0);
        iterator = groups.iterator();
        while (iterator.hasNext()) {
            ChatGroup group=(ChatGroup) iterator.next();
            createGroup(group);
        }
        
        cur = ((ChatDbHelper)mDbChatHelper).queryGroupsByUpdateFlag(0);
        if(cur != null){
            int nGroupIdColumn = cur.getColumnIndex("group_id");
            List<Integer> GroupIds = new ArrayList<Integer>();
            do{
                int id = cur.getInt(nGroupIdColumn);
                GroupIds.add(id);
            }while(cur.moveToNext());
            cur.close();
            
            iterator = GroupIds.iterator();
            while(iterator.hasNext()){
                int gId = (Integer) iterator.next();
                // A user id of -1 with a group id takes the group branch of
                // deleteFriendWithNoDeleteHistoryMsgs.
                deleteFriendWithNoDeleteHistoryMsgs(-1, gId);
            }
            
        }
    }
    
    /**
     * Adds the user to the private-friend list and writes its friend row. Both writes matter,
     * because the address-book readers start from the private-friend list and then read the friend
     * row.
     */
    public void addNewFriend(ChatFriend friend){
        if(null != mDbChatHelper){
            ((ChatDbHelper)mDbChatHelper).insertPrivateFriendToDataBase(friend.getUserId());
            ((ChatDbHelper)mDbChatHelper).insertFriendToDataBase(friend);
        }
    }
    
    /**
     * Returns false only when the database is not open; the helper's insert result is not checked.
     */
    public boolean addVerificationMsg(int userid,FriendVerification fv){
        boolean ret = false;
        if(mDbChatHelper==null)
            return ret;
        ((ChatDbHelper)mDbChatHelper).insertVerification(userid, fv);
        ret = true;
        return ret;
    }
    
    /**
     * Passes the helper's result through; there is no null check.
     */
    public int updateFriendVerificationMsgState(int userid, int friendid,int state){
        return ((ChatDbHelper)mDbChatHelper).updateFriendVerificationMsgState(userid, friendid, state);
    }
    
    /**
     * Reads every stored verification message into a new list; returns null when the database is
     * closed or the helper gives no cursor.
     */
    public List<FriendVerification> queryAllFriendVerificationMsg(){
        List<FriendVerification> fvs = null;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).queryAllFriendVerificationMsg();
            if(null == cur){
                return fvs;
            }
            
            fvs = new ArrayList<FriendVerification>();
            int nMsgIdColumnIndex     = cur.getColumnIndex("msg_id");
            int nUserIdColumnIndex    = cur.getColumnIndex("user_id");
            int nFriendIdColumnIndex  = cur.getColumnIndex("friend_id");
            int nNicnameColumnIndex   = cur.getColumnIndex("nicname");
            int nUrlColumnIndex       = cur.getColumnIndex("user_icon");
            int nMsgColumnIndex       = cur.getColumnIndex("verification_msg");
            int nStateColumnIndex     = cur.getColumnIndex("verification_state");
            int nDeviceColumnIndex    = cur.getColumnIndex("device_type");
            do{
                FriendVerification fv = new FriendVerification();
                fv.setIconUrl(cur.getString(nUrlColumnIndex));
                fv.setNicname(cur.getString(nNicnameColumnIndex));
                fv.setUserId(cur.getInt(nUserIdColumnIndex));
                fv.setFriendId(cur.getInt(nFriendIdColumnIndex));
                fv.setVerificationMsg(cur.getString(nMsgColumnIndex));
                fv.setVerificationState(cur.getInt(nStateColumnIndex));
                fv.setDevice_type(cur.getInt(nDeviceColumnIndex));
                fv.setMsgId(cur.getInt(nMsgIdColumnIndex));
                fvs.add(fv);
            }while(cur.moveToNext());
            cur.close();
        }
        return fvs;
    }
    
    /**
     * Same column mapping as queryAllFriendVerificationMsg, limited to the messages of one user
     * id.
     */
    public List<FriendVerification> queryVerificationMsg(int userId){
        List<FriendVerification> fvs = null;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).queryFriendVerificationMsgByUserId(userId);
            if(null == cur){
                return fvs;
            }
            
            fvs = new ArrayList<FriendVerification>();
            int nMsgIdColumnIndex     = cur.getColumnIndex("msg_id");
            int nUserIdColumnIndex    = cur.getColumnIndex("user_id");
            int nFriendIdColumnIndex  = cur.getColumnIndex("friend_id");
            int nNicnameColumnIndex   = cur.getColumnIndex("nicname");
            int nUrlColumnIndex       = cur.getColumnIndex("user_icon");
            int nMsgColumnIndex       = cur.getColumnIndex("verification_msg");
            int nStateColumnIndex     = cur.getColumnIndex("verification_state");
            int nDeviceColumnIndex    = cur.getColumnIndex("device_type");
            do{
                FriendVerification fv = new FriendVerification();
                fv.setIconUrl(cur.getString(nUrlColumnIndex));
                fv.setNicname(cur.getString(nNicnameColumnIndex));
                fv.setUserId(cur.getInt(nUserIdColumnIndex));
                fv.setFriendId(cur.getInt(nFriendIdColumnIndex));
                fv.setVerificationMsg(cur.getString(nMsgColumnIndex));
                fv.setVerificationState(cur.getInt(nStateColumnIndex));
                fv.setDevice_type(cur.getInt(nDeviceColumnIndex));
                fv.setMsgId(cur.getInt(nMsgIdColumnIndex));
                fvs.add(fv);
            }while(cur.moveToNext());
            cur.close();
        }
        return fvs;
    }
    
    /**
     * Removes the verification message between the user and friend ids, and does nothing while the
     * database is closed.
     */
    public void deleteVerificationMsg(int nUserId, int friendId){
        if(null == mDbChatHelper)
            return;
        ((ChatDbHelper)mDbChatHelper).deleteFriendVerificationMsg(nUserId, friendId);
    }
    
    /**
     * Removes every verification message of the user id; unlike the methods around it, it has no
     * null check.
     */
    public void deleteVerifivationMsg(int nUserId){
    	((ChatDbHelper)mDbChatHelper).deleteFriendVerificationMsg(nUserId);
    }
    
    public void deleteVerifcationMsgByMsgId(int msgId){
    	if(null == mDbChatHelper)
            return;
    	((ChatDbHelper)mDbChatHelper).deleteFriendVerificationMsgByMsgId(msgId);
    }
    
    public void updateVerificationMsg(int userId,FriendVerification fv){
    	if(null == mDbChatHelper)
            return;
    	((ChatDbHelper)mDbChatHelper).updateFriendVerificationMsg(userId, fv);
    }
    
    /**
     * Returns the stored address-book version for the user; updateFriendList treats a non-zero
     * value as a sign that watch contact data needs removing.
     */
    public int getUserAddressVersion(int userId){
        return ((ChatDbHelper)mDbChatHelper).queryUserAddressVersion(userId);
    }
    
    public int updateGroupShowNameState(int groupid,int show){
    	return ((ChatDbHelper)mDbChatHelper).updateGroupShowNameState(groupid, show);
    }
    
    public int getGroupShowNameState(int groupid){
    	return ((ChatDbHelper)mDbChatHelper).getGroupShowNameState(groupid);
    }
    
    /**
     * Stores the version through the helper's insertAddressVersion; updateWatchFriendList calls
     * this on each full refresh.
     */
    public void updateUserAddressVersion(int userId,int version){
        ((ChatDbHelper)mDbChatHelper).insertAddressVersion(userId, version);
    }
    
    /**
     * The app user's own groups keep their version in the group table; any other user id is
     * treated as a watch and read from its watch-group rows.
     */
    public int getGroupVersion(int userId,int groupId){
        if(userId == UserManager.instance().getIntUserid())
            return ((ChatDbHelper)mDbChatHelper).getGroupVersion(groupId);
        else
            return ((ChatDbHelper)mDbChatHelper).getWatchGroupVersion(userId, groupId);
    }
    
    /**
     * Same split as getGroupVersion, but the own-user test parses the string id, so a non-numeric
     * id throws NumberFormatException.
     */
    public int updateGroupVersion(int userId,int groupId,int version){
        return userId==Integer.parseInt(UserManager.instance().getUserid())?((ChatDbHelper)mDbChatHelper).updateGroupVersion(groupId,version):((ChatDbHelper)mDbChatHelper).updateWatchGroupVersion(userId, groupId, version);
    }
    
    /**
     * Lists a watch's contacts that have a user id. For each friend id in the watch's friend list,
     * it reads the detail row and skips strangers. Returns null when the database is closed or
     * there is no cursor or no rows; the group id is left unset on the results.
     */
    public List<ChatFriend> getWatchFriendList(int watchUserId){
        List<ChatFriend> friends = null;
        if(null != mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).queryWatchFriends(watchUserId);
            if(null == cur){
                return friends;
            }
            
            if(!cur.moveToFirst()){
                cur.close();
                return friends;
            }
                
            friends = new ArrayList<ChatFriend>();
            do{
                int friendId = cur.getInt(cur.getColumnIndex("friend_id"));
                Cursor fdCur = ((ChatDbHelper)mDbChatHelper).queryWatchFriendMsg(watchUserId, friendId);
                if(null == fdCur)
                    continue;
                int friendType = fdCur.getInt(fdCur.getColumnIndex("friend_type"));
                
                if(friendType == ChatFriend.TYPE_STRANGER){
                    fdCur.close();
                    continue;
                }
                
                String nicname   = fdCur.getString(fdCur.getColumnIndex("nicname"));
                String markname  = fdCur.getString(fdCur.getColumnIndex("mark_name"));
                String phone  = fdCur.getString(fdCur.getColumnIndex("telephone_number"));
                String icon      = fdCur.getString(fdCur.getColumnIndex("user_icon"));
                int    type    = fdCur.getInt(fdCur.getColumnIndex("device_type"));
                
                ChatFriend fd = new ChatFriend();
                fd.setFriendType(friendType);
                fd.setDeviceType(type);
                fd.setNicName(nicname);
                fd.setIconUrl(icon);
                fd.setMarkName(markname);
                fd.setUserId(friendId);
                fd.setPhoneNumber(phone);
                friends.add(fd);
                fdCur.close();
            }while(cur.moveToNext());
            cur.close();
        }
        
        return friends;
    }
    
    /**
     * Returns a watch's phone-only contacts, each with user id 0 and the phone-friend flag. This
     * matches the 0 marker that updateWatchFriendList and deleteWatchFriendAndMsg use.
     */
    public List<ChatFriend> getWatchPhoneFriends(int wacthId){
        List<ChatFriend> friends = null;
        if(null!=mDbChatHelper){
        	Cursor cur = ((ChatDbHelper)mDbChatHelper).queryWatchPhoneFriend(wacthId);
        	if(null == cur){
                return friends;
            }
        	
        	if(!cur.moveToFirst()){
                cur.close();
                return friends;
            }
        	
        	friends = new ArrayList<ChatFriend>();
        	do{
        		String phone  = cur.getString(cur.getColumnIndex("telephone_number"));
        		String markname  = cur.getString(cur.getColumnIndex("mark_name"));
        		ChatFriend fd = new ChatFriend();
        		fd.setUserId(0);
        		fd.setPhoneNumber(phone);
        		fd.setMarkName(markname);
        		fd.setPhoneFriend(true);
        		friends.add(fd);
        	}while(cur.moveToNext());
        	cur.close();
        }
        return friends;
    }
    
    /**
     * Reads one watch contact's details, or returns null when there is none; there is no null
     * check on the helper.
     */
    public ChatFriend getWatchFriendMsg(int watchId,int friendId){
        ChatFriend fd = null;
        Cursor cur = ((ChatDbHelper)mDbChatHelper).queryWatchFriendMsg(watchId, friendId);
        if(null == cur){
            return fd;
        }
        if(!cur.moveToFirst()){
            cur.close();
            return fd;
        }
            
        int friendType  = cur.getInt(cur.getColumnIndex("friend_type"));
        String nicname   = cur.getString(cur.getColumnIndex("nicname"));
        String markname  = cur.getString(cur.getColumnIndex("mark_name"));
        String phone  = cur.getString(cur.getColumnIndex("telephone_number"));
        String icon      = cur.getString(cur.getColumnIndex("user_icon"));
        int    type    = cur.getInt(cur.getColumnIndex("device_type"));
            
        fd = new ChatFriend();
        fd.setFriendType(friendType);
        fd.setNicName(nicname);
        fd.setMarkName(markname);
        fd.setUserId(friendId);
        fd.setPhoneNumber(phone);
        fd.setIconUrl(icon);
        fd.setDeviceType(type);
        
        cur.close();

        return fd;
    }
    
    /**
     * Like getWatchFriendList, but the friend ids come from a query filtered by type, and each
     * result's device type is set from that argument rather than read from the row.
     */
    public List<ChatFriend> getWatchFriendsByType(int wacthId,int type){
        List<ChatFriend> friends = null;
        if(null!=mDbChatHelper){
            Cursor cur = ((ChatDbHelper)mDbChatHelper).queryWatchFriendMsgByType(wacthId, type);
            if(null == cur){
                return friends;
            }
            
            if(!cur.moveToFirst()){
                cur.close();
                return friends;
            }
                
            friends = new ArrayList<ChatFriend>();
            do{
                int friendId = cur.getInt(cur.getColumnIndex("friend_id"));
                Cursor fdCur = ((ChatDbHelper)mDbChatHelper).queryWatchFriendMsg(wacthId, friendId);
                if(null == fdCur)
                    continue;
                int friendType  = fdCur.getInt(fdCur.getColumnIndex("friend_type"));
                if(friendType == ChatFriend.TYPE_STRANGER){
                    fdCur.close();
                    continue;
                }
                
                String nicname   = fdCur.getString(fdCur.getColumnIndex("nicname"));
                String markname  = fdCur.getString(fdCur.getColumnIndex("mark_name"));
                String phone  = fdCur.getString(fdCur.getColumnIndex("telephone_number"));
                String icon      = fdCur.getString(fdCur.getColumnIndex("user_icon"));
                
                ChatFriend fd = new ChatFriend();
                fd.setFriendType(friendType);
                fd.setNicName(nicname);
                fd.setMarkName(markname);
                fd.setUserId(friendId);
                fd.setPhoneNumber(phone);
                fd.setIconUrl(icon);
                fd.setDeviceType(type);
                friends.add(fd);
                fdCur.close();

            }while(cur.moveToNext());
            cur.close();
        }
        return friends;
    }
    
    /**
     * Replaces a watch's contact data. All of its friends, their messages and its phone contacts
     * are deleted, the new version is stored, and each entry is inserted again, as a phone contact
     * when its user id is 0. Groups use mark and sweep instead. Leftover groups go only through
     * the helper's deleteWatchGroup, without the member deletion that this class's
     * deleteWatchGroup adds.
     */
    public void updateWatchFriendList(int watch,List<ChatFriend> friends,List<ChatGroup> groups,int version){
    	// Deleting everything first means contacts missing from friends are gone without any
    	// sweep.
    	deleteWatchAllFriendAndMsg(watch);
    	updateUserAddressVersion(watch, version);
        Iterator iterator = friends.iterator();
        while(iterator.hasNext()){
            ChatFriend fd=(ChatFriend) iterator.next();
            // a user id of 0 marks a phone-only contact
            if(fd.getUserId() == 0)
            	insertWatchPhoneFriend(watch,fd);
            else
            	insertWatchFriend(watch,fd);
        }
        
        ((ChatDbHelper)mDbChatHelper).updateWatchGroupUpdateFlag(watch, 0);
        iterator = groups.iterator();
        while (iterator.hasNext()) {
            ChatGroup group=(ChatGroup) iterator.next();
            ((ChatDbHelper)mDbChatHelper).insertWatchGroups(watch,group.getGrounpId(),group.getVersion(),group.getMarkName());
        }
        
        Cursor cur = ((ChatDbHelper)mDbChatHelper).queryWatchGroupByUpdateFlag(watch,0);
        // If the query gives no cursor, no group is swept.
        if(null == cur)
        	return;
        List<Integer> groupIds = new ArrayList<Integer>();
        do{
        	int groupid = cur.getInt(cur.getColumnIndex("group_id"));
        	groupIds.add(groupid);
        }while(cur.moveToNext());
        cur.close();
        
        iterator = groupIds.iterator();
        while (iterator.hasNext()){
        	int groupid =(Integer) iterator.next();
        	((ChatDbHelper)mDbChatHelper).deleteWatchGroup(watch, groupid);
        }
    }
    
    /**
     * Never returns null: phone contacts come first, then contacts with user ids, and either part
     * may be empty.
     */
    public List<ChatFriend> getWatchAllFriends(int wacthId){
        List<ChatFriend> friends = new ArrayList<ChatFriend>();
        List<ChatFriend> phoneFriends = getWatchPhoneFriends(wacthId);
        if(phoneFriends!=null)
        	friends.addAll(phoneFriends);
        
        List<ChatFriend> otherFriends = getWatchFriendList(wacthId);
        if(otherFriends!=null)
        	friends.addAll(otherFriends);
        return friends;
    }
    
    /**
     * A friendid of 0 marks a phone contact, which is deleted by number; any other id removes that
     * watch friend and its messages.
     */
    public void deleteWatchFriendAndMsg(int watchId,int friendid,String phonenum){        
        if(friendid == 0)
        	((ChatDbHelper)mDbChatHelper).deleteWatchPhoneFriend(watchId, phonenum);
        else{
        	((ChatDbHelper)mDbChatHelper).deleteWatchFriends(watchId, friendid);
            ((ChatDbHelper)mDbChatHelper).deleteWatchFriendMsg(watchId,friendid);
        }
    }
    
    /**
     * Removes the watch's friends and phone contacts but keeps the messages, unlike
     * deleteWatchAllFriendAndMsg.
     */
    public void deleteWatchAllFriend(int watchId){
    	((ChatDbHelper)mDbChatHelper).deleteWatchFriends(watchId);
    	((ChatDbHelper)mDbChatHelper).deleteWatchPhoneFriend(watchId);
    }
    
    public void deleteWatchAllFriendAndMsg(int watchId){
        ((ChatDbHelper)mDbChatHelper).deleteWatchFriends(watchId);
        ((ChatDbHelper)mDbChatHelper).deleteWatchFriendMsg(watchId);
        ((ChatDbHelper)mDbChatHelper).deleteWatchPhoneFriend(watchId);
    }
    
    /**
     * Forgets the watch's stored address version, then clears its friends, messages and phone
     * contacts.
     */
    private void unBindWatch(int watchId){
        ((ChatDbHelper)mDbChatHelper).deleteUserAddressVersion(watchId);
        deleteWatchAllFriendAndMsg(watchId);
    }
    
    public void updateWatchFriendMarkname(int watchId,int friendId,String markName){
        ((ChatDbHelper)mDbChatHelper).updateWatchFriendMarkName(watchId, friendId, markName);
    }
    
    public void updateWatchFriendMsg(int watchId,ChatFriend fd){
        ((ChatDbHelper)mDbChatHelper).updateWatchFriendMsg(watchId, fd);
    }
    
    /**
     * Makes two writes: the watch-friend link by id, then the contact details that
     * getWatchFriendMsg and the list readers read back.
     */
    public void insertWatchFriend(int watchId,ChatFriend fd){
    	((ChatDbHelper)mDbChatHelper).insertWatchFriend(watchId, fd.getUserId());
        ((ChatDbHelper)mDbChatHelper).insertWatchFriendMsg(watchId, fd);
    }
    
    public void insertWatchPhoneFriend(int watchId,ChatFriend fd){
    	((ChatDbHelper)mDbChatHelper).insertWatchPhoneFriends(watchId, fd.getPhoneNumber(),fd.getMarkName());
    }
    
    /**
     * Builds each group of a watch, with members filled from the watch's contact details,
     * strangers included. Each group is added to the list before it is filled, so a group whose
     * member query gives no cursor still appears, empty. Returns null when there are no groups.
     */
    public List<ChatGroup> getWatchGroupsMsg(int watchId){
        List<ChatGroup> groups;
        Cursor cur = ((ChatDbHelper)mDbChatHelper).getWatchGroups(watchId);
        if(null == cur)
            return null;
        
        if(!cur.moveToFirst()){
            cur.close();
            return null;
        }
        
        groups = new ArrayList<ChatGroup>();
        int groupIdIndex = cur.getColumnIndex("group_id");
        int versionIndex = cur.getColumnIndex("version");
        int marknameIndex = cur.getColumnIndex("mark_name");
        do{
            ChatGroup group = new ChatGroup();
            groups.add(group);
            
            int groupId = cur.getInt(groupIdIndex);
            int version = cur.getInt(versionIndex);
            String groupname = cur.getString(marknameIndex);
            
            group.setGrounpId(groupId);
            group.setVersion(version);
            group.setMarkName(groupname);
            
            Cursor memCur = ((ChatDbHelper)mDbChatHelper).queryWatchGroupMembers(watchId,groupId);
            // In this do-while, continue goes to cur.moveToNext, moving on to the next group.
            if(null == memCur)
                continue;
            do{
                int memId = memCur.getInt(memCur.getColumnIndex("friend_id"));
                Cursor msgCur = ((ChatDbHelper)mDbChatHelper).queryWatchFriendMsg(watchId,memId);
                // Here continue jumps to memCur.moveToNext, skipping only this member.
                if(null == msgCur)
                    continue;
                int friendId       = memId;
                int friendType     = msgCur.getInt(msgCur.getColumnIndex("friend_type"));
                String markname   = msgCur.getString(msgCur.getColumnIndex("mark_name"));
                String nicname    = msgCur.getString(msgCur.getColumnIndex("nicname"));
                String phone      = msgCur.getString(msgCur.getColumnIndex("telephone_number"));
                String icon       = msgCur.getString(msgCur.getColumnIndex("user_icon"));
                int    device_type = msgCur.getInt(msgCur.getColumnIndex("device_type"));
                msgCur.close();
                
                ChatFriend fd = new ChatFriend();
                fd.setUserId(friendId);
                fd.setFriendType(friendType);
                fd.setMarkName(markname);
                fd.setNicName(nicname);
                fd.setPhoneNumber(phone);
                fd.setDeviceType(device_type);
                fd.setIconUrl(icon);
                group.addMember(fd);
            }while(memCur.moveToNext());
            memCur.close();
        }while(cur.moveToNext());
        
        cur.close();
        return groups;
    }
    
    /**
     * Removes the group row and its member rows for the watch.
     */
    public void deleteWatchGroup(int watchId,int groupId){
        ((ChatDbHelper)mDbChatHelper).deleteWatchGroup(watchId,groupId);
        ((ChatDbHelper)mDbChatHelper).deleteWatchGroupMember(watchId,groupId);
    }
    
    public void deleteWatchGroupMember(int watchId,int groupId,int memberId){
        ((ChatDbHelper)mDbChatHelper).deleteWatchGroupMember(watchId, groupId,memberId);
    }
    
    public void updateWatchGroupMember(int watchId,int groupId,int memberId,String markname){
        ((ChatDbHelper)mDbChatHelper).updateWatchGroupMemberMarkname(watchId, groupId, memberId, markname);
    }
    
    /**
     * Adds the group and each member link. A member the watch has no friend entry for gets a
     * stranger detail row, with the passed object's type changed to TYPE_STRANGER, so
     * getWatchGroupsMsg can still read its details.
     */
    public void createWatchGroup(int watchId,ChatGroup group){
        ((ChatDbHelper)mDbChatHelper).insertWatchGroups(watchId,group.getGrounpId(),group.getVersion(),group.getMarkName());
        for(ChatFriend fd : group.getMembers()){
            ((ChatDbHelper)mDbChatHelper).insertWatchGroupMember(watchId,group.getGrounpId(),fd.getUserId());
            boolean isFriend = ((ChatDbHelper)mDbChatHelper).isWatchHaveFriend(watchId, fd.getUserId());
            if(!isFriend){
                fd.setFriendType(ChatFriend.TYPE_STRANGER);
                ((ChatDbHelper)mDbChatHelper).insertWatchFriendMsg(watchId, fd);
            }
        }
    }
    
    /**
     * Replaces the group as a whole: it deletes the row and members, then recreates them from
     * group, whose own version is what createWatchGroup stores.
     */
    public void updateWatchGroupMembers(int watchId,ChatGroup group,int version){
        deleteWatchGroup(watchId, group.getGrounpId());
        createWatchGroup(watchId, group);
    }
}
