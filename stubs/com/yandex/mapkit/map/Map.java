// Stand-in for Yandex MapKit's Map: nothing is drawn; camera, settings, objects and layers are kept, and the visible region is a simple linear mapping around the camera target.
package com.yandex.mapkit.map;

import android.view.View;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.geo.Projection;
import com.yandex.mapkit.images.ImageUrlProvider;
import com.yandex.mapkit.layers.Layer;
import com.yandex.mapkit.layers.LayerOptions;
import com.yandex.mapkit.logo.Logo;
import com.yandex.mapkit.tiles.UrlProvider;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MAX_ZOOM = 21f;
    /** Screen size used while the host view has not been laid out. */
    private static final int FALLBACK_PX = 256;

    private final View host;
    private final MapObjectCollection mapObjects = new MapObjectCollection(null);
    private final List<CameraListener> cameraListeners = new CopyOnWriteArrayList<>();
    private final List<InputListener> inputListeners = new CopyOnWriteArrayList<>();
    private final LinkedHashMap<String, Layer> layers = new LinkedHashMap<>();
    private final Logo logo = new Logo();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 1f, 0f, 0f);
    private MapType mapType = MapType.VECTOR_MAP;
    private boolean nightModeEnabled;
    private boolean fastTapEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    /** Made by the MapView stand-in; the host's size drives the visible region. */
    public Map(View host) { this.host = host; }

    public MapObjectCollection getMapObjects() { return mapObjects; }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    /** Moves at once (no animation); listeners and the callback are told synchronously. */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cameraPosition = position;
        for (CameraListener listener : cameraListeners) {
            listener.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, true);
        }
        if (callback != null) callback.onMoveFinished(true);
    }

    /** The position centred on the box at the largest zoom that shows all of it. */
    public CameraPosition cameraPosition(BoundingBox box) {
        Point sw = box.getSouthWest();
        Point ne = box.getNorthEast();
        double lngSpan = ne.getLongitude() - sw.getLongitude();
        if (lngSpan < 0) lngSpan += 360;
        double latSpan = Math.abs(ne.getLatitude() - sw.getLatitude());
        Point center = new Point((sw.getLatitude() + ne.getLatitude()) / 2,
                sw.getLongitude() + lngSpan / 2);
        double zoom = Math.min(zoomFor(lngSpan, width()), zoomFor(latSpan, height()));
        return new CameraPosition(center, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)), 0f, 0f);
    }

    public VisibleRegion getVisibleRegion() {
        double dpp = degreesPerPixel(cameraPosition.getZoom());
        Point t = cameraPosition.getTarget();
        double halfLng = width() * dpp / 2;
        double halfLat = height() * dpp / 2;
        return new VisibleRegion(
                new Point(t.getLatitude() + halfLat, t.getLongitude() - halfLng),
                new Point(t.getLatitude() + halfLat, t.getLongitude() + halfLng),
                new Point(t.getLatitude() - halfLat, t.getLongitude() - halfLng),
                new Point(t.getLatitude() - halfLat, t.getLongitude() + halfLng));
    }

    public void addCameraListener(CameraListener listener) { cameraListeners.add(listener); }

    public void addInputListener(InputListener listener) { inputListeners.add(listener); }

    public MapType getMapType() { return mapType; }

    public void setMapType(MapType mapType) { this.mapType = mapType; }

    public boolean isNightModeEnabled() { return nightModeEnabled; }

    public void setNightModeEnabled(boolean enabled) { nightModeEnabled = enabled; }

    public boolean isFastTapEnabled() { return fastTapEnabled; }

    public void setFastTapEnabled(boolean enabled) { fastTapEnabled = enabled; }

    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }

    public boolean isScrollGesturesEnabled() { return scrollGesturesEnabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; }

    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }

    public boolean isZoomGesturesEnabled() { return zoomGesturesEnabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGesturesEnabled = enabled; }

    public Logo getLogo() { return logo; }

    /** Adds (or replaces) the layer with this id; no tiles are fetched. */
    public Layer addLayer(String layerId, String contentType, LayerOptions layerOptions,
                          UrlProvider urlProvider, ImageUrlProvider imageUrlProvider,
                          Projection projection) {
        Layer[] holder = new Layer[1];
        holder[0] = new Layer(() -> layers.remove(layerId, holder[0]));
        Layer old = layers.put(layerId, holder[0]);
        if (old != null) old.remove();
        return holder[0];
    }

    private int width() { return host != null && host.getWidth() > 0 ? host.getWidth() : FALLBACK_PX; }

    private int height() { return host != null && host.getHeight() > 0 ? host.getHeight() : FALLBACK_PX; }

    private static double degreesPerPixel(float zoom) { return 360.0 / (256.0 * Math.pow(2, zoom)); }

    private static double zoomFor(double spanDegrees, int pixels) {
        if (spanDegrees <= 0) return MAX_ZOOM;
        return Math.log(360.0 * pixels / (256.0 * spanDegrees)) / Math.log(2);
    }
}
