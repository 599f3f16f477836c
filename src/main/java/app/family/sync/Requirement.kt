/*
 * Tracks whether each device condition the location features need (permissions, providers, power
 * settings, connectivity) is met, keeping one bit per constant in a shared enabledMask. Each
 * constant's check reads the current system state and passes the result to updateState, which sets
 * or clears that constant's bit by ordinal. When a condition newly fails, updateState may report
 * the user, refresh the open activity and post a fix-me notification; when every bit clears, it
 * cancels that notification. Some constants also define start, which restarts location watching or
 * motion tracking.
 */
package app.family.sync

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import app.geoloc.MotionTracker
import app.geoloc2.PendingIntentFlags
import app.geoloc2.getWifiManager
import app.network.NetworkHelper
import app.notify.SplashNotifier
import app.support.getCurrentGlApp
import app.support.hasPermission
import app.support.isAsus
import app.support.isMeizu
import app.support.toBundle
import app.system.SystemServices
import com.norleren.gl.KGL
import com.norleren.gl.backend.notifications.NotificationChannelType
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.location.GPSControl
import com.norleren.gl.location.Geofencer
import com.norleren.gl.service.PermanentService
import com.norleren.gl.service.location.WatchService
import com.norleren.gl.view.acivity.MainActivity

enum class Requirement {
	PROVIDER {
		override fun check(ctx: Context): Boolean {
			// This also runs BM_SERVICE's own check through allSatisfied, so checking PROVIDER
			// also updates BM_SERVICE's bit.
			val satisfied = SystemServices.getLocationManager(ctx).isProviderEnabled(
				LocationManager.NETWORK_PROVIDER
			) && allSatisfied(ctx, BM_SERVICE)
			updateState(ctx, satisfied)
			return satisfied
		}

		override fun start(ctx: Context) {
			// PERMISSION.check also refreshes PERMISSION's bit, and nothing is started while
			// location permission is missing.
			if(PERMISSION.check(ctx)) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					WatchService.restartWatch(ctx)
				else
					GPSControl.setActive(ctx)
				Geofencer.register(ctx)
			}
		}
	},

	PERMISSION {
		override fun check(ctx: Context): Boolean {
			var satisfied = ctx.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
			if(satisfied && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				// From Q onward, fine location alone is not enough; background location must be
				// granted too.
				satisfied = satisfied and ctx.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
			updateState(ctx, satisfied)
			return satisfied
		}

		override fun start(ctx: Context) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				WatchService.restartWatch(ctx)
			else
				GPSControl.setActive(ctx, true)
			Geofencer.register(ctx)
		}
	},

	WIFI {
		override fun check(ctx: Context): Boolean {
			// Asus and Meizu devices count as satisfied without asking the Wi-Fi manager.
			val satisfied = isAsus() || isMeizu() || ctx.getWifiManager().isScanAlwaysAvailable
			updateState(ctx, satisfied)
			return satisfied
		}
	},

	INTERNET {
		override fun check(ctx: Context): Boolean {
			val satisfied = NetworkHelper.isConnected(ctx)
			updateState(ctx, satisfied)
			return satisfied
		}
	},

	GPS {
		override fun check(ctx: Context): Boolean {
			val satisfied = SystemServices.getLocationManager(ctx).isProviderEnabled(
				LocationManager.GPS_PROVIDER
			)
			updateState(ctx, satisfied)
			return satisfied
		}
	},

	MICROPHONE {
		override fun check(ctx: Context): Boolean {
			val satisfied = ctx.hasPermission(android.Manifest.permission.RECORD_AUDIO)
			updateState(ctx, satisfied)
			return satisfied
		}
	},

	STORAGE {
		override fun check(ctx: Context): Boolean {
			val satisfied = ctx.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			updateState(ctx, satisfied)
			return satisfied
		}
	},

	WHITE_LIST {
		override fun check(ctx: Context): Boolean {
			var satisfied = true
			// Below N this returns true without calling updateState, so WHITE_LIST's bit keeps
			// whatever it held, initially clear.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				satisfied = SystemServices.getPowerManager(ctx).isIgnoringBatteryOptimizations("app.geoloc")
				updateState(ctx, satisfied)
			}
			return satisfied
		}
	},

	BM_SERVICE {
		override fun check(ctx: Context): Boolean {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
				return true
			val satisfied = UserData.permanentServiceNeeded.not() || PermanentService.isRunning()
			// The splash notification from ensureService is shown only while the mask bit 0x200 is
			// clear.
			if (!satisfied && (enabledMask and 0x200) == 0)
				ensureService(ctx)
			updateState(ctx, satisfied)
			return satisfied
		}
	},

	BATTERY_SAVER {
		override fun check(ctx: Context): Boolean {
			val satisfied = !SystemServices.getPowerManager(ctx).isPowerSaveMode
			updateState(ctx, satisfied)
			return satisfied
		}
	},

	ADAPTIVE_BATTERY {
		override fun check(ctx: Context): Boolean {
			// This never calls updateState, so ADAPTIVE_BATTERY's bit stays clear.
			return true
		}
	},

	NOTIFICATION {
		override fun check(ctx: Context): Boolean {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
				return true
			val satisfied = ctx.hasPermission(Manifest.permission.POST_NOTIFICATIONS)
			updateState(ctx, satisfied)
			// Notification channels are created only once posting is permitted.
			if (satisfied) {
				val manager = SystemServices.getNotificationManager(ctx)
				NotificationChannelType.values().forEach { type ->
					type.createChannel(manager)
				}
			}
			Log.wtf("NOTIFY ", satisfied.toString())
			return satisfied
		}
	},
	MOTION_DETECTOR {
		override fun check(ctx: Context): Boolean {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				return true
			val satisfied = ctx.hasPermission(Manifest.permission.ACTIVITY_RECOGNITION)
			updateState(ctx, satisfied)
			return satisfied
		}

		override fun start(ctx: Context) {
			if (UserData.motionDetection)
				MotionTracker.start(ctx)
		}
	}
	;

	abstract fun check(ctx: Context): Boolean

	/**
	 * optional start-action; does nothing unless overridden
	 */
	open fun start(ctx: Context) {
	}

	/**
	 * updates currentState and if necessary alerts user for a fix
	 */
	protected fun updateState(ctx: Context, enabled: Boolean) {
		val lastMask = enabledMask
		// A set bit marks a failing requirement, e.g. GPS has ordinal 4, so a disabled GPS sets
		// 0x10; a mask of 0 means no recorded failures.
		val code = 1 shl ordinal

		//update-state
		enabledMask =
			if (enabled)
				enabledMask and code.inv()
			else
				enabledMask or code

		//alert user if necessary
		val glApp = getCurrentGlApp()
		// INTERNET and STORAGE still update their bits above but never trigger reporting or
		// alerts, and nothing is reported unless the current app's familyStatus is 0.
		if (glApp?.familyStatus == 0 &&
			this != INTERNET &&
			this != STORAGE) {

			//GPS_NEEDS_FIX: 0x11 holds the PROVIDER and GPS bits
			if (this == PROVIDER || this == GPS) {
				// fixPending is raised only on the transition into both bits set, e.g. lastMask
				// 0x01 and GPS then fails gives 0x11.
				if ((lastMask and 0x11) != 0x11
					&& (enabledMask and 0x11) == 0x11
				)
					UserData.fixPending = true
			}

			// The user is sent only when some bit actually changed.
			if (enabledMask != lastMask)
				glApp.user.send()
			// When the last failure clears, the fix-me notification posted below under the same id
			// 61893 is cancelled and the notified flag reset.
			if (enabledMask == 0) {
				if ( lastMask != 0 ) {
					UserData.fixNotified = false
					SystemServices.getNotificationManager(ctx).cancel(61893)
					KGL.activityRef?.get()?.updatePermissionsAsync()
				}
				return
			}
			// Past this point, only a call that newly records a failure can lead to a
			// notification.
			if (enabled || lastMask == enabledMask) return
			if (KGL.isPremium().not()) return
			KGL.activityRef?.get()?.updatePermissionsAsync()
			if (this == STORAGE || this == MICROPHONE) return
			// No notification is posted while paused, with fix-me notices off, not watching, without
			// location, or while the map screen is started.
			if (UserData.visible.not() ||
				UserData.isPaused ||
				UserData.notificationsEnabled.not() ||
				UserData.fixMeNotif.not() ||
				KGL.activityRef?.get()?.isStarted() == true
			) return

			SystemServices.getNotificationManager(ctx).run {
				val notification = NotificationCompat.Builder(ctx, "FIX_ME")
				// The flag is set before the notification is posted, so it stays true even if the
				// posting call throws.
				UserData.fixNotified = true
				notification.apply {
					setSmallIcon(app.geoloc.R.drawable.ic_notif)
					setPriority(Notification.PRIORITY_MAX)
					setContentTitle(ctx.getString(app.geoloc.R.string.app_name))
					ctx.getString(app.geoloc.R.string.notif_fix_me).apply {
						setStyle(NotificationCompat.BigTextStyle().bigText(this))
						setContentText(this)
					}
					setLights(Color.RED, 500, 1000)
					setAutoCancel(true)

					// Tapping opens MainActivity with the extra "resolution" set to true, under
					// request code 555.
					val bundle = toBundle("resolution" to true)
					val intent = Intent(ctx, MainActivity::class.java)
					intent.setFlags(0)
					intent.putExtras(bundle)
					setContentIntent(
						PendingIntent.getActivity(
							ctx,
							555,
							intent,
							PendingIntentFlags.flags()
						)
					)
					// Sound and vibration defaults are OR-ed in only for the settings the user has
					// enabled.
					setDefaults((if (UserData.soundEnabled) Notification.DEFAULT_SOUND else 0) or
						(if (UserData.vibrationEnabled) Notification.DEFAULT_VIBRATE else 0))
					notify(61893, build())
				}
			}
		}
	}

	companion object {
		fun ensureService(ctx: Context) {
			SplashNotifier.showNotification(ctx)
		}

		fun allSatisfied(ctx: Context, vararg requirements: Requirement): Boolean {
			// A failing check returns false from allSatisfied at once, so later requirements are
			// not checked; otherwise forEach yields Unit and the comparison gives true, including
			// for no arguments.
			return requirements.forEach { it ->
				if (!it.check(ctx)) return false
			} == Unit
		}

		fun checkAll(ctx: Context) {
			// Each requirement is passed alone, so a failure does not stop the others from being
			// checked and recorded.
			values().forEach { allSatisfied(ctx, it) }
		}

		@JvmStatic
		var enabledMask = 0
			private set

		@JvmStatic
		val notificationSet = arrayOf(
			GPS,
			PERMISSION,
			PROVIDER,
			WHITE_LIST,
			WIFI,
			BATTERY_SAVER,
			ADAPTIVE_BATTERY,
			MOTION_DETECTOR,
			NOTIFICATION
		)

		@JvmStatic
		val microphoneSet = arrayOf(
			GPS,
			PERMISSION,
			PROVIDER,
			WHITE_LIST,
			WIFI,
			BATTERY_SAVER,
			ADAPTIVE_BATTERY,
			MOTION_DETECTOR,
			MICROPHONE
		)
	}
}
