package app.family.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.support.drawableResToBitmap
import app.support.logThrowable
import app.support.saveBitmapToCache
import com.norleren.gl.KGL
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A picture kept under [key] (a member id or photo name): in memory in KGL.bitmapCache, on disk
 * as a file of that name in the cache folder, and fetched from storage by the subclass when
 * neither has it. Until a picture is found the subclass's placeholder is shown.
 */
abstract class CachedBitmap(val key: String, val context: Context) {

    /** The drawable shown while no picture is known. */
    protected abstract fun getDrawableRes(): Int

    /** Downloads the picture; blocks, so it runs on a background thread. Null when not found. */
    protected abstract fun fetchBitmap(): Bitmap?

    /** The copy saved in the cache folder, or null when there is none. */
    protected open fun loadFromDisk(): Bitmap? {
        val file = File(context.cacheDir, key)
        if (!file.exists()) return null
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /** A BitmapDrawable of getDrawableRes(). */
    protected open fun loadPlaceholder(): Drawable? =
        BitmapDrawable(context.resources, context.drawableResToBitmap(getDrawableRes()))

    /** Keeps the picture in memory and in the cache folder. */
    protected fun cache(bitmap: Bitmap) {
        KGL.bitmapCache[key] = bitmap
        context.saveBitmapToCache(key, bitmap)
    }

    /** The picture known without downloading (memory, then disk), or null. */
    val bitmap: Bitmap?
        get() = KGL.bitmapCache[key] ?: loadFromDisk()?.also { KGL.bitmapCache[key] = it }

    /**
     * Gives the picture to [listener]. A copy in memory is given at once on the calling thread;
     * otherwise the disk copy, or the placeholder followed by the downloaded picture, is given on
     * a background thread (so the listener may be called twice). [refresh] skips memory and disk
     * and downloads again; if the download fails the placeholder is given.
     */
    fun load(listener: (Drawable) -> Unit, refresh: Boolean = false) {
        if (!refresh) {
            KGL.bitmapCache[key]?.let {
                listener(BitmapDrawable(context.resources, it))
                return
            }
        }
        executor.execute {
            try {
                var bmp = if (refresh) null else loadFromDisk()
                if (bmp == null) {
                    if (!refresh) loadPlaceholder()?.let(listener)
                    bmp = fetchBitmap()?.also { cache(it) }
                    if (bmp == null && refresh) loadPlaceholder()?.let(listener)
                }
                if (bmp != null) {
                    KGL.bitmapCache[key] = bmp
                    listener(BitmapDrawable(context.resources, bmp))
                }
            } catch (e: Exception) {
                e.logThrowable("CachedBitmap")
            }
        }
    }

    companion object {
        private val executor: ExecutorService = Executors.newCachedThreadPool()
    }
}
