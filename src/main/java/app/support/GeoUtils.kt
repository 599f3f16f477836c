/*
 * Extension helpers used across the app for location fixes, bitmaps, preferences, Firebase
 * references, text formatting and lookup of the KGL application object. Each function stands alone
 * except for a few chains: formatDistance calls usesMetric, putAny calls putDouble, formatLatLng
 * calls formatCoordinate and formatDecimal, and getSubtitle calls getKglFromContext, which hands
 * off to the activity, service or instanceRef getters. The only state kept here is the two lazy
 * manufacturer checks, each computed once per process on first call.
 */
package app.support

import android.app.Activity
import android.app.Fragment
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import app.family.BaseMapActivity
import app.family.sync.Requirement
import app.geoloc.R

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.norleren.gl.KGL
import com.garralix.support.presentation.SupMainActivity
import com.skyfishjy.library.RippleBackground

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.windowManager

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Keeps the cached fix with the newest time across every provider. A SecurityException ends the
 * scan early, and whatever was found before it is still returned. The result is null when no
 * provider had a fix.
 */
fun LocationManager.getLastKnownLocationAny(): Location? {
    var best: Location? = null
    try {
        for (provider in allProviders) {
            val location = getLastKnownLocation(provider) ?: continue
            if (best == null || best.time < location.time) {
                best = location
            }
        }
    } catch (e: SecurityException) {
    }
    // The chosen fix has its real provider name replaced with "lkl". When nothing was found, the
    // safe call does nothing.
    best?.provider = "lkl"
    return best
}

fun BaseMapActivity.isMovingFast(): Boolean {
    // A missing map counts as zoom 0, so this returns false. The comparison is strict, so exactly
    // 5 is also false.
    return (uniMap?.zoom ?: 0f) > 5f
}

fun Locale.usesMetric(): Boolean {
    // Any country code outside the three listed counts as metric, including an empty country.
    return !setOf("US", "LR", "MM").contains(country)
}

/**
 * lazy runs the manufacturer comparison on first access and returns the cached result afterwards.
 */
private val meizuCheck = lazy {
    Build.MANUFACTURER.equals("meizu", ignoreCase = true)
}

fun isMeizu(): Boolean {
    return meizuCheck.value
}

private val asusCheck = lazy {
    Build.MANUFACTURER.equals("asus", ignoreCase = true)
}

fun isAsus(): Boolean {
    return asusCheck.value
}

/**
 * Reads a boolean resource, so the answer depends on which resource qualifier matches the current
 * configuration.
 */
fun Context.isTablet() = resources.getBoolean(R.bool.isTablet)

/**
 * Stores the raw IEEE 754 bits as a long so the value comes back exactly through getDouble.
 * Reading the same key with getLong returns those bits, not the number.
 */
fun SharedPreferences.Editor.putDouble(key: String, double: Double) = putLong(key, java.lang.Double.doubleToRawLongBits(double))

/**
 * The default is encoded the same way, so a missing key returns default unchanged.
 */
fun SharedPreferences.getDouble(key: String, default: Double) = java.lang.Double.longBitsToDouble(getLong(key, java.lang.Double.doubleToRawLongBits(default)))

fun Bitmap.rotateBitmap(degrees: Float): Bitmap {
    val matrix = Matrix()
    matrix.reset()
    // Rotates about the centre. createBitmap sizes the output to the rotated bounds, so 90 degrees
    // on a 200x100 bitmap yields 100x200. The receiver is left intact.
    matrix.postRotate(degrees, width / 2f, height / 2f)
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

private fun Bitmap.applyExifOrientation(exif: ExifInterface): Bitmap {
    val matrix = Matrix()
    // A missing tag reads as 1, which falls to else and returns the receiver itself. Orientations
    // 2, 4, 5 and 7 include a horizontal mirror.
    when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
        2 -> matrix.setScale(-1f, 1f)
        3 -> matrix.setRotate(180f)
        4 -> {
            matrix.setRotate(180f)
            matrix.postScale(-1f, 1f)
        }
        5 -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        6 -> matrix.setRotate(90f)
        7 -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        8 -> matrix.setRotate(270f)
        else -> return this
    }

    // The source is recycled once the copy exists, so after any transforming orientation the
    // caller must use only the returned bitmap.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true).also { recycle() }
}

fun Bitmap.correctOrientation(ctx:Context, uri: Uri): Bitmap {
    return try {
        Log.wtf("Exif", "started")
        // A null stream, or any exception while reading, returns the receiver unchanged.
        val iStream = ctx.contentResolver.openInputStream(uri) ?: return this
        val orientation = ExifInterface(iStream)
        Log.wtf("Got exif", orientation.toString())
        iStream.close()
        applyExifOrientation(orientation)
    } catch (e: Exception) {
        Log.wtf("Exif", e)
        this
    }
}

/**
 * Any exception from dismiss is swallowed, and the expression yields Unit either way.
 */
fun DialogInterface.dismissSafely() = try {
        dismiss()
    } catch (e: Exception){}

fun Context.saveBitmapToCache(name: String, bm: Bitmap) {
    // Compression and the file write run on an anko background thread. The function returns before
    // the file exists, and write errors never reach the caller. The bitmap must stay unrecycled
    // until the task finishes.
    doAsync {
        val file = File(cacheDir, name)
        BufferedOutputStream(FileOutputStream(file)).use {
            bm.compress(Bitmap.CompressFormat.WEBP, 100, it)
        }
    }
}

fun Bitmap.scaleBitmap(dim: Int): Bitmap {
    // Always produces a dim x dim square, stretching non-square sources, without filtering.
    return Bitmap.createScaledBitmap(this, dim, dim, false)
}

/**
 * Dispatches on the runtime type. A Double is stored through putDouble, so it must be read back
 * with getDouble. Any other type throws NotImplementedError before anything is written.
 */
fun SharedPreferences.putAny(arg: Pair<String, Any>) {
    with(edit()) {
        val v = arg.second
        when (v) {
            is Int -> putInt(arg.first, v)
            is String -> putString(arg.first, v)
            is Boolean -> putBoolean(arg.first, v)
            is Long -> putLong(arg.first, v)
            is Double -> putDouble(arg.first, v)
            is Float -> putFloat(arg.first, v)
            else -> throw NotImplementedError("Extension not implemented for type ${v.javaClass}")
        }
        apply()
        commit()
    }
}

fun Button.tintCompoundDrawables(color: Int) {
    // compoundDrawables holds four slots, and empty (null) slots are skipped. SRC_ATOP keeps each
    // drawable's alpha and paints the colour over its opaque pixels.
    this.compoundDrawables.forEach {
        it?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}

fun Context.saveValue(name: String, value: Any) {
    // Sends value.toString() as an analytics user property and stores nothing locally.
    analyticsHelper().setUserProperty(name, value.toString())
}

fun Vibrator.vibrateShort() {
    // Both branches vibrate for 100 ms. API 26 and above use a one-shot effect at default
    // amplitude.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    else
        vibrate(100)
}

fun Activity.showSnackbar(txt: Int) {
    // The content frame's first child anchors the snackbar. If the content view is not a ViewGroup
    // or has no children, the !! throws NullPointerException.
    val rootView = findViewById<View>(android.R.id.content)
    val viewGroup = rootView as? ViewGroup
    val mainView = viewGroup?.getChildAt(0)
    Snackbar.make(mainView!!, txt, Snackbar.LENGTH_LONG).show()
}

/**
 * On API 31 and above, a missing notification requirement on API 33 and above returns without
 * starting anything, and a refused foreground start is only logged. API 26 to 30 call
 * startForegroundService unguarded, and older versions use startService. The caller never learns
 * whether the service started.
 */
fun Context.startForegroundServiceCompat(intent: Intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Requirement.NOTIFICATION.check(this)) {
                Log.wtf("ForegroundServiceFailed", "Tiramisu")
                return
            }
            startForegroundService(intent)
        } catch(e: ForegroundServiceStartNotAllowedException){
            Log.wtf("ForegroundServiceFailed", e)
        }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent)
    } else {
        startService(intent)
    }
}

fun Context.openSupport() {
    startActivity<SupMainActivity>()
}

fun Context.isPackageEnabled(packageName: String): Boolean {
    return try {
        // An uninstalled package surfaces as NameNotFoundException and is reported as false.
        packageManager.getApplicationInfo(packageName, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/**
* Get geo address from location
* */
fun Location.reverseGeocode(ctx: Context): String {
    // getFromLocation blocks until the lookup finishes. Only the first address line of the first
    // result is used, and no result or any exception yields an empty string.
    val geocoder = Geocoder(ctx, Locale.getDefault())
    var addresses: List<Address>? = null
    try {
        addresses = geocoder.getFromLocation(latitude, longitude, 1)
        if (addresses != null && !addresses.isEmpty()) {
            return addresses[0].getAddressLine(0)
        }
    } catch (e: Exception) {
        Log.wtf("WTF", e)
    }
    return ""
}

/**
 * The bitmap takes the drawable's intrinsic size, so a drawable that reports no intrinsic size
 * (-1) makes createBitmap throw.
 */
fun Context.drawableResToBitmap(@DrawableRes resId: Int): Bitmap {
    // below line is use to generate a drawable.
    val drawable = AppCompatResources.getDrawable(this, resId)!!

    // below line is use to set the 
    // default width and height of bitmap.
    val bitmap = Bitmap.createBitmap(
        drawable.intrinsicWidth,
        drawable.intrinsicHeight,
        Bitmap.Config.ARGB_8888
    )
    // below line is use to
    // initialize canvas-
    val canvas = Canvas(bitmap)
    // below line is use to 
    // set bounds for canvas.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    // below line is use to draw
    // our bitmap on canvas.
    drawable.draw(canvas)
    // after drawing on canvas 
    // we are returning the bitmap.
    return bitmap
}

/**
 * The drawable is stretched to the requested size, and its bounds stay at that size after this
 * returns, which affects later draws of the same drawable.
 */
fun Drawable.drawableToBitmap(requiredWidth: Int, requiredHeight: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(requiredWidth, requiredHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, requiredWidth, requiredHeight)
    draw(canvas)
    return bitmap
}

/**
 * Converts a Pair<String,Any> to a bundle.
 */
fun toBundle(pair: Pair<String, Any>): Bundle {
    // Only the five listed types are stored. Any other value leaves the bundle empty without an
    // error, unlike putAny, which throws.
    val bundle = Bundle()
    when(pair.second){
        is String ->{
            bundle.putString(pair.first, pair.second as String)
        }
        is Int ->{
            bundle.putInt(pair.first, pair.second as Int)
        }
        is Long ->{
            bundle.putLong(pair.first, pair.second as Long)
        }
        is Boolean ->{
            bundle.putBoolean(pair.first, pair.second as Boolean)
        }
        is Parcelable ->{
            bundle.putParcelable(pair.first, pair.second as Parcelable)
        }
    }
    return bundle
}

/**
 * In metric, 999 m prints "999 m" and 1500 m prints "1.5 km". Otherwise metres are converted to
 * feet: 1500 m is 4921.26 ft and prints "4921 ft", while 2000 m is 6561.68 ft and prints "1.2 mi".
 * String.format uses the default locale's decimal separator.
 */
fun formatDistance(meters: Float): String {
    return with(Locale.getDefault()){
        if(usesMetric())
            if (meters < 1_000)
                String.format("%.0f m", meters)
            else
                String.format("%.1f km", meters / 1000f)
        else {
            val feet = meters * 3.28084f
            if (feet < 5_280)
                String.format("%.0f ft", feet)
            else
                String.format("%.1f mi", feet / 5280f)
        }
    }
}

/**
 * A null message is dropped silently, as is a null throwable in logWarning.
 */
fun logDebug(string: String?) {
    if(string == null) return
    Log.d("¯\\_(ツ)_/¯", string)
}

fun logWarning(e: Throwable?) {
    if(e == null) return
    Log.w("¯\\_(ツ)_/¯", e)
}

/**
 * Folds the components into nested child calls: ("a", "b") gives child("a").child("b"). No
 * components returns the receiver itself.
 */
fun DatabaseReference.getChildPath(vararg pathComponents: String): DatabaseReference {
    return pathComponents.fold(this) { ref, childName ->
        ref.child(childName)
    }
}

fun Bitmap.toBitmapDrawable() = BitmapDrawable(this)

@Throws(IOException::class)
fun File.copyFileTo(file: File) {
    // Overwrites the target file. use closes both streams even when copying fails, and the
    // IOException propagates to the caller.
    FileInputStream(this).use { input ->
        FileOutputStream(file).use { output ->
            input.copyTo(output)
        }
    }
}

/**
 * Crops the bitmap to a circle centered in the image.
 */
fun Bitmap.cropToCircle(): Bitmap {
    // The radius is half the width, so only a square source yields a full circle. For 200x100 the
    // circle overflows top and bottom, and only the side corners become transparent.
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val path = Path()
    path.addCircle(width / 2f, height / 2f, width / 2f, Path.Direction.CCW)
    canvas.clipPath(path)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    canvas.drawBitmap(this, Rect(0, 0, width, height), Rect(0, 0, width, height), Paint(paint))
    return output
}

fun LatLng.distanceBetween(other: LatLng): Float {
    // These Location objects only carry coordinates. distanceTo returns the distance in metres on
    // the WGS84 ellipsoid.
    val from = Location("")
    from.latitude = latitude
    from.longitude = longitude
    val to = Location("")
    to.latitude = other.latitude
    to.longitude = other.longitude
    return from.distanceTo(to)
}

fun LatLng.toLocation(): Location {
    // Only latitude and longitude are set. Time, accuracy and altitude keep their defaults.
    val location = Location("dummy")
    location.latitude = this.latitude
    location.longitude = this.longitude
    return location
}

fun Location.toLatLng(): LatLng {
    return LatLng(latitude, longitude)
}

fun String.escapeJson(): String {
    val sb = StringBuffer()
    for (index in indices) {
        val c = this[index]
        when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\b' -> sb.append("\\b")
            c == 12.toChar() -> sb.append("\\f")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c == '/' -> sb.append("\\/")
            c in '\u0000'..'\u001F' || c in '\u007F'..'\u009F' || c in '\u2000'..'\u20FF' -> {
                run {
                    val hex = Integer.toHexString(c.code)
                    sb.append("\\u")
                    for (k in 0 until 4 - hex.length) {
                        sb.append('0')
                    }
                    sb.append(hex.uppercase())
                }
            }
            else -> sb.append(c)
        }
    }
    return sb.toString()
}

fun RippleBackground.getRipplePaint(): Paint? {
    return try {
        // Reads the library's private field named "paint" by reflection. A missing field, an
        // access failure or a non-Paint value returns null. The Paint returned is the one the view
        // holds, not a copy.
        RippleBackground::class.java.getDeclaredField("paint").also {
            it.isAccessible = true
        }.get(this) as? Paint ?: return null
    }catch (e:Exception){
        null
    }
}

// Degrees, minutes and seconds of the absolute coordinate value
private fun formatCoordinate(degrees: Double): String {
    // Worked example: -33.8688 has abs 33.8688, so deg is 33. Then 0.8688 * 60 = 52.128 gives min
    // 52, and 0.128 * 60 = 7.68 gives sec. The result is 33° 52' 7.68". The sign is dropped, and
    // the caller appends the hemisphere.
    val deg = floor(abs(degrees))
    val min = floor((abs(degrees) - deg) * 60)
    val sec = ((abs(degrees) - deg) * 60 - min) * 60
    return "${deg.toInt()}° ${min.toInt()}' ${formatDecimal(sec, 2)}\""
}

/**
 * Uses the default locale, so the separator may be a comma.
 */
fun formatDecimal(number: Double, decimals: Int) = String.format("%.${decimals}f", number)

fun LatLng.formatLatLng(): String {
    // Zero latitude is labelled N and zero longitude E.
    val lat = formatCoordinate(latitude) + " " + if (latitude >= 0) "N" else "S"
    val lon = formatCoordinate(longitude) + " " + if (longitude >= 0) "E" else "W"
    return "$lat $lon"
}

/**
 * Returns null when the child has no value.
 */
fun DataSnapshot.getChildValue(key: String): Any? = child(key).value

/**
 * Takes the larger of the display's width and height in pixels, so it does not change with
 * rotation. screenMinDimension takes the smaller.
 */
val Activity.screenMaxDimension get() = Point().apply { windowManager.defaultDisplay.getSize(this) }.let{ max(it.x, it.y) }

val Context.screenMinDimension get() = Point().apply { windowManager.defaultDisplay.getSize(this) }.let{ min(it.x, it.y) }

fun Activity.setImmersiveMode() {
    // Assignment replaces any visibility flags set earlier. Sticky immersive mode lets the hidden
    // navigation bar reappear briefly on a swipe. The status bar stays visible.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    window.navigationBarColor = Color.TRANSPARENT
}

fun Activity.setFullscreenImmersive() {
    // The layout also extends behind both system bars. The status bar stays shown but becomes
    // transparent.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    window.navigationBarColor = Color.TRANSPARENT
    window.statusBarColor = Color.TRANSPARENT
}

/**
 * Writes a dummy value to force a sync, then reads the query once it is synced.
 */
fun Query.forceGet(body: (DataSnapshot?) -> Unit) {
    // The location is kept synced while a literal "0" is written to its child "0". This changes
    // the stored data at that path.
    ref.keepSynced(true)
    // The callback ignores both of its arguments, so it runs the same way whether the write
    // succeeded or failed.
    ref.child("0").setValue("0", DatabaseReference.CompletionListener { _, _ ->
        keepSynced(true)
        addValueEventListener(SingleShotListener(body, this))
        // Only the reference's syncing is switched off here. The keepSynced(true) set on the query
        // inside this callback stays on.
        ref.keepSynced(false)
    })
}

/**
 * A new helper is built on every call.
 */
fun Context.analyticsHelper() = app.recording.AnalyticsHelper(this)

fun Activity.getBackArrowIcon(): Drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp)!!

/**
 * Battery level in percent, negative while charging.
 */
fun Context.getBatteryLevel(): Int? {
    // With a null receiver, registerReceiver returns the sticky battery intent without registering
    // anything, so nothing needs unregistering. When no such intent exists, the result is null.
    val batteryStatus = registerReceiver(null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null

    val level = batteryStatus.getIntExtra(
        BatteryManager.EXTRA_LEVEL, -1)
    val scale = batteryStatus.getIntExtra(
        BatteryManager.EXTRA_SCALE, -1)

    if (level == -1 || scale == -1) return null

    // Worked example: level 45 on scale 50 gives 4500 / 50 = 90, returned as -90 while charging. A
    // full battery is not "charging", so it returns a positive value.
    val percent = ((level * 100).toFloat() / scale).roundToInt()
    return if (
        batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING
    ) -percent
    else percent
}

fun Fragment.getKglFromFragment(): KGL {
    // Casts the application to KGL. A non-KGL application throws ClassCastException, as it does in
    // the activity and service getters.
    return activity.getKglFromActivity()
}

fun Activity.getKglFromActivity(): KGL {
    return application as KGL
}

/**
 * Checks the receiver itself, then Activity, then Service, then the application context, and
 * finally instanceRef. The final !! throws if all of them fail.
 */
fun Context.getKglFromContext(): KGL = when(this) {
    is KGL -> this
    is Activity -> getKglFromActivity()
    is Service -> getKglFromService()
    else -> if(applicationContext is KGL) applicationContext as KGL else getCurrentGlApp()!!
}

fun Service.getKglFromService(): KGL {
    return application as KGL
}

fun getCurrentGlApp(): KGL? {
    return KGL.instanceRef?.get()
}

fun Context.hasPermission(permission: String): Boolean {
    // Only PERMISSION_GRANTED counts. Every other result returns false.
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * The family chat's subtitle: the first names of the user and the family's members.
 */
fun Context.getSubtitle(): String = getKglFromContext().let { kgl ->
    (listOf(kgl.user) + kgl.family.members.values).joinToString(", ") { it.firstName }
}
