package com.norleren.gl.chat

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import app.support.getKglFromContext
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlin.concurrent.thread

/**
 * A family chat picture in Firebase Storage ("chat/<family>/<file name>"), kept in the cache
 * folder as "<file name>.webp".
 */
class FirebaseDownloader(private val fileName: String, private val context: Context) : ImageSource {

    private val cacheFile get() = File(context.cacheDir, "$fileName.webp")

    /** Downloads the picture into the cache unless it is there; blocks, so call it off the UI thread. */
    fun download(): File? {
        val file = cacheFile
        if (file.exists()) return file
        return try {
            val ref = FirebaseStorage.getInstance().reference
                .child("chat").child(context.getKglFromContext().familyKey).child(fileName)
            Tasks.await(ref.getFile(file))
            file
        } catch (e: Exception) {
            Log.w("FirebaseDownloader", e)
            file.delete()
            null
        }
    }

    override fun load(callback: (Drawable) -> Unit) {
        thread {
            val file = download() ?: return@thread
            val bitmap = BitmapFactory.decodeFile(file.path) ?: return@thread
            callback(BitmapDrawable(context.resources, bitmap))
        }
    }
}
