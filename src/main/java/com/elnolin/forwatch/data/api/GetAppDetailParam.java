/*
 * App-detail request: the common watch values plus app_id, which is kept in a private field with
 * no accessors.
 */
package com.elnolin.forwatch.data.api;

/**
 * 获取应用详情参数实体
 */
public class GetAppDetailParam extends WatchBaseParam {
    /**
     * 应用的id
     */
    private String app_id;

    public GetAppDetailParam(String mobile,String app_Userid,String token,String watch_userid,String app_id){
        super(mobile,app_Userid,token,watch_userid);
        this.app_id = app_id;
    }
}
