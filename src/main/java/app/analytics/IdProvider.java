/*
 * Builds an IdInfo from the Android id, which it always reads, and the IMEI, which it reads only
 * when isEnabled reports that READ_PHONE_STATE is granted. Without that permission the IMEI is
 * null.
 */
package app.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Reads the device ids. The phone's ids may be read only when the app holds READ_PHONE_STATE.
 */
public class IdProvider {

    private final Context context;

    public IdProvider(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        // checkCallingOrSelfPermission checks the caller of an IPC as well as this app. Only
        // PERMISSION_GRANTED counts.
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static IdInfo getIdInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A fresh IdProvider is built only to run the permission check.
        String imei = new IdProvider(context).isEnabled() ? DeviceUtils.getImei(context) : null;
        return new IdInfo(androidId, imei);
    }
}
