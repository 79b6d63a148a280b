// Stand-in for AMap 3D map SDK com.amap.api.maps.UiSettings (map controls, kept as plain state).
package com.amap.api.maps;

public class UiSettings {
    private int logoBottomMargin;
    private boolean compassEnabled;
    private int zoomPosition;

    public void setLogoBottomMargin(int margin) {
        logoBottomMargin = margin;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomPosition(int position) {
        zoomPosition = position;
    }
}
