// Stand-in for Firebase Remote Config (not served here): XML defaults plus a test-set override map, no server.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;
    private static final Map<String, String> OVERRIDES = new HashMap<>();

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>} from the
     * application's XML resource; the defaults apply at once.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
                String tag = null;
                String key = null;
                String value = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (event == XmlPullParser.TEXT) {
                        if ("key".equals(tag)) {
                            key = parser.getText();
                        } else if ("value".equals(tag)) {
                            value = parser.getText();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("entry".equals(parser.getName())) {
                            if (key != null) {
                                read.put(key, value == null ? "" : value);
                            }
                            key = null;
                            value = null;
                        }
                        tag = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read remote config defaults " + resourceId, e);
        }
        synchronized (this) {
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    /** Nothing to fetch: completes at once. */
    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /** Nothing fetched to activate: completes at once with false. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /** The override if one is set, else the default, else a static value ("" / false). */
    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        synchronized (OVERRIDES) {
            if (OVERRIDES.containsKey(key)) {
                return new FirebaseRemoteConfigValue(OVERRIDES.get(key));
            }
        }
        return new FirebaseRemoteConfigValue(defaults.get(key));
    }

    /** False when the value is missing or not a boolean string. */
    public boolean getBoolean(String key) {
        try {
            return getValue(key).asBoolean();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }
    }

    /** Test hook: values (by their string form) that take precedence over the defaults; null clears them. */
    public static void setOverridesForTests(Map<String, ?> values) {
        synchronized (OVERRIDES) {
            OVERRIDES.clear();
            if (values != null) {
                for (Map.Entry<String, ?> e : values.entrySet()) {
                    OVERRIDES.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
    }

    /** Test hook: forgets defaults and overrides. */
    public static synchronized void resetForTests() {
        instance = null;
        setOverridesForTests(null);
    }
}
