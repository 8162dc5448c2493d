/*
 * Keeps per-user, per-watch, per-app MiGu download state in shared preferences: stable download
 * ids for each URL index, and counters of finished downloads and uploads. The download counter
 * also serves as the index of the next URL, so getCurrentDownloadInfo joins the counter, the id
 * map and the Downloader to find the task in progress. Counter keys are
 * appUserid|watchUserid|appId followed by DownloadNum or UploadNum.
 */
package com.elnolin.forwatch.soft;

import com.elnolin.download.core.Downloader;
import com.elnolin.download.core.model.DownloadInfo;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.data.MiGuAppDetail;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;

import java.util.ArrayList;

public class MiGuManager {
	private final static String TAG=ForwatchAppManager.class.getSimpleName();


	private static ArrayList<Integer> ids = new ArrayList<Integer>();
	private static int APP_DOWNLOAD_ID;


	private static volatile MiGuManager instance;



	private static SharedPreferencesUtils sp;


	/**
	 * sp is assigned before the instance is published, so each method reached through instance()
	 * finds the preferences ready.
	 */
	public static MiGuManager instance() {
		if (instance == null) {
			synchronized (MiGuManager.class) {
				if (instance == null) {
					sp=SharedPreferencesUtils.getInstance(FWApplication.getContext());
					APP_DOWNLOAD_ID= sp.getInt("app_download_id",10);
					instance = new MiGuManager();
				}
			}
		}
		return instance;
	}
	protected MiGuManager() {
	}

	/**
	 * Text after the last slash; with no slash, lastIndexOf gives -1 and the whole url is
	 * returned.
	 */
	private String getFileName(String url) {
		// 获得文件名
		return url.substring(url.lastIndexOf("/") + 1);
	}



	//获取咪咕视讯的下载Id
	public int getMiGuDownloadId(String appUserid,String watchUserId,MiGuAppDetail appInfo,int i) {
		// Looks up the saved id for one URL index, and on a miss takes the next id from the global
		// counter and saves it under this key. The value 10 marks a missing key; ids start at 11
		// and never equal 10. For example, an empty store gives 11 for the first key and 12 for
		// the next, and repeat calls with a key return its saved id.
		String appDownloadKey=appUserid + "|" + watchUserId + "|" + appInfo.getApp_id()+"|"+Integer.toString(i);
		int id = sp.getInt(appDownloadKey,10);
		if (id==10) {
			id = sp.getInt("app_download_id",10)+1;
			sp.putInt("app_download_id", id);
			sp.putInt(appDownloadKey,id);
		}
		return id;
	}


	public void upDownloadNum(String watchUserid,MiGuAppDetail appInfo)
	{
		String appUserid= UserManager.instance().getUserid();
		sp.putInt(appUserid+"|"+
						watchUserid+"|"+
						appInfo.getApp_id()+"DownloadNum",
				sp.getInt(appUserid+"|"+
						watchUserid+"|"+
						appInfo.getApp_id()+"DownloadNum",0)+1
		);
	}

	public void downDownloadNum(String watchUserid,MiGuAppDetail appInfo)
	{
		String appUserid= UserManager.instance().getUserid();
		int downloadNum=sp.getInt(appUserid+"|"+
				watchUserid+"|"+
				appInfo.getApp_id()+"DownloadNum", 0);
		// Stops at zero, so extra decrements leave the count at 0.
		if (downloadNum>0)
			sp.putInt(appUserid+"|"+
							watchUserid+"|"+
							appInfo.getApp_id()+"DownloadNum",
					sp.getInt(appUserid+"|"+
							watchUserid+"|"+
							appInfo.getApp_id()+"DownloadNum",0)-1
			);
	}

	public void upUploadNum(String watchUserid,MiGuAppDetail appInfo)
	{
		String appUserid= UserManager.instance().getUserid();
		sp.putInt(appUserid+"|"+
						watchUserid+"|"+
						appInfo.getApp_id()+"UploadNum",
				sp.getInt(appUserid+"|"+
						watchUserid+"|"+
						appInfo.getApp_id()+"UploadNum",0)+1
		);
	}
	public int getHasDownloadNum(String watchUserid,MiGuAppDetail appInfo)
	{
		String appUserid= UserManager.instance().getUserid();
		return sp.getInt(appUserid+"|"+
				watchUserid+"|"+
				appInfo.getApp_id()+"DownloadNum", 0);
	}

	public void  resetDownloadNum(String watchUserid,MiGuAppDetail appInfo)
	{
		String appUserid= UserManager.instance().getUserid();
		sp.putInt(appUserid+"|"+
				watchUserid+"|"+
				appInfo.getApp_id()+"DownloadNum", 0);
	}
	public void  resetUploadNum(String watchUserid,MiGuAppDetail appInfo)
	{
		String appUserid= UserManager.instance().getUserid();
		sp.putInt(appUserid+"|"+
				watchUserid+"|"+
				appInfo.getApp_id()+"UploadNum", 0);
	}
	public int getHasUploadNum(String watchUserid,MiGuAppDetail appInfo)
	{
		String appUserid= UserManager.instance().getUserid();
		return sp.getInt(appUserid+"|"+
				watchUserid+"|"+
				appInfo.getApp_id()+"UploadNum", 0);
	}

	public boolean isDownloadComplete(String watchUserid,MiGuAppDetail appInfo) {
		int currentDownloadNum=getHasDownloadNum(watchUserid,appInfo);
		// Only exact equality counts as complete, so a count above the URL count returns false.
		if (currentDownloadNum==appInfo.getMiguurl().size()) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isUploadComplete(String watchUserid,MiGuAppDetail appInfo) {
		int currentUploadNum=getHasUploadNum(watchUserid,appInfo);
		if (currentUploadNum==appInfo.getMiguurl().size()) {
			return true;
		} else {
			return false;
		}
	}

	public DownloadInfo getCurrentDownloadInfo(String watchUserid,MiGuAppDetail appInfo) {
		String appUserid= UserManager.instance().getUserid();
		int currentDownloadNum=getHasDownloadNum(watchUserid,appInfo);
		// For example, with 3 URLs and 1 done, this fetches the task id for index 1; at 3 or more
		// it returns null.
		if (currentDownloadNum<appInfo.getMiguurl().size()) {
			int id=getMiGuDownloadId(appUserid,watchUserid,appInfo,currentDownloadNum);
			return Downloader.getInstance().getDownloadInfo(id);
		}
		return null;
	}
}
