package com.norleren.gl.chat

/** Folders of the app's files on shared storage. */
object Paths {
    /** The folder, below the external storage root, that received chat pictures are saved in. */
    fun appDir(): String = "/GeoLoc"
}
