/*
 * Keeps process-wide settings in static fields with no locking. These are the debug flag that
 * makes Log also write files, the test-server flag that UserManager.getToken(int) checks, a stored
 * Context, a client-server time offset and a server-switch success flag.
 */
package com.elnolin.forwatch.utils;

import android.content.Context;

public class Global {
	
    public static final String APPDIR = "forwatch"; // 存放数据地址 
    public static final String TESTDIR = "forwatchtest"; // 存放测试数据地址 
    /**
     * Holds a static reference to whatever Context is set, for the life of the process.
     */
    private static Context mContent = null;
    private static long csTimeOffset = 0;  // 时间差
    private static boolean bChangeServerSuccess = false;
	private static boolean sDebug = false; // 异常log是否打印日志文件 
	private static boolean sTestHttp = false; // 是否上测试服
	public static boolean isDebug() {
		return sDebug;
	}
	public static void setDebug(boolean debug) {
		Global.sDebug = debug;
	}
	public static boolean isTestHttp() {
		return sTestHttp;
	}
    public static Context getContext() {
    	return mContent;
    }
    
    public static void setContext(Context context){
    	mContent = context;
    }

	public static long getCsTimeOffset(){
    	return csTimeOffset;
    }
    
    public static void setCsTimeOffset(long time){
    	csTimeOffset = time;
    }

    public static boolean isChangeServerSuccess(){
    	return bChangeServerSuccess;
    }
    
    public static void setChangeServerSuccess(boolean change){
    	bChangeServerSuccess = change;
    }
    
}
