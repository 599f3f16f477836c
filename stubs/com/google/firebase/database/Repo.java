// Stand-in for Firebase Realtime Database (not served here): the in-process tree, writes and event dispatch.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One JSON-like tree: a node is null, a String, Boolean, Long or Double leaf, or a non-empty
 * TreeMap of children ordered by key. Nodes are never changed once in the tree (each write copies
 * the maps along its path), so snapshots can share them. Listener callbacks and task completions
 * are posted to the main looper in the order the writes happened.
 */
final class Repo {
    /** Keys that read as 32-bit integers sort first, numerically; the rest sort as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null) {
            return -1;
        }
        if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    };

    private static final String INFO = ".info";

    final String url;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<List<String>> deniedPaths = new ArrayList<>();
    private final Map<String, Object> info = new TreeMap<>(KEY_ORDER);
    private Object root;
    private boolean closed;

    Repo(String url) {
        this.url = url;
        // .info/connected stays true and serverTimeOffset stays 0 in this stub, unlike the real
        // database, where they follow the connection state and the measured clock skew to the
        // server.
        info.put("connected", Boolean.TRUE);
        info.put("serverTimeOffset", 0L);
    }

    // ---- paths

    static List<String> parsePath(String path) {
        List<String> out = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                out.add(part);
            }
        }
        return out;
    }

    static void validatePath(List<String> path) {
        for (int i = 0; i < path.size(); i++) {
            String seg = path.get(i);
            if (i == 0 && INFO.equals(seg)) {
                continue;
            }
            if (!validKey(seg)) {
                throw new DatabaseException("Invalid Firebase Database path: " + String.join("/", path)
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
        }
    }

    private static boolean validKey(String key) {
        if (key.isEmpty()) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        return true;
    }

    static List<String> concat(List<String> base, List<String> more) {
        List<String> out = new ArrayList<>(base);
        out.addAll(more);
        return Collections.unmodifiableList(out);
    }

    private static Integer intKey(String s) {
        int n = s.length();
        if (n == 0 || n > 11) {
            return null;
        }
        int i = s.charAt(0) == '-' ? 1 : 0;
        if (i == n || (s.charAt(i) == '0' && n > i + 1) || (i == 1 && s.charAt(1) == '0')) {
            return null;
        }
        for (int j = i; j < n; j++) {
            if (s.charAt(j) < '0' || s.charAt(j) > '9') {
                return null;
            }
        }
        long v = Long.parseLong(s);
        return v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? null : (int) v;
    }

    // ---- reading

    synchronized Object read(List<String> path) {
        return nodeAt(path);
    }

    private Object nodeAt(List<String> path) {
        Object node = root;
        int start = 0;
        if (!path.isEmpty() && INFO.equals(path.get(0))) {
            node = info;
            start = 1;
        }
        for (int i = start; i < path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        }
        return node;
    }

    static Object childOf(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    /** The node a query sees: its ordering is by key, endAt drops later keys, limitToLast keeps the last n. */
    private Object view(Query q) {
        Object node = nodeAt(q.path);
        if (!q.hasParams()) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> children = (TreeMap<String, Object>) node;
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : children.entrySet()) {
            // endAt compares keys here whether or not orderByKey was called, whereas a real query
            // with no orderBy call orders by priority and applies endAt to the priority.
            if (q.endAtKey == null || KEY_ORDER.compare(e.getKey(), q.endAtKey) <= 0) {
                out.put(e.getKey(), e.getValue());
            }
        }
        if (q.limitToLast > 0) {
            while (out.size() > q.limitToLast) {
                out.pollFirstEntry();
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** Plain Java value of a node: maps become HashMap, or ArrayList when the keys look like array indexes. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean array = true;
        for (Object k : map.keySet()) {
            Integer i = intKey((String) k);
            if (i == null || i < 0) {
                array = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (array && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : map.entrySet()) {
                list.set(Integer.parseInt((String) e.getKey()), plain(e.getValue()));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put((String) e.getKey(), plain(e.getValue()));
        }
        return out;
    }

    // ---- writing

    /** Sets every path of the map (already relative to the root) to its value in one step. */
    synchronized Task<Void> write(Map<List<String>, Object> updates, DatabaseReference ref,
                                  DatabaseReference.CompletionListener listener) {
        checkOpen();
        Map<List<String>, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> e : updates.entrySet()) {
            List<String> path = e.getKey();
            validatePath(path);
            if (!path.isEmpty() && INFO.equals(path.get(0))) {
                throw new DatabaseException("Invalid write location: " + String.join("/", path));
            }
            nodes.put(path, toNode(Mapper.serialize(e.getValue()), path));
        }
        for (Map.Entry<List<String>, Object> e : nodes.entrySet()) {
            root = setAt(root, e.getKey(), 0, e.getValue());
        }
        dispatch();
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        // Every write here completes with a null error on a later main-looper turn, and no write
        // rules are checked; the real database reports a DatabaseError when the server rejects the
        // write.
        main().post(() -> {
            done.setResult(null);
            if (listener != null) {
                listener.onComplete(null, ref);
            }
        });
        return done.getTask();
    }

    private static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> old = (Map<String, Object>) node;
            map.putAll(old);
        }
        String key = path.get(i);
        Object child = setAt(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Plain value to tree node: lists become index-keyed maps, nulls and empty maps vanish, server values resolve. */
    private Object toNode(Object plain, List<String> path) {
        if (plain == null || plain instanceof String || plain instanceof Boolean || plain instanceof Long
                || plain instanceof Double) {
            return plain;
        }
        if (plain instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) plain;
            if (map.size() == 1 && map.containsKey(".sv")) {
                return serverValue(map.get(".sv"), path);
            }
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = (String) e.getKey();
                if (!validKey(key)) {
                    throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
                }
                Object child = toNode(e.getValue(), concat(path, Collections.singletonList(key)));
                if (child != null) {
                    out.put(key, child);
                }
            }
            return out.isEmpty() ? null : out;
        }
        if (plain instanceof List) {
            List<?> list = (List<?>) plain;
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < list.size(); i++) {
                String key = String.valueOf(i);
                Object child = toNode(list.get(i), concat(path, Collections.singletonList(key)));
                if (child != null) {
                    out.put(key, child);
                }
            }
            return out.isEmpty() ? null : out;
        }
        throw new DatabaseException("Unsupported value type " + plain.getClass().getName());
    }

    private Object serverValue(Object sv, List<String> path) {
        if ("timestamp".equals(sv)) {
            // The timestamp comes from the device clock here, while the real server fills in its
            // own time.
            return System.currentTimeMillis();
        }
        if (sv instanceof Map && ((Map<?, ?>) sv).get("increment") instanceof Number) {
            Number delta = (Number) ((Map<?, ?>) sv).get("increment");
            Object current = nodeAt(path);
            if (current instanceof Long && delta instanceof Long) {
                long a = (Long) current;
                long b = (Long) delta;
                long sum = a + b;
                return ((a ^ sum) & (b ^ sum)) < 0 ? Mapper.number((double) a + b) : sum;
            }
            double base = current instanceof Number ? ((Number) current).doubleValue() : 0;
            return Mapper.number(base + delta.doubleValue());
        }
        throw new DatabaseException("Invalid server value: " + sv);
    }

    // ---- listeners

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        Object last;
        volatile boolean removed;

        Registration(Query query, ValueEventListener v, ChildEventListener c, boolean once) {
            this.query = query;
            this.valueListener = v;
            this.childListener = c;
            this.once = once;
        }
    }

    synchronized void addValueListener(Query q, ValueEventListener listener, boolean once) {
        checkOpen();
        Registration r = new Registration(q, listener, null, once);
        if (cancelledIfDenied(r)) {
            return;
        }
        r.last = view(q);
        fireValue(r, r.last);
        if (!once) {
            registrations.add(r);
        }
    }

    synchronized void addChildListener(Query q, ChildEventListener listener) {
        checkOpen();
        Registration r = new Registration(q, null, listener, false);
        if (cancelledIfDenied(r)) {
            return;
        }
        r.last = view(q);
        diffChildren(r, null, r.last);
        registrations.add(r);
    }

    /** The server's rules now deny reading at and under [path]: its listeners are cancelled. */
    synchronized void deny(List<String> path) {
        deniedPaths.add(path);
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (denied(r.query.path)) {
                it.remove();
                cancel(r);
            }
        }
    }

    /** A read the rules deny is cancelled instead of registered; true when it was. */
    private boolean cancelledIfDenied(Registration r) {
        if (!denied(r.query.path)) {
            return false;
        }
        cancel(r);
        return true;
    }

    private boolean denied(List<String> path) {
        for (List<String> d : deniedPaths) {
            if (path.size() >= d.size() && path.subList(0, d.size()).equals(d)) {
                return true;
            }
        }
        return false;
    }

    /** As the server does on a denied read: onCancelled with PERMISSION_DENIED, then no more events. */
    private void cancel(Registration r) {
        DatabaseError error = new DatabaseError(DatabaseError.PERMISSION_DENIED, "Permission denied");
        r.removed = true;
        main().post(() -> {
            if (r.valueListener != null) {
                r.valueListener.onCancelled(error);
            } else {
                r.childListener.onCancelled(error);
            }
        });
    }

    synchronized void removeListener(Query q, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if ((r.valueListener == listener || r.childListener == listener) && r.query.sameSpec(q)) {
                r.removed = true;
                it.remove();
            }
        }
    }

    /**
     * get reads only the local tree and ignores denied paths, so it never fails; the real get
     * fails when the server denies the read.
     */
    synchronized Task<DataSnapshot> get(Query q) {
        checkOpen();
        DataSnapshot snapshot = new DataSnapshot(q.getRef(), view(q));
        TaskCompletionSource<DataSnapshot> done = new TaskCompletionSource<>();
        main().post(() -> done.setResult(snapshot));
        return done.getTask();
    }

    /** Called after each write: every listener whose view changed gets its events. */
    private void dispatch() {
        for (Registration r : new ArrayList<>(registrations)) {
            Object now = view(r.query);
            Object before = r.last;
            if (Objects.equals(before, now)) {
                continue;
            }
            r.last = now;
            if (r.valueListener != null) {
                fireValue(r, now);
            } else {
                diffChildren(r, before, now);
            }
        }
    }

    private void fireValue(Registration r, Object node) {
        DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), node);
        post(r, () -> r.valueListener.onDataChange(snapshot));
    }

    private void diffChildren(Registration r, Object before, Object now) {
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
        DatabaseReference ref = r.query.getRef();
        for (Map.Entry<?, ?> e : old.entrySet()) {
            if (!cur.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(ref.child((String) e.getKey()), e.getValue());
                post(r, () -> r.childListener.onChildRemoved(s));
            }
        }
        String previous = null;
        for (Map.Entry<?, ?> e : cur.entrySet()) {
            String key = (String) e.getKey();
            Object was = old.get(key);
            if (!Objects.equals(was, e.getValue())) {
                DataSnapshot s = new DataSnapshot(ref.child(key), e.getValue());
                String prev = previous;
                if (was == null) {
                    post(r, () -> r.childListener.onChildAdded(s, prev));
                } else {
                    post(r, () -> r.childListener.onChildChanged(s, prev));
                }
            }
            previous = key;
        }
    }

    private void post(Registration r, Runnable event) {
        main().post(() -> {
            if (!r.removed) {
                event.run();
            }
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private void checkOpen() {
        if (closed) {
            throw new DatabaseException("This FirebaseDatabase instance was reset; call getInstance() again");
        }
    }

    synchronized void close() {
        closed = true;
        for (Registration r : registrations) {
            r.removed = true;
        }
        registrations.clear();
    }

    // ---- push keys

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    /** 8 characters of time then 12 random ones; keys made in the same millisecond count upwards. */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        } else {
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
            lastPushTime = now;
        }
        char[] out = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            out[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        for (int i = 0; i < 12; i++) {
            out[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(out);
    }
}
