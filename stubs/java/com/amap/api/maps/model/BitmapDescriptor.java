// Stand-in for AMap 3D map SDK com.amap.api.maps.model.BitmapDescriptor (a marker icon).
package com.amap.api.maps.model;

public class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
