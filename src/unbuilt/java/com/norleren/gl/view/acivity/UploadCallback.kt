package com.norleren.gl.view.acivity

import app.family.sync.PushNotification2
import app.lorlarix.MemberMarker
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.w_2
import com.norleren.gl.KGL

class UploadCallback(val fileTask: StorageReference, val photoName: String): (w_2.b_2) -> Unit {
    /**
     * On upload, refresh the open map's marker, send notification 327, then pass the reference's
     * uri to SendUriCallback.
     */
    override fun invoke(snapshot: w_2.b_2) {
        KGL.dialogRef?.get()?.let { activity ->
            MemberMarker(photoName, activity).fetch(ShowPhotoCallback(activity), true)
        }
        PushNotification2(327).send()
        fileTask.i().j(SendUriCallback)
    }
}
