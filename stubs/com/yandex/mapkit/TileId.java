// Stand-in for Yandex MapKit's TileId (tile x, y and zoom).
package com.yandex.mapkit;

public class TileId {
    private final int x;
    private final int y;
    private final int z;

    public TileId(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }
}
