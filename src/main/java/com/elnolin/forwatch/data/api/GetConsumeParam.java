/*
 * Consumption query: BaseParam values plus the query password and a start_time/end_time range.
 * Both times are stored as given, with no format or order check.
 */
package com.elnolin.forwatch.data.api;

public class GetConsumeParam extends BaseParam{
    /**
     * 查询密码
     */
    private String app_password;

    private String start_time;
    private String end_time;

    public GetConsumeParam(String mobile,String app_Userid,String token,String app_password,String start_time,String end_time){
        super(mobile,app_Userid,token);
        this.app_password = app_password;
        this.start_time = start_time;
        this.end_time = end_time;
    }
}
