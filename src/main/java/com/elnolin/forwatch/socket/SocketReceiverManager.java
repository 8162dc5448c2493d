/*
 * Keeps a lazily created singleton list of socket message listeners, adding each at most once, and
 * hands out the live list itself rather than a copy, so changes made through it alter the
 * registry.
 */
package com.elnolin.forwatch.socket;

import java.util.ArrayList;
import java.util.List;

/**
 * socket消息监听器管理
 */
public class SocketReceiverManager {
	private static SocketReceiverManager mIntance = null;
	private List<SocketMessageReceiverListener> mReceiverList = null;

	private SocketReceiverManager() {
		mReceiverList = new ArrayList<SocketMessageReceiverListener>();
	}

	public static SocketReceiverManager getInstance() {
		if (mIntance == null) {
			mIntance = new SocketReceiverManager();
		}
		return mIntance;
	}

	/**
	 * 注册监听器,已注册的不重复添加
	 */
	public void registerSocketListener(SocketMessageReceiverListener str) {
		// contains compares with equals, so a listener equal to a registered one is not added
		// again.
		if (!mReceiverList.contains(str)) {
			mReceiverList.add(str);
		}
	}

	/**
	 * 注销监听器
	 */
	public void unregisterSocketListener(SocketMessageReceiverListener str) {
		// Removing a listener that was never registered leaves the list unchanged.
		mReceiverList.remove(str);
	}

	/**
	 * 获取监听器数量
	 */
	public int getListenerCount() {
		return mReceiverList.size();
	}

	/**
	 * SocketMessageReceiverListener数组
	 */
	public List<SocketMessageReceiverListener> getListenerLists() {
		return mReceiverList;
	}
}
