// Stand-in for Firebase Realtime Database (not served here): one in-process tree per database URL.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final String DEFAULT_APP = "[DEFAULT]";
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final Repo repo;

    private FirebaseDatabase(String url) {
        repo = new Repo(url);
    }

    /** The default app's database. */
    public static FirebaseDatabase getInstance() {
        return getInstance(defaultUrl(DEFAULT_APP));
    }

    /** The database at this URL; each URL holds its own tree. */
    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        FirebaseDatabase db = INSTANCES.get(key);
        if (db == null) {
            db = new FirebaseDatabase(key);
            INSTANCES.put(key, db);
        }
        return db;
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return getInstance(defaultUrl(app.getName()));
    }

    private static String defaultUrl(String appName) {
        return "https://" + (DEFAULT_APP.equals(appName) ? "default" : appName) + "-rtdb.local";
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Test hook: the server's rules deny this user reads at and under [path] (e.g. removed from a family). */
    public void denyForTests(String path) {
        repo.deny(Repo.parsePath(path));
    }

    /** Test hook: drops every database with its data and listeners; pending callbacks are not delivered. */
    public static synchronized void resetForTests() {
        for (FirebaseDatabase db : INSTANCES.values()) {
            db.repo.close();
        }
        INSTANCES.clear();
    }
}
