package com.elnolin.forwatch.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnolin.forwatch.R;

/**
 * Drives the title bar of R.layout.titlebar (root R.id.ll_title_root), whether an activity
 * installs it as its custom window title or a fragment layout includes it. Left: the logo (back
 * button) as an image, or as a text while setLogoTv is in force. Middle: the title text, or a view
 * that replaces it. Right: the free space of the watch and any added views.
 */
public class TitleBar {
    private Context mContext;
    private RelativeLayout mRoot;
    private ImageView mLogo;
    private TextView mLogoText;
    private LinearLayout mMid;
    private TextView mTitle;
    private LinearLayout mRight;
    private View mSpace;
    private TextView mSpaceLabel;
    private TextView mSpaceText;

    public TitleBar(Context context, RelativeLayout root) {
        mContext = context;
        mRoot = root;
        mLogo = (ImageView) root.findViewById(R.id.iv_logo);
        mLogoText = (TextView) root.findViewById(R.id.tv_logo);
        mMid = (LinearLayout) root.findViewById(R.id.ll_title_mid);
        mTitle = (TextView) root.findViewById(R.id.btn_title_text);
        mRight = (LinearLayout) root.findViewById(R.id.ll_title_right);
        mSpace = root.findViewById(R.id.ll_space);
        mSpaceLabel = (TextView) root.findViewById(R.id.tv_space);
        mSpaceText = (TextView) root.findViewById(R.id.tv_space_text);
        // The text logo stands in for the image logo, so by default it does what the image does.
        mLogoText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLogo.performClick();
            }
        });
    }

    /** The back button; its click listener is set by the page. */
    public ImageView getLogoView() {
        return mLogo;
    }

    public void hide() {
        mRoot.setVisibility(View.GONE);
    }

    public void show() {
        mRoot.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
        mTitle.setVisibility(View.VISIBLE);
    }

    public void setTitleText(int resId) {
        setTitleText(mContext.getResources().getString(resId));
    }

    /** A title centred in the middle part (setTitleBarGravity may move it again). */
    public void setMidTitleText(String text) {
        setTitleText(text);
        mMid.setGravity(Gravity.CENTER);
    }

    /** Puts view in place of the title text. */
    public void replaceMidView(View view) {
        mMid.removeAllViews();
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mMid.addView(view);
    }

    /** Appends view at the right end. */
    public void addRightView(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mRight.addView(view);
    }

    /** Shows the logo as this image (and hides the text logo). */
    public void setLogo(int drawableRes) {
        mLogo.setImageResource(drawableRes);
        mLogo.setVisibility(View.VISIBLE);
        mLogoText.setVisibility(View.GONE);
    }

    public void setLogoBackground(int drawableRes) {
        mLogo.setBackgroundResource(drawableRes);
        mLogoText.setBackgroundResource(drawableRes);
    }

    /** Shows the logo as this text (and hides the image logo) until setLogo is called again. */
    public void setLogoTv(String text) {
        mLogoText.setText(text);
        mLogoText.setVisibility(View.VISIBLE);
        mLogo.setVisibility(View.GONE);
    }

    public void setTitleBarBackground(int colorRes) {
        mRoot.setBackgroundResource(colorRes);
    }

    /** Gravity of the middle part and of the right part. */
    public void setTitleBarGravity(int midGravity, int rightGravity) {
        mMid.setGravity(midGravity | Gravity.CENTER_VERTICAL);
        mRight.setGravity(rightGravity | Gravity.CENTER_VERTICAL);
    }

    /** Shows or hides the free-space label (View.VISIBLE / View.GONE). */
    public void setSpace(int visibility) {
        mSpace.setVisibility(visibility);
    }

    public void setSpaceColor(int color) {
        mSpaceLabel.setTextColor(color);
        mSpaceText.setTextColor(color);
    }

    public void setSpaceText(long mb) {
        mSpaceText.setText(mb + "MB");
    }

    public void setSpaceTextKB(long kb) {
        mSpaceText.setText(kb + "KB");
    }
}
