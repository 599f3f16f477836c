// Stand-in for the Google Maps SDK's Projection: screen points to coordinates on a flat Web Mercator view of the camera (tilt and bearing ignored, 256 px tiles).
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double worldPx = 256.0 * Math.pow(2, camera.zoom);
        double cx = (camera.target.longitude + 180.0) / 360.0;
        double cy = CameraUpdateFactory.mercatorY(camera.target.latitude);
        double x = cx + (point.x - width / 2.0) / worldPx;
        double y = cy + (point.y - height / 2.0) / worldPx;
        y = Math.max(0, Math.min(1, y));
        return new LatLng(CameraUpdateFactory.latitudeOf(y), x * 360.0 - 180.0);
    }
}
