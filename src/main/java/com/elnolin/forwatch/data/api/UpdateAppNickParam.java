/*
 * Request that changes the app user's nickname and nickpy. It extends BaseParam directly, so it
 * names no watch.
 */
package com.elnolin.forwatch.data.api;

public class UpdateAppNickParam extends BaseParam {

    private String nickname;
    private String nickpy;

    public UpdateAppNickParam(String mobile, String appUserid, String token, String nickname,
            String nickpy) {
        super(mobile, appUserid, token);
        this.nickname = nickname;
        this.nickpy = nickpy;
    }

}
