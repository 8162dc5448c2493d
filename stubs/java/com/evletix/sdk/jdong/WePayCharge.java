// Stand-in for the SDK's JD WePay channel (wraps JD's vendor payment SDK, billing): every payment ends unpaid (-1, failed), never paid.
package com.evletix.sdk.jdong;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PaymentInfo;
import com.evletix.sdk.SDKCallbackListener;

public class WePayCharge {

    private static WePayCharge instance;

    private Context context;

    public static synchronized WePayCharge getInstance() {
        if (instance == null) {
            instance = new WePayCharge();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The result arrives later on the main thread, as a payment result does.
     */
    public void doWePay(PaymentInfo payInfo, final String traceNo, final SDKCallbackListener<OrderInfo> listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.callback(-1, new OrderInfo(traceNo));
            }
        });
    }
}
