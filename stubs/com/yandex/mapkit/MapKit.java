// Stand-in for Yandex MapKit's MapKit interface (lifecycle only; nothing is rendered).
package com.yandex.mapkit;

public interface MapKit {
    void onStart();

    void onStop();
}
