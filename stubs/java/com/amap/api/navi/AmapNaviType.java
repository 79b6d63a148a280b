// Stand-in for AMap navi SDK com.amap.api.navi.AmapNaviType (travel mode of a route).
package com.amap.api.navi;

public enum AmapNaviType {
    DRIVER
}
