// Stand-in for the SDK's old Alipay channel (wraps Alipay's vendor SDK, billing): it only keeps the context; no payment is made.
package com.evletix.sdk.alipay;

import android.content.Context;

public class AlipayChargeEx {

    private static AlipayChargeEx inst;

    private Context context;

    public static synchronized AlipayChargeEx getInst() {
        if (inst == null) {
            inst = new AlipayChargeEx();
        }
        return inst;
    }

    public void initSDK(Context context) {
        this.context = context;
    }
}
