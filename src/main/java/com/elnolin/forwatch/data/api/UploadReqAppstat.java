package com.elnolin.forwatch.data.api;

/**
 * Reports what the user did with an app (action "install"/"upinstall" ...). The token comes last
 * in the argument list, after the platform and the action.
 */
public class UploadReqAppstat extends BaseParam {

    private String app_id;

    private String app_name;

    private String app_plat;

    private String action;

    public UploadReqAppstat(String mobile, String appUserid, String appId, String appName, String appPlat,
            String action, String token) {
        super(mobile, appUserid, token);
        this.app_id = appId;
        this.app_name = appName;
        this.app_plat = appPlat;
        this.action = action;
    }
}
