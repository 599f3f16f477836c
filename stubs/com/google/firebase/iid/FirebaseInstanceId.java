// Stand-in for Firebase Instance ID (a server issues the token; the served AAR needs the real FirebaseApp): one generated id and token per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String getId() {
        return id;
    }

    /** The push token the server would issue for this instance. */
    public String getToken() {
        return id + ":APA91b" + id;
    }
}
