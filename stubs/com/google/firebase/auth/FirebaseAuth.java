// Stand-in for Firebase Authentication (not served here): in-process sign-in without a server.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> knownUids = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Memory only: each process starts signed out, while the SDK restores the last signed-in user
     * on the next launch.
     */
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    /** Signs in as a new anonymous user with a freshly generated uid. */
    public Task<AuthResult> signInAnonymously() {
        // Always makes a new user, whereas the SDK returns the anonymous user already signed in.
        char[] uid = new char[28];
        for (int i = 0; i < uid.length; i++) {
            uid[i] = UID_CHARS.charAt(random.nextInt(UID_CHARS.length()));
        }
        return signIn(new FirebaseUser(new String(uid), null, null));
    }

    /** The uid is derived from the credential's token, so the same token signs in the same user again. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken != null ? credential.idToken : credential.accessToken;
        if (token == null) {
            TaskCompletionSource<AuthResult> failed = new TaskCompletionSource<>();
            main().post(() -> failed.setException(new IllegalArgumentException("The supplied auth credential is empty.")));
            return failed.getTask();
        }
        // The SDK ties the uid to the account; here it comes from the token, so a new token for
        // one account gives a new uid.
        return signIn(new FirebaseUser(uidFor(credential.provider + ":" + token), null, null));
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** The listener is called once with the current state, then on every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main().post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    /** Test hook: signs out and forgets listeners and known users. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        boolean isNew;
        synchronized (knownUids) {
            // Only this process remembers uids, so after a restart every sign-in reports a new
            // user.
            isNew = knownUids.add(user.getUid());
        }
        currentUser = user;
        AuthResult result = new AuthResult(user, new AdditionalUserInfo(isNew));
        TaskCompletionSource<AuthResult> done = new TaskCompletionSource<>();
        notifyListeners();
        main().post(() -> done.setResult(result));
        return done.getTask();
    }

    private void notifyListeners() {
        for (AuthStateListener l : listeners) {
            main().post(() -> {
                if (listeners.contains(l)) {
                    l.onAuthStateChanged(this);
                }
            });
        }
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static String uidFor(String seed) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            char[] uid = new char[28];
            for (int i = 0; i < uid.length; i++) {
                uid[i] = UID_CHARS.charAt((hash[i] & 0xff) % UID_CHARS.length());
            }
            return new String(uid);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
