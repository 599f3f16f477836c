// Stand-in for Cloud Storage for Firebase (not served here): the outcome of a putBytes or putFile.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        private final StorageReference storage;

        TaskSnapshot(StorageReference storage) {
            this.storage = storage;
        }

        /** The uploaded object. */
        public StorageReference getStorage() {
            return storage;
        }
    }

    UploadTask() {
    }
}
