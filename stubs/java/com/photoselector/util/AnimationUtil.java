// Stand-in for photoselector's AnimationUtil: loads an animation resource and plays it on a view.
package com.photoselector.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

public class AnimationUtil {

    private final Animation mAnimation;

    public AnimationUtil(Context context, int animResId) {
        mAnimation = AnimationUtils.loadAnimation(context, animResId);
    }

    public AnimationUtil setLinearInterpolator() {
        mAnimation.setInterpolator(new LinearInterpolator());
        return this;
    }

    public void startAnimation(View view) {
        view.startAnimation(mAnimation);
    }
}
