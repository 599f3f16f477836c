/*
 * Settings screen for the signed-in user. In onCreate each control is loaded from the UserData
 * object and then given a listener that writes every change straight back to it. Some listeners
 * also push the user with user.send() or finish the activity held in KGL.activityRef so that it
 * rebuilds with the new setting. A new photo comes either from a placeholder drawn to a bitmap or
 * from the gallery: storage permission, then the picker (request 100), then the cropper, and
 * uploadPhoto stores the result and uploads it to Firebase Storage. onStop writes the name and
 * phone fields back, saves the user and sends it.
 */
package com.norleren.gl.view.acivity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.billing3.PurchasesManager
import app.recording.PermissionDialogFragment
import app.drawer.AvatarPickerDialog
import app.audio.WTCore
import app.family.sync.DatabaseSelector
import app.family.sync.Requirement
import app.geoloc.MotionTracker
import app.geoloc.R
import app.lorlarix.MemberMarker
import app.map.MapProvider
import app.support.*
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.location.GPSControl
import com.norleren.gl.location.Geofencer
import com.norleren.gl.service.PermanentService
import com.nightonke.faceofftogglebutton.FaceOffToggleButton
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.jetbrains.anko.alert
import org.jetbrains.anko.cancelButton
import org.jetbrains.anko.dip
import org.jetbrains.anko.locationManager
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.yesButton
import kotlin.collections.mapOf

class EditActivity: AppCompatActivity() {
    /**
     * These views are looked up lazily, so they resolve only on first use; touching any of them
     * before setContentView runs in onCreate would search a layout that is not there yet.
     */
    private val nameText: EditText by lazy { findViewById(R.id.name) }
    private val numberText: EditText by lazy { findViewById(R.id.phone) }
    private val photoButton: ImageButton by lazy { findViewById(R.id.photo) }
    private val notificationsSwitch: FaceOffToggleButton by lazy { findViewById(R.id.notifications_switch) }
    private val soundCheckBox: CheckBox by lazy { findViewById(R.id.sound_checkbox) }
    private val vibrateCheckBox: CheckBox by lazy { findViewById(R.id.vibrate_checkbox) }
    private val orientationCheckBox: CheckBox by lazy { findViewById(R.id.checkBox4) }
    private val seekBar: SeekBar by lazy { findViewById(R.id.seekBar) }
    private val metersView: TextView by lazy { findViewById(R.id.meters_view) }
    private val mapSourceRadio: RadioGroup by lazy { findViewById(R.id.map_source_radio) }
    private val babyMonitorSwitch: FaceOffToggleButton by lazy { findViewById(R.id.switch1) }
    private val popups: FaceOffToggleButton by lazy { findViewById(R.id.popup_animation) }
    private val systemSounds: AppCompatCheckBox by lazy { findViewById(R.id.system_sounds) }
    private val disableHistoryLabel: TextView by lazy { findViewById(R.id.disable_history) }
    private val historySwitch: FaceOffToggleButton by lazy { findViewById(R.id.history_switch) }
    private val walkieTalkieSwitch: FaceOffToggleButton by lazy { findViewById(R.id.walkie_talkie_switcher) }
    private val walkieTalkieSoundCheckbox: AppCompatCheckBox by lazy { findViewById(R.id.wt_sound_checkbox) }
    private val walkieTalkiePositionKidCheckbox: AppCompatCheckBox by lazy { findViewById(R.id.wt_pos_checkbox) }
    private val kidModeLabel: TextView by lazy { findViewById(R.id.kid_mode_label) }
    private val kidModeSwitch: FaceOffToggleButton by lazy { findViewById(R.id.kid_switch) }
    private val motionDetector: FaceOffToggleButton by lazy { findViewById(R.id.detect_motion_switch) }
    private val invisibleLabel: TextView by lazy { findViewById(R.id.invise_label) }
    private val invisibleSwitch: FaceOffToggleButton by lazy { findViewById(R.id.invise_switch) }

    /**
     * This is the UserData object itself, so every listener below changes the one shared settings
     * object rather than a local copy.
     */
    private val userData = UserData

    // one listener instance, so that removeUpdates unregisters what requestLocationUpdates registered
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {

        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        override fun onProviderEnabled(provider: String) {

        }

        override fun onProviderDisabled(provider: String) {

        }
    }

    /**
     * Signs out of Firebase, clears stored user data and resets KGL's expiry and family state. It
     * opens SplashScreen before finishing both the activity in KGL.activityRef and this one, so
     * the app still has an activity to show.
     */
    private fun logout() {
        FirebaseAuth.getInstance().signOut()
        userData.clear(this)
        analyticsHelper().logEvent("sign_out")
        KGL.expiry = 0
        getKglFromActivity().familyStatus = -2
        getKglFromActivity().user.famKey = null
        getKglFromActivity().family.clear()
        startActivity(Intent(this, SplashScreen::class.java))
        KGL.activityRef?.get()?.finish()
        finish()
    }

    /**
     * When hasPermission reports storage access, the gallery opens at once. Otherwise either the
     * rationale dialog appears or the system prompt is raised with request 723. In both cases
     * onRequestPermissionsResult opens the gallery once access is granted.
     */
    private fun checkStoragePermissionAndPick() {
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionDialogFragment(2).show(fragmentManager, null)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 723)
            }
        } else pickPhotoFromGallery()
    }


    /**
     * Confirming cannot be undone from this screen: the kid switch and its label are hidden,
     * user.role becomes true and the activity in KGL.activityRef is finished. Cancelling only
     * turns the switch back off.
     */
    private fun showChildModeDialog() {
        alert(R.string.text_child_mode, R.string.title_child_mode) {
                cancelButton { dialog ->
                    kidModeSwitch.setChecked(false, false)
                    dialog.dismissSafely()
                }
                yesButton { dialog ->
                    kidModeLabel.visibility = View.GONE
                    kidModeSwitch.visibility = View.GONE
                    this@EditActivity.getKglFromActivity().user.role = true
                    KGL.activityRef?.get()?.finish()
                    dialog.dismissSafely()
                }
        }.show()
    }

    private fun pickPhotoFromGallery() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivityForResult(photoPickerIntent, 100)
        } catch (e: ActivityNotFoundException) {
            val fallback = Intent(Intent.ACTION_GET_CONTENT)
            fallback.type = "image/*"
            fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooserIntent = Intent.createChooser(fallback, "Select Photo")
            startActivityForResult(chooserIntent, 100)
        }
    }

    /**
     * The circular crop is shown and cached under the userId. The "_marker" entry for that id is
     * dropped so the next lookup cannot return the old marker image. The uncropped square bitmap
     * goes to the local cache and, compressed as WEBP at quality 95, to Storage. UploadCallback
     * runs only when the upload succeeds.
     */
    private fun uploadPhoto(bitmap: Bitmap) {
        val circular = bitmap.cropToCircle()
        photoButton.setImageBitmap(circular)
        val photoName = getKglFromActivity().userId
        KGL.bitmapCache.put(photoName, circular)
        KGL.bitmapCache.remove("${photoName}_marker")
        saveBitmapToCache(photoName, bitmap)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.WEBP, 95, stream)
        // The object path is familyKey/userId, so each new photo of the same user replaces the
        // previous object at that path.
        val fileRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://storage-bucket.example").child(getKglFromActivity().familyKey).child(photoName)
        fileRef.putBytes(stream.toByteArray()).addOnSuccessListener(UploadCallback(fileRef, photoName))

    }
    /**
     * Flips userData.visible, pushes the user, and starts or removes GPS
     * updates. The vibration is only feedback.
     */
    private fun toggleVisibility() {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrateShort()
        // The new value is the negation of the stored flag; the switch's checked state is never
        // read, which is why the invisible switch listener ignores its arguments.
        val enableLocation = !userData.visible
        userData.visible = enableLocation
        getKglFromActivity().user.send()
        if (enableLocation) {
            try {
                // Below API 23 permissions are granted at install time, so the runtime check
                // applies only from M onward. Updates are requested every 1000 ms or 5 m and
                // delivered on the main looper. Any exception is swallowed, and the snackbar and
                // GPSControl.start still run.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5F, locationListener, mainLooper)
            } catch (e: Exception) {

            }
            showSnackbar(R.string.visible)
            GPSControl.start(this)
        } else {
            locationManager.removeUpdates(locationListener)
            showSnackbar(R.string.invisible)
        }
    }

    /**
     * Works in two rounds. An OK result for request 100 starts the cropper on the picked uri, and
     * the cropper's own result then either uploads the image or logs its error. A cancelled pick
     * or a cancelled crop matches neither branch and changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 covers both the picker and its chooser fallback. The crop result
        // returns separately under CropImage's own request code.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) CropImage.activity(data!!.data).setAspectRatio(1, 1).setAllowCounterRotation(true).setAllowFlipping(true).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent).withAlpha(0x88)).setAllowRotation(true).setRequestedSize(256, 256).setCropShape(CropImageView.CropShape.OVAL).setOutputCompressFormat(Bitmap.CompressFormat.PNG).setOutputCompressQuality(100).start(this)
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            // The cropper was asked for a 1:1 oval crop at 256×256 saved as PNG, so this decodes
            // that square image. uploadPhoto then makes the circular version itself.
            if (resultCode == Activity.RESULT_OK) uploadPhoto(BitmapFactory.decodeStream(contentResolver.openInputStream(result.uri))!!)
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) result.error.logThrowable()
        }
    }

    /**
     * Finishes the activity in KGL.activityRef and clears KGL.enabled before leaving.
     * REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of stacking a
     * new one.
     */
    override fun onBackPressed() {
        KGL.activityRef?.get()?.finish()
        KGL.enabled = false
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
        finish()
    }

    /**
     * The order matters: the action bar and photo load come first, then each control is set from
     * userData before its listener is attached, except the notifications switch, whose listener is
     * attached first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_activity)
        setSupportActionBar(findViewById(R.id.edit_toolbar))
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        val layoutParams = ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        val backButton = layoutInflater.inflate(R.layout.action_bar_layout, null)
        supportActionBar!!.setCustomView(backButton, layoutParams)
        backButton.findViewById<TextView>(R.id.action_bar_title).setText(R.string.settings)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        supportActionBar!!.setHomeAsUpIndicator(getBackArrowIcon())
        // The load callback is routed through runOnUiThread because it updates photoButton.
        MemberMarker(getKglFromActivity().userId, this).load({ drawable ->
            runOnUiThread {
                // only a bitmap that is not drawn centered replaces the current photo
                if (drawable is BitmapDrawable && drawable.gravity != Gravity.CENTER) photoButton.setImageDrawable(drawable)
            }
        })

        // "NoName" counts as no name, so the field stays empty rather than showing that text.
        if (getKglFromActivity().user.name != "NoName") nameText.setText(getKglFromActivity().user.name)
        // A null phone number shows as an empty field; onStop writes the field back, so after
        // leaving the screen the stored number is "" instead of null.
        numberText.setText(getKglFromActivity().user.phoneNumber ?: "")
        // The four notification sub-options can be changed only while notifications are on;
        // turning them off greys them out without changing their stored values.
        notificationsSwitch.setOnCheckedChangeListener { _, checked ->
            userData.notificationsEnabled = checked
            soundCheckBox.isEnabled = checked
            vibrateCheckBox.isEnabled = checked
            orientationCheckBox.isEnabled = checked
            systemSounds.isEnabled = checked
        }
        notificationsSwitch.setChecked(userData.notificationsEnabled, false)
        soundCheckBox.isChecked = userData.soundEnabled
        soundCheckBox.setOnCheckedChangeListener { _, checked -> userData.soundEnabled = checked }
        vibrateCheckBox.isChecked = userData.vibrationEnabled
        vibrateCheckBox.setOnCheckedChangeListener { _, checked -> userData.vibrationEnabled = checked }
        // Besides storing the flag, this shows or hides the zoom buttons on the activity in
        // KGL.activityRef right away.
        val zoomCheckBox = findViewById<CheckBox>(R.id.checkBox)
        zoomCheckBox.isChecked = userData.zoomButtonsEnabled
        zoomCheckBox.setOnCheckedChangeListener { _, checked ->
            userData.zoomButtonsEnabled = checked
            KGL.activityRef?.get()?.setZoomVisible(checked)
        }
        val freezeRelative = findViewById<CheckBox>(R.id.checkBox2)
        freezeRelative.isChecked = userData.freezeRelative
        freezeRelative.setOnCheckedChangeListener { _, checked -> userData.freezeRelative = checked }
        val walkieAlloff = findViewById<CheckBox>(R.id.checkBox3)
        walkieAlloff.isChecked = userData.walkieAllOff
        walkieAlloff.setOnCheckedChangeListener { _, checked -> userData.walkieAllOff = checked }
        orientationCheckBox.isChecked = userData.orientationEnabled
        orientationCheckBox.setOnCheckedChangeListener { _, checked -> userData.orientationEnabled = checked }
        val bundle = intent.extras
        // An intent whose "action" extra is "logout" signs the user out during onCreate; logout
        // finishes this activity, so the setup below only prepares a screen that is already
        // closing.
        if (bundle?.containsKey("action") == true && bundle["action"] == "logout") logout()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label moves while the user drags, but the radius is stored only on release.
                // For example, progress 4 shows "≈500 m" with metric units or "≈1500 feet"
                // otherwise.
                if (Locale.getDefault().usesMetric()) metersView.text = "≈${(progress + 1) * 100} m"
                else metersView.text = "≈${(progress + 1) * 300} feet"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The radius is (progress + 1) * 100, so progress 0 stores 100 and progress 4
                // stores 500. Geofencer.update is called only when the user has a known location.
                userData.geofenceRadius = (seekBar.progress + 1) * 100
                this@EditActivity.getKglFromActivity().user.location?.let { Geofencer.update(it, seekBar.context) }
            }

        })
        // This is the inverse of the formula on release: radius 500 gives progress 4. A radius
        // under 100 gives a negative progress, which SeekBar clamps to 0.
        seekBar.progress = userData.geofenceRadius / 100 - 1
        // The feet label uses radius * 3, the same 300-feet-per-step rule as while dragging: 500
        // becomes "≈1500 feet".
        if (Locale.getDefault().usesMetric()) metersView.text = "≈${userData.geofenceRadius} m"
        else  metersView.text = "≈${userData.geofenceRadius * 3} feet"
        // A stored mapSource that matches neither provider's domain checks id 0, which is no
        // button, so neither option shows as selected.
        mapSourceRadio.check(when(userData.mapSource) {
            MapProvider.GOOGLE.domain -> R.id.map_source_google
            MapProvider.YANDEX.domain -> R.id.map_source_yandex
            else -> 0
        })
        // Picking a provider stores its domain and finishes the activity in KGL.activityRef so it
        // reopens with that source. Any id other than the two buttons throws AppException.
        mapSourceRadio.setOnCheckedChangeListener { _, checkedId ->
            userData.mapSource = when(checkedId) {
                R.id.map_source_google -> MapProvider.GOOGLE.domain
                R.id.map_source_yandex -> MapProvider.YANDEX.domain
                else -> throw AppException("WTF?")
            }
            KGL.activityRef?.get()?.finish()
        }
        // The switch shows as on only when microphone permission is held and the setting is
        // enabled. In kid mode (user.role true) an enabled monitor disables the switch and no
        // listener is attached, so it cannot be turned off here.
        val permissionGranted = hasPermission(Manifest.permission.RECORD_AUDIO) && userData.babyMonitorEnabled
        babyMonitorSwitch.setChecked(permissionGranted, false)
        if (permissionGranted && getKglFromActivity().user.role) babyMonitorSwitch.isEnabled = false
        else babyMonitorSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked && !hasPermission(Manifest.permission.RECORD_AUDIO)) requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 5792)
            // The analytics event fires only when the monitor is turned on, and it carries role as
            // the string "true" or "false".
            if (checked) this@EditActivity.analyticsHelper().logEvent("baby_monitor_enabled", toBundle("isKid" to this@EditActivity.getKglFromActivity().user.role.toString()))
            userData.babyMonitorEnabled = checked
            this@EditActivity.getKglFromActivity().user.send()
            if (checked && this@EditActivity.getKglFromActivity().user.role) babyMonitorSwitch.isEnabled = false
            // On API 30 and above, PermanentService is started or stopped from
            // userData.permanentServiceNeeded, which is read after babyMonitorEnabled has been
            // updated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (userData.permanentServiceNeeded) startService(Intent(this@EditActivity, PermanentService::class.java))
                else stopService(Intent(this@EditActivity, PermanentService::class.java))
            }
        }
        popups.isChecked = userData.popupAnimation
        popups.setOnCheckedChangeListener { _, checked -> userData.popupAnimation = checked }
        // The checkbox is the inverse of the stored flag: checked means system sounds are not
        // muted.
        systemSounds.isChecked = !userData.systemSoundsMuted
        systemSounds.setOnCheckedChangeListener { _, checked -> userData.systemSoundsMuted = !checked }
        (findViewById<AppCompatButton>(R.id.privacy_manager)).setOnClickListener {
            startActivity(Intent(this, AccountDeletionActivity::class.java))
        }

        // The cancel button is considered only for isRfUser accounts whose subscription is
        // active, keyed by family key.
        if (PurchasesManager.isRfUser && KGL.isPremium()) {
            // The cancel button keeps its layout visibility until this read returns. A snapshot
            // with any children shows the button and wires the confirmation dialog; an empty one
            // hides it. A failed read is only logged.
            DatabaseSelector.getDebugReference().child("yookassa").child(getKglFromActivity().familyKey).get().addOnSuccessListener { snapshot ->
                val cancelButton = findViewById<AppCompatButton>(R.id.purchaseCancelButton)

                Log.w("YOOKASSA", "isYooKassaPrem not null: ${snapshot.value} ${snapshot.hasChildren()}")
                if (snapshot.hasChildren()) {
                    cancelButton.visibility = View.VISIBLE
                    cancelButton.setOnClickListener {
                        showCancelDialog(cancelButton)
                    }
                } else {
                    cancelButton.visibility = View.GONE
                    Log.w("YOOKASSA", "isYooKassaPrem: null")
                }
            }.addOnFailureListener { e ->
                Log.w("YOOKASSA", "isYooKassaPrem not ec: ${e.message}")
            }
        }

        // In kid mode the kid-mode, history and invisibility controls are hidden, so none of their
        // listeners are attached.
        if (getKglFromActivity().user.role) {
            kidModeSwitch.visibility = View.GONE
            kidModeLabel.visibility = View.GONE
            historySwitch.visibility = View.GONE
            disableHistoryLabel.visibility = View.GONE
            invisibleLabel.visibility = View.GONE
            invisibleSwitch.visibility = View.GONE
        } else {
            // History changes are pushed at once with user.send(), not only when onStop runs.
            historySwitch.setChecked(userData.historyEnabled, false)
            historySwitch.setOnCheckedChangeListener { _, checked ->
                userData.historyEnabled = checked
                getKglFromActivity().user.send()
            }
            // The kid switch always starts off. Only switching it on opens the confirmation
            // dialog; switching it off does nothing.
            kidModeSwitch.setCheckedImmediately(false)
            kidModeSwitch.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    showChildModeDialog()
                }
            }
        }

        // Checked means invisible. The state is set before the listener is attached, so restoring
        // it does not call toggleVisibility.
        invisibleSwitch.setCheckedImmediately(!userData.visible)
        invisibleSwitch.setOnCheckedChangeListener { _, _ -> toggleVisibility() }
        walkieTalkieSwitch.setChecked(userData.walkieTalkieEnabled, false)
        // Turning the walkie-talkie off drops all its connections. The setting is sent, and the
        // activity in KGL.activityRef is finished in both directions.
        walkieTalkieSwitch.setOnCheckedChangeListener { _, checked ->
            userData.walkieTalkieEnabled = checked
            getKglFromActivity().user.send()
            if (!checked) {
                WTCore.disconnectAll()
            }
            KGL.activityRef?.get()?.finish()
        }
        walkieTalkiePositionKidCheckbox.isChecked = userData.walkieTalkieKidPosition
        // Changing this option finishes the activity in KGL.activityRef so it picks up the new
        // setting.
        walkieTalkiePositionKidCheckbox.setOnCheckedChangeListener { _, checked ->
            userData.walkieTalkieKidPosition = checked
            KGL.activityRef?.get()?.finish()
        }
        val showText = findViewById<TextView>(R.id.show_add_member_text)
        val label = SpannableString(getString(R.string.show_button))
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_add_member_small)!!
        drawable.setBounds(0, 0, dip(21), dip(24))
        val span = ImageSpan(drawable)
        // Every translation of show_button must contain "{+}": indexOf returns -1 otherwise and
        // setSpan rejects the range. The span covers exactly the three characters of the token and
        // draws the add-member icon at 21×24 dp instead.
        val idx = label.indexOf("{+}")
        label.setSpan(span, idx, idx + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        showText.transformationMethod = null
        showText.text = label
        (findViewById<FaceOffToggleButton>(R.id.show_add_member)).setCheckedImmediately(userData.showAddMember)
        (findViewById<FaceOffToggleButton>(R.id.show_add_member)).setOnCheckedChangeListener { _, checked -> userData.showAddMember = checked }
        walkieTalkieSoundCheckbox.isChecked = userData.walkieTalkieSound
        walkieTalkieSoundCheckbox.setOnCheckedChangeListener { _, checked ->
            userData.walkieTalkieSound = checked
        }

        // Motion detection is offered only from API 29. The switch starts on only if the
        // requirement check passes and the setting is stored as on. Without permission, turning it
        // on resets the switch and asks for permission, and the stored setting stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            motionDetector.setChecked(Requirement.MOTION_DETECTOR.check(this) && userData.motionDetection)
            motionDetector.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    if (MotionTracker.isPermitted(this)) {
                        MotionTracker.start(this)
                        userData.motionDetection = true
                    } else {
                        motionDetector.setChecked(false)
                        MotionTracker.requestPermission(this)
                    }
                } else {
                    userData.motionDetection = false
                    MotionTracker.stop(this)
                }
            }
        } else {
            // Below API 29 both the switch and its title are hidden, so the stored motionDetection
            // value is left as it is.
            motionDetector.visibility = View.GONE
            findViewById<View>(R.id.detect_motion_title)?.visibility = View.GONE
        }
    }

    /**
     * Only the positive button acts, by calling cancelPurchase. The negative button just closes
     * the dialog.
     */
    private fun showCancelDialog(cancelButton: AppCompatButton) {
        AlertDialog.Builder(this)
                .setTitle("Отмена подписки")
                .setMessage("Вы уверены, что хотите отменить подписку?")
                .setPositiveButton(android.R.string.yes) { _, _ -> cancelPurchase(cancelButton) }
                .setNegativeButton("Отмена") { _, _ -> }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    /**
     * Calls the "cancelPurchase" callable function with the family key. On success a toast appears
     * and the cancel button is hidden. On failure the complete listener only logs, and the failure
     * listener shows the error toast.
     */
    private fun cancelPurchase(cancelButton: AppCompatButton) {
        FirebaseFunctions.getInstance().getHttpsCallable("cancelPurchase")
                .call(mapOf("famKey" to getKglFromActivity().familyKey))
                .addOnCompleteListener { task ->
                    Log.w("YOOKASSA", "isYooKassaPrem success ${task.isSuccessful} ${task.exception?.message}")
                    if (task.isSuccessful) {
                        Toast.makeText(this, "Succeeded", Toast.LENGTH_LONG).show()
                        cancelButton.visibility = View.GONE
                    }
                }
                .addOnFailureListener { e ->
                    Toast.makeText(this, "Произошла ошибка", Toast.LENGTH_LONG).show()
                    Log.w("YOOKASSA", "isYooKassaPrem failure: ${e.message}")
                }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 5792 is the microphone request: a refusal turns the switch (and through its listener
        // babyMonitorEnabled) off. The gallery opens once storage is granted, whether asked here
        // (723) or from the rationale dialog (1).
        if (requestCode == 5792) {
            // firstOrNull also treats an empty result array, which the system delivers when the
            // request is interrupted, as a refusal.
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) babyMonitorSwitch.setCheckedImmediately(false)
        } else if (permissions.firstOrNull() == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) pickPhotoFromGallery()
        }
    }

    /**
     * Runs each time the screen stops, not only when it is closed. An empty name keeps the
     * previous one, while the phone number is always overwritten, even with "". The notification
     * text becomes the name followed by the lower-cased sent_photo string and a colon. The user is
     * saved locally before it is sent.
     */
    override fun onStop() {
        val name = nameText.text.toString()
        if (name.isNotEmpty()) {
            getKglFromActivity().user.name = name
            KGL.notificationText = "$name ${getString(R.string.sent_photo).lowercase()}:"
            KGL.activityRef?.get()?.nameText = name
        }
        getKglFromActivity().user.phoneNumber = numberText.text.toString()
        userData.save(getKglFromActivity().user)
        getKglFromActivity().user.send()
        super.onStop()
    }

    /**
     * The placeholder set depends on user.role. Entries that are not resources read as id 0. The
     * typed array is recycled once the ids are copied.
     */
    fun showPlaceholderPicker(view: android.view.View) {
        val placeholdersId = if (getKglFromActivity().user.role) R.array.kids_placeholders else R.array.parents_placeholders
        val typedArray = resources.obtainTypedArray(placeholdersId)
        val resIds = IntArray(typedArray.length())
        for (i in resIds.indices) {
            resIds[i] = typedArray.getResourceId(i, 0)
        }
        typedArray.recycle()
        val picker = AvatarPickerDialog()
        picker.clickListener = View.OnClickListener {
            picker.dismiss()
            val index = it.tag as Int
            // A tag of -1 means the user's own photo: the storage permission check and then the
            // gallery. Any other tag must be a valid index into resIds.
            if (index == -1) {
                checkStoragePermissionAndPick()
            } else {
                val drawable: Drawable = resources.getDrawable(resIds[index])
                // The placeholder is drawn onto an opaque white 256×256 bitmap, so it takes the
                // same upload path as a picked photo and has no transparent background.
                val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                drawable.setBounds(0, 0, 256, 256)
                drawable.draw(canvas)
                uploadPhoto(bitmap)
            }
        }
        picker.show(fragmentManager, "picker")
    }

    companion object {
    }
}
