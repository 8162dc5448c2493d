/*
 * Bound-watch list request that carries only BaseParam's three values.
 */
package com.elnolin.forwatch.data.api;

/**
 * 获取绑定手表列表接口
 *
 */
public class GetBindWatchListParam extends BaseParam {
    public GetBindWatchListParam(String mobile, String app_Userid, String token) {
        super(mobile, app_Userid, token);
    }
}
