/*
 * Payment parameters kept as public mutable fields with no constructor, so callers assign them
 * directly. Int fields start at 0 and String fields at null until set, which already gives
 * chargetype its documented default.
 */
package com.elnolin.forwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

public class PayParam implements  HttpParamModel{
    /**
     * 付费代码
     */
    public int appid;
    public int apkid;
    public int prover;
    public int fee;
    public String feename;
    /**
     * 渠道来源
     */
    public String refer;
    /**
     * 开发者合作编码
     */
    public String partner;
    public int uid;
    /**
     * 版本号
     */
    public int apkver;

    /**
     * 客户端标识
     */
    public int sdkindx;

    public String iccid;

    /**
     * 设备id
     */
    public String imei;
    public String imsi;
    /**
    *默认0
    */
    public int chargetype;
    /**
     * 扩展信息
     */
    public String ext;
    /**
     *流水号
     */
    public int chargeseq;
}
