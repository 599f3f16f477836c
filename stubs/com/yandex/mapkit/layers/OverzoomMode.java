// Stand-in for Yandex MapKit's layers OverzoomMode.
package com.yandex.mapkit.layers;

public enum OverzoomMode { DISABLED, ENABLED, WITH_PREFETCH }
