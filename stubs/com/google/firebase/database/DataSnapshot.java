// Stand-in for Firebase Realtime Database (not served here): immutable view of one location of the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        Object n = node;
        for (String key : Repo.parsePath(path)) {
            n = Repo.childOf(n, key);
        }
        return new DataSnapshot(ref.child(path), n);
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map && !((Map<?, ?>) node).isEmpty();
    }

    /** Children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                out.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return out;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** Null, String, Boolean, Long, Double, Map&lt;String, Object&gt; or List&lt;Object&gt;. */
    public Object getValue() {
        return Repo.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(Repo.plain(node), valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> t) {
        return Mapper.convert(Repo.plain(node), t.capturedType());
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
