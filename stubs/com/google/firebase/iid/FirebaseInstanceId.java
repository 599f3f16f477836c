// Stand-in for Firebase Instance ID (its SDK needs the Firebase component runtime, which the FirebaseApp stand-in has not): one FCM token per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = "fcm-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The device's FCM registration token. */
    public String getToken() {
        return token;
    }
}
