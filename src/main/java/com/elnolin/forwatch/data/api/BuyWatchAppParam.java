/*
 * Purchase request for an app on a watch, with app_id and buy_feeid added to the common values.
 */
package com.elnolin.forwatch.data.api;

/**
 * 购买应用
 */
public class BuyWatchAppParam extends WatchBaseParam {
    /**
     * 应用id
     */
    private String app_id;
    /**
     * 购买月数 123
     */
    private String buy_feeid;

    /**
     * Both fields are set through the public setters, so a subclass that overrides them changes
     * construction too.
     */
    public BuyWatchAppParam(String mobile,String app_Userid,String token,String watch_userid,String app_id,String buy_feeid){
        super(mobile,app_Userid,token,watch_userid);
        setAppId(app_id);
        setBuyMonths(buy_feeid);
    }

    public String getAppId() {
        return app_id;
    }

    public void setAppId(String appId) {
        app_id = appId;
    }

    /**
     * The months accessors read and write buy_feeid.
     */
    public String getBuyMonths() {
        return buy_feeid;
    }

    public void setBuyMonths(String buyMonths) {
        buy_feeid = buyMonths;
    }
}
