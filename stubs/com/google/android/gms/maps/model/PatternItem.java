// Stand-in for the Google Maps SDK's PatternItem: a stroke pattern element (type and length).
package com.google.android.gms.maps.model;

public class PatternItem {
    private final int type;
    private final Float length;

    public PatternItem(int type, Float length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public String toString() { return "[PatternItem: type=" + type + " length=" + length + "]"; }
}
