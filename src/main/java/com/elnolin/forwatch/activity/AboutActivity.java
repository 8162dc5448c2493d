/*
 * Shows the about screen: a title bar with a back logo, and one line built from EvleTixUtil's
 * version name and version code, so a name "1.2" with code 3 reads "1.2 (3)". initView runs after
 * super.onCreate, which the views it looks up rely on.
 */
package com.elnolin.forwatch.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.view.TitleBar;

/**
 * 关于我们: the app's name and its installed version (name and code).
 */
public class AboutActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText(R.string.title_about);
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        tvVersion.setText(EvleTixUtil.getVersionName(this) + " (" + EvleTixUtil.getVersionCode(this) + ")");
    }
}
