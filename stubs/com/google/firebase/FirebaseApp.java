// Stand-in for FirebaseApp (not served here): named app handles that select separate in-process back ends.
package com.google.firebase;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();
    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    /** Unlike the SDK, an app that was never initialized is created on first request. */
    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = APPS.get(name);
        if (app == null) {
            app = new FirebaseApp(name);
            APPS.put(name, app);
        }
        return app;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "FirebaseApp{" + name + "}";
    }
}
