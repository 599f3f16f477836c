// Stand-in for OneSignal's com.onesignal.OSNotificationReceivedEvent (a received push).
package com.onesignal;

/**
 * Unlike OneSignal's event, this stub has no complete method, so nothing here decides whether the
 * notification is shown.
 */
public class OSNotificationReceivedEvent {
    private final OSNotification notification;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
