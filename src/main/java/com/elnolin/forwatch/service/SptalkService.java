/*
 * Polls a server for the logged-in user's offline-message counts and shows a notification when the
 * app user has messages. Each start command sends one POST query through the shared LiteHttp
 * client, and the request field is cancelled and replaced each time so only one query is
 * outstanding. The success callback turns the counts into a Handler message, and the Handler shows
 * the notification on its own thread. When nothing arrives for the app user, or the query fails,
 * setNextQueryTimer asks ServiceUtil for another run. The delay grows with time since onCreate:
 * one minute at first, five minutes after half an hour, then one hour after an hour.
 */
package com.elnolin.forwatch.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.JsonRequest;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.request.param.HttpParamModel;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.SplashActivity;
import com.elnolin.forwatch.data.BaseModel;
import com.elnolin.forwatch.proxy.LiteHttpSingleton;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.Date;
import java.util.List;

public class SptalkService extends Service {

    private static final String TAG = SptalkService.class.getName();

    /**
     * Codes carried in Message.what; 1 and 2 are also passed to showNotify, where they serve as
     * notification ids and as indexes into mTickerText.
     */
    private static final int MSG_NOT_HAS = 0;
    private static final int MSG_APP_USER_HAS_MESSAGE = 1;
    private static final int MSG_WATCH_USER_HAS_MESSAGE = 2;
    private static final int MSG_STOP = 3;

    /**
     * Indexed by the notification id passed to showNotify, so its order must match the MSG_ codes.
     */
    private static final String[] mTickerText = {"", "FWatch App有新消息！", "FWatch 手表有新消息！"};

    private static final String TIME_SPTALK_URL = "http://appoffline.example:9030/time/sptalk/talk_ask_recv";
    private NotificationManager notificationManager;
    /**
     * The query currently in flight; talkAskRecv cancels it before replacing it, and onDestroy
     * cancels it.
     */
    private JsonRequest<TalkAskRecv> request;
    /**
     * Baseline for the back-off in setNextQueryTimer; it is set once per service instance, so the
     * interval only resets when the service is recreated.
     */
    private Date mStartDate;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mStartDate = new Date(System.currentTimeMillis());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "查询离线消息");
        // Each start runs exactly one query; further queries depend on setNextQueryTimer.
        talkAskRecv();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (null != request) {
            request.cancel();
        }

        // Drops queued notification messages so none is shown after the service is gone.
        handler.removeMessages(MSG_APP_USER_HAS_MESSAGE);
        handler.removeMessages(MSG_WATCH_USER_HAS_MESSAGE);
        super.onDestroy();
    }

    /**
     * Builds a custom-layout notification that opens SplashActivity; notifyId is both the ticker
     * index and the notification id, so a second call with the same id replaces the first.
     */
    private void showNotify(int notifyId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        RemoteViews mRemoteViews;
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.notify_offline_message);
        mRemoteViews.setImageViewResource(R.id.iv_icon, R.drawable.notification_lbs_small);
        mRemoteViews.setTextViewText(R.id.tv_message, "forwatch有新消息！");

        Intent resultIntent = new Intent(this, SplashActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras rather than creating a new one per call.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setContent(mRemoteViews)
                .setContentIntent(pendingIntent) // 点击事件
                .setWhen(System.currentTimeMillis()) // 通知产生的时间
                .setTicker(mTickerText[notifyId])
                .setOngoing(false)
                .setAutoCancel(true) // 点击横幅后，横幅消失
                .setSound(ringUri, AudioManager.STREAM_MUSIC)
                .setDefaults(Notification.DEFAULT_ALL);

        Notification notification = builder.build();
        // The icon field is set on the built Notification directly, in addition to the RemoteViews
        // image.
        notification.icon = R.drawable.notification_lbs_small;
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Sends one offline-message query. An empty user id returns early without calling
     * setNextQueryTimer, so polling from this service stops until it is started again.
     */
    public void talkAskRecv() {

        Log.i(TAG, "talkAskRecv()");
        String appUserId = UserManager.instance().getUserid();
        if (TextUtils.isEmpty(appUserId)) {
            if (Global.isDebug()) Toast.makeText(this, "userid为空！", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "userid为空！");
            return;
        }
        // Cancelling first keeps at most one query outstanding when start commands arrive close
        // together.
        if(null != request)
        {
            request.cancel();
        }
        // The body carries "-1" as userid and the app user's id as appuser; the reply is parsed
        // into TalkAskRecv.
        request = (JsonRequest<TalkAskRecv>) new JsonRequest<>(TIME_SPTALK_URL, TalkAskRecv.class).setMethod(HttpMethods.Post).setHttpBody(new JsonBody(new TalkAskRecvParam("-1", appUserId))).setHttpListener(new HttpListener<TalkAskRecv>() {
            @Override
            public void onSuccess(TalkAskRecv data, Response<TalkAskRecv> response) {
                if (null != data) {
                    // Only appselfret decides the message; the son and user counts are logged but
                    // raise no notification.
                    int msg = MSG_NOT_HAS;
                    if (data.getAppSelfRet() > 0) {
                        Log.i(TAG, "forwatch有消息");
                        msg = MSG_APP_USER_HAS_MESSAGE;
                    }
                    if (data.getAppSonRet() > 0) {
                        Log.i(TAG, "forwatch绑定的手表有消息");
                    }
                    if (data.getUserRet() > 0) {
                        Log.i(TAG, "手表有消息");
                    }

                    // MSG_NOT_HAS is also sent; the handler's default branch ignores it.
                    handler.sendEmptyMessage(msg);
                    // 设置下次查询
                    if (msg != MSG_APP_USER_HAS_MESSAGE) {
                        setNextQueryTimer();
                    }
                } else {
                    if (Global.isDebug()) Toast.makeText(SptalkService.this, "解析数据失败！", Toast.LENGTH_SHORT).show();
                    // A null parse result is treated like a failure and retried on the normal
                    // schedule.
                    setNextQueryTimer();
                }
            }

            @Override
            public void onFailure(HttpException e, Response<TalkAskRecv> response) {
                Log.i(TAG, "查询消息失败！");
                // Network or server failures retry with the same growing interval.
                setNextQueryTimer();
            }

            @Override
            public void onEnd(Response<TalkAskRecv> response) {
                Log.i(TAG, response.toString());
            }
        });
        LiteHttpSingleton.instance().executeAsync(request);
    }

    /**
     * Picks the delay from the time elapsed since onCreate. At 20 minutes it is 1 minute; at 45
     * minutes it is 5 minutes; at 90 minutes both checks pass and the later one wins, giving 1
     * hour. Exactly 30 minutes still gives 1 minute, because the comparisons are strict.
     */
    private void setNextQueryTimer() {
        long timeInterval = 1000 * 60 * 1;//1分钟
        Date currentDate = new Date(System.currentTimeMillis());
        if (currentDate.getTime() - mStartDate.getTime() > 30 * 60 * 1000) {
            timeInterval = 1000 * 60 * 5;//5分钟
        }
        if (currentDate.getTime() - mStartDate.getTime() > 60 * 60 * 1000) {
            timeInterval = 1000 * 60 * 60;//1小时
        }
        ServiceUtil.invokeTimerSptalkService(SptalkService.this, timeInterval);
    }

    /**
     * Request model whose two fields make up the JSON body sent by talkAskRecv.
     */
    private class TalkAskRecvParam implements HttpParamModel {
        private String userid;
        private String appuser;

        public TalkAskRecvParam(String userid, String appUserId) {
            this.userid = userid;
            this.appuser = appUserId;
        }
    }

    /**
     * Reply model holding the counts as strings. The getters return 0 for an empty value, and
     * Integer.valueOf throws NumberFormatException for a non-numeric one.
     */
    private class TalkAskRecv extends BaseModel {
        private String userret;
        private String appsonret;
        private String appselfret;

        public int getUserRet() {
            return !ZmStringUtil.isEmpty(userret) ? Integer.valueOf(userret) : 0;
        }

        public int getAppSonRet() {
            return !ZmStringUtil.isEmpty(appsonret) ? Integer.valueOf(appsonret) : 0;
        }

        public int getAppSelfRet() {
            return !ZmStringUtil.isEmpty(appselfret) ? Integer.valueOf(appselfret) : 0;
        }
    }

    /**
     * Created when the service object is constructed, so it uses that thread's Looper; showNotify
     * and stopSelf therefore run there rather than on the HTTP callback thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_APP_USER_HAS_MESSAGE:
                    showNotify(MSG_APP_USER_HAS_MESSAGE);
                    break;
                case MSG_WATCH_USER_HAS_MESSAGE:
                    showNotify(MSG_WATCH_USER_HAS_MESSAGE);
                    break;
                case MSG_STOP:
                    SptalkService.this.stopSelf();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Scans every running service for this class name; a null or empty list returns false.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null || services.size() == 0) {
            return false;
        }
        boolean isRunning = false;
        for (int i = 0; i < services.size(); ++i) {
            if (services.get(i).service.getClassName().equals(SptalkService.class.getName())) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    /**
     * Skipped while the service is already running, so a call then triggers no extra query.
     */
    public static void startService(Context context) {
        if (isRunning(context)) return;
        Intent intent = new Intent(context, SptalkService.class);
        context.startService(intent);
    }

    /**
     * Does nothing when the service is not found running.
     */
    public static void stopService(Context context) {
        if (!isRunning(context)) return;
        Intent intent = new Intent(context, SptalkService.class);
        context.stopService(intent);
    }
}
