package app.lorlarix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.view.Gravity
import androidx.core.content.ContextCompat
import app.geoloc.R
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.KGL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import support.drawableResToBitmap
import support.drawableToBitmap
import support.getCurrentGlApp
import support.getKglFromContext
import support.logThrowable
import support.roundCorners
import support.toCircleBitmap
import app.family.sync.CachedBitmap
import threading.AppExecutors
import threading.isOnMainThread
import units.DensityUtils

/**
 * The default context throws if getCurrentGlApp() returns null.
 */
class MemberMarker(name: String, ctx: Context = getCurrentGlApp()!!) : CachedBitmap(name, ctx) {
    override fun loadFromDisk(): Bitmap? {
        // Disk copies are cropped to a circle on every load.
        return super.loadFromDisk()?.toCircleBitmap()
    }

    override fun fetchBitmap(): Bitmap? {
        var bmp: Bitmap? = null
        val latch = CountDownLatch(1)
        // The size limit is 1024 * 512 = 524288 bytes. The failure listener also releases the latch, so
        // the wait can end without a bitmap.
        val task = FirebaseStorage.getInstance().getReferenceFromUrl("gs://storage-bucket.example").child(context.getKglFromContext().GID).child(key).getBytes(1024L * 512).addOnFailureListener {
            latch.countDown()
        }
        task.addOnSuccessListener { bytes: ByteArray ->
            try {
                // decodeByteArray returns null for undecodable bytes; the exception that follows
                // is logged and bmp stays null.
                val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                bmp = src.roundCorners(DensityUtils.dpToPx(context, 64)).toCircleBitmap()
            } catch (e: Exception) {
                logThrowable(e, "MemberPhoto")
            } finally {
                latch.countDown()
            }
        }
        // Waits at most five seconds for the download.
        latch.await(5L, TimeUnit.SECONDS)
        // This is null after a timeout or failure, or if decoding did not finish in time.
        return bmp
    }

    override fun getDrawableRes(): Int {
        return R.drawable.placeholder
    }

    override fun loadPlaceholder(): Drawable? {
        val member = context.getKglFromContext().family[key]
        val name = member?.name

        // "NoName" gets the same centred placeholder as a missing name.
        if (name.isNullOrEmpty() || name == "NoName") {
            return super.loadPlaceholder().apply {
                this as BitmapDrawable
                gravity = Gravity.CENTER
            }
        }

        return try {
            val names = name.split(" ")
            // Initials of the first two words: "Anna Lee" gives "AL". An empty word, as in "
            // Anna", throws and is caught below.
            val stringToPrint = names[0][0].toString() + if (names.size > 1) names[1][0] else ""
            if (stringToPrint.isNotEmpty()) {
                o2.a_2.a().a(stringToPrint, ContextCompat.getColor(context, R.color.colorAccent))!!
            } else {
                super.loadPlaceholder()
            }
        } catch (e: StringIndexOutOfBoundsException) {
            super.loadPlaceholder().apply {
                this as BitmapDrawable
                gravity = Gravity.CENTER
            }
        }
    }

    fun getIconAsync(size: Int, callback: (icon: Icon) -> Unit){
        load({
            val icon = Icon.createWithBitmap(drawableToBitmap(it, size, size))
            callback(icon)
        })
    }

    fun loadMarkerBitmap(refresh: Boolean = false, callback: (bitmap: Bitmap) -> Unit) {
        // A cached marker under key + "_marker" is reused unless refresh is set.
        if(!refresh) {
            KGL.bitmapCache.get(key + "_marker")?.also {bitmap ->
                callback(bitmap)
                return
            }
        }

        // Draws the member drawable inside the marker frame and caches the result.
        load(listener = { drawable ->
            if (isOnMainThread()) {
                val markerBitmap =
                    KGL.bitmapCache.get("marker") ?: context.drawableResToBitmap(
                        R.drawable.marker
                    )
                // The frame bitmap is cached under "marker" and shared by all members.
                KGL.bitmapCache.put("marker", markerBitmap)

                val bmp =
                    Bitmap.createBitmap(
                        markerBitmap!!.width,
                        markerBitmap.height,
                        Bitmap.Config.ARGB_8888
                    )
                val canvas = Canvas(bmp)
                val padding = DensityUtils.dpToPx(context, 5)

                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                // Only the frame width is used, so the photo bounds are square; for a 100 px frame
                // and 5 px padding they run from 5 to 95.
                val sz = markerBitmap.width - padding
                drawable.setBounds(padding, padding, sz, sz)
                drawable.draw(canvas)
                // The frame is drawn after the photo, so it covers the photo's edges.
                canvas.drawBitmap(markerBitmap, 0F, 0F, paint)
                KGL.bitmapCache.put(key + "_marker", bmp)
                callback(bmp)
            } else {
                AppExecutors.mainThread.handler.post {
                    val markerBitmap =
                        KGL.bitmapCache.get("marker") ?: context.drawableResToBitmap(
                            R.drawable.marker
                        )
                    KGL.bitmapCache.put("marker", markerBitmap)
                    val bmp = Bitmap.createBitmap(
                        markerBitmap.width,
                        markerBitmap.height,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bmp)
                    val padding = DensityUtils.dpToPx(context, 5)

                    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    val sz = markerBitmap.width - padding
                    drawable.setBounds(padding, padding, sz, sz)
                    drawable.draw(canvas)
                    canvas.drawBitmap(markerBitmap, 0F, 0F, paint)
                    KGL.bitmapCache.put(key + "_marker", bmp)
                    callback(bmp)
                }
            }
        }, refresh)

    }

    companion object

}
