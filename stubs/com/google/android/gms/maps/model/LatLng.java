// Stand-in for the Google Maps SDK's LatLng (the Maps SDK is a renderer, replaced here): a plain coordinate pair.
package com.google.android.gms.maps.model;

/**
 * Wraps and clamps like the SDK, but unlike the SDK's LatLng it is not Parcelable, so it cannot go
 * into a Bundle.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.longitude = -180.0 <= longitude && longitude < 180.0 ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LatLng)) return false;
        LatLng o = (LatLng) other;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(o.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(o.longitude);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
