// Stand-in for the Google Maps SDK's CameraUpdateFactory: the camera changes the code asks for (Mercator maths, 256 px tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((c, w, h) -> position);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    /** Centres on the bounds at the largest zoom that shows them inside the padded map; tilt and bearing become 0. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h) -> {
            double west = bounds.southwest.longitude;
            double east = bounds.northeast.longitude;
            double lngSpan = east - west;
            if (lngSpan < 0) lngSpan += 360;
            double north = mercatorY(bounds.northeast.latitude);
            double south = mercatorY(bounds.southwest.latitude);
            double ySpan = Math.abs(north - south);
            int pw = Math.max(1, w - 2 * padding);
            int ph = Math.max(1, h - 2 * padding);
            double zoom = Math.min(zoomFor(lngSpan / 360.0, pw), zoomFor(ySpan, ph));
            double centerLng = west + lngSpan / 2;
            double centerLat = latitudeOf((north + south) / 2);
            return new CameraPosition(new LatLng(centerLat, centerLng), (float) Math.max(0, Math.min(21, zoom)), 0f, 0f);
        });
    }

    /** Web Mercator y of a latitude, as a fraction of the world height. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        double n = Math.PI - 2 * Math.PI * mercatorY;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private static double zoomFor(double worldFraction, int pixels) {
        if (worldFraction <= 0) return 21;
        return Math.log(pixels / (256.0 * worldFraction)) / Math.log(2);
    }
}
