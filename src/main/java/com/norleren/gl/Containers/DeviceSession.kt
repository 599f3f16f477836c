/*
 * Holds one signed-in device's session, with equality and hashing based only on id, so sets and
 * maps treat sessions sharing an id as the same even if ip, name or lastActive differ. It also
 * formats the last activity time and picks an icon from the name.
 */
package com.norleren.gl.Containers

import android.content.Context
import android.text.format.DateUtils

import app.geoloc.R

class DeviceSession {
  var id = ""
  var ip = ""
  var name = ""
  var lastActive = 0L

  override fun hashCode(): Int {
    return id.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    return other is DeviceSession && other.id == id
  }

  fun formattedTime(ctx: Context): CharSequence {
    // Zero means the time was never set, so a question mark is shown instead of a date at the
    // epoch.
    return if (lastActive == 0L) "?" else
      DateUtils.getRelativeDateTimeString(ctx, lastActive, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)
  }

  fun getDeviceIcon(): Int {
    return when (name) {
      "Win32" -> R.drawable.ic_desktop_windows_black_24dp
      "MacIntel" -> R.drawable.ic_desktop_mac_black_24dp
      "iPhone, iPod" -> R.drawable.ic_phone_iphone_black_24dp
      "Win64" -> R.drawable.ic_desktop_windows_black_24dp
      "Windows" -> R.drawable.ic_desktop_windows_black_24dp
      "iPad" -> R.drawable.ic_tablet_mac_black_24dp
      else -> R.drawable.ic_unknown
    }
  }

}
