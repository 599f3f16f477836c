// Stand-in for Yandex MapKit's tiles UrlProvider.
package com.yandex.mapkit.tiles;

import com.yandex.mapkit.TileId;
import com.yandex.mapkit.Version;

public interface UrlProvider {
    String formatUrl(TileId tileId, Version version);
}
