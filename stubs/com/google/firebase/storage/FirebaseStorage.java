// Stand-in for Cloud Storage for Firebase (not served here): buckets kept as folders under java.io.tmpdir.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final String DEFAULT_APP = "[DEFAULT]";
    /** The default app's bucket: the one the app's code also names by URL for the user photos. */
    private static final String DEFAULT_BUCKET = "storage-bucket.example";
    private static final Map<String, FirebaseStorage> INSTANCES = new HashMap<>();
    private static File root;

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** The default app's bucket. */
    public static FirebaseStorage getInstance() {
        return forBucket(DEFAULT_BUCKET);
    }

    /** The bucket named by a gs:// URL. */
    public static FirebaseStorage getInstance(String url) {
        return forBucket(StorageReference.parse(url)[0]);
    }

    /** The app's own bucket, named after the app. */
    public static FirebaseStorage getInstance(FirebaseApp app) {
        return forBucket(DEFAULT_APP.equals(app.getName()) ? DEFAULT_BUCKET : app.getName());
    }

    private static synchronized FirebaseStorage forBucket(String bucket) {
        FirebaseStorage s = INSTANCES.get(bucket);
        if (s == null) {
            s = new FirebaseStorage(bucket);
            INSTANCES.put(bucket, s);
        }
        return s;
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /** Takes gs://bucket/path URLs (any bucket) and the file: URLs that getDownloadUrl hands out. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        String[] parts = StorageReference.parse(fullUrl);
        return new StorageReference(parts[0], "").child(parts[1]);
    }

    /** Folder holding one subfolder per bucket; objects are files at their path inside it. */
    static synchronized File root() {
        if (root == null) {
            try {
                root = Files.createTempDirectory("firebase-storage").toFile();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create the storage folder", e);
            }
            File dir = root;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dir)));
        }
        return root;
    }

    /** Test hook: deletes every stored object. */
    public static synchronized void resetForTests() {
        if (root != null) {
            deleteTree(root);
            root = null;
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
