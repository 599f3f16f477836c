/*
 * Uploads a picked photo. It records the uri locally, shrinks the image and re-encodes it as WEBP,
 * caches a thumbnail through the inherited loader, and stores the bytes at familyKey/key in
 * Firebase Storage. It then sends a chat message carrying the download URL. The key comes from the
 * constructor, so one instance uploads under one name.
 */
package app.member

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import app.support.correctOrientation
import app.support.getKglFromContext
import app.support.logThrowable
import app.geoloc2.ServerClock
import org.jetbrains.anko.doAsync
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.chat.Message
import com.norleren.gl.chat.send
import java.io.ByteArrayOutputStream

/**
 * Default key is ServerClock.serverTimeMillis() divided by 1000, so 5999 becomes "5" and uploads within the
 * same unit share a key.
 */
class UserPhotoUploader constructor(ctx: Context, name : String = ServerClock.serverTimeMillis()
        .div(1000)
        .toString()) : MemberPhotoLoader(name, ctx) {

    /**
     * Samples while decoding, like the loader's file decoder. If a side still exceeds 1024, it
     * scales once more, then corrects orientation.
     */
    private fun decodeUri(uri : Uri) : Bitmap {
        var maxSize = 1024
        val stream = context.contentResolver.openInputStream(uri)

        var inSampleSize = 1
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(stream, null, options)

        // Largest power-of-two sample size that does not shrink the image below maxSize
        while (options.outHeight / inSampleSize > maxSize || options.outWidth / inSampleSize > maxSize)
            inSampleSize *= 2

        inSampleSize = if (inSampleSize < 2) inSampleSize else inSampleSize / 2
        options.inSampleSize =  inSampleSize

        options.inJustDecodeBounds = false
        var bitmap = BitmapFactory.decodeStream(context.contentResolver.openInputStream(uri), null, options)!!

        val width : Float = bitmap.width.toFloat()
        val height : Float = bitmap.height.toFloat()
        // Scale takes the larger ratio, so the shorter side lands on 1024: 1500x1000 gives
        // max(0.683, 1.024) = 1.024 and a 1536x1024 crop.
        if(width > maxSize || height > maxSize) {
            val scale = Math.max(maxSize.toFloat() / width, maxSize.toFloat() / height)
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, Math.round(width * scale), Math.round(height * scale), ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        }

        return bitmap.correctOrientation(context, uri)
    }

    fun uploadPhoto(uri : Uri) {

        // The uri is saved under the key synchronously, before the background work starts.
        context.getSharedPreferences("uri", Context.MODE_PRIVATE).edit()
                .putString(key, uri.toString()).apply()

        doAsync {
            val bitmap = decodeUri(uri)
            val byteArray : ByteArray
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.WEBP, 75, stream)
            byteArray = stream.toByteArray()

            // Must follow the compress step: toThumbnail recycles bitmap, so compressing
            // afterwards would use a recycled bitmap.
            cache(toThumbnail(bitmap))

            val ref = FirebaseStorage.getInstance()
                    .reference.child(context.getKglFromContext().familyKey).child(key)

            ref.putBytes(byteArray).addOnSuccessListener {
                        ref.downloadUrl.addOnSuccessListener {
                            val msg = Message("firebasestorage://" + key)
                            msg.downloadUrl = it.toString()
                            context.send(msg)
                        }
                    }.addOnFailureListener {
                        it.cause?.let { cause ->
                            cause.logThrowable()
                        }
                    }
        }

    }

    companion object
}
