/*
 * Keeps one WatchFriends contact set per watch id in a process-wide instance that is created on
 * the first getInstance call. addNewWatch builds a set from a list only when the id is new. The
 * getters then return that set or its lists, and return null for an id never added. Nothing here
 * synchronizes access to the map.
 */
package com.elnolin.forwatch.talk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatchFriendManger {
    private static WatchFriendManger mIntance = null;
    private Map<Integer, WatchFriends> mWatchFriends = null;

    private WatchFriendManger() {
        mWatchFriends = new HashMap<Integer, WatchFriends>();
    }

    public static WatchFriendManger getInstance() {
        if (mIntance == null) {
            mIntance = new WatchFriendManger();
        }
        return mIntance;
    }

    public boolean isContainWatch(int watchId) {
        return mWatchFriends.containsKey(watchId);
    }

    /**
     * An existing entry is left untouched, so reloading a watch's contacts needs removeWatchFriend
     * first.
     */
    public void addNewWatch(int watch, List<ChatFriend> friends) {
        if (false == mWatchFriends.containsKey(watch)) {
            WatchFriends wFriends = new WatchFriends();
            wFriends.addWatchFriends(friends);
            mWatchFriends.put(watch, wFriends);
        }
    }

    /**
     * Returns the live list held by WatchFriends, so changes made through it alter the cached
     * contacts.
     */
    public List<ChatFriend> getWatchWatchFriends(int watchid) {
        return mWatchFriends.containsKey(watchid) ? mWatchFriends.get(watchid).getWatchFriends() : null;
    }

    public List<ChatFriend> getWatchAppFriends(int watchid) {
        return mWatchFriends.containsKey(watchid) ? mWatchFriends.get(watchid).getAppFriends() : null;
    }

    public List<ChatFriend> getWatchGroups(int watchid) {
        return mWatchFriends.containsKey(watchid) ? mWatchFriends.get(watchid).getWatchGroups() : null;
    }

    public List<ChatFriend> getWatchPhoneFriends(int watchid) {
        return mWatchFriends.containsKey(watchid) ? mWatchFriends.get(watchid).getPhoneFriends() : null;
    }

    /**
     * Searches only the app and watch friend lists, not phone contacts or groups, and returns null
     * if either the watch or the friend is unknown.
     */
    public ChatFriend getWatchFriend(int watchid, int friendid) {
        ChatFriend friend = null;
        if (mWatchFriends.containsKey(watchid)) {
            WatchFriends friends = mWatchFriends.get(watchid);
            friend = friends.getWatchFriend(friendid);
        }
        return friend;
    }

    public WatchFriends getWatchFriends(int watchid) {
        return mWatchFriends.containsKey(watchid) ? mWatchFriends.get(watchid) : null;
    }

    public void removeWatchFriend(int watch) {
        if (mWatchFriends.containsKey(watch)) {
            mWatchFriends.remove(watch);
        }
    }
}
