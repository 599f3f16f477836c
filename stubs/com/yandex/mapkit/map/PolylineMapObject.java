// Stand-in for Yandex MapKit's PolylineMapObject: geometry, colours, width and dashes are only kept.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;
import java.util.ArrayList;
import java.util.List;

public class PolylineMapObject extends MapObject {
    private Polyline geometry;
    private List<Integer> strokeColors = new ArrayList<>();
    private float strokeWidth = 5f;
    private float dashLength;
    private float gapLength;

    PolylineMapObject(MapObjectCollection parent, Polyline geometry) {
        super(parent);
        this.geometry = geometry;
    }

    public Polyline getGeometry() { return geometry; }

    public void setStrokeColors(List<Integer> colors) { this.strokeColors = new ArrayList<>(colors); }

    public float getStrokeWidth() { return strokeWidth; }

    public void setStrokeWidth(float strokeWidth) { this.strokeWidth = strokeWidth; }

    public float getDashLength() { return dashLength; }

    public void setDashLength(float dashLength) { this.dashLength = dashLength; }

    public float getGapLength() { return gapLength; }

    public void setGapLength(float gapLength) { this.gapLength = gapLength; }
}
