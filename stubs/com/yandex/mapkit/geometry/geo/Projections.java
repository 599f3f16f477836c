// Stand-in for Yandex MapKit's geo Projections factory.
package com.yandex.mapkit.geometry.geo;

public final class Projections {
    private static final Projection WGS84_MERCATOR = new Projection() {};

    private Projections() {}

    public static Projection getWgs84Mercator() { return WGS84_MERCATOR; }
}
