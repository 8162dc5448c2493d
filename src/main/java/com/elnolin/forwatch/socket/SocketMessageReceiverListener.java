package com.elnolin.forwatch.socket;

import android.content.Context;

/**
 * socket消息接收监听器
 */
public interface SocketMessageReceiverListener {
	/**
	 * onSocketMessage回调
	 */
	public void onReceive(Context context,
			WatchChatNetBaseStruct.BasePackage basePackage);
}
