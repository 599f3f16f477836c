// Stand-in for Yandex MapKit's icon RotationType.
package com.yandex.mapkit.map;

public enum RotationType { NO_ROTATION, ROTATE }
