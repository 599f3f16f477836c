/*
 * Runs a sticky foreground service that shows a permanent notification and records in a static
 * flag whether it is running. Both onCreate and onStartCommand promote it to the foreground and
 * set the flag, and onDestroy clears it. Callers such as the splash screen read the flag through
 * Companion.isRunning before starting the service, so a second start is avoided.
 */
package com.norleren.gl.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import android.app.NotificationManager;

import app.family.sync.Requirement;

import com.norleren.gl.backend.notifications.PermanentNotificationHelper;

public final class PermanentService extends Service {
    /**
     * Process-wide flag; it starts false in each new process, so it only reflects an instance in
     * this process.
     */
    private static boolean running;
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final boolean isRunning() {
            return PermanentService.running;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3277849, PermanentNotificationHelper.INSTANCE.getPermanentNotification(this));
        running = true;
        Requirement.Companion.allSatisfied(this, Requirement.BM_SERVICE, Requirement.PROVIDER);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(61894);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startForeground(3277849, PermanentNotificationHelper.INSTANCE.getPermanentNotification(this));
        running = true;
        // The permanent service replaces the temporary one
        if (TemporarySerice.isRunning()) {
            stopService(new Intent(this, TemporarySerice.class));
        }
        // START_STICKY: the system recreates the service after killing it, with a null intent.
        return START_STICKY;
    }
}
