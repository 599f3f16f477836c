/*
 * Downloads a member photo named by key from Firebase Storage, under the family's folder, into a
 * local webp file. It then decodes that file downsampled and center-crops it to a 193x150 dp
 * thumbnail. fetchBitmap blocks on a latch until a Storage listener releases it. Those listeners
 * are delivered on the main thread, so fetchBitmap must run off it.
 */
package app.member

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Environment
import app.family.sync.CachedBitmap
import app.geoloc.R
import app.recording.RecordingStorage
import app.support.getKglFromContext
import app.support.hasPermission
import app.support.logThrowable
import org.jetbrains.anko.dip
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch

open class MemberPhotoLoader(name: String, ctx: Context) : CachedBitmap(name, ctx) {

    /**
     * Decodes in two passes, each opening its own stream: bounds only first, then pixels at the
     * chosen sample size. A null decode throws through the !! into fetchBitmap's catch.
     */
    private fun decodeBitmapFile(file : File, reqWidth : Int, reqHeight : Int) : Bitmap {
        var inSampleSize = 1
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(FileInputStream(file), null, options)

        // Largest power-of-two sample size that does not shrink the image below the requested size
        while (options.outHeight / inSampleSize > reqHeight || options.outWidth / inSampleSize > reqWidth)
            inSampleSize *= 2

        // Stepping back one doubling keeps both sides at or above the request. For example,
        // 1000x800 against 193x150 px stops the loop at 8 (125x100), then halves to 4, giving
        // 250x200.
        inSampleSize = if (inSampleSize < 2) inSampleSize else inSampleSize / 2
        options.inSampleSize =  inSampleSize

        options.inJustDecodeBounds = false
        return BitmapFactory.decodeStream(FileInputStream(file), null, options)!!
    }

    /**
     * Recomputed on each read. It uses the external recordings directory when write permission is
     * granted, otherwise the app cache directory.
     */
    private val cacheFile: File
        get() {
            val cacheFile : File
            if(context.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                val directory = File(Environment.getExternalStorageDirectory().absolutePath + RecordingStorage.getDirectoryName())
                directory.mkdirs()
                cacheFile =
                        File(directory, "$key.webp")
            } else {
                cacheFile = File(context.cacheDir, key + ".webp")
            }
            return cacheFile
        }

    public override fun fetchBitmap(): Bitmap? {
        val latch = CountDownLatch(1)
        val file = cacheFile
        var bitmap: Bitmap? = null
        FirebaseStorage.getInstance()
                .getReferenceFromUrl("gs://photo-storage.example").child(context.getKglFromContext().familyKey)
                .child(key)
                .getFile(file)
                .addOnFailureListener { latch.countDown() }
                .addOnSuccessListener {
                    // The finally block releases the latch even when decoding fails, leaving
                    // bitmap null.
                    try {
                        bitmap = toThumbnail(decodeBitmapFile(file, context.dip(193), context.dip(150)))
                    } catch (error: Exception) {
                        error.logThrowable("MemberPhoto")
                    } finally {
                        latch.countDown()
                    }
                }
        latch.await()
        return bitmap
    }


    /**
     * OPTIONS_RECYCLE_INPUT recycles the passed bitmap, so callers must not use it afterwards.
     */
    protected fun toThumbnail(bitmap: Bitmap): Bitmap {
        return ThumbnailUtils.extractThumbnail(bitmap,
                context.dip(193),
                context.dip(150),
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }

    override fun getDrawableRes(): Int {
        return R.drawable.ic_crop_original_black_24dp
    }
}
