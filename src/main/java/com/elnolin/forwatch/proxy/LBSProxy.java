/*
 * Builds and sends location requests for a watch: its current position, a time-bounded trail, a
 * trail for a back date, and the refresh interval. Each method fetches a token from UserManager,
 * posts an AESJsonBody with the AES.encryptVersion headers to the LBS host plus the lbs/app/
 * prefix, and returns the request it submitted. Most requests go through
 * LiteHttpSingleton.instance(), but the two trail queries use trailInstance(), and getLocSync
 * calls execute instead of executeAsync. getRefreshTime takes every field from UserManager, while
 * the other methods take theirs as arguments.
 */
package com.elnolin.forwatch.proxy;

import com.litesuits.http.request.param.HttpMethods;
import com.elnolin.forwatch.data.LBSCurrent;
import com.elnolin.forwatch.data.LBSRefreshTime;
import com.elnolin.forwatch.data.LBSTrail;
import com.elnolin.forwatch.data.aes.AES;
import com.elnolin.forwatch.data.aes.AESJsonBody;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.data.api.GetLBSRefreshTimeParam;
import com.elnolin.forwatch.data.api.GetLocParam;
import com.elnolin.forwatch.data.api.GetRailTrailParam;
import com.elnolin.forwatch.data.api.GetTrailParam;
import com.elnolin.forwatch.user.UserManager;

public class LBSProxy {
    /**
     * Host root for location endpoints. A separate port from the course and device-management
     * hosts means each proxy class reaches a different server.
     */
    private static final String DEV_HOST_APP_LBS_URL = "http://applbs.example:9101/";
    /**
     * Prefix appended directly after the host root. For example, getTrail resolves to host root +
     * lbs/app/ + get_trail.
     */
    private static final String LBS_URL = "lbs/app/";

    /**
     * 获取当前位置
     *
     * @param mobile      手机号
     * @param appPassword 密码
     * @param appUserid   用户ID
     * @param watchUserid 手表ID
     * @param listener    异步回调
     * @return request
     */
    public static AESJsonRequest<LBSCurrent> getLoc(String mobile,
                                                    String appPassword, String appUserid, String watchUserid,
                                                    BaseHttpListener<LBSCurrent> listener) {
        // Unlike the course and device requests, the location parameters also carry the app
        // password, placed second in GetLocParam between mobile and the user id.
        String token = UserManager.instance().getToken(40);
        String url = DEV_HOST_APP_LBS_URL + LBS_URL + "get_loc";
        AESJsonRequest<LBSCurrent> request = new AESJsonRequest<LBSCurrent>(url, LBSCurrent.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetLocParam(mobile, appPassword, appUserid, token, watchUserid)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * Same request as getLoc, with the same endpoint, body and getToken argument. The difference
     * is that it is submitted with execute rather than executeAsync, and the request is returned
     * after that call finishes.
     */
    public static AESJsonRequest<LBSCurrent> getLocSync(String mobile,
                                                        String appPassword, String appUserid, String watchUserid,
                                                        BaseHttpListener<LBSCurrent> listener) {
        String token = UserManager.instance().getToken(40);
        String url = DEV_HOST_APP_LBS_URL + LBS_URL + "get_loc";
        AESJsonRequest<LBSCurrent> request = new AESJsonRequest<LBSCurrent>(url, LBSCurrent.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetLocParam(mobile, appPassword, appUserid, token, watchUserid)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().execute(request);
        return request;
    }

    /**
     * Requests the trail for one watch within a window. startTime, endTime, date and precision are
     * passed through as Strings in that order, so their format is set by the server, not checked
     * here.
     */
    public static AESJsonRequest<LBSTrail> getTrail(String mobile,
                                                    String appPassword,
                                                    String appUserid,
                                                    String watchUserid,
                                                    String startTime,
                                                    String endTime,
                                                    String date,
                                                    String precision,
                                                    BaseHttpListener<LBSTrail> listener) {
        String token = UserManager.instance().getToken(41);
        String url = DEV_HOST_APP_LBS_URL + LBS_URL + "get_trail";
        AESJsonRequest<LBSTrail> request = new AESJsonRequest<LBSTrail>(url, LBSTrail.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetTrailParam(mobile, appPassword, appUserid, token, watchUserid, startTime, endTime, date, precision)))
                .setHttpListener(listener);
        // Trail queries are sent through trailInstance() rather than instance(), which keeps them
        // on a separate LiteHttp instance from the other requests.
        LiteHttpSingleton.trailInstance().executeAsync(request);
        return request;
    }

    /**
     * Requests the trail for a back date. It shares getToken(41) and the trailInstance() route
     * with getTrail but posts to get_back_trail, sending only backdate in place of the time
     * window.
     */
    public static AESJsonRequest<LBSTrail> getRailTrail(String mobile,
                                                        String appPassword,
                                                        String appUserid,
                                                        String watchUserid,
                                                        String backdate,
                                                        BaseHttpListener<LBSTrail> listener) {
        String token = UserManager.instance().getToken(41);
        String url = DEV_HOST_APP_LBS_URL + LBS_URL + "get_back_trail";
        AESJsonRequest<LBSTrail> request = new AESJsonRequest<LBSTrail>(url, LBSTrail.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetRailTrailParam(mobile, appPassword, appUserid, token, watchUserid, backdate)))
                .setHttpListener(listener);
        LiteHttpSingleton.trailInstance().executeAsync(request);
        return request;
    }


    /**
     * 获取刷新时间
     *
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<LBSRefreshTime> getRefreshTime(BaseHttpListener<LBSRefreshTime> listener) {
        // Every field comes from the current UserManager state, so the call is only meaningful
        // after a user is stored there.
        String appUserid = UserManager.instance().getUserid();
        String mobile = UserManager.instance().getMobile();
        String appPassword = UserManager.instance().getPassword();
        // This is the only call that uses the no-argument getToken, while every other method
        // passes an integer.
        String token = UserManager.instance().getToken();
        String url = DEV_HOST_APP_LBS_URL + LBS_URL + "get_refresh_time";
        AESJsonRequest<LBSRefreshTime> request = new AESJsonRequest<LBSRefreshTime>(url, LBSRefreshTime.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetLBSRefreshTimeParam(appUserid, mobile, appPassword, token)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

}
