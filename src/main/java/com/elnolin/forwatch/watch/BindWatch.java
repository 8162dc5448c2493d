/*
 * Binds a watch to the signed-in app user by texting a comma-joined bind command to the watch's
 * number, then polling the server until it reports the bind. start() registers an SMS result
 * receiver and runs SendSmsTask, which sends the text off the main thread. If the text is handed
 * off, the task's callback starts bindWatchPolling, which queries again every 5 seconds through
 * MyHandler, up to 15 more times. Send and delivery errors arrive as broadcasts at SmsReceiver,
 * which posts them to the same handler, and the handler ends the run. Outcomes reach
 * OnBindWatchListener through notifyOnBindWatch, and mIsRunning tracks whether a run is active.
 */
package com.elnolin.forwatch.watch;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BindWatch {
	private static final String TAG = BindWatch.class.getName();
	/**
	 * Broadcast actions carried by the send and delivery PendingIntents; the receiver filter in
	 * start() uses the same strings, which is how the results arrive.
	 */
	private static final String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
	private static final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
	/**
	 * Message codes for MyHandler; polling is the only code that stop() and a send error remove
	 * from the queue.
	 */
	private static final int MSG_BIND_WATCH_POLLING = 0;
	private static final int MSG_BIND_WATCH_SEND_SMS_OK = 1;
	private static final int MSG_BIND_WATCH_SEND_SMS_ERROR = 2;

	/**
	 * Built with the no-argument Handler constructor, so BindWatch must be created on a thread
	 * with a Looper, and polls and SMS results are handled on that thread.
	 */
	private MyHandler mHandler = new MyHandler(this);

	private Context mContext;
	private OnBindWatchListener onBindWatchListener;
	
	/**
	 * Set to true in start() and back to false when the bind is confirmed, polling gives up,
	 * sending fails or stop() runs.
	 */
	public boolean mIsRunning;
	/**
	 * Non-null exactly while registered with mContext; start() and stop() keep that pairing, so
	 * unregisterReceiver is not called twice.
	 */
	private SmsReceiver receiver;
	/**
	 * The bind query in flight; it is cancelled before each new query and on a send error.
	 */
	private AESJsonRequest<Common> queryBind;
	/**
	 * Kept from start() because polls driven by the handler carry no parameters.
	 */
	private String watchUserid;
	
	
	/**
	 * Follow-up polls made in this run; reset to 0 when the SMS is handed off and capped at 15 by
	 * onBindWatchPolling.
	 */
	private int mPollingCount;


	public OnBindWatchListener getOnBindWatchListener() {
		return onBindWatchListener;
	}

	public void setOnBindWatchListener(OnBindWatchListener onBindWatchListener) {
		this.onBindWatchListener = onBindWatchListener;
	}

	/**
	 * The context is held for the object's lifetime, because stop() must unregister the receiver
	 * through the same context.
	 */
	public BindWatch(Context context) {
		mContext = context;
	}

	private void notifyOnBindWatch(boolean result) {
		if (onBindWatchListener != null) {
			onBindWatchListener.onBindWatch(result);
		}
	}

	public interface OnBindWatchListener {
		void onBindWatch(boolean result);
	}

	public boolean isRunning() {
		return mIsRunning;
	}
	
	/**
	 * The receiver is registered before the SMS task starts, so the send and delivery results of
	 * this SMS can reach it. It stays registered, also for a later start, until stop().
	 */
	public void start(String number, String watchUserid, String verifyCode) {
		if (receiver == null) {
			IntentFilter intentFilter = new IntentFilter(SMS_SEND_ACTIOIN);
			receiver = new SmsReceiver();
			intentFilter.addAction(SMS_DELIVERED_ACTION);
			mContext.registerReceiver(receiver, intentFilter);
		}

		// Saved before the task starts, so the polls that follow use this run's watch id.
		this.watchUserid = watchUserid;
		
		String appUserid = UserManager.instance().getUserid();
		// Set before the task runs, so isRunning() is already true while the SMS is being sent.
		mIsRunning = true;
		//开启任务
		new SendSmsTask().execute(number, watchUserid, verifyCode, appUserid);
	}

	/**
	 * Unregisters the receiver also after a run that has ended; the rest only acts while running.
	 */
	public void stop() {
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
			receiver = null;
		}
		if (mIsRunning) {
			mHandler.removeMessages(MSG_BIND_WATCH_POLLING);
			// With the listener cleared, notifyOnBindWatch drops any result that still arrives
			// from a query in flight or an SMS broadcast.
			onBindWatchListener = null;
			mIsRunning = false;
		}
	}
	
	/**
	 * 异步任务类
	 * 
	 */
	private class SendSmsTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Filled from the execute() arguments in the order start() passes them: number, watch id,
		 * code, app user id; onPostExecute needs the two ids.
		 */
		private String number;
		private String watchUserid;
		private String verifyCode;
		private String appUserid;

		/**
		 * Runs off the main thread; true only means SmsManager accepted the text without throwing,
		 * not that it was sent or delivered.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			number = params[0];
			watchUserid = params[1];
			verifyCode = params[2];
			appUserid = params[3];

			return sendSmsToWatch(number, watchUserid, verifyCode, null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread. A handed-off SMS starts polling at count 0; a refused one
			// reports false at once and ends the run without polling.
			if (result) {
				mPollingCount = 0;
				bindWatchPolling(appUserid, watchUserid);
			} else {
				notifyOnBindWatch(false);
				
				mIsRunning = false;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Builds the bind text and hands it to SmsManager with PendingIntents that broadcast back to
	 * SmsReceiver; returns false for an empty number or when SmsManager throws SecurityException
	 * or IllegalArgumentException.
	 */
	private boolean sendSmsToWatch(String number, String watchUserid, String verifyCode, String username) {
		Log.i(TAG, "sendSmsToWatch()");
		String content = getSmsContent(number, watchUserid, verifyCode);

		boolean success = false;
		// The content always starts with the fixed prefix, so only an empty or null number takes
		// the else branch.
		if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(content)) {
			SmsManager smsManager = SmsManager.getDefault();
			// create the sentIntent parameter
			Intent itSend = new Intent(SMS_SEND_ACTIOIN);
			Intent itDeliver = new Intent(SMS_DELIVERED_ACTION);

			// Request code 0 and no flags make each call resolve to the same PendingIntent per
			// action, so the single receiver filter covers every send.
			PendingIntent mSendPI = PendingIntent.getBroadcast(mContext, 0, itSend, 0);
			PendingIntent mDeliverPI = PendingIntent.getBroadcast(mContext, 0, itDeliver, 0);
			try {
				// A text longer than 70 characters is split by divideMessage. The same sent and
				// delivery intents go with every part, so SmsReceiver gets one broadcast of each
				// kind per part and cannot tell the parts apart.
				if (content.length() > 70) {
					ArrayList<String> divideContents = smsManager.divideMessage(content);
					ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
					ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
					for (int i = 0; i < divideContents.size(); i++) {
						sentIntents.add(mSendPI);
						deliveryIntents.add(mDeliverPI);
					}
					smsManager.sendMultipartTextMessage(number, null, divideContents, sentIntents, deliveryIntents);
				} else {
					smsManager.sendTextMessage(number, null, content, mSendPI, mDeliverPI);
				}

				success = true;
			} catch (SecurityException e) {
				Log.i(TAG, "sendSmsToWatch(): SecurityException");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.i(TAG, "sendSmsToWatch(): IllegalArgumentException");
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "sendSmsToWatch(): number=" + number + ", content=" + content);
		}

		return success;
	}

	/**
	 * Joins the number, the app user id, the watch id and the code with commas after the fixed
	 * prefix. For example, mobile m, user u1, watch w2 and code 1234 give #zmwb#m,u1,w2,1234; a
	 * null part appears as the text null.
	 */
	private String getSmsContent(String mobile, String watchUserid, String verifyCode) {
		String userid = UserManager.instance().getUserid();

		StringBuilder builder = new StringBuilder();
		builder.append("#zmwb#").append(mobile).append(",").append(userid).append(",").append(watchUserid).append(",")
				.append(verifyCode);

		return builder.toString();
	}

	/**
	 * Makes one server query. A positive result reports success and ends the run; anything else,
	 * including a null body or an HTTP failure, schedules onBindWatchPolling 5 seconds later
	 * through the handler.
	 */
	private void bindWatchPolling(String appUserid, String watchUserid) {

		String mobile = UserManager.instance().getMobile();
		// Cancelling the older query keeps at most one in flight per BindWatch.
		if (queryBind != null) {
			queryBind.cancel();
		}
		queryBind = DevManageProxy.queryBind(mobile, appUserid, watchUserid, new BaseHttpListener<Common>() {
			@Override
			public void onSuccess(Common data, Response<Common> response) {
				if (data != null && data.getResult() > 0) {
					notifyOnBindWatch(true);
					mIsRunning = false;
				} else {
					mHandler.sendEmptyMessageDelayed(MSG_BIND_WATCH_POLLING, 5 * 1000);
				}
				super.onSuccess(data, response);
			}

			@Override
			public void onFailure(HttpException e, Response<Common> response) {
				mHandler.sendEmptyMessageDelayed(MSG_BIND_WATCH_POLLING, 5 * 1000);
				super.onFailure(e, response);
			}
		});
	}
	
	/**
	 * Static and holding only a weak reference, so queued polls do not keep BindWatch reachable;
	 * once it has been collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<BindWatch> mBindWatchTask;
		MyHandler(BindWatch bindWatchTask) {
			mBindWatchTask = new WeakReference<BindWatch>(bindWatchTask);
		}
		@Override
		public void handleMessage(Message msg) {
			BindWatch theTask = mBindWatchTask.get();
			switch (msg.what) {
			case MSG_BIND_WATCH_POLLING:
				if (theTask != null) {
					theTask.onBindWatchPolling();
				}
				break;

			case MSG_BIND_WATCH_SEND_SMS_OK:
				if (theTask != null) {
					theTask.onBindWatchSendSmsOk();
				}
				break;

			case MSG_BIND_WATCH_SEND_SMS_ERROR:
				if (theTask != null) {
					theTask.onBindWatchSendSmsError();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The first query runs at count 0 and up to 15 follow-ups run after it, so at most 16 queries
	 * are made. After the 16th fails, the next 5-second tick reports false, about 80 seconds plus
	 * request time after the SMS was handed off.
	 */
	public void onBindWatchPolling() {
		if (mPollingCount < 15) {
			mPollingCount++;
			// The app user id is read from UserManager again here rather than kept from start().
			String appUserid = UserManager.instance().getUserid();
			bindWatchPolling(appUserid, watchUserid);
		} else {
			notifyOnBindWatch(false);
			mIsRunning = false;
		}
	}
	

	public void onBindWatchSendSmsOk() {
	}

	/**
	 * Drops any queued poll and the query in flight, so the failure is reported once.
	 */
	public void onBindWatchSendSmsError() {
		mHandler.removeMessages(MSG_BIND_WATCH_POLLING);
		if (queryBind != null) {
			queryBind.cancel();
		}
		
		notifyOnBindWatch(false);
		
		mIsRunning = false;
	}

	/**
	 * Runs on the main thread and only posts handler messages, so bind state changes in one place.
	 * Send errors (generic failure, radio off, no service, null PDU) and delivery errors (generic
	 * failure, radio off, null PDU) end the run. A delivery RESULT_OK posts the OK message to
	 * onBindWatchSendSmsOk, and other codes are only logged.
	 */
	private class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive() action: " + action + ", result code: " + getResultCode());
			if (action.equals(SMS_SEND_ACTIOIN)) {
				try {
					Message msg = null;
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Log.i(TAG, "发送短信成功");
						if (Global.isDebug() && mContext != null) {
							Toast.makeText(mContext, "自动登录短信发送成功!", Toast.LENGTH_SHORT).show();
						}
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						// The string is only a label; handleMessage reads msg.what alone.
						msg = mHandler.obtainMessage(MSG_BIND_WATCH_SEND_SMS_ERROR, "generic_failure");
						mHandler.sendMessage(msg);
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					case SmsManager.RESULT_ERROR_NULL_PDU:
						msg = mHandler.obtainMessage(MSG_BIND_WATCH_SEND_SMS_ERROR, "radio_off | no_service | null_pdu");
						mHandler.sendMessage(msg);
						break;
					}
				} catch (Exception e) {
					Log.i(TAG, "ServiceReceiver.onReceive(): SMS_SEND_ACTIOIN Exception");
					e.getStackTrace();
				}

			} else if (action.equals(SMS_DELIVERED_ACTION)) {
				try {
					Message msg = null;
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Log.i(TAG, "SMS_SEND_ACTIOIN success");
						if (Global.isDebug() && mContext != null) {
							Toast.makeText(mContext, "短信递送成功!", Toast.LENGTH_SHORT).show();
						}
						mHandler.sendEmptyMessage(MSG_BIND_WATCH_SEND_SMS_OK);
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						msg = mHandler.obtainMessage(MSG_BIND_WATCH_SEND_SMS_ERROR, "generic_failure");
						mHandler.sendMessage(msg);
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					case SmsManager.RESULT_ERROR_NULL_PDU:
						msg = mHandler.obtainMessage(MSG_BIND_WATCH_SEND_SMS_ERROR, "radio_off | null_pdu");
						mHandler.sendMessage(msg);
						break;
					}
				} catch (Exception e) {
					Log.i(TAG, "ServiceReceiver.onReceive(): SMS_DELIVERED_ACTION Exception");
					e.getStackTrace();
				}
			}
		}
	}

}
