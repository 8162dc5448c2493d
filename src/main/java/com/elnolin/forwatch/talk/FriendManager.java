/*
 * Keeps one process-wide list of chat friends, owned by a lazily created singleton. Entries can be
 * looked up by index or by a user id and group id pair, and removed either way.
 */
package com.elnolin.forwatch.talk;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友信息管理类<br>
* 
 * 
 */
public class FriendManager {
    private List<ChatFriend> mFriends = new ArrayList<ChatFriend>();
    private static FriendManager mInstance = null;
    
    private FriendManager()
    {
        
    }
    
    public static FriendManager getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new FriendManager();
        }
        return mInstance;
    }
    
    public int getFriendCount()
    {
        return mFriends.size();
    }
    
    public ChatFriend getFriendByIndex(int nIndex)
    {
        // An index at or beyond the count gives null instead of throwing.
        if(nIndex >= getFriendCount())
        {
            return null;
        }
        return mFriends.get(nIndex);
    }
    
   
    public ChatFriend getFriendById(int nUserId,int nGroupId)
    {
        for(int i=0;i<getFriendCount();i++)
        {
            ChatFriend fd = getFriendByIndex(i);
            // Both ids must match. Example: a friend with user id 7 and the default group id -1 is
            // found only by (7, -1).
            if(fd.getUserId() == nUserId && fd.getGrounpId() == nGroupId)
            {
                return fd;
            }
        }
        return null;
    }
    
    public void removeFriendByIndex(int nIndex)
    {
        // Later entries shift down by one; an out-of-range index throws IndexOutOfBoundsException.
        mFriends.remove(nIndex);
    }

    public void removeFriendById(int nUserId ,int nGroupId)
    {
       ChatFriend fd =  getFriendById(nUserId,nGroupId);
       if(fd != null)
       {
           // This removes the exact instance found, which is the first entry matching both ids.
           mFriends.remove(fd);
       }
    }
    
}
