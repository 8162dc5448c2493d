/*
 * Reconnects the socket to the sign-in server when the network changes. onReceive handles only
 * connectivity broadcasts with an available active network of type Wi-Fi, Ethernet or mobile, and
 * calls connectToServer for each. connectToServer connects only if the app is active, a socket
 * message receiver exists, and a current activity exists that is not LoginActivity. It also
 * requires that the socket is not already connected, and it resets the receiver's connect count
 * first.
 */
package com.elnolin.forwatch.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.activity.LoginActivity;
import com.elnolin.forwatch.socket.SocketConnectManger;
import com.elnolin.forwatch.socket.SocketMessageReceiver;
import com.elnolin.forwatch.socket.WatchNetDefine;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.Log;

public class NetStatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context cxt, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// 获得ConnectivityManager对象
			ConnectivityManager connMgr = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 获取当前活动网络对应的NetworkInfo对象
			NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
			// A null NetworkInfo means no network is active, so a broadcast reporting a lost
			// connection does nothing here.
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				String typeName = activeNetInfo.getTypeName();
				// Any other network type is ignored and triggers no reconnect.
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					Log.i("NetStatusReceiver", "网络状态改变wifi");
					connectToServer();
				} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
					Log.i("NetStatusReceiver", "网络状态改变有线网络");
					connectToServer();
				} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					Log.i("NetStatusReceiver", "网络状态改变移动网络");
					connectToServer();
				}
			}
		}
	}

	// wifi/移动网络改变，立刻重连
	private void connectToServer() {

		if (FWApplication.getApplication().isActive()) {
			SocketMessageReceiver recveiver = ChatDbOperationManager.getInstance().getSocketMessageReceiver();
			// With no socket message receiver there is no connect count to reset, so no reconnect
			// is attempted at all.
			if (null != recveiver) {
				// 获取当前Activity
				Activity activity = AppManager.instance().currentActivity();
				if (null != activity) {
					// 有activity
					// 如果当前Activity不是登陆Activity，则重连。如果是登陆，则登陆结束后重连。
					if (!(activity instanceof LoginActivity)) {
						// The isConnected check means an already open connection is left alone
						// rather than reopened.
						if (!SocketConnectManger.getManager(FWApplication.getContext()).isConnected()) {
							recveiver.setConnectCount(WatchNetDefine.SOCKET_CONNECT_COUNT);
							// 网络改变，就立刻连接
							SocketConnectManger.getManager(FWApplication.getContext()).connectToSignInServer();
						}
					}
				}
			}
		}

	}

}
