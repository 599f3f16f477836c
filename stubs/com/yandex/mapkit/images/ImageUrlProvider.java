// Stand-in for Yandex MapKit's images ImageUrlProvider (a marker; no images are fetched).
package com.yandex.mapkit.images;

public interface ImageUrlProvider {
}
