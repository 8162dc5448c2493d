// Stand-in for Baidu map SDK's BitmapDescriptor: a marker icon, kept as the drawable resource id or the
// (measured) view it was made from.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class BitmapDescriptor {
    private final int resourceId;
    private final View view;

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }

    public int getResourceId() {
        return resourceId;
    }

    public View getView() {
        return view;
    }

    int getWidth(Context context) {
        if (view != null) {
            return view.getMeasuredWidth();
        }
        Drawable d = context.getResources().getDrawable(resourceId);
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    int getHeight(Context context) {
        if (view != null) {
            return view.getMeasuredHeight();
        }
        Drawable d = context.getResources().getDrawable(resourceId);
        return d == null ? 0 : d.getIntrinsicHeight();
    }
}
