package com.elnolin.forwatch.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnolin.forwatch.R;

/**
 * The borderless "loading" dialog of the base activities. The caller sets its content view
 * (R.layout.dialog_progress_view, after show()); any frame animation in that content (an
 * ImageView's picture or background) is started when it is set on the shown dialog and when the
 * dialog gets the focus.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static CustomProgressDialog createDialog(Context context) {
        CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.customProgressDialog);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return dialog;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (isShowing()) {
            startAnimations(getWindow().getDecorView());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            startAnimations(getWindow().getDecorView());
        }
    }

    private static void startAnimations(View view) {
        if (view instanceof ImageView) {
            start(((ImageView) view).getDrawable());
        }
        start(view.getBackground());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                startAnimations(group.getChildAt(i));
            }
        }
    }

    private static void start(Drawable drawable) {
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }
}
