// Stand-in for the Google Maps SDK's LatLngBounds: a latitude/longitude box (which may cross the 180th meridian) and its Builder.
package com.google.android.gms.maps.model;

/**
 * Keeps the two corners, but unlike the SDK's LatLngBounds it overrides no equals, so two equal
 * boxes compare unequal, and it is not Parcelable.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest == null) throw new NullPointerException("southwest must not be null.");
        if (northeast == null) throw new NullPointerException("northeast must not be null.");
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            if (point == null) throw new NullPointerException("point must not be null");
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(lng)) {
                // Grows the box on the side that needs the smaller extension.
                if (span(lng, west) < span(east, lng)) west = lng;
                else east = lng;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        private boolean containsLongitude(double lng) {
            if (west <= east) return west <= lng && lng <= east;
            return west <= lng || lng <= east;
        }

        /** Degrees eastward from a to b. */
        private static double span(double a, double b) { return ((b - a) % 360 + 360) % 360; }
    }
}
