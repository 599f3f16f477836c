// Stand-in for Firebase Realtime Database (not served here): listeners and key-ordered queries on the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Objects;

public class Query {
    final Repo repo;
    final List<String> path;
    final boolean orderByKey;
    final String endAtKey;
    final int limitToLast;

    Query(Repo repo, List<String> path, boolean orderByKey, String endAtKey, int limitToLast) {
        this.repo = repo;
        this.path = path;
        this.orderByKey = orderByKey;
        this.endAtKey = endAtKey;
        this.limitToLast = limitToLast;
    }

    boolean hasParams() {
        return endAtKey != null || limitToLast > 0;
    }

    boolean sameSpec(Query other) {
        return repo == other.repo && path.equals(other.path) && orderByKey == other.orderByKey
                && Objects.equals(endAtKey, other.endAtKey) && limitToLast == other.limitToLast;
    }

    /** Fires now with the current data (posted to the main looper), then on every change until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.addValueListener(this, listener, true);
    }

    /** Reports every existing child as added, then additions, changes and removals. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.removeListener(this, listener);
    }

    /** Nothing to sync: the data is always local. */
    public void keepSynced(boolean keepSynced) {
    }

    public Task<DataSnapshot> get() {
        return repo.get(this);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }

    public Query orderByKey() {
        return new Query(repo, path, true, endAtKey, limitToLast);
    }

    /** With orderByKey: keeps children whose key sorts at or before this key. */
    public Query endAt(String key) {
        if (key == null) {
            throw new IllegalArgumentException("endAt key must not be null");
        }
        return new Query(repo, path, orderByKey, key, limitToLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        if (limitToLast > 0) {
            throw new IllegalArgumentException("Can't call limitToLast on query with previously set limit!");
        }
        return new Query(repo, path, orderByKey, endAtKey, limit);
    }
}
