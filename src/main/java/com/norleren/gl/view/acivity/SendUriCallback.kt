package com.norleren.gl.view.acivity

import android.net.Uri
import com.norleren.gl.KGL

object SendUriCallback: (Uri) -> Unit {
    /**
     * Only the uri's string form is kept, in KGL.photoUri.
     */
    override fun invoke(uri: Uri) {
        KGL.photoUri = uri.toString()
    }
}
