/*
 * Wraps android.util.Log for info, error and warning messages. When Global's debug flag is on,
 * each message is also appended to a dated file on external storage. Each wrapper returns the
 * platform logger's result.
 */
package com.elnolin.forwatch.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class Log {

	public static int i(String tag, String msg) {
		if (Global.isDebug()) {
			log2File(tag, msg);
		}
		return android.util.Log.i(tag, msg);
	}
	
	public static int e(String tag, String msg, Throwable tr) {
		if (Global.isDebug()) {
			// Only the message goes to the file; the throwable reaches the platform log alone.
			log2File(tag, msg);
		} 
		return android.util.Log.e(tag, msg, tr);
	}
	
	public static int w(String tag, String msg) {
		if (Global.isDebug()) {
			log2File(tag, msg);
		} 
		return android.util.Log.w(tag, msg);
	}

	/**
	 * 将日志追加写入当天的日志文件
	 * @param tag tag
	 * @param content 日志信息
     */
	public static synchronized void log2File(String tag, String content){
		//***********将log写入到文件********
        try {
        	// mkdir creates only one level, so the application directory is made before its log
        	// subdirectory.
        	String dir = Environment.getExternalStorageDirectory()
            		.getPath() + File.separator + Global.APPDIR;
            File osmanthusDir = new File(dir);
            if (!osmanthusDir.exists()) {
                osmanthusDir.mkdir();
            }
            dir += File.separator + "log";
            File logDir = new File(dir);
            if (!logDir.exists()) {
                logDir.mkdir();
            }
            String now_date = DateFormatUtils.formatDate("yyyy-MM-dd", new Date());
            // The date in the name starts a new file each day, and the append flag adds to that
            // day's file instead of replacing it. The method is synchronized so that concurrent
            // callers write one line at a time.
            String filename = dir + File.separator + "iqiyoo" + now_date + ".log";
            FileWriter out = new FileWriter(filename, true);
            try {
            out.write(DateFormatUtils.formatDate("yyyy-MM-dd HH:mm:ss ", new Date()) 
            		+ tag + " " + content  + "\r\n");
            } finally {
            out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
