// Stand-in for Yandex MapKit's MapObjectCollection: a plain list of the objects added to it.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;
import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {
    private final List<MapObject> children = new ArrayList<>();

    MapObjectCollection(MapObjectCollection parent) { super(parent); }

    /**
     * Only records the child and draws nothing, whereas in MapKit adding an object shows it on the
     * map.
     */
    private <T extends MapObject> T add(T object) {
        children.add(object);
        return object;
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        return add(new PlacemarkMapObject(this, point));
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image, IconStyle style) {
        PlacemarkMapObject placemark = new PlacemarkMapObject(this, point);
        placemark.setIcon(image, style);
        return add(placemark);
    }

    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(this, circle, strokeColor, strokeWidth, fillColor));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(this, polyline));
    }

    public void remove(MapObject mapObject) {
        if (!children.remove(mapObject)) {
            throw new IllegalArgumentException("Not a child of this collection");
        }
    }

    public void clear() { children.clear(); }

    public void traverse(MapObjectVisitor visitor) {
        if (!visitor.onCollectionVisitStart(this)) return;
        for (MapObject child : new ArrayList<>(children)) {
            if (child instanceof PlacemarkMapObject) visitor.onPlacemarkVisited((PlacemarkMapObject) child);
            else if (child instanceof PolylineMapObject) visitor.onPolylineVisited((PolylineMapObject) child);
            else if (child instanceof CircleMapObject) visitor.onCircleVisited((CircleMapObject) child);
            else if (child instanceof MapObjectCollection) ((MapObjectCollection) child).traverse(visitor);
        }
        visitor.onCollectionVisitEnd(this);
    }
}
