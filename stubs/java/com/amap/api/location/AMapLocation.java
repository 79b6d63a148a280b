// Stand-in for AMap location SDK com.amap.api.location.AMapLocation: a device fix plus the geocoded city,
// address and place name ("" when unknown); error code 0 for a fix, another value when there is none.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    String city = "";
    String address = "";
    String poiName = "";
    int errorCode;

    AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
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
