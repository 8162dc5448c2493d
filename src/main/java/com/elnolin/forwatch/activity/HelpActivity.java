/*
 * Shows help pages in a WebView under the standard title bar, keeps link navigation inside that
 * WebView and sends the back key through its page history.
 */
package com.elnolin.forwatch.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.view.TitleBar;

public class HelpActivity extends AppBaseActivity {
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}
	
	/**
	 * 加载布局
	 */
	private void initView(){
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText(R.string.title_help);
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		
		webview = (WebView) findViewById(R.id.help);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		// Loading the URL here and returning true keeps tapped links in this WebView instead of
		// handing them to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
		webview.loadUrl("http://docs.example:9060/smart/help/1.0/help-menu.html");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through page history first; only with no history left does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
