package com.elnolin.forwatch.utils;

import android.content.Context;

public class AbViewUtil {

    // dp to pixels at the screen's density
    public static float dip2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
