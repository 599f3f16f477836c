// Stand-in for Yandex MapKit's MapObjectDragListener.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectDragListener {
    void onMapObjectDragStart(MapObject mapObject);

    void onMapObjectDrag(MapObject mapObject, Point point);

    void onMapObjectDragEnd(MapObject mapObject);
}
