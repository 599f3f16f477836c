// Stand-in for Yandex MapKit's CircleMapObject: geometry and colours are only kept.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {
    private Circle geometry;
    private final int strokeColor;
    private final float strokeWidth;
    private final int fillColor;

    CircleMapObject(MapObjectCollection parent, Circle geometry, int strokeColor, float strokeWidth, int fillColor) {
        super(parent);
        this.geometry = geometry;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
    }

    public Circle getGeometry() { return geometry; }

    public void setGeometry(Circle geometry) { this.geometry = geometry; }

    public int getStrokeColor() { return strokeColor; }

    public float getStrokeWidth() { return strokeWidth; }

    public int getFillColor() { return fillColor; }
}
