// Stand-in for the Google Maps SDK's GoogleMap (a renderer, replaced here): nothing is drawn; markers, circles, polylines, camera, settings and listeners are kept so a run can read them back and fire the listeners.
package com.google.android.gms.maps;

import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    /** Screen size used while the host view has not been laid out. */
    private static final int FALLBACK_PX = 256;
    private static final float MAX_ZOOM = 21f;

    private final View host;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private float maxZoom = MAX_ZOOM;
    private final int[] padding = new int[4];
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnCameraIdleListener onCameraIdleListener;

    /** Made by the MapFragment stand-in; the host's size drives the projection and bounds fitting. */
    public GoogleMap(View host) { this.host = host; }

    public final Marker addMarker(MarkerOptions options) {
        Marker[] holder = new Marker[1];
        holder[0] = new Marker(options, () -> markers.remove(holder[0]));
        markers.add(holder[0]);
        Marker marker = holder[0];
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle[] holder = new Circle[1];
        holder[0] = new Circle(options, () -> circles.remove(holder[0]));
        circles.add(holder[0]);
        Circle circle = holder[0];
        return circle;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline[] holder = new Polyline[1];
        holder[0] = new Polyline(options, () -> polylines.remove(holder[0]));
        polylines.add(holder[0]);
        Polyline polyline = holder[0];
        return polyline;
    }

    public final void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    /** Stand-in read-back: the markers on the map, in the order added. */
    public final List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }

    /** Stand-in read-back: the circles on the map. */
    public final List<Circle> getCircles() { return Collections.unmodifiableList(new ArrayList<>(circles)); }

    /** Stand-in read-back: the polylines on the map. */
    public final List<Polyline> getPolylines() { return Collections.unmodifiableList(new ArrayList<>(polylines)); }

    public final CameraPosition getCameraPosition() { return cameraPosition; }

    /** Moves at once (no animation); the camera-idle listener is told synchronously. */
    public final void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(cameraPosition, width(), height());
        float zoom = Math.max(0f, Math.min(maxZoom, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    public final void animateCamera(CameraUpdate update) { moveCamera(update); }

    public final Projection getProjection() { return new Projection(cameraPosition, width(), height()); }

    public final UiSettings getUiSettings() { return uiSettings; }

    public final int getMapType() { return mapType; }

    public final void setMapType(int type) { mapType = type; }

    public final boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    /** Stand-in read-back: the last style set (null for none). */
    public final MapStyleOptions getMapStyle() { return mapStyle; }

    public final void setMaxZoomPreference(float maxZoomPreference) { maxZoom = maxZoomPreference; }

    /** Stand-in read-back: the maximum zoom preference. */
    public final float getMaxZoomLevel() { return maxZoom; }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Stand-in read-back: left, top, right, bottom padding. */
    public final int[] getPadding() { return padding.clone(); }

    public final void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClickListener = listener; }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) { onMarkerDragListener = listener; }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdleListener = listener; }

    /** Stand-in: the listeners as set, so a run can fire them (null when unset). */
    public final OnMapClickListener getOnMapClickListener() { return onMapClickListener; }

    public final OnMapLongClickListener getOnMapLongClickListener() { return onMapLongClickListener; }

    public final OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }

    public final OnMarkerDragListener getOnMarkerDragListener() { return onMarkerDragListener; }

    public final OnCameraIdleListener getOnCameraIdleListener() { return onCameraIdleListener; }

    private int width() { return host != null && host.getWidth() > 0 ? host.getWidth() : FALLBACK_PX; }

    private int height() { return host != null && host.getHeight() > 0 ? host.getHeight() : FALLBACK_PX; }
}
