// Stand-in for the Google Maps SDK's Circle: nothing is drawn; its state is kept so a run can read it back.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Runnable onRemove;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private boolean visible;
    private boolean removed;

    /** Made by the GoogleMap stand-in; onRemove takes the circle off the map. */
    public Circle(CircleOptions options, Runnable onRemove) {
        if (options.getCenter() == null) throw new NullPointerException("center must not be null.");
        this.onRemove = onRemove;
        center = options.getCenter();
        radius = options.getRadius();
        strokeWidth = options.getStrokeWidth();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
        visible = options.isVisible();
    }

    public LatLng getCenter() { return center; }

    public void setCenter(LatLng center) {
        if (center == null) throw new NullPointerException("center must not be null.");
        this.center = center;
    }

    public double getRadius() { return radius; }

    public void setRadius(double radius) {
        if (radius < 0) throw new IllegalArgumentException("radius is negative");
        this.radius = radius;
    }

    public float getStrokeWidth() { return strokeWidth; }

    public int getStrokeColor() { return strokeColor; }

    public int getFillColor() { return fillColor; }

    public void setFillColor(int color) { fillColor = color; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public void remove() {
        if (removed) return;
        removed = true;
        onRemove.run();
    }
}
