/*
 * Shows a search screen. Its title bar has a back logo, the search view from layout_search in
 * place of the middle title, and the button view from layout_search_button added on the right.
 */
package com.elnolin.forwatch.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.view.TitleBar;

/**
 * ClassName:SearchActivity 
 * @Description: 搜索界面
 */
public class SearchActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }
    
    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        // Inflating with a null parent means the root layout parameters in the XML are not
        // applied; the title bar decides the placement.
        View midView = getLayoutInflater().inflate(R.layout.layout_search, null);
        mTitleBar.replaceMidView(midView);
        View rightView = getLayoutInflater().inflate(R.layout.layout_search_button, null);
        mTitleBar.addRightView(rightView);
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
    }

}
