/*
 * Builds and sends the requests that read and write a watch's course schedule and its
 * forbidden-time settings. Every method follows the same path. It fetches a token from UserManager
 * with its own integer argument and appends an endpoint name to the shared host and path prefix.
 * It wraps a parameter object in AESJsonBody, attaches the AES.encryptVersion headers and the
 * caller's listener, and passes the request to LiteHttpSingleton.instance().executeAsync. The
 * methods share no mutable state and need no call order, and the server's answer reaches the
 * caller through the listener.
 */
package com.elnolin.forwatch.proxy;

import com.litesuits.http.request.param.HttpMethods;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.Course;
import com.elnolin.forwatch.data.CourseList;
import com.elnolin.forwatch.data.Forbidden;
import com.elnolin.forwatch.data.aes.AES;
import com.elnolin.forwatch.data.aes.AESJsonBody;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.data.api.GetCourseListParam;
import com.elnolin.forwatch.data.api.GetForbiddenParam;
import com.elnolin.forwatch.data.api.SetCourseListParam;
import com.elnolin.forwatch.data.api.SetForbiddenParam;
import com.elnolin.forwatch.user.UserManager;

import java.util.List;

public class CourseProxy {

    /**
     * Root for every URL in this class. Its trailing slash is required because COURSE_LIST_URL is
     * appended with no separator of its own.
     */
    private static final String DEV_HOST_APP_COURSE_URL = "http://appcourse.example:9100/";

    /**
     * Middle path segment. For getCourseList the URL is host root + course_list/app/ +
     * get_course_list, so each endpoint name must not start with a slash.
     */
    private static final String COURSE_LIST_URL = "course_list/app/";

    /**
     * 获取课表
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param version 版本号
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<CourseList> getCourseList(String mobile,
            String appUserid, String watchUserid,
            String version, BaseHttpListener<CourseList> listener) {
        // The token is read from UserManager on each call rather than stored in this class. The
        // integer argument is passed through as written, and each method in this class uses a
        // different one.
        String token = UserManager.instance().getToken(36);
        String url = DEV_HOST_APP_COURSE_URL+COURSE_LIST_URL+"get_course_list";
        // The result type given here, CourseList.class, is the type the response is parsed into,
        // and it must match the listener's type parameter.
        AESJsonRequest<CourseList> request = new AESJsonRequest<CourseList>(url, CourseList.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetCourseListParam(mobile, appUserid, token, watchUserid, version)))
                .setHttpListener(listener);
        // The request is submitted before it is returned, so the listener can be invoked
        // independently of what the caller does with the return value.
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 设置课表
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param courseList courseList
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Common> setCourseList(String mobile,
            String appUserid, String watchUserid,
            List<Course> courseList,
            BaseHttpListener<Common> listener) {
        String token = UserManager.instance().getToken(37);
        // Unlike get_course_list, this request sends no version. The course list is handed to
        // SetCourseListParam as given, and an empty list is passed along unchanged.
        String url = DEV_HOST_APP_COURSE_URL+COURSE_LIST_URL+"set_course_list";
        AESJsonRequest<Common> request = new AESJsonRequest<Common>(url, Common.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new SetCourseListParam(mobile, appUserid, token, watchUserid, courseList)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 获取禁用时间
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param version 版本号
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Forbidden> getForbidden(
            String mobile, String appUserid,
            String watchUserid,
            String version,
            BaseHttpListener<Forbidden> listener) {
        // Same flow as getCourseList, but the reply is parsed as Forbidden instead of CourseList.
        String token = UserManager.instance().getToken(38);
        String url = DEV_HOST_APP_COURSE_URL+COURSE_LIST_URL+"get_forbidden";
        AESJsonRequest<Forbidden> request = new AESJsonRequest<Forbidden>(url, Forbidden.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new GetForbiddenParam(mobile, appUserid, token, watchUserid, version)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }

    /**
     * 设置禁用时间
     * @param mobile 手机号
     * @param appUserid 用户ID
     * @param watchUserid 手表ID
     * @param disable 开关
     * @param lockDisable 远程锁
     * @param forbidden forbidden
     * @param listener 异步回调
     * @return request
     */
    public static AESJsonRequest<Common> setForbidden(String mobile,
            String appUserid, String watchUserid,
            String disable,
            String lockDisable,
            Forbidden.ForbiddenTime forbidden,
            BaseHttpListener<Common> listener) {
        // The two switch values are plain strings that go into the body unconverted. Only one
        // ForbiddenTime entry is sent per call.
        String token = UserManager.instance().getToken(39);
        String url = DEV_HOST_APP_COURSE_URL+COURSE_LIST_URL+"set_forbidden";
        AESJsonRequest<Common> request = new AESJsonRequest<Common>(url, Common.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AES.encryptVersion())
                .setHttpBody(new AESJsonBody(new SetForbiddenParam(mobile, appUserid, token, watchUserid, disable, lockDisable, forbidden)))
                .setHttpListener(listener);
        LiteHttpSingleton.instance().executeAsync(request);
        return request;
    }
}
