/*
 * Runs a short-lived foreground service that calls GPSControl.setActive(this, true) throughout a
 * 7000 ms window, then sends the user and stops. Callers use restartWatch; starting the service
 * again delivers a new start command, which resets startTime. scheduleCheck repeats itself on a
 * Timer until the window is spent. The notification is built once and kept in a static field.
 */
package com.norleren.gl.service.location;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.geoloc.R;

import app.geoloc2.ServerClock;

import com.norleren.gl.KGL;
import com.norleren.gl.backend.notifications.NotificationChannelType;
import com.norleren.gl.backend.notifications.PermanentNotificationHelper;
import com.norleren.gl.location.GPSControl;
import com.norleren.gl.view.acivity.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class WatchService extends Service {
    public static final Companion Companion = new Companion();
    private static WeakReference<WatchService> instance;
    private long startTime;
    private static Notification notification;

    /**
     * Each pass either ends the service or repeats setActive and schedules itself for the
     * remaining time. Started at T, the first pass schedules 7000 ms and that pass stops. A start
     * command at T+3000 moves startTime, so the pass at T+7000 schedules 3000 ms more.
     */
    private final void scheduleCheck() {
        if (ServerClock.INSTANCE.serverTimeMillis() - this.startTime >= 7000) {
            Log.wtf("WatchService", "Stopping service");
            // Requires a live KGL instance; the user is sent once before stopping.
            KGL.getInstanceRef().get().user.send();
            stopSelf();
            return;
        }
        GPSControl.setActive(this, true);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public void run() {
                WatchService.runCheck(WatchService.this);
            }
        }, this.startTime + 7000 - ServerClock.INSTANCE.serverTimeMillis());
    }

    @Override // android.app.Service

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Uses an id different from TrackService's, so the two services post separate
        // notifications.
        startForeground(626979, Companion.buildNotification(this));
        if (Build.VERSION.SDK_INT >= 26) {
            instance = new WeakReference<>(this);
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command re-posts the same notification id and restarts the 7000 ms window.
        // Returning START_STICKY asks the system to recreate the service after it is killed.
        startForeground(626979, Companion.buildNotification(this));
        this.startTime = ServerClock.INSTANCE.serverTimeMillis();
        scheduleCheck();
        return START_STICKY;
    }

    /** Starts the watch, or restarts its 7000 ms window when it is running. */
    public static void restartWatch(Context ctx) {
        Companion.startService(ctx);
    }

    /**
     * Called from the TimerTask on the Timer's thread.
     */
    public static final void runCheck(WatchService watchService) {
        watchService.scheduleCheck();
    }

    public static final class Companion {
        private Companion() {
        }


        public final Notification buildNotification(Context context) {
            Notification notification = WatchService.notification;
            if (notification != null) {
                return notification;
            }
            // Built once and cached for the process. FLAG_IMMUTABLE is required from API 31 on, and
            // the random request code makes a match with other PendingIntents unlikely.
            Notification built = new NotificationCompat.Builder(context, NotificationChannelType.GPS.name()).setSound(null).setSmallIcon(R.drawable.ic_notif).setLargeIcon(PermanentNotificationHelper.INSTANCE.getLogo(context)).setPriority(NotificationCompat.PRIORITY_HIGH).setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.notif_updating_location)).setContentIntent(PendingIntent.getActivity(context, new Random().nextInt(), new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true).setColor(ContextCompat.getColor(context, R.color.colorAccent)).build();
            WatchService.notification = built;
            return built;
        }

        /**
         * Reaches onStartCommand whether or not the service is already running; with
         * startForegroundService on API 26+, onCreate's startForeground call comes first.
         */
        public final void startService(Context ctx) {
            if (Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(new Intent(ctx, WatchService.class));
            } else {
                ctx.startService(new Intent(ctx, WatchService.class));
            }
        }
    }
}
