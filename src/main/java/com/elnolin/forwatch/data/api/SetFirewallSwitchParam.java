/*
 * Request that turns a watch's firewall switch on or off, encoding the boolean as a string.
 */
package com.elnolin.forwatch.data.api;

public class SetFirewallSwitchParam extends WatchBaseParam {

    private String firewall_switch;

    public SetFirewallSwitchParam(String mobile, String appUserid, String token, String watchUserid,
            boolean firewallSwitch) {
        super(mobile, appUserid, token, watchUserid);
        setFirewallSwitch(firewallSwitch);
    }

    public boolean isFirewallSwitch() {
        // Never null after construction, because the constructor always calls the setter; true
        // round-trips through "1".
        return firewall_switch.equals("1");
    }

    public void setFirewallSwitch(boolean firewallSwitch) {
       this.firewall_switch = firewallSwitch ? "1" : "0";
    }

}
