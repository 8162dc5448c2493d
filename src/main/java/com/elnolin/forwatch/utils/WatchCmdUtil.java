package com.elnolin.forwatch.utils;

import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.elnolin.forwatch.user.UserManager;

/**
 * SMS commands to a watch (fetch new settings; call the app user back to listen), in the form of
 * BindWatch's "#zmwb#" bind command: "#zmw" + letter + "#" and comma-separated values, here the
 * app user id and the watch user id. Each returns true once SmsManager has accepted the message.
 */
public class WatchCmdUtil {

    private static final String TAG = WatchCmdUtil.class.getName();

    private static final String CMD_COURSE = "#zmwc#";
    private static final String CMD_APP_MANAGE = "#zmwa#";
    private static final String CMD_FIREWALL = "#zmwf#";
    private static final String CMD_LISTEN = "#zmwl#";

    // course timetable and class-time disable changed: "#zmwc#<app userid>,<watch userid>"
    public static boolean sendWatchCmdCourse(Context context, String watchMobile, String watchUserid) {
        return sendSms(watchMobile, CMD_COURSE + UserManager.instance().getUserid() + "," + watchUserid);
    }

    // app permissions changed: "#zmwa#<app userid>,<watch userid>"
    public static boolean sendWatchCmdAppManage(Context context, String watchMobile, String watchUserid) {
        return sendSms(watchMobile, CMD_APP_MANAGE + UserManager.instance().getUserid() + "," + watchUserid);
    }

    // contact firewall switched: "#zmwf#<app userid>,<watch userid>,<1 on|0 off>"
    public static boolean sendWatchCmdFirewall(Context context, String watchMobile, boolean enable,
            String watchUserid) {
        return sendSms(watchMobile, CMD_FIREWALL + UserManager.instance().getUserid() + "," + watchUserid + ","
                + (enable ? "1" : "0"));
    }

    // one-key listen, the watch calls the app user back: "#zmwl#<app userid>,<watch userid>,<app mobile>"
    public static boolean sendWatchCmdListen(Context context, String watchMobile, String watchUserid) {
        return sendSms(watchMobile, CMD_LISTEN + UserManager.instance().getUserid() + "," + watchUserid + ","
                + UserManager.instance().getMobile());
    }

    private static boolean sendSms(String number, String content) {
        if (TextUtils.isEmpty(number)) {
            Log.i(TAG, "sendSms(): no number");
            return false;
        }
        try {
            SmsManager.getDefault().sendTextMessage(number, null, content, null, null);
            return true;
        } catch (SecurityException e) {
            Log.i(TAG, "sendSms(): SecurityException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "sendSms(): IllegalArgumentException");
            e.printStackTrace();
        }
        return false;
    }
}
