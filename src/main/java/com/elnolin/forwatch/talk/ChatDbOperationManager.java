/*
 * Singleton that keeps the chat database open and caches its contents in memory: phone friends,
 * watch friends, groups, recent chat sessions and friend verification entries. getInstance builds
 * it on the first call. The constructor allocates the lists and parses the default expression map,
 * then init opens the database, loads every list, registers two broadcast receivers and starts the
 * socket connection. Most other methods forward to DbManager, and some also edit the cached lists,
 * which callers read and change directly through the public fields. destoryInstance drops the
 * singleton and unregisters the receivers, so the next getInstance rebuilds everything.
 */
package com.elnolin.forwatch.talk;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.receiver.NetStatusReceiver;
import com.elnolin.forwatch.socket.SocketConnectManger;
import com.elnolin.forwatch.socket.SocketMessageReceiver;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;
import com.elnolin.forwatch.utils.ExpressUtil;
import com.elnolin.forwatch.utils.PathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ChatDbOperationManager {

    private static ChatDbOperationManager mInstance = null;
    /**
     * Static and filled only while null, so it survives destoryInstance and later instances reuse
     * it; isDefaultExpress only checks its keys.
     */
    public static HashMap<String, String> mDefaultMap = null;
    /**
     * Both receivers are static and registered once with the application context; only
     * destoryInstance unregisters and nulls them.
     */
    private static SocketMessageReceiver mReceiver = null;
    private static NetStatusReceiver mNetStatusReceiver;
    /**
     * Filled from DbManager, given pinyin names and sorted with mComparator by the reset methods.
     */
    public List<ChatFriend> mChatAppFriends = null;// 手机端手机好友
    public List<ChatFriend> mChatWacthFriends = null;// 手机端手表好友
    public List<ChatFriend> mChatGroups = null;// 手机端群组
    /**
     * Recent chat sessions; resetHistoryList puts the very objects from the address-book lists in
     * here when it can, so a change made through one list shows in the other.
     */
    public List<ChatFriend> mHistoryMsgs = null;
    /**
     * Set by initGroupData and initPrivateFriendData, and null when the id is not in the cached
     * lists.
     */
    public ChatGroup mPublicChat = null;
    public ChatFriend mPrivateChat = null;
    public List<FriendVerification> mVerifications = null;
    // 聊天信息
    public List<ChatMsg> mMsgs = null;

    private PinyinComparator mComparator = null;
    private WatchFriendManger watchMgr = null;
    /**
     * Allocated here and handed out by getSendList; this class never adds to it.
     */
    private List<ChatMsg> mSendList = null;
    /**
     * Initialised before the constructor body runs, so init can already use it.
     */
    private DbManager mDbMgr = DbManager.getIntance(FWApplication.getContext());

    private HistoryMesComparator mHistoryComparator;

    private ChatDbOperationManager() {

        if (mChatAppFriends == null) {
            mChatAppFriends = new ArrayList<ChatFriend>();
        }
        if (mChatWacthFriends == null) {
            mChatWacthFriends = new ArrayList<ChatFriend>();
        }
        if (mChatGroups == null) {
            mChatGroups = new ArrayList<ChatFriend>();
        }

        if (mHistoryMsgs == null) {
            mHistoryMsgs = new ArrayList<ChatFriend>();
        }

        if (mVerifications == null) {
            mVerifications = new ArrayList<FriendVerification>();
        }

        if (mMsgs == null) {
            mMsgs = new ArrayList<ChatMsg>();
        }

        if (mDefaultMap == null) {
            mDefaultMap = new HashMap<String, String>();
            ExpressUtil.ParseData(mDefaultMap, FWApplication.getContext());
        }

        if (mSendList == null) {
            mSendList = new ArrayList<ChatMsg>();
        }

        if (watchMgr == null) {
            watchMgr = WatchFriendManger.getInstance();
        }

        // Both comparators must exist before init, because the reset methods it calls sort with
        // them.
        mHistoryComparator = new HistoryMesComparator();

        mComparator = new PinyinComparator();

        // Runs last, since it fills and sorts the lists created above.
        init();
    }

    public SocketMessageReceiver getSocketMessageReceiver() {
        return mReceiver;
    }

    public void closeChatDb() {
        mDbMgr.closeDB();
    }

    /**
     * Order matters: the database is opened before any query, and the address lists load before
     * resetHistoryList, which matches history rows against them through getPhoneGroup and
     * getPhoneFriend.
     */
    private void init() {
        mDbMgr.openDataBase(DbManager.CHAT_DB);
        updateSendingMsgToFail(); // 初始化修改发送中为发送失败
        initAddressList();
        resetHistoryList();
        initFriendVerifyMsgList();
        // The null check on the static field keeps the receiver from being registered twice when a
        // new instance is built while the old one is still registered.
        if (mReceiver == null) {
            mReceiver = new SocketMessageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("CONNECT_SUCCESS");
            filter.addAction("MSG_RECEVICE");
            filter.addAction("SEND_SUCCESS");
            filter.addAction("CONNECT_FAIL");
            filter.addAction("DISCONNECT");
            FWApplication.getContext().registerReceiver(mReceiver, filter);
        }

        if (mNetStatusReceiver == null) {
            mNetStatusReceiver = new NetStatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            FWApplication.getContext().registerReceiver(mNetStatusReceiver,
                    filter);
        }

        SocketConnectManger.getManager(FWApplication.getContext())
                .setConnecting(false);
        SocketConnectManger.getManager(FWApplication.getContext())
                .connectToSignInServer();
    }

    /**
     * Does not close the database; that is done separately by closeChatDb.
     */
    public static void destoryInstance() {
        mInstance = null;
        if (mReceiver != null) {
            FWApplication.getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mNetStatusReceiver != null) {
            FWApplication.getContext().unregisterReceiver(mNetStatusReceiver);
            mNetStatusReceiver = null;
        }
    }

    public void initAddressList() {
        resetAppFriendsList();
        resetWacthFriendsList();
        resetGroupList();
    }

    public void sortHistoryMessages() {
        Collections.sort(mHistoryMsgs, mHistoryComparator);
    }

    public void sortAddressBook() {
        Collections.sort(mChatAppFriends, mComparator);
        Collections.sort(mChatWacthFriends, mComparator);
        Collections.sort(mChatGroups, mComparator);
    }

    public void sortGroups() {
        Collections.sort(mChatGroups, mComparator);
    }

    /**
     * Searches phone friends first, then watch friends, and returns the first user id match or
     * null; groups are not searched.
     */
    public ChatFriend getPhoneFriend(int userId) {
        for (ChatFriend f : mChatAppFriends) {
            if (f.getUserId() == userId) {
                return f;
            }
        }
        for (ChatFriend f : mChatWacthFriends) {
            if (f.getUserId() == userId) {
                return f;
            }
        }
        return null;
    }

    /**
     * The cast relies on every entry of mChatGroups being a ChatGroup, as resetGroupList also
     * assumes.
     */
    public ChatGroup getPhoneGroup(int groupId) {
        for (ChatFriend g : mChatGroups) {
            if (g.getGrounpId() == groupId) {
                return (ChatGroup) g;
            }
        }
        return null;
    }

    public boolean isDefaultExpress(String chara) {
        return mDefaultMap.containsKey(chara);
    }

    public void initGroupData(int nGroupId) {
        mPublicChat = getPhoneGroup(nGroupId);
    }

    public void initPrivateFriendData(int nUserId) {
        mPrivateChat = getPhoneFriend(nUserId);
    }

    /**
     * Each reset clears the list, refills it from the database, fills in pinyin names and only
     * then sorts, so the comparator sees the converted names.
     */
    public void resetAppFriendsList() {
        mChatAppFriends.clear();

        mDbMgr.getAppPrivateAddressBook(mChatAppFriends);
        ChangeToPinYinUtil.changeToPinyinName(mChatAppFriends);
        Collections.sort(mChatAppFriends, mComparator);
    }

    public void resetWacthFriendsList() {
        mChatWacthFriends.clear();
        mDbMgr.getWatchPrivateAddressBook(mChatWacthFriends);
        ChangeToPinYinUtil.changeToPinyinName(mChatWacthFriends);
        Collections.sort(mChatWacthFriends, mComparator);
    }

    public void resetGroupList() {
        mChatGroups.clear();

        mDbMgr.getGroupsAddressBook(mChatGroups);
        ChangeToPinYinUtil.changeToPinyinName(mChatGroups);
        Collections.sort(mChatGroups, mComparator);

        // After sorting, each group has its own data loaded from the database.
        for (ChatFriend fd : mChatGroups) {
            ChatGroup group = (ChatGroup) fd;
            mDbMgr.getGroupData(group);
        }
    }

    public PinyinComparator getPinyinComparator() {
        return mComparator;
    }

    /**
     * The list is cleared only after the query returns, and a null result leaves it empty.
     */
    public void initFriendVerifyMsgList() {
        List<FriendVerification> vers = queryAllFriendVerificationMsg();
        mVerifications.clear();
        if (vers != null) {
            mVerifications.addAll(vers);
        }
    }

    /**
     * mHistoryMsgs is not cleared here; for each database history row it reuses the cached
     * address-book object, else an existing history entry, else the row itself, copies unread
     * count, time and last message onto it and appends it unless already present. For example, a
     * row with group id 12 that is cached in mChatGroups updates that group object, with the
     * unread count read again from the database, and adds it once.
     */
    public void resetHistoryList() {
        List<ChatFriend> his = new ArrayList<ChatFriend>();

        mDbMgr.getMsgHistorySort(his);
        for (ChatFriend fd : his) {
            ChatFriend msg;
            // A group id above zero marks a group session; zero or below is treated as a private
            // friend.
            if (fd.getGrounpId() > 0) {
                msg = getPhoneGroup(fd.getGrounpId());
            } else {
                msg = getPhoneFriend(fd.getUserId());
            }

            if (msg == null) {
                ChatFriend old = findHistoryMsg(fd);
                if (old != null) {
                    old.setUnreadMsgCount(fd.getUnreadMsgCount());
                    // Chat time is held as a long in the row but stored as a string on the entry.
                    old.setLastChatTime(Long.toString(fd.getChatTime()));
                    old.setLastMsg(fd.getLastMsg());
                    msg = old;
                } else {
                    msg = fd;
                }
            } else {
                msg.setUnreadMsgCount(
                        getUserUnReadMsgCount(fd.getUserId(), fd.getGrounpId()));
                msg.setLastChatTime(Long.toString(fd.getChatTime()));
                msg.setLastMsg(fd.getLastMsg());
            }
            // Stops duplicates when this method runs again over a list that already holds entries.
            if (findHistoryMsg(msg) == null) {
                mHistoryMsgs.add(msg);
            }
        }
        sortHistoryMessages();
    }

    public List<ChatMsg> getSendList() {
        return mSendList;
    }

    /**
     * An entry matches only when both group id and user id are equal; the first match is returned.
     */
    public ChatFriend findHistoryMsg(ChatFriend msg) {
        for (ChatFriend c : mHistoryMsgs) {
            if (c.getGrounpId() == msg.getGrounpId()
                    && c.getUserId() == msg.getUserId()) {
                return c;
            }
        }

        return null;
    }

    /**
     * Merges the watch's friends and groups from the database into one list, skipping null
     * results, and registers it with WatchFriendManger.
     */
    public void initWatchFriends(int watchId) {
        List<ChatFriend> watchFriends = getWatchAllFriend(watchId);
        List<ChatGroup> watchGroups = getWatchGroupsMsg(watchId);
        List<ChatFriend> allFriends = new ArrayList<ChatFriend>();
        if (watchFriends != null) {
            allFriends.addAll(watchFriends);
        }
        if (watchGroups != null) {
            allFriends.addAll(watchGroups);
        }
        watchMgr.addNewWatch(watchId, allFriends);
    }

    /**
     * The first call runs the constructor, which opens the database, registers the receivers and
     * starts connecting.
     */
    public static ChatDbOperationManager getInstance() {
        if (mInstance == null) {
            mInstance = new ChatDbOperationManager();
        }
        return mInstance;
    }

    /***********************手机端基本操作************************/

    public void addFrined(ChatFriend friend) {
        mDbMgr.addNewFriend(friend);
    }

    /**
     * A negative group id means a private contact, and the device type then picks the phone or the
     * watch list; anything else is looked for in mChatGroups. It is also dropped from the history
     * list before the database delete.
     */
    public void removeAppFriend(ChatFriend friend) {
        if (friend.getGrounpId() < 0) {
            if (friend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
                mChatAppFriends.remove(friend);
            } else {
                mChatWacthFriends.remove(friend);
            }
        } else {
            mChatGroups.remove(friend);
        }

        mHistoryMsgs.remove(friend);

        mDbMgr.deleteFriend(friend);
    }

    public void removeHistoryMsg(ChatFriend friend) {
        mDbMgr.removeChatHistory(friend);
    }

    /**
     * Clears the cached last message, then removes the contact's session entry from the database.
     */
    public void removeChatMsgHistory(ChatFriend friend) {
        friend.setLastMsg(null);

        mDbMgr.removeMsgSort(friend);
    }

    public ChatFriend getFriendMsg(int nUserId, int nGroupId) {
        return mDbMgr.getFriendMsg(nUserId, nGroupId);
    }

    /**
     * Refills the shared mMsgs list in place and returns DbManager's result.
     */
    public boolean getChatMsg(int nUserId, int nGroupId) {
        mMsgs.clear();
        return mDbMgr.getChatMsg(nUserId, nGroupId, mMsgs);
    }

    public List<ChatMsg> getChatMsg(int nUserId, int nGroupId, int offset,
                                    int msgCount) {
        List<ChatMsg> msgs = mDbMgr.getChatMsg(nUserId, nGroupId, offset,
                msgCount);
        return msgs;
    }

    public int insertChatMsg(ChatMsg msg) {
        return mDbMgr.insertChatMsg(msg);
    }

    public void insertGroupMember(int nGroupId, ChatFriend friend) {
        mDbMgr.insertGroupMember(nGroupId, friend);
    }

    public void createGroup(ChatGroup group) {
        mDbMgr.createGroup(group);
    }

    /**
     * Updates the database first, then the cached group if one is present.
     */
    public void deleteGroupMember(int groupId, int userId) {
        mDbMgr.deleteGroupMember(groupId, userId);
        ChatGroup group = getPhoneGroup(groupId);
        if (group != null) {
            group.removeMember(userId);
        }
    }

    public void deleteGroup(int nGroupId) {
        // The loop breaks right after removing from mChatGroups, so iteration never continues over
        // the changed list; the database delete runs even when the group is not cached.
        for (ChatFriend f : mChatGroups) {
            if (f.getGrounpId() == nGroupId) {
                mHistoryMsgs.remove(f);
                removeChatMsgHistory(f);
                mChatGroups.remove(f);
                break;
            }
        }
        mDbMgr.deleteGroup(nGroupId);
    }

    /**
     * Removes the group only from mChatGroups and passes -1 as the user id, leaving the history
     * entry and its messages in place.
     */
    public void deleteGroupWithNoDelteChatMsgs(int nGroupId) {
        for (ChatFriend f : mChatGroups) {
            if (f.getGrounpId() == nGroupId) {
                mChatGroups.remove(f);
                break;
            }
        }
        mDbMgr.deleteFriendWithNoDeleteHistoryMsgs(-1, nGroupId);
    }

    public void updateFirendMsg(ChatFriend friend) {
        mDbMgr.updateFirendMsg(friend);
    }

    public void updateFriendMsgByType(ChatFriend fd, int type) {
        mDbMgr.updateFriendMsgByType(fd, type);
    }

    public void updateFriendUnReadMsgCount(int userId, int groupId, int msgCount) {
        mDbMgr.updateFriendUnReadMsgCount(userId, groupId, msgCount);
    }

    public void updateFriendNicname(int userId, int groupId, String nicname) {
        mDbMgr.updateFriendNicname(userId, groupId, nicname);
    }

    public void updateFriendMarkname(int userId, int groupId, String markname) {
        mDbMgr.updateFriendMarkname(userId, groupId, markname);
    }

    public void updateGroupState(ChatGroup group) {
        mDbMgr.updateGroupState(group);
    }

    public int getGroupShowNameState(int groupid) {
        return mDbMgr.getGroupShowNameState(groupid);
    }

    public int updateGroupShowNameState(int groupid, int showType) {
        return mDbMgr.updateGroupShowNameState(groupid, showType);
    }

    public void updateGroupVersion(int userId, int groupId, int version) {
        mDbMgr.updateGroupVersion(userId, groupId, version);
    }

    public int getUserUnReadMsgCount(int userId, int groupId) {
        return mDbMgr.getUserUnReadMsgCount(userId, groupId);
    }

    public int getGroupVersion(int userId, int groupId) {
        return mDbMgr.getGroupVersion(userId, groupId);
    }

    public int getUserAddressVersion(int userId) {
        return mDbMgr.getUserAddressVersion(userId);
    }

    public void updateMsgState(ChatMsg msg) {
        mDbMgr.updateMsgState(msg);
    }

    public void addVerificationMsg(int userId, FriendVerification fv) {
        mDbMgr.addVerificationMsg(userId, fv);
    }

    public int updateFriendVerificationMsgState(int userid, int friendid,
                                                int state) {
        return mDbMgr.updateFriendVerificationMsgState(userid, friendid, state);
    }

    public List<FriendVerification> queryAllFriendVerificationMsg() {
        return mDbMgr.queryAllFriendVerificationMsg();
    }

    public List<FriendVerification> queryVerificationMsg(int userId) {
        return mDbMgr.queryVerificationMsg(userId);
    }

    public void deleteVerificationMsg(int nUserId, int friendId) {
        mDbMgr.deleteVerificationMsg(nUserId, friendId);
    }

    public void deleteVerifivationMsg(int nUserid) {
        mDbMgr.deleteVerifivationMsg(nUserid);
    }

    public void updateVerificationMsg(int userId, FriendVerification fv) {
        mDbMgr.updateVerificationMsg(userId, fv);
    }

    /**
     * The current user id is parsed from UserManager's string, which throws NumberFormatException
     * if it is not numeric. The friend and group lists are written only when the stored version
     * differs: stored 3 and incoming 4 rewrites them and stores 4, while 3 and 3 skips the write.
     * The cached lists are not reloaded here.
     */
    public void updateAppFriendList(List<ChatFriend> friends,
                                    List<ChatGroup> groups, int version) {
        int userId = Integer.parseInt(UserManager.instance().getUserid());
        int oldVersion = mDbMgr.getUserAddressVersion(userId);
        if (oldVersion != version) {
            mDbMgr.updateFriendList(friends, groups);
            mDbMgr.updateUserAddressVersion(userId, version);
        }
    }

    /**
     * Same version check, keyed by the watch id; the new version is passed on to DbManager
     * together with the lists.
     */
    public void updateWatchFriendList(int watchid, List<ChatFriend> friends,
                                      List<ChatGroup> groups, int version) {
        int oldVersion = mDbMgr.getUserAddressVersion(watchid);
        if (oldVersion != version) {
            mDbMgr.updateWatchFriendList(watchid, friends, groups, version);
        }
    }

    /**
     * Compares the version stored for this user and group with the group's own version before
     * rewriting.
     */
    public void updateAppGroupList(ChatGroup group) {
        int userId = Integer.parseInt(UserManager.instance().getUserid());
        int oldVersion = mDbMgr.getGroupVersion(userId, group.getGrounpId());
        if (oldVersion != group.getVersion()) {
            mDbMgr.updateGroupList(group);
        }
    }

    public void unBindWatch(int nUserId) {
        mDbMgr.deleteBindWatch(nUserId);
    }

    public void updateWatchGroupList(int watchId, ChatGroup group, int version) {
        mDbMgr.updateWatchGroupMembers(watchId, group, version);
    }

    public List<ChatFriend> getWatchAllFriend(int watchId) {
        return mDbMgr.getWatchAllFriends(watchId);
    }

    public List<ChatFriend> getWatchPhoneFriend(int watchId) {
        return mDbMgr.getWatchPhoneFriends(watchId);
    }

    public void addWatchPhoneFriend(int watchId, ChatFriend fd) {
        mDbMgr.insertWatchPhoneFriend(watchId, fd);
    }

    public List<ChatFriend> getWatchFriendByType(int watchId, int type) {
        return mDbMgr.getWatchFriendsByType(watchId, type);
    }

    public List<ChatGroup> getWatchGroupsMsg(int watchId) {
        return mDbMgr.getWatchGroupsMsg(watchId);
    }

    public ChatFriend getWatchFriendMsg(int watchId, int friendId) {
        return mDbMgr.getWatchFriendMsg(watchId, friendId);
    }

    public void updateWatchFriendMarkName(int watchId, int friendId,
                                          String markname) {
        mDbMgr.updateWatchFriendMarkname(watchId, friendId, markname);
    }

    public int updateMsgSendStateByMsgId(int msgId, int state) {
        return mDbMgr.updateMsgSendStateByMsgId(msgId, state);
    }

    public int updateSendingMsgToFail() {
        return mDbMgr.updateSendingMsgToFail();
    }

    public void deleteWatchGroup(int watchId, int groupId) {
        mDbMgr.deleteWatchGroup(watchId, groupId);
    }

    /**
     * Counts only cached entries for this user in the VERIFICATION_UN_PASS state, so it reflects
     * the last initFriendVerifyMsgList.
     */
    public int getVerifivationMsgCountById(int userId) {
        int nCount = 0;
        for (FriendVerification fv : mVerifications) {
            if (fv.getUserId() == userId
                    && fv.getVerificationState() == FriendVerification.VERIFICATION_UN_PASS) {
                nCount++;
            }
        }
        return nCount;
    }

    /**
     * Sums the unread counts of the cached sessions, e.g. sessions with 2 and 3 unread give 5.
     */
    public int getCurrentAllUnreadMsgCount() {
        int count = 0;
        for (ChatFriend fd : mHistoryMsgs) {
            count += fd.getUnreadMsgCount();
        }
        return count;
    }

    /**
     * Clears both in-memory message lists and all stored chat messages, zeroes the stored unread
     * count of every cached friend and group, then deletes the chat files on disk.
     */
    public void clearAllHistoryMsg() {
        mHistoryMsgs.clear();
        mMsgs.clear();

        mDbMgr.clearAllChatMsg();

        for (ChatFriend fd : mChatAppFriends) {
            updateFriendUnReadMsgCount(fd.getUserId(), fd.getGrounpId(), 0);
        }

        for (ChatFriend fd : mChatWacthFriends) {
            updateFriendUnReadMsgCount(fd.getUserId(), fd.getGrounpId(), 0);
        }

        for (ChatFriend fd : mChatGroups) {
            updateFriendUnReadMsgCount(fd.getUserId(), fd.getGrounpId(), 0);
        }

        PathUtils.deleteAllChatMsgFile();
    }
}
