// Stand-in for AMap 3D map SDK com.amap.api.maps.AMap: markers, camera, listeners and settings kept as plain
// state. The my-location layer reports the device's last known fix (the application context's LocationManager,
// any provider) to OnMyLocationChangeListener, once when enabled and again every MyLocationStyle interval.
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private OnMyLocationChangeListener myLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private CameraUpdate camera;

    private final Runnable myLocationTask = new Runnable() {
        @Override
        public void run() {
            Location location = lastKnownLocation(mapView.getContext().getApplicationContext());
            if (location != null && myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
            long interval = myLocationStyle == null ? 1000 : myLocationStyle.getInterval();
            handler.postDelayed(this, interval);
        }
    };

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        handler.removeCallbacks(myLocationTask);
        if (enabled) handler.post(myLocationTask);
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Removes every marker; the my-location layer is not a marker here, so it stays either way. */
    public void clear(boolean isKeepMyLocationOverlay) {
        for (Marker marker : markers) marker.hideInfoWindow();
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mapView);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * What a tap on the marker does on the real map: the click listener is asked first, and unless it
     * returns true the marker's info window (from the InfoWindowAdapter) is shown.
     */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        if (infoWindowAdapter == null) return;
        for (Marker other : markers) other.hideInfoWindow();
        View window = infoWindowAdapter.getInfoWindow(marker);
        marker.showInfoWindow(window != null ? window : infoWindowAdapter.getInfoContents(marker));
    }

    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager == null) return null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        return best;
    }
}
