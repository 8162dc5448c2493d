/*
 * Search screen: every edit in the search box passes the text to filterData. A non-null result
 * swaps the translucent background for the result list, and null swaps it back. The cancel button
 * and a tap on the background both close the screen, while subclasses override filterData and fill
 * mResult.
 */
package com.elnolin.forwatch.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.elnolin.forwatch.R;

public class CommonSearchActivity extends AppBaseActivity {
		
	private EditText mEditSearch = null;
	
	private View mCancelBtn = null;
	
	private View mTranBg = null;
	
	protected ListView mResult = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_search);
		initView();
		initEvent();
	}
	
	private void initView() {
		mEditSearch = (EditText) findViewById(R.id.tv_search);
		mCancelBtn = findViewById(R.id.tv_cancel);
		mTranBg = findViewById(R.id.v_bg);
		mResult = (ListView)findViewById(R.id.lv_search_result);
	}
	
	private void initEvent() {
		mEditSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every change, including clearing the box; with the default filterData
				// the result list never appears.
				if (filterData(s.toString())!=null) {
					showResultList(true);
				}else {
					showResultList(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTranBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Only whether the return value is null is used by the caller; a subclass should return null
	 * when there is nothing to show.
	 */
	protected Object filterData(String constant) {
		return null;
	}
	
	/**
	 * Background and result list are kept mutually exclusive: exactly one of them is visible at a
	 * time.
	 */
	private void showResultList(boolean isShow) {
		if (isShow) {
			mTranBg.setVisibility(View.GONE);
			mResult.setVisibility(View.VISIBLE);
		}else {
			mTranBg.setVisibility(View.VISIBLE);
			mResult.setVisibility(View.GONE);
		}
	}
}
