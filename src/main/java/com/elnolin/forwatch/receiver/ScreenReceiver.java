/*
 * Reacts to the screen turning off and on. Screen off marks the application inactive and starts
 * the timer service with a 1000 ms argument. Screen on marks it active and reconnects the socket
 * to the sign-in server if the socket is down. SceernTimerTask signs out, destroys the socket
 * manager, clears the stored SignInAck and marks the app inactive, but only when a manager exists.
 */
package com.elnolin.forwatch.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.activity.LoginActivity;
import com.elnolin.forwatch.service.ServiceUtil;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketConnectManger;
import com.elnolin.forwatch.socket.SocketGlobal;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.Log;

import java.util.TimerTask;

public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Log.i("ScreenReceiver", "熄屏");
			// 如果app在后台后，设置为非活跃状态标志
			FWApplication.getApplication().setActive(false);
			// 启动计时器服务。
			ServiceUtil.invokeTimerSptalkService(FWApplication.getContext(), 1000L);
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.i("ScreenReceiver", "亮屏");
			// 如果app从后台切回前台，设置为活跃状态
			FWApplication.getApplication().setActive(true);
			SocketConnectManger manager = null;
			// This reads the static field directly, so null here means no manager has been created
			// yet, and this read never builds one.
			manager = SocketConnectManger.manager;
			releaseWakeLock();

			if (null != manager) {
				if (!manager.isConnected()) {
					manager.connectToSignInServer();
				}
			}
			else {
				// 可能有些手机一收到这条广播时，锁屏还没解开，导致ActivityManager还无法启动activity.
				Activity activity = AppManager.instance().currentActivity();
				// Without a current activity the reconnect is skipped and only logged.
				if (null != activity) {
					// LoginActivity is skipped here, as in NetStatusReceiver. getManager is
					// reached only when the static field was null.
					if (!(activity instanceof LoginActivity)) {
						SocketConnectManger.getManager(context).connectToSignInServer();
					}
				}
				else {
					Log.i("ScreenReceiver", "current activity is null");
				}
			}
		}

	}

	public class SceernTimerTask extends TimerTask {

		@Override
		public void run() {
			if (null != SocketConnectManger.manager) {
				// Sign-out goes out before destroy, so it is sent while the manager still exists.
				SendPackageManager.sendSignOutPackage();
				SocketConnectManger.manager.destroy();
				// 清除收到的SignInAck包
				SocketGlobal.destroy();
				ServiceUtil.invokeTimerSptalkService(FWApplication.getContext(), 1000L);
				releaseWakeLock();
				// 如果app在后台后，设置为非活跃状态标志
				FWApplication.getApplication().setActive(false);
			}
		}
	}

	private void acquireWakeLock() {
	}

	private void releaseWakeLock() {
	}
}
