/*
 * Reads device, SIM and display facts from Android system services and Build constants. Most
 * methods return the platform value unchanged, so they return null wherever the platform does.
 * getDeviceId, getOperator and getPhoneNumber add fallbacks or cleanup on top. The display helpers
 * all go through getMetrics, which fills a fresh DisplayMetrics from the default display on every
 * call.
 */
package com.elnolin.forwatch.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class PhoneUtil {

	public static String getModel(){
		return Build.MODEL;
	}
	
	public static String getManufacturer(){
		return Build.MANUFACTURER;
	}
	
	public static String getSystemVersion(){
		return Build.VERSION.RELEASE;
	}
	
	public static int getAndroidVersion(Context context) {
		// The context argument is not used; the value comes from Build.VERSION.SDK_INT alone.
		return Build.VERSION.SDK_INT;
	}
	
	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	public static String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
	
	public static String getIccid(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimSerialNumber(); 
	}
	
	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back in order from the telephony device id to the Wi-Fi MAC address and then to
		// the literal "Unknown", so the result is never null.
		String imei = tm.getDeviceId();
		if (imei == null) {
			imei = getMacAddress(context);
		}
		if (imei == null) {
			imei = "Unknown";
		}
		return imei; 
	}
	
	public static String getOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM's operator code is preferred; the network operator's code is used only when the
		// SIM gives none.
		String operator = tm.getSimOperator();
		if (TextUtils.isEmpty(operator)) {
			operator = tm.getNetworkOperator(); 
		}
		if (!TextUtils.isEmpty(operator)) {
			// A code outside the three fixed groups falls through to matching by operator name
			// below.
			if(operator.equals("46000")
					||operator.equals("46002")
					|| operator.equals("46007")) {
				return "china_mobile";
			}
			
			if(operator.equals("46001")) {
				return "china_unicom";
			}
			
			if(operator.equals("46003")) {
				return "china_telcom";
			}
		}
		
		String opModel = tm.getSimOperatorName();
		if (TextUtils.isEmpty(opModel)) {
			opModel = tm.getNetworkOperatorName();
		}
		// Name matching returns null when no name is available. It returns one of the same three
		// labels when the name contains a known carrier name, and otherwise the operator name
		// unchanged.
		if (TextUtils.isEmpty(opModel)) {
			opModel = null;
		} else if (opModel.contains("中国移动")) {
			opModel = "china_mobile";
		} else if (opModel.contains("中国联通")) {
			opModel = "china_unicom";
		} else if (opModel.contains("中国电信")) {
			opModel = "china_telcom";
		}
		return opModel;
	}
	
	public static String getPhoneNumber(Context context) {
		TelephonyManager phoneMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNum = phoneMgr.getLine1Number();
		if (phoneNum != null) {
			// Tabs, newlines and carriage returns are removed; spaces and all other characters are
			// kept.
			phoneNum = phoneNum.replaceAll("[\\t\\n\\r]", "");
		}
		return phoneNum;
	}
	
	public static boolean isValidPhoneNumber(String phoneNumber) {
		// Only length is checked: any text with at least 11 characters after trimming passes,
		// digits or not.
		return !TextUtils.isEmpty(phoneNumber) && phoneNumber.trim().length() >= 11;
	}
	
	public static int getWidth(Context context) {
		DisplayMetrics metric = getMetrics(context);
		return metric != null ? metric.widthPixels : 0;
	}
	
	public static int getHeight(Context context) {
		DisplayMetrics metric = getMetrics(context);
		return metric != null ? metric.heightPixels : 0;
	}
	
	public static float getDensity(Context context) {
		DisplayMetrics metric = getMetrics(context);
		return metric != null ? metric.density : 0.0f;
	}
	
	public static float getDensityDpi(Context context) {
		DisplayMetrics metric = getMetrics(context);
		// densityDpi is an int and is widened to float here.
		return metric != null ? metric.densityDpi : 0.0f;
	}
	
	public static DisplayMetrics getMetrics(Context context) {
		DisplayMetrics metric = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metric);
		return metric;
	}
}
