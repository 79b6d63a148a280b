// Stand-in for AMap location SDK com.amap.api.location.AMapLocationClient: each startLocation() reports one fix,
// posted on the main looper: the newest last known location of any provider from the application context's
// LocationManager (0/0 with a non-zero error code when there is none), with city, address and place name from android.location.Geocoder
// when it answers.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option;

    private final Runnable locateTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onLocationChanged(locate());
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(locateTask);
        handler.post(locateTask);
    }

    public void stopLocation() {
        handler.removeCallbacks(locateTask);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : manager.getAllProviders()) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
                } catch (SecurityException e) {
                    // no permission for this provider
                }
            }
        }
        if (best == null) {
            AMapLocation none = new AMapLocation(new Location("lbs"));
            none.errorCode = 1;
            return none;
        }
        AMapLocation result = new AMapLocation(best);
        try {
            List<Address> list = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                Address address = list.get(0);
                if (address.getLocality() != null) result.city = address.getLocality();
                if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) result.address = address.getAddressLine(0);
                if (address.getFeatureName() != null) result.poiName = address.getFeatureName();
            }
        } catch (Exception e) {
            // no geocoder answer: city, address and place name stay empty
        }
        return result;
    }
}
