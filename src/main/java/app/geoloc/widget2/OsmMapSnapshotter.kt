/*
 * Renders an off-screen OpenStreetMap view around one coordinate into a bitmap. createSnapshot
 * builds the MapView on the main thread through createMapView, which sets centre, zoom and exact
 * size and starts a tile download layer. It then waits for tiles and draws the view onto a canvas,
 * redrawing while the bitmap stays empty. The tile cache is created once in the companion and
 * reused by every later instance.
 */
package app.geoloc.widget2

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import app.support.getCurrentGlApp
import com.google.android.gms.maps.model.LatLng
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import maps.TargetSize
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.util.Parameters
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidPreferences
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.download.tilesource.AbstractTileSource
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik

class OsmMapSnapshotter(private val latLng: LatLng, private val metersPerPixel: Float, private val targetSize: TargetSize, private val context: Context) {

    fun createMapView(): MapView {
        // This is a global mapsforge setting, so it applies to every MapView made afterwards.
        Parameters.FRAME_BUFFER_HA3 = false
        // MapView takes the graphic factory when its class loads, so it is made first (once).
        if (AndroidGraphicFactory.INSTANCE == null) AndroidGraphicFactory.createInstance(context.applicationContext as Application)

        val mapView = MapView(context)

        val preferences = AndroidPreferences(context.getSharedPreferences("map", Context.MODE_PRIVATE))

        mapView.setBackgroundColor(Color.BLUE)
        // init reads the stored map position from the preferences, so the centre and zoom set
        // below must come after it.
        mapView.model.init(preferences)
        val tileSource: AbstractTileSource = OpenStreetMapMapnik.INSTANCE
        tileSource.userAgent = "mapsforge-sample"

        mapView.setBuiltInZoomControls(false)
        mapView.mapScaleBar.isVisible = false

        // The centre is shifted 0.001 degrees north of the given latitude.
        mapView.setCenter(LatLong(latLng.latitude + 0.001, latLng.longitude))

        val requestedSize = max(targetSize.width, targetSize.height)
        // Example: metersPerPixel 1000 and a 500×300 target pass 1000 / 500 = 2 as the resolution
        // argument.
        val zoomLevel = ZoomMath.zoomLevelFor(latLng.latitude, metersPerPixel / requestedSize)
        ZoomMath.checkZoomLevel(zoomLevel)

        mapView.setZoomLevel(zoomLevel)

        // The view is never attached to a window here, so it gets its size only from this explicit
        // measure and layout.
        mapView.measure(
            View.MeasureSpec.makeMeasureSpec(targetSize.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(targetSize.height, View.MeasureSpec.EXACTLY),
        )
        mapView.layout(0, 0, targetSize.width, targetSize.height)


        // On later calls, the cache sized for the first snapshot's dimensions is reused.
        val downloadLayer = TileDownloadLayer(createTileCache(
            mapView.model.displayModel.tileSize,
            targetSize.width, targetSize.height
        ), mapView.model.mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE)

        mapView.addLayer(downloadLayer)
        // Tiles download asynchronously after start, which is why createSnapshot waits before
        // drawing.
        downloadLayer.start()

        return mapView
    }

    suspend fun createSnapshot(): Bitmap {
        // MapView needs a looper thread (its layout handler), so it is built on the main thread.
        val mapView = withContext(Dispatchers.Main) { createMapView() }

        // A fixed wait before the first draw; the loop below then retries every 300 ms while the
        // bitmap stays empty, for at most 3 s (no tiles without network: the blank map is kept).
        delay(5000)

        val bitmap = Bitmap.createBitmap(targetSize.width, targetSize.height,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        mapView.draw(canvas)

        // Keep redrawing until the map has rendered something into the bitmap
        var retries = 10
        // Because of &&, retries is only decremented while the bitmap is empty, and a filled first
        // draw skips the loop entirely.
        while (BitmapUtils.isEmpty(bitmap) && retries-- > 0) {
            delay(300)
            mapView.invalidate()
            mapView.draw(canvas)
        }

        return bitmap
    }

    companion object MapCacheFactory {
        private var sharedTileCache: TileCache? = null

        private fun createTileCache(
            tileSize: Int, width: Int, height: Int,
        ): TileCache {
            val localTileCache = sharedTileCache
            if (localTileCache != null) return localTileCache

            // Made once per process with the application from getCurrentGlApp; the !! throws if
            // that is null.
            val tileCache = AndroidUtil.createTileCache(
                getCurrentGlApp()!!, "maps_cache", tileSize, width, height, 5.0, true
            )
            sharedTileCache = tileCache
            return tileCache
        }
    }
}
