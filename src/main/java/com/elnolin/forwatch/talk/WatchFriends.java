/*
 * Holds one watch's contacts in four lists: app friends, watch friends, groups and phone contacts.
 * addWatchFriends routes each entry by group id, then phone-friend flag, then device type, fills
 * in its pinyin name and re-sorts every list. Single add and remove calls use the same routing but
 * do not sort. Lookups are linear scans that return the first match or null, and the getters hand
 * out the live lists.
 */
package com.elnolin.forwatch.talk;

import android.text.TextUtils;

import com.elnolin.forwatch.utils.ChangeToPinYinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WatchFriends {

    private List<ChatFriend> mAppFriends = null;// app好友
    private List<ChatFriend> mWatchFriends = null;// 手表好友
    /**
     * Typed as ChatFriend but must hold only ChatGroup objects, since getWatchGroup casts each
     * element.
     */
    private List<ChatFriend> mGroups = null;// 群组
    private List<ChatFriend> mPhoneFriends = null;// 手机联系人

    public WatchFriends() {
        mAppFriends = new ArrayList<ChatFriend>();
        mWatchFriends = new ArrayList<ChatFriend>();
        mGroups = new ArrayList<ChatFriend>();
        mPhoneFriends = new ArrayList<ChatFriend>();
    }

    public List<ChatFriend> getAppFriends() {
        return mAppFriends;
    }

    public List<ChatFriend> getPhoneFriends() {
        return mPhoneFriends;
    }

    public List<ChatFriend> getWatchFriends() {
        return mWatchFriends;
    }

    public List<ChatFriend> getWatchGroups() {
        return mGroups;
    }

    // 查找app好友
    public ChatFriend getWatchAppFriend(int nUserId) {
        // A linear scan returns the first app friend whose user id matches, or null; the
        // watch-list lookup below has the same shape.
        ChatFriend fd;
        Iterator<ChatFriend> it = mAppFriends.iterator();
        while (it.hasNext()) {
            fd = it.next();
            if (fd.getUserId() == nUserId) {
                return fd;
            }
        }
        return null;
    }

    // 查找手表好友
    public ChatFriend getWatchWatchFriend(int nUserId) {
        ChatFriend fd;
        Iterator<ChatFriend> it = mWatchFriends.iterator();
        while (it.hasNext()) {
            fd = it.next();
            if (fd.getUserId() == nUserId) {
                return fd;
            }
        }
        return null;
    }

    // 查找好友
    public ChatFriend getWatchFriend(int nUserId) {
        // The app list is checked first, so when an id appears in both lists the app entry wins.
        ChatFriend fd = getWatchAppFriend(nUserId);
        if (fd == null) {
            fd = getWatchWatchFriend(nUserId);
            if (fd != null) {
                return fd;
            } else {
                return null;
            }
        }
        return fd;

    }

    // 查找手机好友
    public ChatFriend getPhoneFriend(String phone) {
        ChatFriend fd;
        Iterator<ChatFriend> it = mPhoneFriends.iterator();
        while (it.hasNext()) {
            fd = it.next();
            // Only the stored number is trimmed, so the caller must pass an already trimmed phone;
            // unlike removePhoneFriend, empty stored numbers are not skipped.
            if (fd.getPhoneNumber().trim().equals(phone)) {
                return fd;
            }
        }
        return null;
    }

    // 添加好友
    public void addWatchFriend(ChatFriend fd) {
        // The phone-friend flag overrides device type. No duplicate check or sorting happens here,
        // so the list stays unsorted until addWatchFriends next runs.
        if (fd.isPhoneFriend()) {
            mPhoneFriends.add(fd);

        } else if (fd.getDeviceType() == ChatFriend.DEVICE_PHONE) {
            mAppFriends.add(fd);
        } else {
            mWatchFriends.add(fd);
        }
    }

    /**
     * 添加群组
     * 
     * @param grounp
     */
    public void addWatchGroup(ChatGroup grounp) {
        mGroups.add(grounp);
    }

    // 删除群
    public void removeWatchGroup(int groupId) {
        ChatGroup group = getWatchGroup(groupId);
        if (group != null) {
            removeWatchGroup(group);
        }
    }

    // 删除手机好友
    public void removePhoneFriend(String phone) {
        // Matches are collected first and removed afterwards, because removing from mPhoneFriends
        // while its iterator runs would throw ConcurrentModificationException; every entry with an
        // exactly equal number is removed.
        List<ChatFriend> dels = new ArrayList<ChatFriend>();
        ChatFriend fd;
        Iterator<ChatFriend> it = mPhoneFriends.iterator();
        while (it.hasNext()) {
            fd = it.next();
            String number = fd.getPhoneNumber();
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            if (number.equals(phone)) {
                dels.add(fd);
            }
        }
        it = dels.iterator();
        while (it.hasNext()) {
            fd = it.next();
            mPhoneFriends.remove(fd);
        }
    }

    /**
     * 删除群组
     * 
     * @param grounp
     */
    public void removeWatchGroup(ChatGroup grounp) {
        mGroups.remove(grounp);
    }

    // 删除好友
    public void removeWatchFriend(int userId) {
        ChatFriend fd;
        Iterator<ChatFriend> it = mAppFriends.iterator();
        while (it.hasNext()) {
            fd = it.next();
            if (fd.getUserId() == userId) {
                // Returning right after the removal stops the iterator from advancing over the
                // changed list; only the first match, in app, watch, then phone order, is removed,
                // and groups are not searched.
                mAppFriends.remove(fd);
                return;
            }
        }
        it = mWatchFriends.iterator();
        while (it.hasNext()) {
            fd = it.next();
            if (fd.getUserId() == userId) {
                mWatchFriends.remove(fd);
                return;
            }
        }
        it = mPhoneFriends.iterator();
        while (it.hasNext()) {
            fd = it.next();
            if (fd.getUserId() == userId) {
                mPhoneFriends.remove(fd);
                return;
            }
        }
    }

    // 删除好友
    public void removeWatchFriend(ChatFriend fd) {
        // Uses the same routing as addWatchFriend, so it finds the entry only if the entry's phone
        // flag and device type are unchanged since it was added.
        if (fd.isPhoneFriend()) {
            mPhoneFriends.remove(fd);
        } else if (fd.getDeviceType() == ChatFriend.DEVICE_PHONE) {
            mAppFriends.remove(fd);
        } else {
            mWatchFriends.remove(fd);
        }
    }

    // 获取某群
    public ChatGroup getWatchGroup(int groupId) {
        for (ChatFriend fd : mGroups) {
            if (groupId == fd.getGrounpId()) {
                return (ChatGroup) fd;
            }
        }
        return null;
    }

    public void deleteWatchGroup(int grounpId) {
        for (ChatFriend fd : mGroups) {
            if (grounpId == fd.getGrounpId()) {
                // The break ends iteration right after the removal, which avoids
                // ConcurrentModificationException; only the first group with that id is removed.
                mGroups.remove(fd);
                break;
            }
        }
    }

    // 添加多个联系人
    public void addWatchFriends(List<ChatFriend> friends) {
        if (null == friends || 0 == friends.size()) {
            return;
        }
        for (ChatFriend fd : friends) {
            // A positive group id marks a group, which must be a ChatGroup for the cast; ids of
            // zero or below go through addWatchFriend routing.
            if (fd.getGrounpId() > 0) {
                addWatchGroup((ChatGroup) fd);
            } else {
                addWatchFriend(fd);
            }
            ChangeToPinYinUtil.changeToPinyinName(fd);
        }
        // Sorting runs after the loop, so every new entry already has its pinyin name; all four
        // lists are re-sorted, including entries added earlier.
        PinyinComparator pc = ChatDbOperationManager.getInstance().getPinyinComparator();
        Collections.sort(mAppFriends, pc);
        Collections.sort(mPhoneFriends, pc);
        Collections.sort(mWatchFriends, pc);
        Collections.sort(mGroups, pc);
    }

    public void deleteWatchGroup(ChatGroup group) {
        mGroups.remove(group);
    }

    // 添加群组成员
    public void addWatchGroupMember(int grounpId, ChatFriend member) {
        // Does nothing when no group with that id is held; the member removals below behave the
        // same way.
        ChatGroup group = getWatchGroup(grounpId);
        if (group != null) {
            group.addMember(member);
        }
    }

    // 删除群组成员
    public void deleteWatchGroupMember(int grounpId, int userId) {
        ChatGroup group = getWatchGroup((grounpId));
        if (group != null) {
            group.removeMember(userId);
        }
    }

    // 删除群组成员
    public void deleteWatchGroupMember(int grounpId, ChatFriend fd) {
        ChatGroup group = getWatchGroup(grounpId);
        if (group != null) {
            group.removeMember(fd);
        }
    }
}
