/*
 * Balance query: BaseParam's three values plus the query password app_password.
 */
package com.elnolin.forwatch.data.api;

public class GetBalanceParam extends BaseParam{
    /**
     * 查询密码
     */
    private String app_password;

    public GetBalanceParam(String mobile,String app_Userid,String token,String app_password){
        super(mobile,app_Userid,token);
        this.app_password = app_password;
    }
}
