// Stand-in for Firebase Realtime Database (not served here): a location in the in-process tree, with writes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, Collections.unmodifiableList(path), false, null, 0);
    }

    /** Accepts a relative path such as "a/b". */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> full = Repo.concat(path, Repo.parsePath(pathString));
        Repo.validatePath(full);
        return new DatabaseReference(repo, full);
    }

    /** A child with a new unique key that sorts after all keys pushed earlier. */
    public DatabaseReference push() {
        return child(Repo.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Writes a Map, List, String, Number, Boolean, null (deletes) or an object's public
     * getters and fields; the task completes on the main looper after the listeners' events.
     */
    public Task<Void> setValue(Object value) {
        return repo.write(Collections.singletonMap(path, value), this, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        repo.write(Collections.singletonMap(path, value), this, listener);
    }

    /** Keys are paths relative to this location ("a/b"); all of them change in one step. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return repo.write(relative(update), this, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        repo.write(relative(update), this, listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    private Map<List<String>, Object> relative(Map<String, Object> update) {
        Map<List<String>, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            out.put(Repo.concat(path, Repo.parsePath(e.getKey())), e.getValue());
        }
        List<List<String>> paths = new ArrayList<>(out.keySet());
        for (List<String> a : paths) {
            for (List<String> b : paths) {
                if (a != b && b.size() > a.size() && b.subList(0, a.size()).equals(a)) {
                    throw new DatabaseException("Path '" + String.join("/", a) + "' is an ancestor of '"
                            + String.join("/", b) + "' in an update.");
                }
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return path.isEmpty() ? repo.url : repo.url + "/" + String.join("/", path);
    }
}
