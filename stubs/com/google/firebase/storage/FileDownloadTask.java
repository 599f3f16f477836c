// Stand-in for Cloud Storage for Firebase (not served here): the outcome of a getFile.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }

    FileDownloadTask() {
    }
}
