// Stand-in for AMap location SDK com.amap.api.location.AMapLocation: a device fix plus the geocoded city,
// address and place name ("" when unknown).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    String city = "";
    String address = "";
    String poiName = "";

    AMapLocation(Location location) {
        super(location);
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getPoiName() {
        return poiName;
    }
}
