// Stand-in for Yandex MapKit's map Logo: the alignment is only kept.
package com.yandex.mapkit.logo;

public class Logo {
    private Alignment alignment;

    public void setAlignment(Alignment alignment) { this.alignment = alignment; }
}
