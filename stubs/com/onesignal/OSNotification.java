// Stand-in for OneSignal's com.onesignal.OSNotification (a push's id and custom data).
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final String notificationId;
    private final JSONObject additionalData;

    public OSNotification(String notificationId, JSONObject additionalData) {
        this.notificationId = notificationId;
        this.additionalData = additionalData;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
