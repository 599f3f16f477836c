// Stand-in for the Google Maps SDK's Polyline: nothing is drawn; its state is kept so a run can read it back.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final Runnable onRemove;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final List<PatternItem> pattern;
    private boolean removed;

    /** Made by the GoogleMap stand-in; onRemove takes the polyline off the map. */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        pattern = options.getPattern();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public int getColor() { return color; }

    public float getWidth() { return width; }

    public List<PatternItem> getPattern() { return pattern; }

    public void remove() {
        if (removed) return;
        removed = true;
        onRemove.run();
    }
}
