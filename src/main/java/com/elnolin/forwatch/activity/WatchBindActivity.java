/*
 * Binds a watch to the logged-in app user in two network steps. A click on the bind button checks
 * that the watch ID and verify code fields are filled. It then asks the server for the watch's
 * phone number, and WatchPhoneListener either reports a mismatch, opens WatchBindActivity2 for
 * manual entry, or calls bindWatch to post the bind request. The watchMobile field carries state
 * between these steps: "1" means no usable number came back, while null or empty makes bindWatch
 * read the phone field instead. A static w_instance lets the second screen close this one after a
 * successful bind.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.data.WatchPhone;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.PhoneUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.BindWatch;
import com.elnolin.forwatch.watch.WatchManager;

public class WatchBindActivity extends AppBaseActivity implements View.OnClickListener {
	private Button button;
	private EditText etPhoneNumber;
	private EditText etWatchUserid;
	private EditText etVerifyCode;
	private String watchUserid;
	private String verifyCode;
	private BindWatch mBindWatchTask;
	private String watchMobile;
	/**
	 * Set in onCreate so WatchBindActivity2 can finish this screen after it binds; onDestroy
	 * clears it only if it still points to this instance, so a newer instance is never unset.
	 */
	public static WatchBindActivity w_instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		w_instance = this;
		// "1" stays as long as the server has not supplied a watch number
		watchMobile = "1";
		initView();
		initData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind;
	}

	private void initView() {
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText("绑定手表");
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

		button = (Button) findViewById(R.id.btn_bind);
		etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
		etWatchUserid = (EditText) findViewById(R.id.et_watch_userid);
		etVerifyCode = (EditText) findViewById(R.id.et_verify_code);
		// The first stage shows only the watch ID and verify code rows; the phone row stays hidden
		// until initView2 reveals it.
		findViewById(R.id.ll_mobile).setVisibility(View.GONE);
		findViewById(R.id.ll_watchid).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_verifyCode).setVisibility(View.VISIBLE);
		findViewById(R.id.view1).setVisibility(View.GONE);
		
		button.setOnClickListener(this);
	}

	private void initData() {

	}

	@Override
	protected void onDestroy() {
		if (mBindWatchTask != null) {
			mBindWatchTask.stop();
		}
		if (w_instance == this) {
			w_instance = null;
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind:
			isbindwatch();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Checks the two inputs in order and returns at the first empty one, putting the error on that
	 * field. The phone lookup starts only when both are filled, and both values stay in fields for
	 * WatchPhoneListener and bindWatch.
	 */
	public void isbindwatch(){
		watchUserid = etWatchUserid.getText().toString();
		if (ZmStringUtil.isEmpty(watchUserid)) {
			etWatchUserid.setError(Html.fromHtml("<font color='red'>手表编号不能为空！</font>"));
			return;
		}
		verifyCode = etVerifyCode.getText().toString();
		if (ZmStringUtil.isEmpty(verifyCode)) {
			etVerifyCode.setError(Html.fromHtml("<font color='red'>验证码不能为空！</font>"));
			return;
		}
		
		getWatchPhoneNumber();
		

	}
	
	/**
	 * Sends the bind request with the app user's phone and ID, the watch ID, the watch number and
	 * the verify code. When watchMobile is null or empty, as after a click in initView2, the
	 * number comes from the phone field and must pass PhoneUtil.isValidPhoneNumber before anything
	 * is sent.
	 */
	private void bindWatch(){
		if (watchMobile == null || watchMobile.equals("")) {
			watchMobile = etPhoneNumber.getText().toString();
			if (!PhoneUtil.isValidPhoneNumber(watchMobile)) {
				etPhoneNumber.setError(Html
						.fromHtml("<font color='red'>请输入有效的电话号码</font>"));
				return;
			}
		}
		
		showProgressDialog();
		// If a BindWatch task is running, this call only stops it and sends no request.
		if (mBindWatchTask != null && mBindWatchTask.isRunning()) {
			mBindWatchTask.stop();
		} else {
			final String mobile = UserManager.instance().getMobile();
			final String appUserid = UserManager.instance().getUserid();
			DevManageProxy.bind(mobile, appUserid, watchUserid,
					watchMobile, verifyCode, new BaseHttpListener<Common>() {
						public void onStart(AbstractRequest<Common> abStractRquest) {
							showProgressDialog();
							super.onStart(abStractRquest);
						};

						@Override
						public void onSuccess(Common data,
								Response<Common> response) {
							if (data != null) {
								// Any positive result counts as success. The watch is recorded
								// locally with its ID in both of the first two fields and the app
								// user's phone, the friend list is requested again over the socket
								// with the stored address version, and the screen closes.
								if (data.getResult() > 0) {
									showToast("绑定成功！");
									WatchManager.instance().addWatch(new WatchInfo(watchUserid, watchUserid, mobile));
									int intUserId = UserManager.instance().getIntUserid();
									SendPackageManager.sendGetAppFriendListReqPackage(intUserId, ChatDbOperationManager.getInstance().getUserAddressVersion(intUserId));
									
									finish();
								} else {
									if (!ZmStringUtil.isEmpty(data.getErrMsg())) {
										showToast("绑定失败！[" + data.getErrMsg() + "]");
									} else {
										showToast("绑定失败！");
									}
								}
							} else {
								showToast("解析数据失败！");
							}
							super.onSuccess(data, response);
						}

						@Override
						public void onFailure(HttpException error,
								Response<Common> response) {
							showToast("绑定失败！");
							super.onFailure(error, response);
						}

						@Override
						public void onEnd(Response<Common> httpResponse) {
							// The dialog is hidden here rather than in onSuccess or onFailure, so
							// both outcomes close it.
							hideProgressDialog();
							super.onEnd(httpResponse);
						}

					});
		}
	}
	
	/**
	 * Looks up the phone number for the entered watch ID; the reply decides the next step in
	 * WatchPhoneListener.
	 */
	private void getWatchPhoneNumber() {
		UserManager manager = UserManager.instance();
		String mobile = manager.getMobile();
		String userid = manager.getUserid();
		DevManageProxy.getWatchPhone(mobile, userid, watchUserid, new WatchPhoneListener());
	}

	/**
	 * Handles the lookup reply, and only result 1 goes further. A number of "1", which a blank
	 * reply also becomes, means the code and ID don't match. The literal "NULL" opens
	 * WatchBindActivity2 with the ID and code, and any other number is bound directly. Result 0
	 * shows the server's message, while other results and a null body show nothing.
	 */
	private class WatchPhoneListener extends
			BaseHttpListener<WatchPhone> {
		@Override
		public void onFailure(HttpException error,
				Response<WatchPhone> response) {
			showToast("网络不佳，获取手表号码失败，请手动输入");
			super.onFailure(error, response);
		}

		@Override
		public void onSuccess(WatchPhone data,
				Response<WatchPhone> response) {
			if(data != null) {
				if (data.getResult() == 1) {
					if (data.getWatch_mobile() != null && !data.getWatch_mobile().equals("")) {
						// watchMobile takes a non-empty server value; a blank reply resets it to
						// "1".
						watchMobile = data.getWatch_mobile();
					} else {
						watchMobile = "1";
					}
					if (watchMobile.equals("1")) {
						showToast("你输入的验证码与手表编号不匹配");
					}else {
						// With a reply of "NULL" this branch opens the second screen. A reply such
						// as 13800000000 goes to bindWatch with watchMobile already set, so the
						// phone field is not read.
						if (watchMobile == null || watchMobile.equals("") || watchMobile.equals("NULL")) {
							Intent intent = new Intent(WatchBindActivity.this, WatchBindActivity2.class);
							intent.putExtra("watch_userid", watchUserid);
							intent.putExtra("verify_code", verifyCode);
							startActivity(intent);
						}else {
							bindWatch();
						}
					}
				} else if(data.getResult() == 0) {
					showToast(data.getErrMsg());
				}
			}
			super.onSuccess(data, response);
		}

		@Override
		public void onEnd(Response<WatchPhone> httpResponse) {
			super.onEnd(httpResponse);
		}
	}

	/**
	 * Switches this screen to phone entry: it shows the phone row, hides the ID and code rows,
	 * relabels the button and replaces its click handler. The new handler clears watchMobile so
	 * that bindWatch takes the number from the phone field.
	 */
	public void initView2() {
		findViewById(R.id.ll_mobile).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_watchid).setVisibility(View.GONE);
		findViewById(R.id.ll_verifyCode).setVisibility(View.GONE);
		findViewById(R.id.view1).setVisibility(View.GONE);
		findViewById(R.id.view2).setVisibility(View.GONE);
		button.setText(getResources().getString(R.string.ok));
		findViewById(R.id.textView3).setVisibility(View.GONE);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				watchMobile = null;
				bindWatch();
			}
		});
	}

	/**
	 * Callback for a BindWatch task. On success it records the watch under the ID and number given
	 * to the constructor, requests the friend list and closes the screen, just as the HTTP path in
	 * bindWatch does.
	 */
	private class OnBindListener implements BindWatch.OnBindWatchListener {
		private String mobile;
		private String userid;
		
		public OnBindListener(String number, String id) {
			mobile = number;
			userid = id;
		}

		@Override
		public void onBindWatch(boolean success) {
			hideProgressDialog();
			if (success) {
				showToast("绑定成功");
				WatchManager.instance().addWatch(new WatchInfo(userid, userid, mobile));
				int intUserId = UserManager.instance().getIntUserid();
				SendPackageManager.sendGetAppFriendListReqPackage(intUserId, ChatDbOperationManager.getInstance().getUserAddressVersion(intUserId));
				
				finish();
			} else {
				showToast("绑定失败");
			}
		}

	}

}
