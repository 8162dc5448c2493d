/*
 * Phone app list request that carries only BaseParam's three values.
 */
package com.elnolin.forwatch.data.api;

/**
 * 获取手机应用列表实体类
 *
 */
public class GetMobileAppListParam extends BaseParam {
    public GetMobileAppListParam(String mobile, String app_Userid, String token) {
        super(mobile, app_Userid, token);
    }
}
