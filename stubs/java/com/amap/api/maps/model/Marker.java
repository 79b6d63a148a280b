// Stand-in for AMap 3D map SDK com.amap.api.maps.model.Marker (a point on the map; keeps its options and info window).
package com.amap.api.maps.model;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Marker {
    private final MarkerOptions options;
    private final ViewGroup mapView;
    private View infoWindow;

    public Marker(MarkerOptions options, ViewGroup mapView) {
        this.options = options;
        this.mapView = mapView;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public float getZIndex() {
        return options.zIndex;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /** The stand-in map shows the info window view centred over the map view. */
    public void showInfoWindow(View window) {
        hideInfoWindow();
        if (window != null) {
            infoWindow = window;
            mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
            infoWindow = null;
        }
    }
}
