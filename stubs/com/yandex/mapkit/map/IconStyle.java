// Stand-in for Yandex MapKit's IconStyle (null fields mean the library default).
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {
    private PointF anchor;
    private RotationType rotationType;
    private Float zIndex;
    private Boolean flat;

    public PointF getAnchor() { return anchor; }

    public IconStyle setAnchor(PointF anchor) { this.anchor = anchor; return this; }

    public RotationType getRotationType() { return rotationType; }

    public IconStyle setRotationType(RotationType rotationType) { this.rotationType = rotationType; return this; }

    public Float getZIndex() { return zIndex; }

    public IconStyle setZIndex(Float zIndex) { this.zIndex = zIndex; return this; }

    public Boolean getFlat() { return flat; }

    public IconStyle setFlat(Boolean flat) { this.flat = flat; return this; }
}
