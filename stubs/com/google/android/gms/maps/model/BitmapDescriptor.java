// Stand-in for the Google Maps SDK's BitmapDescriptor: keeps the bitmap or resource it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** Stand-in read-back: the bitmap given to fromBitmap (null otherwise). */
    public Bitmap getBitmap() { return bitmap; }

    /** Stand-in read-back: the resource given to fromResource (0 otherwise). */
    public int getResourceId() { return resourceId; }
}
