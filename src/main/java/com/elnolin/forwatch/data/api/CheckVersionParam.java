package com.elnolin.forwatch.data.api;

/**
 * Sends the installed version code and the channel name on top of the BaseParam fields.
 */
public class CheckVersionParam extends BaseParam {

    private String version;

    private String channel;

    public CheckVersionParam(String mobile, String appUserid, String token, String version, String channel) {
        super(mobile, appUserid, token);
        this.version = version;
        this.channel = channel;
    }
}
