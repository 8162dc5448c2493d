// Stand-in for the SDK's WeChat Pay channel (wraps WeChat's vendor SDK, billing): without the WeChat app it answers -1000 (not installed), otherwise cancelled (-2); never paid.
package com.evletix.sdk.wxin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PaymentInfo;
import com.evletix.sdk.SDKCallbackListener;

public class WXinCharge {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private static WXinCharge instance;

    private Context context;

    public static synchronized WXinCharge getInstance() {
        if (instance == null) {
            instance = new WXinCharge();
        }
        return instance;
    }

    /**
     * Registering with WeChat is local and always succeeds; the listener is not called here.
     */
    public boolean initSDK(Context context, SDKCallbackListener<String> listener) {
        this.context = context;
        return true;
    }

    /**
     * The result arrives later on the main thread, as a payment result does.
     */
    public void wxinpay(PaymentInfo payInfo, final String traceNo, final SDKCallbackListener<OrderInfo> listener) {
        if (listener == null) {
            return;
        }
        final int code = isWeChatInstalled() ? -2 : -1000;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.callback(code, new OrderInfo(traceNo));
            }
        });
    }

    private boolean isWeChatInstalled() {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
