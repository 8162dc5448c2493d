/*
 * An ExpandableListView of friend groups where tapping anywhere on a group row toggles it. Data
 * lives in two structures: mParentString gives group order, and map holds each group's friends by
 * name. Both are created on the first put and handed to TreeAdapter by reference. That shared
 * ownership is why resetMap and put change what the adapter shows without rebuilding it.
 * getCurFriendInfo resolves a group and child position back to a ChatFriend through the same two
 * structures.
 */
package com.elnolin.forwatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.elnolin.forwatch.adapter.TreeAdapter;
import com.elnolin.forwatch.talk.ChatFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 实现爆炸式的treeview
 * 该类主要用于显示聊天好友、通话好友的treeview
 * 普通的treeview是不可以点击整个的item来进行展开和收起的，那样只能点击父节点
 * **/
public class FriendsTreeView extends ExpandableListView{
	private LayoutInflater mInflater;
	private Map<String, List<ChatFriend>> map = null;//保存friendinfo列表
	private TreeAdapter mAdapter = null;//普通的adpater
	private List<String> mParentString = null;//父节点的数据
	
	public static final int CHILD_ITEM_CLICK = 0x0;//子节点被点击
	public static final int FATHER_ITEM_CLICK = 0x1;//父节点被点击
	public FriendsTreeView(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);//获取一个layoutinflate
		//初始化点击时间
		initEvent();
	}
	public FriendsTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);//获取一个layoutinflate
		
		//初始化点击时间
		initEvent();
	}
	public FriendsTreeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);//获取一个layoutinflate
		//初始化点击时间
		initEvent();
	}
	
	public List<String> getParentStrings(){
		return mParentString;
	}
	public Map<String, List<ChatFriend>> getMap() {
		return map;
	}
	/**
	 * Returns null when either index is past the end. map is null until the first put, so this
	 * needs at least one put first.
	 */
	public ChatFriend getCurFriendInfo(int groupPosition, int childPosition){
		ChatFriend friendinfo = null;
		if(groupPosition<map.size()){
			//父节点合法
			List<ChatFriend> lstChild = map.get(mParentString.get(groupPosition));
			// The child list comes from the map entry for the group's name at that position.
			if(childPosition<lstChild.size()){
				//子节点合法 ，得到数据
				friendinfo = lstChild.get(childPosition);
			}
		}
		return friendinfo;
	}
	 /** 
     * 点击整个父节点即可展开或收起
     */  
    private void initEvent()  
    {  
        this.setOnGroupClickListener(new OnGroupClickListener()  
        {  
  
            @Override  
            public boolean onGroupClick(ExpandableListView parent, View v,  
                    int groupPosition, long id)  
            {  
                // 判定组元素是否是被打开状态，如果是则关闭，否则打开  
                if (parent.isGroupExpanded(groupPosition))  
                {  
                    parent.collapseGroup(groupPosition);  
                } else  
                {  
                    // Expands without animation. Returning true consumes the click, so the default
                    // handler does not toggle the group a second time.
                    parent.expandGroup(groupPosition,false);  
                }  
                return true;  
            }  
        });  
    }
    /**
     * 重置
     * */
    public void resetMap(){
    	// Empties the shared collections in place without notifying; call contentChange or put
    	// afterwards to refresh the list.
    	if(map != null){
    		map.clear();
    	}
    	if(mParentString != null){
    		mParentString.clear();
    	}
    }
    /**
     * 增加成员函数
     * */
    public void put(String section, List<ChatFriend> sectionItems){
    	if(map == null){
    		map = new HashMap<String, List<ChatFriend>>();
    	}
    	if(mParentString == null){
    		mParentString = new ArrayList<String>();
    	}
    	if(mAdapter == null){
			// The adapter is created once and keeps the same map and list, so later puts only need
			// a notify.
			mAdapter = new TreeAdapter(map, mInflater.getContext(), mParentString);
			this.setAdapter(mAdapter);
		}
    	// A repeated section name adds a second group row but replaces the map entry, so both rows
    	// show the newest list.
    	mParentString.add(section);//数据源的父节点增加该字符串
		map.put(section,sectionItems);//添加数据源,父节点以及该节点下的所有子项内容
		mAdapter.notifyDataSetChanged();
    }
    
    /**
     *内容更新 
     */
    public void contentChange(){
    	if(mAdapter != null){
    		mAdapter.notifyDataSetChanged();
    	}
    }
}
