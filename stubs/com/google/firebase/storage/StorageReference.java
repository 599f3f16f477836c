// Stand-in for Cloud Storage for Firebase (not served here): one object path in a bucket folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /** Accepts a relative path such as "a/b". */
    public StorageReference child(String pathString) {
        List<String> parts = new ArrayList<>();
        for (String p : (path + "/" + pathString).split("/")) {
            if (p.isEmpty()) {
                continue;
            }
            if (p.equals(".") || p.equals("..") || p.indexOf('\0') >= 0) {
                throw new IllegalArgumentException("Invalid storage path: " + pathString);
            }
            parts.add(p);
        }
        return new StorageReference(bucket, String.join("/", parts));
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        try {
            // The write happens on the calling thread, so the task is already complete when it is
            // returned, unlike Firebase Storage, where uploads run in the background and finish
            // later.
            Files.write(prepareFile().toPath(), bytes);
            task.succeed(new UploadTask.TaskSnapshot(this));
        } catch (IOException | RuntimeException e) {
            task.fail(new StorageException("Upload failed: " + e.getMessage(), e));
        }
        return task;
    }

    /** file: URIs are read directly, others through the application's ContentResolver. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try (InputStream in = open(uri)) {
            Files.copy(in, prepareFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.succeed(new UploadTask.TaskSnapshot(this));
        } catch (IOException | RuntimeException e) {
            task.fail(new StorageException("Upload failed: " + e.getMessage(), e));
        }
        return task;
    }

    /** A file: URI of the stored object. */
    public Task<Uri> getDownloadUrl() {
        ResultTask<Uri> task = new ResultTask<>();
        File f = file();
        if (f.isFile()) {
            // The result is a file: URI of the object's file in the local storage folder, unlike
            // Firebase Storage, which hands out an https download URL.
            task.succeed(Uri.fromFile(f));
        } else {
            task.fail(notFound());
        }
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        File f = file();
        if (!f.isFile()) {
            task.fail(notFound());
            return task;
        }
        try {
            File parent = destination.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(f.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.succeed(new FileDownloadTask.TaskSnapshot());
        } catch (IOException | RuntimeException e) {
            task.fail(new StorageException("Download failed: " + e.getMessage(), e));
        }
        return task;
    }

    /** Fails when the object is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        ResultTask<byte[]> task = new ResultTask<>();
        File f = file();
        if (!f.isFile()) {
            task.fail(notFound());
        } else if (f.length() > maxDownloadSizeBytes) {
            task.fail(new StorageException("the maximum allowed size was exceeded for this request.",
                    new IndexOutOfBoundsException("the maximum allowed size was exceeded for this request.")));
        } else {
            try {
                task.succeed(Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                task.fail(new StorageException("Download failed: " + e.getMessage(), e));
            }
        }
        return task;
    }

    public Task<Void> delete() {
        ResultTask<Void> task = new ResultTask<>();
        File f = file();
        if (f.isFile() && f.delete()) {
            task.succeed(null);
        } else {
            task.fail(notFound());
        }
        return task;
    }

    /** The objects (items) and folders (prefixes) right under this one, by name. */
    public Task<ListResult> listAll() {
        ResultTask<ListResult> task = new ResultTask<>();
        List<StorageReference> items = new ArrayList<>();
        List<StorageReference> prefixes = new ArrayList<>();
        File[] files = file().listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                (f.isDirectory() ? prefixes : items).add(child(f.getName()));
            }
        }
        task.succeed(new ListResult(items, prefixes));
        return task;
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }

    private static final class ResultTask<T> extends StorageTask<T> {
    }

    private File file() {
        return new File(new File(FirebaseStorage.root(), bucket), path);
    }

    private File prepareFile() throws IOException {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot upload to the root of a bucket");
        }
        File f = file();
        File parent = f.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        return f;
    }

    private StorageException notFound() {
        return new StorageException("Object does not exist at location.", new FileNotFoundException(toString()));
    }

    private static InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        try {
            android.app.Application app = (android.app.Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            InputStream in = app == null ? null : app.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return in;
        } catch (ReflectiveOperationException e) {
            throw new IOException("No application to resolve " + uri, e);
        }
    }

    /** {bucket, path} of a gs://bucket/path URL or of a file: URL inside the storage folder. */
    static String[] parse(String url) {
        Uri uri = Uri.parse(url);
        if ("gs".equals(uri.getScheme()) && uri.getAuthority() != null) {
            String p = uri.getPath();
            return new String[]{uri.getAuthority(), p == null ? "" : p};
        }
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            String rootPath = FirebaseStorage.root().getAbsolutePath() + "/";
            String p = uri.getPath();
            if (p.startsWith(rootPath)) {
                String rest = p.substring(rootPath.length());
                int slash = rest.indexOf('/');
                return slash < 0 ? new String[]{rest, ""} : new String[]{rest.substring(0, slash), rest.substring(slash + 1)};
            }
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
    }
}
