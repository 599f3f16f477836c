package com.norleren.gl.chat

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.widget.Toast
import app.geoloc.R
import app.support.getKglFromContext
import com.google.firebase.storage.FirebaseStorage
import kotlin.concurrent.thread

/**
 * Sends a picture to the family chat: the picture goes to Firebase Storage
 * ("chat/<family>/<file name>") and the chat gets "firebasestorage://<file name>". The picked
 * URI is kept in the "uri" preferences under the file name, so the sender opens the original.
 * Made with a file name, it is the source of that own picture.
 */
class ImageUploader(private val context: Context, private val fileName: String? = null) : ImageSource {

    fun upload(uri: Uri) {
        val name = "pic_" + System.currentTimeMillis()
        context.getSharedPreferences("uri", Context.MODE_PRIVATE).edit().putString(name, uri.toString()).apply()
        val ref = FirebaseStorage.getInstance().reference
            .child("chat").child(context.getKglFromContext().familyKey).child(name)
        ref.putFile(uri)
            .addOnSuccessListener { context.send(Message("firebasestorage://$name")) }
            .addOnFailureListener {
                Log.w("ImageUploader", it)
                Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show()
            }
    }

    override fun load(callback: (Drawable) -> Unit) {
        val name = fileName ?: return
        val uri = context.getSharedPreferences("uri", Context.MODE_PRIVATE).getString(name, null) ?: return
        thread {
            try {
                val bitmap = context.contentResolver.openInputStream(Uri.parse(uri))
                    ?.use { BitmapFactory.decodeStream(it) } ?: return@thread
                callback(BitmapDrawable(context.resources, bitmap))
            } catch (e: Exception) {
                Log.w("ImageUploader", e)
            }
        }
    }
}
