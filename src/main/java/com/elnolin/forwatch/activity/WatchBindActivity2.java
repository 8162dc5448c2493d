/*
 * Second bind screen, opened by WatchBindActivity when the server reports "NULL" as the watch's
 * number. It takes the watch ID and verify code from the launching intent and shows only a phone
 * field. Each button click validates the typed number and sends the same bind request as the first
 * screen. A successful bind finishes this activity and, through WatchBindActivity.w_instance, the
 * first one too.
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
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.PhoneUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

public class WatchBindActivity2 extends AppBaseActivity {
	private Button button;
	private EditText etPhoneNumber;
	private String watchUserid;
	private String verifyCode;
	private String watchMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();

		Intent intent = getIntent();
		// Extras replace the fields only when non-empty, so a missing extra leaves watchUserid or
		// verifyCode null when bindWatch sends them.
		if (intent != null) {
			final String s_userid = intent.getStringExtra("watch_userid");
			if (!ZmStringUtil.isEmpty(s_userid)) {
				watchUserid = s_userid;
			}
			final String s_code = intent.getStringExtra("verify_code");
			if (!ZmStringUtil.isEmpty(s_code)) {
				verifyCode = s_code;
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind2;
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
		// The watch ID and verify code rows are hidden because those values come from the intent;
		// the button goes straight to bindWatch.
		findViewById(R.id.ll_watchid).setVisibility(View.GONE);
		findViewById(R.id.ll_verifyCode).setVisibility(View.GONE);
		findViewById(R.id.view1).setVisibility(View.GONE);
		findViewById(R.id.view2).setVisibility(View.GONE);
		button.setText(getResources().getString(R.string.ok));
		findViewById(R.id.textView3).setVisibility(View.GONE);
		
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindWatch();
			}
		});

	}

	/**
	 * Unlike the first screen, there is no running-task check here, so every valid click sends a
	 * fresh request.
	 */
	private void bindWatch() {
		// Each click reads the phone field; only a number that passes the check is kept and sent.
		String number = etPhoneNumber.getText().toString();
		if (!PhoneUtil.isValidPhoneNumber(number)) {
			etPhoneNumber.setError(Html
					.fromHtml("<font color='red'>请输入有效的电话号码</font>"));
			return;
		}
		watchMobile = number;

		showProgressDialog();
		// The request pairs the app user's phone and ID from UserManager with the intent values
		// and the typed number.
		final String mobile = UserManager.instance().getMobile();
		final String appUserid = UserManager.instance().getUserid();
		DevManageProxy.bind(mobile, appUserid, watchUserid, watchMobile,
				verifyCode, new BaseHttpListener<Common>() {
					public void onStart(AbstractRequest<Common> abStractRquest) {
						showProgressDialog();
						super.onStart(abStractRquest);
					};

					@Override
					public void onSuccess(Common data,
							Response<Common> response) {
						if (data != null) {
							// A positive result records the watch with the app user's phone,
							// refreshes the friend list over the socket with the stored address
							// version, and closes this screen.
							if (data.getResult() > 0) {
								showToast("绑定成功！");
								WatchManager.instance().addWatch(
										new WatchInfo(watchUserid, watchUserid,
												mobile));
								int intUserId = UserManager.instance()
										.getIntUserid();
								SendPackageManager
										.sendGetAppFriendListReqPackage(
												intUserId,
												ChatDbOperationManager
														.getInstance()
														.getUserAddressVersion(
																intUserId));

								finish();

								// The first screen is closed as well, but only while it is still
								// registered in w_instance; after its onDestroy the reference is
								// null and this step is skipped.
								if (WatchBindActivity.w_instance != null) {
									WatchBindActivity.w_instance.finish();
								}
							} else {
								// A failing result shows the server's error text in brackets when
								// there is one, otherwise a plain failure toast.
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
						// Hiding the dialog here covers both success and failure, so neither
						// handler needs to do it.
						hideProgressDialog();
						super.onEnd(httpResponse);
					}

				});
	}

}
