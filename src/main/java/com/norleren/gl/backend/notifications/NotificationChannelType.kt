/*
 * Describes every notification channel the app registers. Each constant gives a title and may
 * override importance, lights, vibration, sound and channel group; anything it leaves out falls
 * back on the open defaults below. createChannel turns one constant into a platform channel, with
 * the constant's name as the channel id, and registers the channel's group first when it has one.
 * PermanentNotificationHelper posts to the PERM channel by that same name.
 */
package com.norleren.gl.backend.notifications

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.media.AudioAttributes
import android.net.Uri

import app.geoloc.R

enum class NotificationChannelType {

    DEFAULT {
        override fun getVibrationEnabled() = false
        override fun getTitle() = "Miscellaneous"
    },
    ENTER_LEAVE {
        override fun getImportance() = NotificationManager.IMPORTANCE_HIGH
        override fun getTitle() = "Geofences notifications"
        // ENTER_LEAVE, BATTERY, GPS_OFF and KNOCK_KNOCK each build a new group object with the id
        // family, so their channels all end up under that one group id.
        override fun getGroup() = NotificationChannelGroup("family", "Group")
    },
    BATTERY {
        override fun getTitle() = "Battery low notification"
        override fun getImportance() = NotificationManager.IMPORTANCE_HIGH
        override fun getGroup() = NotificationChannelGroup("family", "Group")
    },
    GPS_OFF {
        override fun getTitle() = "Group member disable GPS"
        override fun getImportance() = NotificationManager.IMPORTANCE_HIGH
        override fun getGroup() = NotificationChannelGroup("family", "Group")
    },
    CHAT {
        override fun getTitle() = "Chat"
        override fun getGroup() = NotificationChannelGroup("chat", "Chat")
    },
    BABY_MONITOR {
        override fun getImportance() = NotificationManager.IMPORTANCE_LOW
        override fun getTitle() = "Baby monitor activated"
        override fun getLightsEnabled() = false
        override fun getVibrationEnabled() = false
    },
    GPS {
        override fun getImportance() = NotificationManager.IMPORTANCE_LOW
        override fun getTitle() = "Location updating"
        override fun getLightsEnabled() = false
        override fun getVibrationEnabled() = false
    },
    WALKIE_TALKIE {
        override fun getImportance() = NotificationManager.IMPORTANCE_MIN
        override fun getTitle() = "Walkie-Talkie connected"
        override fun getLightsEnabled() = false
        override fun getVibrationEnabled() = false
    },
    FIX_ME {
        override fun getTitle() = "\"Fix me\" notification"
    },
    USER_NEAR {
        override fun getImportance() = NotificationManager.IMPORTANCE_HIGH
        override fun getTitle() = "user near notifications"
        override fun getGroup() = NotificationChannelGroup("nearby", "User_near")
    },
    PERM {
        override fun getTitle() = "Permanent notification"
        override fun getLightsEnabled() = false
        override fun getImportance() = NotificationManager.IMPORTANCE_LOW
        override fun getVibrationEnabled() = false
        override fun getGroup() = NotificationChannelGroup("permanent", "Permanent")
    },
    KNOCK_KNOCK {
        override fun getImportance() = NotificationManager.IMPORTANCE_HIGH
        override fun getTitle() = "Knock-knock notifications"
        override fun getGroup() = NotificationChannelGroup("family", "Group")
        // Only KNOCK_KNOCK and O_O give a sound resource; createChannel turns it into an
        // android.resource URI.
        override fun getSoundResId() = R.raw.knock_knock
    },
    O_O {
        override fun getTitle() = "Chat-o-o"
        override fun getGroup() = NotificationChannelGroup("chat", "Chat")
        override fun getSoundResId() = R.raw.o_o
    },
    ACHTUNG {
        override fun getImportance() = NotificationManager.IMPORTANCE_MAX
        override fun getTitle() = "Warning"
    };

    /**
     * Every constant must supply this user-visible channel name. The channel id comes from the
     * constant's name instead, so renaming a constant yields a new channel id.
     */
    abstract fun getTitle(): String

    open fun getGroup(): NotificationChannelGroup? = null
    /**
     * A constant that overrides nothing gets default importance, lights and vibration on, no
     * custom sound and no group, as FIX_ME does apart from its title.
     */
    open fun getImportance() = NotificationManager.IMPORTANCE_DEFAULT
    open fun getLightsEnabled() = true
    open fun getVibrationEnabled() = true
    open fun getSoundResId(): Int? = null

    fun createChannel(nm: NotificationManager) {
        // Example: BATTERY gives id BATTERY, name Battery low notification and high importance.
        // Lights and vibration stay on by default, and it has no sound and group family.
        NotificationChannel(name, getTitle(), getImportance()).apply {
            enableLights(getLightsEnabled())
            enableVibration(getVibrationEnabled())
            // Inside this apply the receiver is the Int resource id, so $this puts the id into the
            // URI, while setSound still resolves to the enclosing channel.
            getSoundResId()?.apply {
                setSound(
                    Uri.parse("android.resource://app.geoloc/$this"),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                )
            }
        }.also { channel ->
            val group = getGroup()
            // The group is registered with the manager before the channel that names it, and its
            // id is copied onto the channel before the channel is submitted.
            group?.also { group ->
                nm.createNotificationChannelGroup(group)
                channel.group = group.id
            }
            nm.createNotificationChannel(channel)
        }
    }
}
