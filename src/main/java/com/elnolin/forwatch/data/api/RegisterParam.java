/*
 * Carries the fields of a registration request: mobile, password, nickname and verification code,
 * plus a nested DevInfo that describes the device. Both the outer class and DevInfo implement the
 * LiteHttp HttpParamModel interface and keep every value as a plain field, so field state alone
 * describes the request. The constructor routes each argument through its setter. DevInfo is
 * filled by chained setters before it is passed in.
 */
package com.elnolin.forwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

public class RegisterParam implements HttpParamModel {

    private static final long serialVersionUID = 2451716801614350437L;
    
    private String mobile;

    private String password;

    private String nickname;

    private String verify_code;

    /**
     * Held by reference, so later changes to the same DevInfo object show up in this parameter.
     */
    private DevInfo dev_info;

    public RegisterParam(String mobile, String password, String nickname, String verifyCode, DevInfo devInfo) {
        setMobile(mobile);
        setPassword(password);
        setNickname(nickname);
        setVerifyCode(verifyCode);
        setDevInfo(devInfo);
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getVerifyCode() {
        return verify_code;
    }

    public void setVerifyCode(String verifyCode) {
        this.verify_code = verifyCode;
    }

    public DevInfo getDevInfo() {
        return dev_info;
    }

    public void setDevInfo(DevInfo devInfo) {
        this.dev_info = devInfo;
    }

    /**
     * Every field is a String and has only a setter, no getter. Each setter returns this, so a
     * caller can write new DevInfo().setImei(a).setModel(b) and leave the unset fields null.
     */
    public static class DevInfo implements HttpParamModel {

        private String iccid;
        private String imei;
        private String imsi;
        private String model;
        private String scrh;
        private String scrn_density;
        private String scrn_density_dpi;
        private String scrw;
        private String system_ver;
        
        public DevInfo setIccid(String iccid) {
            this.iccid = iccid;
            return this;
        }
        public DevInfo setModel(String model) {
            this.model = model;
            return this;
        }
        public DevInfo setImsi(String imsi) {
            this.imsi = imsi;
            return this;
        }
        public DevInfo setImei(String imei) {
            this.imei = imei;
            return this;
        }
        public DevInfo setScrw(String scrw) {
            this.scrw = scrw;
            return this;
        }
        public DevInfo setScrh(String scrh) {
            this.scrh = scrh;
            return this;
        }
        /**
         * The camel-case setter name writes the underscored field system_ver, as the two
         * screen-density setters below do for theirs.
         */
        public DevInfo setSystemVer(String systemVer) {
            this.system_ver = systemVer;
            return this;
        }
        public DevInfo setScrnDensity(String scrnDensity) {
            this.scrn_density = scrnDensity;
            return this;
        }
        public DevInfo setScrnDensityDpi(String scrnDensityDpi) {
            this.scrn_density_dpi = scrnDensityDpi;
            return this;
        }
    }
}
