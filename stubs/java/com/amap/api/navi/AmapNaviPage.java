// Stand-in for AMap navi SDK com.amap.api.navi.AmapNaviPage: opens the stand-in route page AmapRouteActivity with
// the start and end points as Intent extras (see AmapRouteActivity).
package com.amap.api.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amap.api.maps.model.Poi;

public class AmapNaviPage {
    private static final AmapNaviPage INSTANCE = new AmapNaviPage();

    public static AmapNaviPage getInstance() {
        return INSTANCE;
    }

    public void showRouteActivity(Context context, AmapNaviParams params, INaviInfoCallback callback) {
        Intent intent = new Intent(context, AmapRouteActivity.class);
        putPoi(intent, "start", params.start);
        putPoi(intent, "end", params.end);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void putPoi(Intent intent, String prefix, Poi poi) {
        if (poi == null) return;
        intent.putExtra(prefix + "_name", poi.getName());
        intent.putExtra(prefix + "_latitude", poi.getCoordinate().latitude);
        intent.putExtra(prefix + "_longitude", poi.getCoordinate().longitude);
    }
}
