// Stand-in for the SDK's Alipay channel (wraps Alipay's vendor SDK, billing): every payment ends as cancelled by the user (-2), never paid.
package com.evletix.sdk.new_alipay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PaymentInfo;
import com.evletix.sdk.SDKCallbackListener;

public class AlipayNewCharge {

    private static AlipayNewCharge inst;

    private Context context;

    public static synchronized AlipayNewCharge getInst() {
        if (inst == null) {
            inst = new AlipayNewCharge();
        }
        return inst;
    }

    public void initSDK(Context context) {
        this.context = context;
    }

    /**
     * The result arrives later on the main thread, as a payment result does.
     */
    public void alipay(PaymentInfo payInfo, final String traceNo, final SDKCallbackListener<OrderInfo> listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.callback(-2, new OrderInfo(traceNo));
            }
        });
    }
}
