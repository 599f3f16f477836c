package app.recording

/** The app's folder on the external storage, for files kept across reinstalls (member photos). */
object RecordingStorage {
    /** The folder's path below the external storage root, starting with "/". */
    fun getDirectoryName(): String = "/app.geoloc"
}
