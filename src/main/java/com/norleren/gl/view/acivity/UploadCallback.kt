/*
 * Runs after a successful photo upload: reloads the member marker into the activity in
 * KGL.activityRef, if there is one, sends a push notification, then stores the download URL
 * through SendUriCallback.
 */
package com.norleren.gl.view.acivity

import app.family.sync.PushNotification2
import app.lorlarix.MemberMarker
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.norleren.gl.KGL

class UploadCallback(val fileRef: StorageReference, val photoName: String): (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        KGL.activityRef?.get()?.let { activity ->
            MemberMarker(photoName, activity).load(ShowPhotoCallback(activity), true)
        }
        PushNotification2(327).send()
        fileRef.downloadUrl.addOnSuccessListener(SendUriCallback)
    }
}
