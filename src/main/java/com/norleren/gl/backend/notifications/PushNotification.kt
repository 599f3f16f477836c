/*
 * Describes one push event about a family member, such as a chat message, a zone entry or exit,
 * GPS turned off, battery state or a nearby member, and turns it into either an outgoing push
 * payload or a local Android notification. type selects the kind of event, and value carries its
 * text or zone name. The outgoing payload forms are keyed by the current user's id. Deferral
 * queues a network-bound WorkManager job when the base class does not defer. show filters by user
 * settings and zone preferences, then builds and posts a notification whose channel, sound, icon
 * and actions depend on type.
 */
package com.norleren.gl.backend.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.work.Data

import app.geoloc.R

import app.geoloc2.ServerClock

import com.norleren.gl.backend.user.UserData
import com.norleren.gl.chat.ChatActivity
import com.norleren.gl.service.DirectAnswerService
import com.norleren.gl.service.ScheduleService
import com.norleren.gl.view.acivity.MainActivity

import app.system.SystemServices

import app.geoloc2.PendingIntentFlags

import app.lorlarix.MemberMarker
import app.lorlarix.PrefsStore

import app.support.AppException
import app.support.escapeJson
import app.support.getKglFromContext
import app.support.logThrowable

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.Random

import org.json.JSONException
import org.json.JSONObject

@Keep
open class PushNotification(val id: String, override val type: Int = 0, override val value: String = "")
  : Pushable() {

  /**
   * Server-time stamp taken at construction; it goes into the payload and is the time the
   * notification shows.
   */
  var ts = ServerClock.serverTimeMillis()

  private val content: String?
    get() = when (type) {
      // Text for the outgoing contents field, built from the sending user's name; types without a
      // case here give null.
      1 -> kgl!!.user.name + " entered the " + value
      -1 -> kgl!!.user.name + " left the " + value
      -3 -> kgl!!.user.name + " has disabled GPS!"
      -4 -> kgl!!.user.name + " battery discharged"
      else -> null
    }


  /**
   * Leaves id empty; id is only read by show, for the zone preferences and the family lookup.
   */
  constructor(type: Int, v: String = "") : this("", type, v)


  override val ttl: Int
    get() = 60

  @Throws(JSONException::class)
  override fun json(ids: String): JSONObject {
    // ids is spliced into the array as it stands, so it must already be quoted and
    // comma-separated; value and content are JSON-escaped. Chat messages (type 0) also add
    // ios_badgeType None.
    return JSONObject("""{
        "include_player_ids":[$ids], "data": {
            "id":"${kgl!!.user.id}",
            "v":"${this.value.escapeJson()}",
            "t":$type,
            "ts":$ts},
        "contents":{"en":"${if (content == null) null else content!!.escapeJson()}"},
        "content_available":true, "priority":10,
        "collapse_id":"$type", "ttl":$ttl
        ${if (type == 0) ",\"ios_badgeType\":\"None\"" else ""}
    }""")
  }

  /**
   * Map form of the payload; unlike json it leaves out ts, contents, collapse_id and the badge
   * setting.
   */
  override fun asMap(ids: List<String>): Map<String, Any> {
    val data = mapOf(
            "id" to kgl!!.user.id,
            "v" to value,
            "t" to type
    )
    return listOf(
            "include_player_ids" to ids,
            "data" to data,
            "content_available" to true,
            "priority" to 10,
            "ttl" to ttl
    ).toMap()
  }


  /**
   * When the base class defers, this returns true without scheduling. Otherwise it queues
   * network-bound one-time work carrying t, v and to, then returns false.
   */
  override fun defer(target: String?): Boolean {
    if (super.defer(target)) return true
    val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    val request = OneTimeWorkRequest.Builder(ScheduleService::class.java)
            .addTag("push")
            .setConstraints(constraints)
            .setInputData(Data.Builder().putInt("t", type)
                    .putString("v", value)
                    .putString("to", target).build()).build()

    WorkManager.getInstance(kgl!!).enqueue(request)
    return false
  }

  fun show(ctx: Context) {
    val kgl = ctx.getKglFromContext()

    if (!UserData.notificationsEnabled || UserData.isPaused) return

    // A zone entry or exit is dropped when the zone named by value has its preference switched off
    // in this member's PrefsStore.
    if (type == 1 || type == -1) {
      val prefs = PrefsStore(kgl, id)
      for ((key, zone) in kgl.zones) {
        if (value == zone.name && !prefs.getBoolean(key))
          return
      }
    }
    // Events about members who are not in the loaded family show nothing.
    val member = kgl.family[id] ?: return

    val notificationManager = SystemServices.getNotificationManager(ctx)

    val resources = ctx.resources


    val channelType = when (type) {
      0 -> if (UserData.systemSoundsMuted)
        NotificationChannelType.CHAT else NotificationChannelType.O_O
      1, -1 -> {
        if (UserData.systemSoundsMuted)
          NotificationChannelType.ENTER_LEAVE else NotificationChannelType.KNOCK_KNOCK
      }
      -3 -> {
        NotificationChannelType.GPS_OFF
      }
      -5, -4 -> {
        NotificationChannelType.BATTERY
      }
      -6 -> NotificationChannelType.USER_NEAR
      else -> NotificationChannelType.DEFAULT
    }
    val channelId = channelType.name
    // Chat uses one fixed id, so a new message replaces the previous one. GPS-off and other alerts
    // use one id per member (the positive or negative index), replacing that member's earlier
    // alert. Nearby alerts add a random offset so each one stays separate.
    val notifId = if (type == 0) 0xE55A6E else when (type) {
      -3 -> member.index
      -6 -> member.index + Random().nextInt()
      else -> -member.index
    }
    val builder = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_notif)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setLights(if (type >= 0) Color.GREEN else Color.RED,
                    500, 1000)
            .setWhen(ts).setShowWhen(true)

    // A random request code keeps each content PendingIntent distinct, so a later notification
    // does not overwrite the extras of an earlier one.
    val requestCode = Random().nextInt()

    val mainPendingIntent = PendingIntent.getActivity(ctx, requestCode,
            Intent(ctx, MainActivity::class.java).putExtra("id", member.id),
            PendingIntentFlags.flags())
    builder.setContentIntent(mainPendingIntent)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(ctx, R.color.colorAccent))


    // When system sounds are muted, the default notification sound is requested instead of the
    // bundled raw sound.
    if (!UserData.systemSoundsMuted) {
      val soundResource = if (type == 1 || type == -1) R.raw.knock_knock
      else R.raw.o_o
      builder.setSound(Uri.parse("android.resource://app.geoloc/$soundResource"))
    } else builder.setDefaults(NotificationCompat.DEFAULT_SOUND)



    val bmp = when (type) {
      -4, -5 -> BitmapFactory.decodeResource(resources, R.drawable.ic_rec_battery)
      -3 -> BitmapFactory.decodeResource(resources, R.drawable.ic_smartphone)
      else -> {
        MemberMarker(member.id!!, ctx).bitmap
      }
    }
    builder.setLargeIcon(bmp)

    if (UserData.vibrationEnabled)
      // Pattern: start at once, vibrate 300 ms, pause 100 ms, vibrate 300 ms.
      builder.setVibrate(longArrayOf(0, 300, 100, 300))

    if (!UserData.soundEnabled)
      builder.setSound(null)

    if (!member.phoneNumber.isNullOrEmpty()) {
      val callIntent = Intent(Intent.ACTION_DIAL)
      callIntent.data = Uri.parse("tel:${member.phoneNumber}")
      callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      builder.addAction(R.drawable.ic_call_black_24dp, resources.getString(R.string.call),
              PendingIntent.getActivity(ctx, 123, callIntent, PendingIntentFlags.flags() or
                      PendingIntent.FLAG_CANCEL_CURRENT))
    }

    // Chat notifications get a reply action whose RemoteInput key is the notification id as a
    // string. From Android N the inline reply goes to DirectAnswerService. On older versions the
    // visible action opens ChatActivity, and the inline reply is offered only on a wearable.
    if (type == 0) {
      val key = notifId.toString()
      val remoteInput = RemoteInput.Builder(key)
              .build()
      val actionString = resources.getString(R.string.reply)
      val replyServicePendingIntent = PendingIntent.getService(ctx, 666,
              Intent(ctx, DirectAnswerService::class.java),
              PendingIntentFlags.mutableFlags())
      val quickReplyAction = NotificationCompat.Action.Builder(R.drawable.ic_reply, actionString, replyServicePendingIntent)
              .addRemoteInput(remoteInput)
              .build()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        builder.addAction(quickReplyAction)
      } else {
        val actionReplyString = resources.getString(R.string.reply)
        val replyQuickPendingIntent = PendingIntent.getActivity(ctx, 666,
                Intent(ctx, ChatActivity::class.java),
                PendingIntentFlags.mutableFlags())
        val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_reply, actionReplyString, replyQuickPendingIntent).build()
        builder.addAction(replyAction)
        val wearableExtender = NotificationCompat.WearableExtender().addAction(quickReplyAction)
        builder.extend(wearableExtender)
      }

    }

    // Only the first word of the member's name is used in the message texts.
    val name = member.name.split(" ")[0]
    val message = when (type) {
      1 -> resources.getString(R.string.message_entered_zone, name, value)
      -1 -> resources.getString(R.string.message_out_of_zone, name, value)
      0 -> {
        builder.setContentTitle(member.name)
        builder.setContentIntent(PendingIntent.getActivity(ctx, 0xAEAEAE,
                Intent(ctx, ChatActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.mutableFlags()))
        if (value.startsWith("firebasestorage://")) resources.getString(R.string.sent_photo) else value
      }
      -3 -> {
        // GPS-off alerts return without posting when kgl.user.role is true.
        if (kgl.user.role) return
        resources.getString(R.string.gps_disabled, name)
      }
      -4 -> resources.getString(R.string.message_battery_low, name)
      -5 -> resources.getString(R.string.message_battery_discharged, name)
      -6 -> resources.getString(R.string.user_nearby, name)
      else -> {
        // Unknown types are logged but still posted, with value as the text.
        AppException("Unknown notification code: $type").logThrowable()
        value
      }
    }
    builder.setStyle(NotificationCompat.BigTextStyle().bigText(message)).setContentText(message)
    notificationManager.notify(notifId, builder.build())

  }

}
