// Stand-in for Yandex MapKit's MapObjectVisitor (the object kinds this stand-in makes).
package com.yandex.mapkit.map;

public interface MapObjectVisitor {
    void onPlacemarkVisited(PlacemarkMapObject placemark);

    void onPolylineVisited(PolylineMapObject polyline);

    void onCircleVisited(CircleMapObject circle);

    boolean onCollectionVisitStart(MapObjectCollection collection);

    void onCollectionVisitEnd(MapObjectCollection collection);
}
