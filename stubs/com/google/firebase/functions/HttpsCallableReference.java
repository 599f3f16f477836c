// Stand-in for Cloud Functions callables (not served here): a callable looked up by name when called.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * There is no setTimeout or withTimeout here and calls never time out, while the real reference
 * fails a call with DEADLINE_EXCEEDED once its timeout passes.
 */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    /** Data goes through the same shape changes as JSON; an unregistered name fails with NOT_FOUND. */
    public Task<HttpsCallableResult> call(Object data) {
        Object request = json(data);
        TaskCompletionSource<HttpsCallableResult> done = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> run(request, done));
        return done.getTask();
    }

    private void run(Object request, TaskCompletionSource<HttpsCallableResult> done) {
        FirebaseFunctions.Handler handler = FirebaseFunctions.handler(name);
        if (handler == null) {
            done.setException(new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null));
            return;
        }
        try {
            Object response = handler.call(request);
            if (response instanceof Task) {
                ((Task<?>) response).addOnCompleteListener(t -> {
                    if (t.isSuccessful()) {
                        finish(t.getResult(), done);
                    } else {
                        done.setException(wrap(t.getException()));
                    }
                });
            } else {
                finish(response, done);
            }
        } catch (Exception e) {
            done.setException(wrap(e));
        }
    }

    private static void finish(Object response, TaskCompletionSource<HttpsCallableResult> done) {
        try {
            done.setResult(new HttpsCallableResult(json(response)));
        } catch (IllegalArgumentException e) {
            done.setException(wrap(e));
        }
    }

    private static FirebaseFunctionsException wrap(Exception e) {
        if (e instanceof FirebaseFunctionsException) {
            return (FirebaseFunctionsException) e;
        }
        // The handler's own message is passed on here, whereas a real server answers any error
        // that is not an HttpsError with INTERNAL and the bare message INTERNAL.
        String message = e == null || e.getMessage() == null ? "INTERNAL" : e.getMessage();
        return new FirebaseFunctionsException(message, FirebaseFunctionsException.Code.INTERNAL, null, e);
    }

    /** Maps become HashMap, lists and arrays ArrayList, whole numbers Integer (or Long when too big). */
    static Object json(Object o) {
        if (o == null || o == JSONObject.NULL) {
            return null;
        }
        if (o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Character) {
            return o.toString();
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            boolean whole = o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte
                    || (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e15);
            if (!whole) {
                return d;
            }
            long v = o instanceof Long ? (Long) o : ((Number) o).longValue();
            return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
        }
        if (o instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                out.put(String.valueOf(e.getKey()), json(e.getValue()));
            }
            return out;
        }
        if (o instanceof JSONObject) {
            JSONObject obj = (JSONObject) o;
            Map<String, Object> out = new HashMap<>();
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, json(obj.opt(k)));
            }
            return out;
        }
        List<Object> out = new ArrayList<>();
        if (o instanceof Iterable) {
            for (Object item : (Iterable<?>) o) {
                out.add(json(item));
            }
            return out;
        }
        if (o instanceof JSONArray) {
            JSONArray arr = (JSONArray) o;
            for (int i = 0; i < arr.length(); i++) {
                out.add(json(arr.opt(i)));
            }
            return out;
        }
        if (o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) {
                out.add(json(Array.get(o, i)));
            }
            return out;
        }
        throw new IllegalArgumentException("Object cannot be encoded in JSON: " + o);
    }
}
