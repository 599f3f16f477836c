// Stand-in for Yandex MapKit's PlacemarkMapObject: geometry, icon, style and opacity are only kept.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    private IconStyle iconStyle = new IconStyle();
    private float opacity = 1f;

    PlacemarkMapObject(MapObjectCollection parent, Point geometry) {
        super(parent);
        this.geometry = geometry;
    }

    public Point getGeometry() { return geometry; }

    public void setGeometry(Point geometry) { this.geometry = geometry; }

    public void setIcon(ImageProvider image) { this.icon = image; }

    public void setIcon(ImageProvider image, IconStyle style) {
        this.icon = image;
        this.iconStyle = style;
    }

    public void setIconStyle(IconStyle style) { this.iconStyle = style; }

    /** Stand-in read-back: the icon last set (null for none). */
    public ImageProvider getIcon() { return icon; }

    /** Stand-in read-back: the icon style last set. */
    public IconStyle getIconStyle() { return iconStyle; }

    public float getOpacity() { return opacity; }

    public void setOpacity(float opacity) { this.opacity = opacity; }
}
