/*
 * Forces a return to the login screen. relogin clears stored user data through UserManager and
 * broadcasts ACTION_RELOGIN. onReceive then closes every activity, sends a sign-out package, marks
 * unsent chat messages as failed and closes the chat database. It also destroys the socket manager
 * and chat manager, clears the stored SignInAck and starts LoginActivity.
 */
package com.elnolin.forwatch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.activity.LoginActivity;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketConnectManger;
import com.elnolin.forwatch.socket.SocketGlobal;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.Global;

public class ReLoginReceiver extends BroadcastReceiver {

	public static final String ACTION_RELOGIN = "com.elnolin.forwatch.ACTION_RELOGIN";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_RELOGIN)) {
			AppManager.instance().finishAllActivity();
			Global.setChangeServerSuccess(false);
			// This runs before the socket manager is destroyed below, so the sign-out is issued
			// while the connection objects still exist.
			SendPackageManager.sendSignOutPackage();
			// This must run before closeChatDb and destoryInstance, which release the database it
			// updates.
			ChatDbOperationManager.getInstance().updateSendingMsgToFail();
			ChatDbOperationManager.getInstance().closeChatDb();
			SocketConnectManger.getManager(context).destroy();
			ChatDbOperationManager.destoryInstance();
			// 清除收到的SignInAck包
			SocketGlobal.destroy();

			// 返回登陆界面
			Intent intentActivity = new Intent(context, LoginActivity.class);
			// A receiver's context is not an Activity, and starting an activity from such a
			// context needs FLAG_ACTIVITY_NEW_TASK.
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentActivity);
		}
	}

	public static void relogin() {

		// 清除用户信息

		UserManager.instance().clear(false);

		// 发送广播
		Intent intent = new Intent(ACTION_RELOGIN);
		FWApplication.getContext().sendBroadcast(intent);

	}

}
