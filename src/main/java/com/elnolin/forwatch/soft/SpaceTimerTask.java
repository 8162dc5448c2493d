/*
 * Fragment that asks the server for a watch's free storage and caches the answer. On a success
 * whose result is positive it saves the watch id in shared preferences, saves the free space and
 * fetch time in a DataKeeper named "u" plus the watch id, then passes the data to the caller's
 * listener. On failure it shows a toast with the HTTP status. mContext is set only by the
 * one-argument constructor.
 */
package com.elnolin.forwatch.soft;

import android.annotation.SuppressLint;
import android.content.Context;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.data.WatchSpace;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.fragment.BaseFragment;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;

public class SpaceTimerTask extends BaseFragment {
	/**
	 * Two minutes in milliseconds.
	 */
	public static final  int MEMORY_SPACE_INTVAL = 1000*60*2;
	private AESJsonRequest<WatchSpace> spaceRequest;
	private  Context mContext;
	@SuppressLint("ValidFragment")
	public SpaceTimerTask(Context context) {
		super();
		this.mContext=context;
	}


	public SpaceTimerTask() {
		super();
	}
	public void start(String watchUserid,ActionCallbackListener<WatchSpace> spaceListener) {
		getWatchSpace(watchUserid,spaceListener);
	}
	public void getWatchSpace(final String watchUserid, final ActionCallbackListener<WatchSpace> spaceListener) {
		String mobile= UserManager.instance().getMobile();
		String userid= UserManager.instance().getUserid();

		spaceRequest = AppManageProxy.getWatchSpace(mobile,userid,watchUserid,
				new BaseHttpListener<WatchSpace>() {

					@Override
					public void onSuccess(WatchSpace space, Response<WatchSpace> res) {
						if (space!=null&&space.getResult()>0) {
							Log.i("time", space.getErr_code());
							// Remember the watch's free space and when it was fetched
							long time = System.currentTimeMillis();
							SharedPreferencesUtils.getInstance(mContext).putString("watchUserid", watchUserid);
							DataKeeper keeper = DataKeeper.getInstance(mContext, "u" + watchUserid);
							keeper.putString("free_space", space.getFree_space());
							keeper.putLong("time", time);
						}

						// The listener is called only under the same positive-result rule as the
						// cache write, so it never gets data that was not cached.
						if (null!=spaceListener&&null!=space&&space.getResult()>0) {
							spaceListener.onSuccess(space);
						}


						super.onSuccess(space,res);
					}

					@Override
					public void onFailure(HttpException e, Response<WatchSpace> res) {
						// 100 is shown when no response or HTTP status is available.
						int  status = 100;
						if (res != null && res.getHttpStatus() != null) {
							status = res.getHttpStatus().getCode();
						}
						showToast("获取详情失败，请检查网络！"+status);
						super.onFailure(e,res);
					}
				});
	}


}
