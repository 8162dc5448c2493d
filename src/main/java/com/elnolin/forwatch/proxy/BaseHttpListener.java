/*
 * Base listener for the JSON calls: on success it shows an account-warning dialog when a Common
 * reply carries -201, and at the end it prints the response before deferring to the library.
 */
package com.elnolin.forwatch.proxy;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.activity.AppBaseActivity;
import com.elnolin.forwatch.activity.AppBaseFragmentActivity;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.utils.AppManager;

public abstract class BaseHttpListener<Data> extends HttpListener<Data> {
	@Override
	public void onSuccess(Data data, Response<Data> response) {
		if (data instanceof Common) {
			Common c = (Common) data;
			// The null check keeps the dialog from being shown when there is no current activity.
			if (c.getResult() == -201 && AppManager.instance().currentActivity() != null)// 账户异常
			{
				 // The activity is cast to AppBaseFragmentActivity first, and AppBaseActivity is
				 // used if that cast fails.
				 try {
					 // 弹窗提示用户账户异常
                 	((AppBaseFragmentActivity)AppManager.instance().currentActivity()).showNetErrorDialog("您的账户存在异常，请检查您的账户安全!");
                 } catch (Exception e) {
                 	((AppBaseActivity)AppManager.instance().currentActivity()).showNetErrorDialog("您的账户存在异常，请检查您的账户安全!");
                 }
			}
		}
		super.onSuccess(data, response);
	}
	
	@Override
	public void onEnd( Response<Data> response) {
		if(response!=null){
			response.printInfo();
		}
		super.onEnd(response);
	}
	
}
