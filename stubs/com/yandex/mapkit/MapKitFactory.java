// Stand-in for Yandex MapKit's MapKitFactory: hands out one plain MapKit whose lifecycle calls do nothing.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static MapKit instance;

    private MapKitFactory() {}

    public static void initialize(Context context) {
        getInstance();
    }

    public static synchronized MapKit getInstance() {
        if (instance == null) {
            instance = new MapKit() {
                @Override public void onStart() {}
                @Override public void onStop() {}
            };
        }
        return instance;
    }
}
