// Stand-in for Yandex MapKit's geo Projection (a marker; nothing is projected).
package com.yandex.mapkit.geometry.geo;

public interface Projection {
}
