// Stand-in for Yandex MapKit's tile Layer: keeps what it was made with; removal and invalidation are recorded only.
package com.yandex.mapkit.layers;

public class Layer {
    private final Runnable onRemove;
    private String version;
    private boolean removed;

    /** Made by the Map stand-in; onRemove detaches the layer from it. */
    public Layer(Runnable onRemove) { this.onRemove = onRemove; }

    public void invalidate(String version) { this.version = version; }

    public void remove() {
        if (removed) return;
        removed = true;
        if (onRemove != null) onRemove.run();
    }
}
