// Stand-in for Yandex MapKit's MapObject: keeps the state callers set so a run can read it back.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapObject {
    private final MapObjectCollection parent;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();
    private MapObjectDragListener dragListener;
    private Object userData;
    private boolean visible = true;
    private boolean draggable;
    private float zIndex;

    MapObject(MapObjectCollection parent) { this.parent = parent; }

    public MapObjectCollection getParent() { return parent; }

    public Object getUserData() { return userData; }

    public void setUserData(Object userData) { this.userData = userData; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public float getZIndex() { return zIndex; }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }

    public boolean isDraggable() { return draggable; }

    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    /**
     * Tap and drag listeners are only stored here and never called, while MapKit calls them when
     * the user taps or drags the object.
     */
    public void addTapListener(MapObjectTapListener listener) { tapListeners.add(listener); }

    public void setDragListener(MapObjectDragListener listener) { dragListener = listener; }
}
