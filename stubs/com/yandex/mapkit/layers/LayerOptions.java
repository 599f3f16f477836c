// Stand-in for Yandex MapKit's layers LayerOptions (values are only kept).
package com.yandex.mapkit.layers;

public class LayerOptions {
    private final boolean active;
    private final boolean nightModeAvailable;
    private final boolean cacheable;
    private final boolean animateOnActivation;
    private final long tileAppearingAnimationDuration;
    private final OverzoomMode overzoomMode;
    private final boolean transparent;

    public LayerOptions(boolean active, boolean nightModeAvailable, boolean cacheable,
                        boolean animateOnActivation, long tileAppearingAnimationDuration,
                        OverzoomMode overzoomMode, boolean transparent) {
        this.active = active;
        this.nightModeAvailable = nightModeAvailable;
        this.cacheable = cacheable;
        this.animateOnActivation = animateOnActivation;
        this.tileAppearingAnimationDuration = tileAppearingAnimationDuration;
        this.overzoomMode = overzoomMode;
        this.transparent = transparent;
    }
}
