/*
 * Builds and sends the account and device-management requests: verify codes, registration, login,
 * password change, binding and unbinding watches, watch info, avatar upload, version checks and
 * nickname updates. Every method composes its URL from the host root, the dev_manage/app/ prefix
 * and an endpoint name, and each posts to that URL. Each submits its request through
 * LiteHttpSingleton.instance().executeAsync and returns it at once, with the response delivered to
 * the listener. All but uploadHead send an AESJsonBody around a parameter object with
 * AES.encryptVersion headers. uploadHead sends an encrypted JPEG as a string body and carries its
 * fields in headers. The four account methods take a plain HttpListener and send no token, while
 * the rest take a BaseHttpListener and read a token from UserManager.
 */
package com.elnolin.forwatch.proxy;

import android.graphics.Bitmap;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.content.StringBody;
import com.litesuits.http.request.param.HttpMethods;
import com.elnolin.forwatch.data.CheckVersion;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.Login;
import com.elnolin.forwatch.data.SetHead;
import com.elnolin.forwatch.data.WatchBindAppList;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.data.WatchList;
import com.elnolin.forwatch.data.WatchPhone;
import com.elnolin.forwatch.data.aes.AES;
import com.elnolin.forwatch.data.aes.AESJsonBody;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.data.api.BindParam;
import com.elnolin.forwatch.data.api.CheckVersionParam;
import com.elnolin.forwatch.data.api.GetBindWatchListParam;
import com.elnolin.forwatch.data.api.GetVerifyCodeParam;
import com.elnolin.forwatch.data.api.GetWatchBindAppListParam;
import com.elnolin.forwatch.data.api.GetWatchDevInfoParam;
import com.elnolin.forwatch.data.api.LoginParam;
import com.elnolin.forwatch.data.api.ModifyPasswordParam;
import com.elnolin.forwatch.data.api.QueryBindParam;
import com.elnolin.forwatch.data.api.QuickBindParam;
import com.elnolin.forwatch.data.api.RegisterParam;
import com.elnolin.forwatch.data.api.SetWatchDevInfoParam;
import com.elnolin.forwatch.data.api.UnbindWatchParam;
import com.elnolin.forwatch.data.api.UpdateAppNickParam;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;

public class DevManageProxy {
    /**
     * Root shared by every endpoint here. It differs in host and port from the other proxy
     * classes, so requests in this class never reach their services.
     */
    private static final String DEV_HOST_APP_DEV_URL = "http://appdev.example:9029/";
    /**
     * Joined directly to the host root and an endpoint name. For example, login resolves to host
     * root + dev_manage/app/ + login.
     */
    private static final String DEV_MANAGE_APP_URL = "dev_manage/app/";

    /**
     * 获取验证码
     * @param mobile 手机号
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Common> getVerifyCode(String mobile, HttpListener<Common> listener) {
        // No token is read here, because this request is sent before the user has one.
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"get_verify_code";
        AESJsonRequest<Common> request = new AESJsonRequest<Common>(url, Common.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetVerifyCodeParam(mobile)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 注册
     * @param nickName 昵称
     * @param mobile 手机号
     * @param password 密码
     * @param verifyCode 验证码
     * @param devInfo 设备信息
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Login> register(String nickName, String mobile, String password, String verifyCode, RegisterParam.DevInfo devInfo, HttpListener<Login> listener) {
        String url =DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"register";
        // RegisterParam receives mobile first and nickName third, which differs from this method's
        // parameter order. Swapping arguments at either level would put fields in the wrong places
        // with no compile error, since all of them are Strings.
        AESJsonRequest<Login> request = new AESJsonRequest<Login>(url,Login.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new RegisterParam(mobile,password,nickName,verifyCode,devInfo)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 登录
     * @param mobile 手机号
     * @param password 密码
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Login> login(String mobile, String password, HttpListener<Login> listener) {
        // Login, like register, sends no token and parses the reply as Login. The caller is left
        // to store whatever the reply carries.
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"login";
        AESJsonRequest<Login> request = new AESJsonRequest<Login>(url,Login.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new LoginParam(mobile,password)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 修改密码
     * @param mobile 手机号
     * @param verifyCode 验证码
     * @param password 密码
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Login> modifyPassword(String mobile, String verifyCode, String password, HttpListener<Login> listener) {
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"modify_password";
        // ModifyPasswordParam takes password before verifyCode, the reverse of this method's
        // signature. Both are Strings, so a swap would still compile.
        AESJsonRequest<Login> request = new AESJsonRequest<Login>(url,Login.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new ModifyPasswordParam(mobile,password,verifyCode)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 快速绑定
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param bindMobile 被绑定手机号
     * @param bindUserid 被绑定手表ID
     * @param bindName 被绑定手表名称
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Common> quickBind(String mobile,
            String appUserid,
            String watchUserid,
            String bindMobile,
            String bindUserid,
            String bindName,
            BaseHttpListener<Common> listener) {
        String token = UserManager.instance().getToken(0);
        // Only the result of getFristSpelling on bindName reaches the body. The original bindName
        // is not sent.
        String namepy = ChangeToPinYinUtil.getFristSpelling(bindName);
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"quick_bind";
        AESJsonRequest<Common> request = new AESJsonRequest<Common>(url,Common.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new QuickBindParam(mobile,appUserid,token,watchUserid,bindMobile,bindUserid,namepy)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 绑定
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param watchMobile 手表手机号
     * @param verifyCode 验证码
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Common> bind(String mobile,
            String appUserid,
            String watchUserid,
            String watchMobile,
            String verifyCode,
            BaseHttpListener<Common> listener) {
        String token = UserManager.instance().getToken(49);
        // This value comes from the nickname held in UserManager, not from a parameter. The
        // nickname must therefore be set before bind is called, and a null there goes straight
        // into getFristSpelling.
        String nickpy = ChangeToPinYinUtil.getFristSpelling(UserManager.instance().getNickname());
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"bind";
        AESJsonRequest<Common> request = new AESJsonRequest<Common>(url,Common.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new BindParam(mobile,appUserid,token,watchUserid,watchMobile,verifyCode,nickpy)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 解绑
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Common> unbindWatch(String mobile,
            String appUserid,
            String watchUserid,
            BaseHttpListener<Common> listener) {
        // The remaining token-bearing methods each pass their own getToken argument, except
        // updateAppNickname, which repeats the value used by getWatchBindAppList.
        String token = UserManager.instance().getToken(1);
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"unbind_watch";
        AESJsonRequest<Common> request = new AESJsonRequest<Common>(url,Common.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new UnbindWatchParam(mobile,appUserid,token,watchUserid)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 绑定查询
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Common> queryBind(String mobile, String appUserid, String watchUserid, BaseHttpListener<Common> listener) {
        // The reply is parsed as Common, so any binding status is read from that generic result
        // type.
        String token = UserManager.instance().getToken(2);
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"query_bind";
        AESJsonRequest<Common> request = new AESJsonRequest<Common>(url,Common.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new QueryBindParam(mobile,appUserid,token,watchUserid)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 获取绑定手表列表
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<WatchList> getBindWatchList(String mobile, String appUserid, BaseHttpListener<WatchList> listener) {
        // Only the caller's mobile, id and token are sent. No watch id is included, since the
        // server returns every watch bound to this user.
        String token = UserManager.instance().getToken(3);
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"get_bind_watch_list";
        AESJsonRequest<WatchList> request = new AESJsonRequest<WatchList>(url,WatchList.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetBindWatchListParam(mobile,appUserid,token)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 获取手表设备信息
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<WatchInfo> getWatchDevInfo(String mobile, String appUserid, String watchUserid, BaseHttpListener<WatchInfo> listener) {
        String token = UserManager.instance().getToken(4);
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"get_watch_dev_info";
        AESJsonRequest<WatchInfo> request = new AESJsonRequest<WatchInfo>(url,WatchInfo.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetWatchDevInfoParam(mobile,appUserid,token,watchUserid)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 设置手表信息
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchDevInfo watchDevInfo
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Common> setWatchInfo(String mobile,
            String appUserid,
            WatchInfo watchDevInfo,
            BaseHttpListener<Common> listener) {
        String token = UserManager.instance().getToken(5);
        // The endpoint is set_watch_dev_info even though the method is named setWatchInfo. The
        // whole WatchInfo object is serialised into the body, and no separate watch id parameter
        // is taken.
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"set_watch_dev_info";
        AESJsonRequest<Common> request = new AESJsonRequest<Common>(url,Common.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new SetWatchDevInfoParam(mobile,appUserid,token,watchDevInfo)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 上传头像
     * @param appUserid appUserid
     * @param ownUserid 头像所属的UserID
     * @param headType 头像类型
     * @param head 头像
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<SetHead> uploadHead(String appUserid,
            String ownUserid,
            String headType,
            Bitmap head,
            BaseHttpListener<SetHead> listener) {
        String token = UserManager.instance().getToken(6);
        // The headers start from the same map the other methods send and gain five more entries.
        // Because it is a LinkedHashMap, the added headers keep this insertion order after the
        // version entries.
        LinkedHashMap<String,String> headers = AES.encryptVersion();
        headers.put("app_userid",appUserid);
        headers.put("head_userid",ownUserid);
        headers.put("head_type",headType);
        // image_len is the Bitmap's getByteCount, the size of its in-memory pixel buffer, not the
        // length of the JPEG produced below. A null head fails here with a NullPointerException
        // before anything is sent.
        headers.put("image_len",String.valueOf(head.getByteCount()));
        headers.put("token",token);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is compressed to JPEG at quality 100 into memory. It must be written before
        // toByteArray is read below, or the body would be empty.
        head.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"set_head";
        // The request type still says AESJsonRequest, but the body is a StringBody holding the
        // AES.encrypt output of the raw JPEG bytes, not an AESJsonBody.
        AESJsonRequest<SetHead> request = new AESJsonRequest<SetHead>(url,SetHead.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(headers)
                .setHttpBody(new StringBody(AES.encrypt("YOUR_AES_KEY_16B", baos.toByteArray())))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 检查版本号
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param version 版本号
     * @param channel 渠道号
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<CheckVersion> checkVersion(String mobile,
            String appUserid,
            String version,
            String channel,
            BaseHttpListener<CheckVersion> listener) {
        String token = UserManager.instance().getToken(7);
        // channel travels next to version in CheckVersionParam, and the reply is parsed as
        // CheckVersion.
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"check_version";
        AESJsonRequest<CheckVersion> request = new AESJsonRequest<CheckVersion>(url,CheckVersion.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new CheckVersionParam(mobile,appUserid,token,version,channel)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 获取手表绑定用户列表
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<WatchBindAppList> getWatchBindAppList(String mobile,
            String appUserid,
            String watchUserid,
            BaseHttpListener<WatchBindAppList> listener) {
        String token = UserManager.instance().getToken(8);
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"get_watch_bind_app_list";
        AESJsonRequest<WatchBindAppList> request = new AESJsonRequest<WatchBindAppList>(url,WatchBindAppList.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetWatchBindAppListParam(mobile,appUserid,token,watchUserid)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 修改昵称
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param nickName nickName
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Common> updateAppNickname(String mobile,
            String appUserid,
            String nickName,
            BaseHttpListener<Common> listener) {
        String token = UserManager.instance().getToken(8);
        // Both the raw nickName and its getFristSpelling form are sent, unlike quickBind and bind,
        // which send only the converted form.
        String nickpy = ChangeToPinYinUtil.getFristSpelling(nickName);
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"update_app_nickname";
        AESJsonRequest<Common> request = new AESJsonRequest<Common>(url,Common.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new UpdateAppNickParam(mobile,appUserid,token,nickName,nickpy)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * Fetches the watch's phone data. The body uses GetWatchBindAppListParam, so it carries the
     * same four fields as getWatchBindAppList, but it posts to get_watch_phone and parses the
     * reply as WatchPhone.
     */
    public static AESJsonRequest<WatchPhone> getWatchPhone(String mobile,
            String appUserid,
            String watchUserid,
            BaseHttpListener<WatchPhone> listener) {
        String token = UserManager.instance().getToken(51);
        String url = DEV_HOST_APP_DEV_URL+DEV_MANAGE_APP_URL+"get_watch_phone";
        AESJsonRequest<WatchPhone> request = new AESJsonRequest<WatchPhone>(url,WatchPhone.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetWatchBindAppListParam(mobile,appUserid,token,watchUserid)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }
}
