/*
 * Request carrying BaseParam values and a list of watch ids. The constructor keeps the caller's
 * list reference, so later changes to that list show here.
 */
package com.elnolin.forwatch.data.api;

import com.elnolin.forwatch.data.AppNeardl;

import java.util.ArrayList;

public class GetWatchNeardl extends BaseParam {
	private ArrayList<AppNeardl.WatchUserid> watch_list;

	public GetWatchNeardl(String mobile, String app_Userid, String token,
                          ArrayList<AppNeardl.WatchUserid> watch_list) {
		super(mobile, app_Userid, token);
		this.watch_list = watch_list;
	}

}
