// Stand-in for Cloud Functions callables (not served here): calls handlers registered in process by name.
package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFunctions {
    /**
     * Server side of one callable. It runs on the main looper and gets the call's data as a
     * server would see it (Map, List, String, Boolean, Integer/Long/Double or null). It returns the
     * result data, or a gms Task whose result is the data; throwing a FirebaseFunctionsException
     * fails the call with that code, any other exception fails it with INTERNAL.
     */
    public interface Handler {
        Object call(Object data) throws Exception;
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    /** Registers (or with null removes) the callable of this name, for every region and app. */
    public static void register(String name, Handler handler) {
        if (handler == null) {
            HANDLERS.remove(name);
        } else {
            HANDLERS.put(name, handler);
        }
    }

    /**
     * The registered handler, else the server's own callable of that name: the class
     * com.google.firebase.functions.server.&lt;Name&gt; (first letter upper case), a Handler with a
     * no-argument constructor. Null when neither exists.
     */
    static Handler handler(String name) {
        Handler registered = HANDLERS.get(name);
        if (registered != null || name.isEmpty()) return registered;
        try {
            String type = "com.google.firebase.functions.server." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            return (Handler) Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    /** Regions share one registry. */
    public static FirebaseFunctions getInstance(String regionOrCustomDomain) {
        return INSTANCE;
    }

    /** Apps share one registry. */
    public static FirebaseFunctions getInstance(FirebaseApp app) {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
