/*
 * Extends the chat-list entry with a group's member list, master id, state and version.
 * addMember(ChatFriend) skips anyone whose user id is already present, while addMember(List)
 * appends without checking. sort() moves the master to the front through GroupComparator, which
 * reads this group's mGroupMasterId, so the master id must be set before sort is called.
 */
package com.elnolin.forwatch.talk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 *
 * 消息@ 分组实体信息类
 *
 */
public class ChatGroup extends ChatFriend {
	//群成员列表
	private ArrayList<ChatFriend> mMembers = new ArrayList<ChatFriend>();
	//群状态
	private int mGroupState = 0;
	//群主用户ID
	private int mGroupMasterId = -1;
	//比较器
	private GroupComparator mComparator = null;
	//版本号
	private int mVersion=0;
	
	// 群主排在最前
	public class GroupComparator implements Comparator<ChatFriend> ,Serializable{

		@Override
		public int compare(ChatFriend lhs, ChatFriend rhs)
		{
			// Only the master is ordered ahead of the others; every other pair compares as equal,
			// and because Collections.sort is stable, the non-master members keep their existing
			// order.
			if(lhs.getUserId() == mGroupMasterId)
			{
				return -1;
			}else if(rhs.getUserId() == mGroupMasterId)
			{
				return 1;
			}
			return 0;
		}	 
	}
	
	public ChatGroup()
	{
	    mFriendType = TYPE_FRIEND;
		// GroupComparator is an inner class bound to this group, so each group creates its own
		// comparator.
		mComparator = new GroupComparator();
	}
	
	public void setGroupMasterId(int nUserid)
	{
	    mGroupMasterId = nUserid;
	}
	
	public void sort()
	{
		Collections.sort(mMembers, mComparator);
	}
	
	public int getGroupMasterId()
	{
	    return mGroupMasterId;
	}
	
	public void addMember(ChatFriend member)
	{
	    // If the user id is already present, the existing entry is kept and the new object is
	    // dropped.
	    ChatFriend fd = getMemberByUserId(member.getUserId());
	    if(fd == null)
	    {
	        mMembers.add(member);
	    }
	}
	
	public void addMember(List<ChatFriend>  members)
	{
		mMembers.addAll(members);
	}
	
	public void removeMember(ChatFriend member)
	{
		// ChatFriend declares no equals, so this removes only the first occurrence of this exact
		// object.
		mMembers.remove(member);
	}

	public void removeMember(int userId)
	{
		for(ChatFriend member : mMembers)
		{
			if(member.getUserId() == userId)
			{
				mMembers.remove(member);
				// Removing from a list during a for-each loop and then continuing would throw
				// ConcurrentModificationException, so the loop stops after the first match.
				break;
			}
		}
	}

	public List<ChatFriend> getMembers()
	{
	    // This returns the group's own list, so changes made through it change the group.
	    return mMembers;
	}

	@Override
	public String getNicName()
	{
		return super.getNicName();
	}

	public int getMemberCount()
	{
	    return mMembers.size();
	}
	
        public ChatFriend getMemberByUserId(int nUserId)
        {
            Iterator<ChatFriend> iterator = mMembers.iterator();
            while(iterator.hasNext())
            {
                ChatFriend fd = iterator.next();
                if(fd.getUserId() == nUserId)
                {
                    return fd;
                }
            }
            return null;
        }
	
	public ChatFriend getMember(int nIndex)
	{
	    // An index at or beyond the member count gives null instead of throwing.
	    if(nIndex < getMemberCount())
	    {
	        return mMembers.get(nIndex);
	    }else
	    {
	        return null;
	    }
	}
	
	public void setGroupState(int nState)
	{
		mGroupState = nState;
	}
	
	public int getGroupState()
	{
		return mGroupState;
	}
	
	public boolean hasMember(int nUserId)
	{
	    boolean bHas = false;
	    for(ChatFriend fd : mMembers)
	    {
	        if(fd.getUserId() == nUserId)
	        {
	            bHas = true;
	            break;
	        }
	    }
	    return bHas;
	}
	
	public void clear()
	{
	    mMembers.clear();
	}

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int mVersion) {
        this.mVersion = mVersion;
    }
}
