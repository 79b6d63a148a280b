// Stand-in for AMap navi SDK com.amap.api.navi.INaviInfoCallback (route page events; the app passes null).
package com.amap.api.navi;

public interface INaviInfoCallback {
}
