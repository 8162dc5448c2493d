/*
 * Firewall-switch request holding only the four values passed to WatchBaseParam.
 */
package com.elnolin.forwatch.data.api;

public class GetFirewallSwitchParam extends WatchBaseParam {
    public GetFirewallSwitchParam(String mobile, String app_Userid, String token, String watch_userid) {
        super(mobile, app_Userid, token, watch_userid);
    }
}
