// Stand-in for Yandex MapKit's images DefaultImageUrlProvider.
package com.yandex.mapkit.images;

public class DefaultImageUrlProvider implements ImageUrlProvider {
}
