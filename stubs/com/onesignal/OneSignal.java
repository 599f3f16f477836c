// Stand-in for OneSignal's com.onesignal.OneSignal (push SDK): posts are queued locally instead of sent.
package com.onesignal;

import android.content.Context;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    /** Implemented by the app's notification service extension. */
    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    /**
     * Stand-in only: receives each posted notification and returns the response body; a thrown
     * exception is reported to the caller as a failure.
     */
    public interface NotificationSink {
        JSONObject post(JSONObject notification) throws Exception;
    }

    /** Stand-in only: every notification posted, in order, for a run to read. */
    public static final LinkedBlockingQueue<JSONObject> postedNotifications = new LinkedBlockingQueue<>();

    private static final Map<String, String> tags = new ConcurrentHashMap<>();
    private static volatile NotificationSink sink;

    /** Stand-in only: routes later posts to the sink (null restores the default success reply). */
    public static void setNotificationSink(NotificationSink notificationSink) {
        sink = notificationSink;
    }

    public static void postNotification(JSONObject json, PostNotificationResponseHandler handler) {
        JSONObject copy;
        try {
            copy = new JSONObject(json.toString());
        } catch (JSONException e) {
            copy = json;
        }
        postedNotifications.add(copy);
        JSONObject response;
        try {
            NotificationSink current = sink;
            response = current != null ? current.post(copy) : defaultResponse(copy);
        } catch (Exception e) {
            if (handler != null) {
                handler.onFailure(error(String.valueOf(e.getMessage())));
            }
            return;
        }
        if (handler != null) {
            handler.onSuccess(response);
        }
    }

    public static void sendTag(String key, String value) {
        if (value == null || value.isEmpty()) {
            tags.remove(key);
        } else {
            tags.put(key, value);
        }
    }

    private static JSONObject defaultResponse(JSONObject notification) throws JSONException {
        JSONArray ids = notification.optJSONArray("include_player_ids");
        int recipients = ids == null ? 0 : ids.length();
        if (recipients == 0) {
            throw new JSONException("All included players are not subscribed");
        }
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("recipients", recipients);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("errors", new JSONArray().put(message));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
