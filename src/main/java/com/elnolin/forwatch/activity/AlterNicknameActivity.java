/*
 * Edits the signed-in user's nickname and saves it to the server, then stores it locally. initView
 * builds the title bar's save button and the input's watcher chain before initData loads the
 * current nickname. A tap on save runs save, which validates and sends the request.
 * UpdateNicknameListener then drives the button state and progress dialog through the request's
 * start, success and failure.
 */
package com.elnolin.forwatch.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.view.ByteLimitWatcher;
import com.elnolin.forwatch.view.EmojiFilterWatcher;
import com.elnolin.forwatch.view.TitleBar;

/**
 * 修改昵称
 */
public class AlterNicknameActivity extends AppBaseActivity {
	protected static final String TAG = AlterNicknameActivity.class.getName();

	private EditText etNickname;

	/**
	 * Nickname loaded at start; the text watcher compares the edited text with it.
	 */
	private String mNickname;
	private TextView tvSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_alter_nickname;
	}

	private void initView() {
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText("更改昵称");
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

		View llRight = getLayoutInflater().inflate(R.layout.layout_btn_upload, null);
		tvSave = (TextView) llRight.findViewById(R.id.btn_upload_course);
		llRight.findViewById(R.id.btn_upload_forbidden).setVisibility(View.GONE);
		tvSave.setText("保存");
		// Starts disabled and is enabled only by the text watcher below.
		tvSave.setEnabled(false);
		tvSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});
		mTitleBar.addRightView(llRight);

		// 昵称输入框
		etNickname = (EditText) findViewById(R.id.et_nickname);
		EmojiFilterWatcher disableEmojiWatcher = new EmojiFilterWatcher(etNickname, new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The save button is enabled when the old text differs from the loaded nickname,
				// or equals it while that nickname is non-empty; it is disabled only for a null
				// sequence.
				if (null != s) {
					String tmp = s.toString();
					if (!tmp.equals(mNickname)) {
						tvSave.setEnabled(true);
					} else {
						if (!TextUtils.isEmpty(mNickname))
							tvSave.setEnabled(true);
					}
				} else {
					tvSave.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The byte-limit watcher wraps the emoji filter, which wraps the watcher above; 32 is
		// passed as its limit.
		ByteLimitWatcher byteLimitWatcher = new ByteLimitWatcher(etNickname, disableEmojiWatcher, 32);
		etNickname.addTextChangedListener(byteLimitWatcher);
	}

	private void initData() {
		mNickname = UserManager.instance().getNickname();
		etNickname.setText(mNickname);
		// Requires a non-null nickname from UserManager, as length() is called on it; the cursor
		// goes to the end of the text.
		etNickname.setSelection(mNickname.length());
	}

	private void save() {
		String nickname = etNickname.getText().toString();
		if (TextUtils.isEmpty(nickname)) {
			showToast("昵称不能为空！");
		} else if (nickname.length() > 32) {
			showToast("昵称长度过长！");
		} else {
			// 剪切掉昵称中的换行，回车和制表符
			nickname = nickname.replace("\n", "").replace("\r", "").replace("\t", "");
			String mobile = UserManager.instance().getMobile();
			String appUserid = UserManager.instance().getUserid();
			// The stripped nickname is handed to the listener so the value stored locally on
			// success is exactly the one sent.
			DevManageProxy.updateAppNickname(mobile, appUserid, nickname, new UpdateNicknameListener(nickname));
		}
	}

	private class UpdateNicknameListener extends BaseHttpListener<Common> {

		private String nickname;

		public UpdateNicknameListener(String nickname) {
			this.nickname = nickname;
		}

		@Override
		public void onStart(AbstractRequest<Common> request) {
			// Disabling save here blocks a second submission while this request runs; both failure
			// paths enable it again.
			tvSave.setEnabled(false);
			showProgressDialog();
			super.onStart(request);
		}

		@Override
		public void onSuccess(Common data, Response<Common> response) {
			hideProgressDialog();
			// The request counts as successful only when the parsed body is present and its result
			// is above 0.
			if (null != data && data.getResult() > 0) {
				UserManager.instance().setNickname(nickname);
				UserManager.instance().save();
				showToast("修改昵称成功！");
				finish();
			} else {
				showToast("修改昵称失败！");
				tvSave.setEnabled(true);
			}
			super.onSuccess(data, response);
		}

		@Override
		public void onFailure(HttpException e, Response<Common> response) {
			hideProgressDialog();
			showToast(getResources().getString(R.string.error_network));
			tvSave.setEnabled(true);
			super.onFailure(e, response);
		}

	}
}
