// Stand-in for AMap search SDK com.amap.api.services.core.PoiItem (one place found by PoiSearch).
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String cityName;
    private final String adName;
    private final String snippet;
    private final LatLonPoint latLonPoint;

    public PoiItem(String title, String cityName, String adName, String snippet, LatLonPoint latLonPoint) {
        this.title = title;
        this.cityName = cityName;
        this.adName = adName;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAdName() {
        return adName;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
