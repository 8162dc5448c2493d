// Stand-in for Baidu map SDK's SDKInitializer: the stand-in map renders no tiles and needs no set-up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
        // Nothing to load: MapView, BaiduMap and the searches of this stand-in work without it.
    }
}
