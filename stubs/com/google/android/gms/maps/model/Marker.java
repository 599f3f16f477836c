// Stand-in for the Google Maps SDK's Marker: nothing is drawn; its state is kept so a run can read it back.
package com.google.android.gms.maps.model;

import java.util.concurrent.atomic.AtomicInteger;

public final class Marker {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String id = "m" + NEXT_ID.getAndIncrement();
    private final Runnable onRemove;
    private LatLng position;
    private BitmapDescriptor icon;
    private String snippet;
    private Object tag;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private float alpha;
    private float zIndex;
    private boolean visible;
    private boolean flat;
    private boolean draggable;
    private boolean removed;

    /** Made by the GoogleMap stand-in; onRemove takes the marker off the map. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        if (options.getPosition() == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.onRemove = onRemove;
        position = options.getPosition();
        icon = options.getIcon();
        snippet = options.getSnippet();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        rotation = options.getRotation();
        alpha = options.getAlpha();
        zIndex = options.getZIndex();
        visible = options.isVisible();
        flat = options.isFlat();
        draggable = options.isDraggable();
    }

    public String getId() { return id; }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latLng;
    }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    /** Stand-in read-back: the icon last set (null for the default marker). */
    public BitmapDescriptor getIcon() { return icon; }

    public String getSnippet() { return snippet; }

    public void setSnippet(String snippet) { this.snippet = snippet; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    /** Stand-in read-back: the anchor's horizontal fraction. */
    public float getAnchorU() { return anchorU; }

    /** Stand-in read-back: the anchor's vertical fraction. */
    public float getAnchorV() { return anchorV; }

    public float getRotation() { return rotation; }

    public void setRotation(float rotation) { this.rotation = rotation; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public float getZIndex() { return zIndex; }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isFlat() { return flat; }

    public void setFlat(boolean flat) { this.flat = flat; }

    public boolean isDraggable() { return draggable; }

    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    public void remove() {
        if (removed) return;
        removed = true;
        onRemove.run();
    }

    @Override
    public boolean equals(Object other) { return other instanceof Marker && ((Marker) other).id.equals(id); }

    @Override
    public int hashCode() { return id.hashCode(); }
}
