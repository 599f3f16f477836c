/*
 * Supplies a member's avatar on top of CachedBitmap, keyed by the member key. It downloads the
 * photo from Firebase Storage under the family key, scales it to 64dp and crops it round. Without
 * a photo it falls back to an initials patch or the placeholder. loadMarkerBitmap draws whatever
 * drawable load delivers inside a shared marker frame on the main thread and caches the framed
 * bitmap, while getIconAsync wraps the drawable in an Icon.
 */
package app.lorlarix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import androidx.core.content.ContextCompat
import app.geoloc.R
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.KGL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import app.support.cropToCircle
import app.support.drawableResToBitmap
import app.support.drawableToBitmap
import app.support.getCurrentGlApp
import app.support.getKglFromContext
import app.support.logThrowable
import app.support.scaleBitmap
import app.family.sync.CachedBitmap
import org.jetbrains.anko.dip

class MemberMarker(name: String, ctx: Context = getCurrentGlApp()!!) : CachedBitmap(name, ctx) {
    /**
     * Disk copies are cropped to a circle on read, matching what fetchBitmap returns.
     */
    override fun loadFromDisk(): Bitmap? {
        return super.loadFromDisk()?.cropToCircle()
    }

    /**
     * Blocks the calling thread until the download succeeds, fails or times out, then returns bmp
     * as it stands: null after a failure, a timeout or a logged decode or scale exception.
     */
    override fun fetchBitmap(): Bitmap? {
        var bmp: Bitmap? = null
        // Each of the two listeners counts down, so await returns as soon as either fires.
        val latch = CountDownLatch(1)
        // The size limit is 1024 * 512 = 524288 bytes. The failure listener also releases the latch, so
        // the wait can end without a bitmap.
        val task = FirebaseStorage.getInstance().getReferenceFromUrl("gs://storage-bucket.example").child(context.getKglFromContext().familyKey).child(key).getBytes(1024L * 512).addOnFailureListener {
            latch.countDown()
        }
        task.addOnSuccessListener { bytes: ByteArray ->
            try {
                val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                bmp = src.scaleBitmap(context.dip(64)).cropToCircle()
            } catch (e: Exception) {
                e.logThrowable("MemberPhoto")
            } finally {
                latch.countDown()
            }
        }
        // Waits at most five seconds for the download.
        latch.await(5L, TimeUnit.SECONDS)
        return bmp
    }

    override fun getDrawableRes(): Int {
        return R.drawable.placeholder
    }

    /**
     * A missing member, an empty name or "NoName" gives the centered default; otherwise the
     * initials are used, e.g. "Ana Lopez" gives "AL" and "Ana" gives "A".
     */
    override fun loadPlaceholder(): Drawable? {
        val member = context.getKglFromContext().family[key]
        val name = member?.name

        if (name.isNullOrEmpty() || name == "NoName") {
            return super.loadPlaceholder().apply {
                // The cast allows gravity to be set, so the bitmap is drawn centered rather than
                // stretched to the bounds.
                this as BitmapDrawable
                gravity = Gravity.CENTER
            }
        }

        return try {
            val names = name.split(" ")
            // A leading or doubled space leaves an empty word, e.g. " Ana" splits to ["", "Ana"],
            // so indexing it throws and the catch below falls back to the centered placeholder.
            val stringToPrint = names[0][0].toString() + if (names.size > 1) names[1][0] else ""
            if (stringToPrint.isNotEmpty()) {
                InitialsDrawable(stringToPrint, ContextCompat.getColor(context, R.color.colorAccent))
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

    /**
     * Renders the loaded drawable into a size-by-size bitmap; callback is called from load's
     * listener without a thread switch here.
     */
    fun getIconAsync(size: Int, callback: (icon: Icon) -> Unit){
        load({
            callback(Icon.createWithBitmap(it.drawableToBitmap(size, size)))
        })
    }

    /**
     * Unless refresh is set, a cached framed bitmap is handed back synchronously and load is
     * skipped. A fresh build is composed on the main thread, directly or through a posted Handler,
     * so its callback runs there.
     */
    fun loadMarkerBitmap(refresh: Boolean = false, callback: (bitmap: Bitmap) -> Unit) {
        if(!refresh) {
            KGL.bitmapCache.get(key + "_marker")?.also {bitmap ->
                callback(bitmap)
                return
            }
        }

        // Draws the member drawable inside the marker frame and caches the result.
        load(listener = { drawable ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                val markerBitmap =
                    KGL.bitmapCache.get("marker") ?: context.drawableResToBitmap(
                        R.drawable.marker
                    )
                // Caching under the shared key "marker" lets every member's marker reuse one
                // decoded frame.
                KGL.bitmapCache.put("marker", markerBitmap)

                val bmp =
                    Bitmap.createBitmap(
                        markerBitmap!!.width,
                        markerBitmap.height,
                        Bitmap.Config.ARGB_8888
                    )
                val canvas = Canvas(bmp)
                val padding = context.dip(5)

                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                val sz = markerBitmap.width - padding
                // Bounds come from the frame width only, e.g. a 100 px frame with 10 px padding
                // gives (10, 10, 90, 90); the image is drawn first so the frame covers its edges.
                drawable.setBounds(padding, padding, sz, sz)
                drawable.draw(canvas)
                canvas.drawBitmap(markerBitmap, 0F, 0F, paint)
                // This is the entry the early cache check reads on the next non-refresh call.
                KGL.bitmapCache.put(key + "_marker", bmp)
                callback(bmp)
            } else {
                Handler(Looper.getMainLooper()).post {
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
                    val padding = context.dip(5)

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

/**
 * The member's initials in white on a round patch of [color] (what the placeholder shows for a
 * named member without a photo).
 */
private class InitialsDrawable(private val text: String, color: Int) : ShapeDrawable(OvalShape()) {
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    init {
        // paint is ShapeDrawable's fill paint, so the oval takes the given color.
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val r = bounds
        // Text height is half the shorter side, e.g. 40 px for 80 x 80 bounds.
        textPaint.textSize = Math.min(r.width(), r.height()) / 2f
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down
        // until the glyphs sit centered vertically.
        val y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, r.exactCenterX(), y, textPaint)
    }
}
