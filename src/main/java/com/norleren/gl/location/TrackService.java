/*
 * Keeps a foreground GPS tracking service running in short windows and writes each fix to the
 * user's record. Callers go through Companion.requestTracking, which stamps a key with a deadline
 * 7000 ms ahead and either starts the service or moves the running one's startTime. onStartCommand
 * and a Timer then call checkAndRestart until the window ends. onLocationChanged sends the user,
 * writes the bearing, uploads and checks geofences for family status 0, and stops once no key is
 * active. A status callback chosen by API level keeps the used-satellite count, and counts,
 * deadlines, notification and instance sit in static fields shared with Companion.
 */
package com.norleren.gl.location;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.geoloc.R;

import app.geoloc2.ServerClock;

import com.google.firebase.database.DatabaseReference;
import com.norleren.gl.Containers.Member;
import com.norleren.gl.KGL;
import com.norleren.gl.backend.notifications.NotificationChannelType;
import com.norleren.gl.backend.notifications.PermanentNotificationHelper;
import com.norleren.gl.view.acivity.MainActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.jetbrains.anko.AsyncKt;
import org.jetbrains.anko.Sdk27ServicesKt;

public final class TrackService extends Service implements LocationListener {
    public static final Companion Companion = new Companion();
    /**
     * Set in onCreate and cleared on both stop paths, so requestTracking only reuses a service
     * that has not already decided to stop; being weak, it does not keep a destroyed service
     * reachable.
     */
    private static WeakReference<TrackService> instance;
    private static boolean restarting;
    private LocationRegistrar locationRegistrar;
    /**
     * Server-clock time the current window is measured from. onStartCommand sets it to now, while
     * requestTracking on a running service sets it 7000 ms ahead.
     */
    private long startTime;
    /**
     * Last satellite count written to the user record; null until a status callback reports and
     * again after onDestroy. onLocationChanged writes the bearing only while this is non-null.
     */
    private static Integer gpsCount = null;
    /**
     * Last bearing written to the user record, compared by updateBearing to skip unchanged writes.
     */
    private static Float bearing = null;
    /**
     * Maps each request key to the server time its tracking expires. A new request for the same
     * key replaces its deadline, and expired entries are skipped by getActiveKeys.
     */
    private static final HashMap<String, Long> deadlines = new HashMap<>();
    /**
     * Cached by buildNotification so each startForeground call posts the same object.
     */
    private static Notification notification;

    /**
     * Runs on each start and then from its own timer. Within 7000 ms of startTime it re-requests
     * updates and reschedules. After that it sends the user, drops the instance and stops.
     */
    private final void checkAndRestart() {
        restarting = true;
        if (ServerClock.INSTANCE.serverTimeMillis() - this.startTime < 7000) {
            Log.wtf("WatchService", "redo");
            // Re-registers for GPS updates and keeps the service in the foreground
            AsyncKt.runOnUiThread(this, context -> {
                try {
                    // Minimum interval 1000 ms and minimum distance 3 m, as in onCreate;
                    // requesting again with the same listener replaces the earlier request.
                    Sdk27ServicesKt.getLocationManager(context).requestLocationUpdates("gps", 1000L, 3.0f, TrackService.this);
                    TrackService.this.startForeground(233495534, TrackService.Companion.buildNotification(context));
                } catch (Exception e) {
                    TrackService.this.stopSelf();
                }
                return Unit.INSTANCE;
            });
            // The delay is the time left in the window: with startTime at T and now at T+2500 the
            // task runs after 4500 ms and calls checkAndRestart again through retryRestart.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override // java.util.TimerTask, java.lang.Runnable
                public void run() {
                    TrackService.retryRestart(TrackService.this);
                }
            }, this.startTime + 7000 - ServerClock.INSTANCE.serverTimeMillis());
            return;
        }
        // Window over: the user is sent one last time, then the instance is dropped so the next
        // requestTracking starts a new service instead of moving this one's startTime.
        Log.wtf("WatchService", "Stopping service");
        KGL.getInstanceRef().get().user.send();
        instance = null;
        restarting = false;
        stopSelf();
    }

    /** For Kotlin callers, which reach the nested Companion class rather than the field. */
    public static void requestTracking(Context ctx, String key) {
        Companion.requestTracking(ctx, key);
    }

    /**
     * Entry point for the TimerTask, which runs on the Timer's background thread.
     */
    public static final void retryRestart(TrackService trackService) {
        trackService.checkAndRestart();
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override // android.app.Service

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        LocationRegistrar locationRegistrar;
        super.onCreate();
        // Published first, so requestTracking can find this service while it is still starting.
        instance = new WeakReference<>(this);
        // GnssStatus.Callback exists from API 24; older releases use the GpsStatus listener.
        if (Build.VERSION.SDK_INT >= 24) {
            locationRegistrar = new GnssCallback();
        } else {
            locationRegistrar = new LegacyGpsCallback();
        }
        this.locationRegistrar = locationRegistrar;
        locationRegistrar.register(Sdk27ServicesKt.getLocationManager(this));
        try {
            // If this throws, for example a SecurityException without location permission,
            // stopSelf is requested, and startForeground below still runs in either case.
            Sdk27ServicesKt.getLocationManager(this).requestLocationUpdates("gps", 1000L, 3.0f, this);
        } catch (Exception e) {
            stopSelf();
        }
        startForeground(233495534, Companion.buildNotification(this));
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        restarting = false;
        // Clears the shared count and bearing in the user record; the registrar's own
        // updateGpsCount(null) afterwards writes nothing because the cached value is already null.
        Companion.updateGpsCount(null);
        Companion.updateBearing(null);
        LocationRegistrar locationRegistrar = this.locationRegistrar;
        if (locationRegistrar != null) {
            locationRegistrar.unregister(Sdk27ServicesKt.getLocationManager(this));
        }
        // Ends the fix updates requested in onCreate and checkAndRestart.
        Sdk27ServicesKt.getLocationManager(this).removeUpdates(this);
    }

    @Override // android.location.LocationListener
    public void onLocationChanged(final Location loc) {
        // Requires a live KGL instance and user.
        KGL kgl = KGL.getInstanceRef().get();
        Member user = kgl.user;
        user.setLocation(loc);
        // Bearing is written only after a status callback has set gpsCount; a fix without a
        // bearing writes null.
        if (gpsCount != null) {
            Companion.updateBearing(loc.hasBearing() ? Float.valueOf(loc.getBearing()) : null);
        }
        // Once every deadline has passed, the next fix ends tracking here, even if startTime's
        // window is still open.
        if (Companion.getActiveKeys().isEmpty()) {
            // Dropped as the timer's stop does, so that the next request starts a new service.
            instance = null;
            stopSelf();
            return;
        }
        user.send();
        // Only family status 0 (in a family) uploads the position and runs geofence checks.
        // Other states just send the user.
        if (kgl.getFamilyStatus() == 0) {
            LocationUploader.upload(this, loc);
            Geofencer.check(loc, this);
        }
    }

    @Override // android.location.LocationListener
    public void onProviderDisabled(String provider) {
    }

    @Override // android.location.LocationListener
    public void onProviderEnabled(String provider) {
    }

    /**
     * Each start command resets the 7000 ms window. Returning START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startTime = ServerClock.INSTANCE.serverTimeMillis();
        checkAndRestart();
        return START_STICKY;
    }

    @Override // android.location.LocationListener
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Lets onCreate and onDestroy register and unregister either satellite status API the same
     * way.
     */
    private interface LocationRegistrar {
        void register(LocationManager locationManager);
        void unregister(LocationManager locationManager);
    }

    /**
     * Pre-API-24 path. register must run before any status event, because onGpsStatusChanged reads
     * lm.
     */
    private static final class LegacyGpsCallback implements GpsStatus.Listener, LocationRegistrar {
        private LocationManager lm;

        public LegacyGpsCallback() {
        }

        @Override // com.norleren.gl.location.TrackService.LocationRegistrar
        public void register(LocationManager lm) {
            this.lm = lm;
            try {
                // Without location permission the SecurityException is swallowed and gpsCount
                // stays null, which also keeps bearing writes off.
                lm.addGpsStatusListener(this);
            } catch (SecurityException e) {
            }
        }

        @Override // com.norleren.gl.location.TrackService.LocationRegistrar
        public void unregister(LocationManager lm) {
            lm.removeGpsStatusListener(this);
            Companion.updateGpsCount(null);
        }

        @Override // android.location.GpsStatus.Listener
        public void onGpsStatusChanged(int event) {
            // The count is of the satellites used in the fix, as GnssCallback's.
            int used = 0;
            // getGpsStatus(null) returns a fresh status whose satellites are walked on each event.
            for (GpsSatellite satellite : this.lm.getGpsStatus(null).getSatellites()) {
                if (satellite.usedInFix()) {
                    used++;
                }
            }
            Companion.updateGpsCount(Integer.valueOf(used));
        }
    }

    /**
     * API 24 and later path. onStopped reports 0 rather than null, so the record shows no
     * satellites while the engine is stopped.
     */
    private static final class GnssCallback extends GnssStatus.Callback implements LocationRegistrar {
        public GnssCallback() {
        }

        @Override // com.norleren.gl.location.TrackService.LocationRegistrar
        public void register(LocationManager lm) {
            try {
                // A SecurityException is swallowed here as well, leaving gpsCount null.
                lm.registerGnssStatusCallback(this);
            } catch (SecurityException e) {
            }
        }

        @Override // com.norleren.gl.location.TrackService.LocationRegistrar
        public void unregister(LocationManager lm) {
            lm.unregisterGnssStatusCallback(this);
            Companion.updateGpsCount(null);
        }

        @Override // android.location.GnssStatus.Callback
        public void onSatelliteStatusChanged(GnssStatus status) {
            int used = 0;
            // Counts the satellites used in the current fix, indices 0 until getSatelliteCount
            for (int index = 0; index < status.getSatelliteCount(); index++) {
                if (status.usedInFix(index)) {
                    used++;
                }
            }
            Companion.updateGpsCount(Integer.valueOf(used));
        }

        @Override // android.location.GnssStatus.Callback
        public void onStopped() {
            Companion.updateGpsCount(0);
        }
    }

    /**
     * Static entry points shared by outside callers and the service; the state they touch lives in
     * TrackService's static fields.
     */
    public static final class Companion {
        private Companion() {
        }


        // Keys whose tracking deadline has not passed yet
        public final Set<String> getActiveKeys() {
            // Builds a new map on each call, so the result is a snapshot: a key stamped at T with
            // deadline T+7000 is present at T+6999 and absent at T+7000, since the test is
            // strictly greater.
            Map<String, Long> map = TrackService.deadlines;
            LinkedHashMap<String, Long> active = new LinkedHashMap<>();
            for (Map.Entry<String, Long> entry : map.entrySet()) {
                if (entry.getValue().longValue() > ServerClock.INSTANCE.serverTimeMillis()) {
                    active.put(entry.getKey(), entry.getValue());
                }
            }
            return active.keySet();
        }

        public final Notification buildNotification(Context context) {
            Notification notification = TrackService.notification;
            if (notification != null) {
                return notification;
            }
            // Built once and cached for the process. The random request code makes a match with
            // other PendingIntents unlikely. FLAG_IMMUTABLE is required from API 31 on.
            Notification built = new NotificationCompat.Builder(context, NotificationChannelType.GPS.name()).setSound(null).setSmallIcon(R.drawable.ic_notif).setLargeIcon(PermanentNotificationHelper.INSTANCE.getLogo(context)).setPriority(NotificationCompat.PRIORITY_HIGH).setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.geolocation_is_active)).setContentIntent(PendingIntent.getActivity(context, new Random().nextInt(), new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true).setColor(ContextCompat.getColor(context, R.color.colorAccent)).build();
            TrackService.notification = built;
            return built;
        }

        public final void updateBearing(Float bearing) {
            // Writes only when the value changes, and Objects.equals treats two nulls as equal.
            // The cache is updated either way. kgl must be non-null or the check throws.
            if (!Objects.equals(bearing, TrackService.bearing)) {
                DatabaseReference db = Member.Companion.getDbRef();
                KGL kgl = Objects.requireNonNull(KGL.getInstanceRef()).get();
                Objects.requireNonNull(kgl);
                db.child("users/" + kgl.user.getId()).child("bearing").setValue(bearing);
            }
            TrackService.bearing = bearing;
        }

        /**
         * Same change-only write as updateBearing, to the user's gpsCount child; writing null at
         * shutdown removes the value from the database.
         */
        public final void updateGpsCount(Integer count) {
            if (!Objects.equals(count, TrackService.gpsCount)) {
                DatabaseReference db = Member.Companion.getDbRef();
                KGL kgl = Objects.requireNonNull(KGL.getInstanceRef()).get();
                Objects.requireNonNull(kgl);
                db.child("users/" + kgl.user.getId()).child("gpsCount").setValue(count);
            }
            TrackService.gpsCount = count;
        }

        /**
         * A null key adds no deadline but still starts the service or moves its window, so
         * onLocationChanged may find no active key and stop.
         */
        public final void requestTracking(Context ctx, String key) {
            WeakReference<TrackService> reference;
            TrackService trackService;
            if (key != null) {
                TrackService.deadlines.put(key, Long.valueOf(ServerClock.INSTANCE.serverTimeMillis() + 7000));
            }
            reference = TrackService.instance;
            if (reference != null && (trackService = reference.get()) != null) {
                // Puts startTime 7000 ms ahead, so checkAndRestart's elapsed test stays under 7000
                // until 14000 ms after this call: a request at T keeps renewing until T+14000.
                trackService.setStartTime(ServerClock.INSTANCE.serverTimeMillis() + 7000);
                Log.wtf("WatchService", "New startTime " + trackService.getStartTime());
            } else if (Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(new Intent(ctx, TrackService.class));
            } else {
                ctx.startService(new Intent(ctx, TrackService.class));
            }
        }
    }
}
