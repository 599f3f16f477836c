// Stand-in for Yandex MapKit's MapType.
package com.yandex.mapkit.map;

public enum MapType { NONE, MAP, SATELLITE, HYBRID, VECTOR_MAP }
