package app.geoloc.widget2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import app.support.getCurrentGlApp
import com.google.android.gms.maps.model.LatLng
import kotlin.math.max
import kotlinx.coroutines.delay

class OsmMapSnapshotter(private val latLng: LatLng, private val metersPerPixel: Float, private val targetSize: PairingMessages, private val context: Context) {

    fun createMapView(): cn.a_2 {
        ym.e_2.b = false

        val mapView = cn.a_2(context)

        val assetsRenderTheme = bn.a_2(context.getSharedPreferences("map", Context.MODE_PRIVATE))

        mapView.setBackgroundColor(Color.BLUE)
        mapView.model.a(assetsRenderTheme)
        val renderTheme: hn.a_2 = hn.b_2.l
        renderTheme.n("mapsforge-sample")

        mapView.setBuiltInZoomControls(false)
        mapView.mapScaleBar.k(false)

        mapView.setCenter(xm.c_2(latLng.latitude + 0.001, latLng.longitude))

        // The scale uses the longer side: 400x200 gives 400, so a metersPerPixel of 800 passes 2
        // to zoomLevelFor.
        val requestedSize = max(targetSize.width, targetSize.height)
        val zoomLevel = ZoomMath.zoomLevelFor(latLng.latitude, metersPerPixel / requestedSize)
        ZoomMath.checkZoomLevel(zoomLevel)

        mapView.setZoomLevel(zoomLevel)

        // The view is drawn straight onto a canvas without a window, so it is measured and laid
        // out by hand at the exact target size.
        mapView.measure(
            View.MeasureSpec.makeMeasureSpec(targetSize.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(targetSize.height, View.MeasureSpec.EXACTLY),
        )
        mapView.layout(0, 0, targetSize.width, targetSize.height)


        val tempLayer = gn.b_2(createTileCache(
            mapView.model.a.D(),
            targetSize.width, targetSize.height
        ), mapView.model.d, renderTheme, zm.c_2.b)

        mapView.d(tempLayer)
        tempLayer.s()

        return mapView
    }

    suspend fun createSnapshot(): Bitmap {
        val mapView = createMapView()

        // A fixed wait before the first draw; the loop below then retries every 300 ms for as long
        // as the bitmap stays empty.
        delay(5000)

        val bitmap = Bitmap.createBitmap(targetSize.width, targetSize.height,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        mapView.draw(canvas)

        // Keep redrawing until the map has rendered something into the bitmap
        while (BitmapUtils.isEmpty(bitmap)) {
            delay(300)
            mapView.invalidate()
            mapView.draw(canvas)
        }

        return bitmap
    }

    companion object MapCacheFactory {
        private var sharedTileCache: fn.e_2? = null

        /**
         * Built on the first call and reused afterwards, so later tileSize, width and height
         * arguments are ignored.
         */
        private fun createTileCache(
            tileSize: Int, width: Int, height: Int,
        ): fn.e_2 {
            val localTileCache = sharedTileCache
            if (localTileCache != null) return localTileCache

            val tileCache = bn.b_2.c(
                getCurrentGlApp()!!, "maps_cache", tileSize, width, height, 5.0, true
            )
            sharedTileCache = tileCache
            return tileCache
        }
    }
}
