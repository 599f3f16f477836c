// Stand-in for the Google Places SDK (not served here): a place as the autocomplete widget hands it on.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike the SDK's Place, this class is not Parcelable.
 */
public final class Place {
    /**
     * The SDK's Place.Field has further values, such as ID and PHONE_NUMBER.
     */
    public enum Field { ADDRESS, LAT_LNG, NAME }

    private final LatLng latLng;
    private final String name;
    private final String address;

    private Place(Builder b) {
        latLng = b.latLng;
        name = b.name;
        address = b.address;
    }

    public static Builder builder() {
        return new Builder();
    }

    public LatLng getLatLng() { return latLng; }

    public String getName() { return name; }

    public String getAddress() { return address; }

    @Override
    public String toString() {
        return "Place{name=" + name + ", address=" + address + ", latLng=" + latLng + "}";
    }

    public static final class Builder {
        private LatLng latLng;
        private String name;
        private String address;

        public Builder setLatLng(LatLng latLng) { this.latLng = latLng; return this; }

        public Builder setName(String name) { this.name = name; return this; }

        public Builder setAddress(String address) { this.address = address; return this; }

        public Place build() { return new Place(this); }
    }
}
