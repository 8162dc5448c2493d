/*
 * Static helpers that read app, device and network facts from Android services. Each call reads
 * the system afresh and caches nothing. Package data goes through getPackageInfo and connection
 * data through getActiveNetwork, and both return null instead of throwing. The telephony and Wi-Fi
 * readers catch any exception and return null, so a missing permission yields no value. getCarrier
 * and getNetworkOperator have no such guard.
 */
package app.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.security.MessageDigest;

/**
 * Reads app, device and network facts from Android. A value that cannot be read (no permission,
 * no such service) comes back as null.
 */
public class DeviceUtils {

    public static String getAppVersion(Context context) {
        PackageInfo pi = getPackageInfo(context, 0);
        return pi == null ? null : pi.versionName;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * versionCode is an int, so this returns it as text, e.g. 42 becomes "42".
     */
    public static String getVersionCode(Context context) {
        PackageInfo pi = getPackageInfo(context, 0);
        return pi == null ? null : String.valueOf(pi.versionCode);
    }

    /**
     * MD5 of the app's first signing certificate, as upper-case hex.
     */
    public static String getAppSign(Context context) {
        PackageInfo pi = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (pi == null || pi.signatures == null || pi.signatures.length == 0) {
            return null;
        }
        try {
            // MD5 gives 16 bytes, which become 32 hex characters. A failed digest or any other
            // exception makes the method return null.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(pi.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder(md5.length * 2);
            for (byte b : md5) {
                // Masking gives 0..255, so a byte of -1 prints as "FF" and 10 prints as "0A".
                // Every byte therefore adds exactly two characters.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The hardware serial number.
     */
    public static String getDeviceId() {
        return Build.SERIAL;
    }

    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMacAddress(Context context) {
        try {
            // The Wi-Fi service is fetched through the application context, the context Android
            // expects WifiManager to come from.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /**
     * {height, width} of the screen in pixels.
     */
    public static int[] getResolutionArray(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[] { dm.heightPixels, dm.widthPixels };
    }

    /**
     * {"Wi-Fi" | "2G/3G" | "Unknown", the network's name (SSID or APN, "" when none)}.
     */
    public static String[] getNetworkType(Context context) {
        // The defaults stay in place when there is no active network or it is not connected, so
        // the result is then {"Unknown", ""}.
        String[] result = new String[] { "Unknown", "" };
        NetworkInfo info = getActiveNetwork(context);
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                result[0] = "Wi-Fi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // A connected network of any other type, such as Ethernet, keeps "Unknown" but may
                // still get its name below.
                result[0] = "2G/3G";
            }
            if (info.getExtraInfo() != null) {
                result[1] = info.getExtraInfo();
            }
        }
        return result;
    }

    /**
     * The subtype of the active network, e.g. "LTE"; null without a network.
     */
    public static String getNetworkSubtype(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Unlike getNetworkType, this does not check isConnected, so a network that is present but
        // not connected still gives its subtype.
        return info == null ? null : info.getSubtypeName();
    }

    /**
     * {carrier name, SIM country code}.
     */
    public static String[] getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier comes from getCarrier; the second element is null only when there is no
        // telephony service.
        return new String[] { getCarrier(context), tm == null ? null : tm.getSimCountryIso() };
    }

    public static String getSimSerial(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getSimSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * NameNotFoundException for the app's own package becomes null, and every public caller above
     * checks for it.
     */
    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
