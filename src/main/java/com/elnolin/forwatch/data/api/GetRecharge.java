/*
 * Recharge query: BaseParam values plus app_password, with no accessors.
 */
package com.elnolin.forwatch.data.api;

public class GetRecharge extends BaseParam{

    private String app_password;

    public GetRecharge(String mobile,String app_Userid,String token,String app_password){
        super(mobile,app_Userid,token);
        this.app_password = app_password;
    }
}
