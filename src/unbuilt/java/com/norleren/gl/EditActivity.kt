/*
 * Shows and edits the signed-in user's profile and app settings. onCreate inflates the layout and
 * fills lazily bound views from UserData and the session profile. It also attaches listeners that
 * write each change back at once, and several of those listeners also finish the current map
 * screen or send the profile. A new photo comes either from requestStoragePermission,
 * launchPhotoPicker and onActivityResult (pick, then crop) on to setPhoto, or from
 * showPlaceholderPicker straight to setPhoto. onStop writes the name and phone back and sends the
 * profile, while signOut clears the session and returns to the splash screen.
 */
package com.norleren.gl

import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ac.LocationTimer

import app.geoloc.MotionTracker
import app.geoloc.R

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.backend.NetPermission
import com.norleren.gl.backend.PhotoCache
import com.norleren.gl.backend.PhotoLoader
import com.norleren.gl.backend.ServerEvent
import com.norleren.gl.backend.UserData
import com.norleren.gl.location.Geofencer
import com.nightonke.faceofftogglebutton.FaceOffToggleButton
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.util.Locale

import sb.PermissionRationaleDialog
import sb.logEvent

import tb.PlaceholderPickerDialog

import wf.createDialog
import wf.toPx
import wf.withAlpha

import xb.MapSource

import zb.UnsupportedSourceException
import zb.analytics
import zb.circleCrop
import zb.closeDialog
import zb.hasPermission
import zb.log
import zb.navIcon
import zb.saveCachedPhoto
import zb.session
import zb.toBundle
import zb.usesMetric

/**
 * Class represents an [android.app.Activity] for editing current user profile.
 */
class EditActivity : AppCompatActivity() {

    /**
     * Stores information about current user.
     */
    private val userData = UserData

    /**
     * Each view is looked up on first access through lazy, so none of these fields may be read
     * before setContentView runs in onCreate; after that the same view instance is reused.
     */
    private val nameInput: EditText
            by lazy { findViewById<EditText>(R.id.name) }
    private val phoneInput: EditText
            by lazy { findViewById<EditText>(R.id.phone) }
    private val photoButton: ImageButton
            by lazy { findViewById<ImageButton>(R.id.photo) }
    private val notificationsSwitch: FaceOffToggleButton
            by lazy { findViewById<FaceOffToggleButton>(R.id.notifications_switch) }
    private val soundCheckbox: CheckBox
            by lazy { findViewById<CheckBox>(R.id.sound_checkbox) }
    private val vibrateCheckbox: CheckBox
            by lazy { findViewById<CheckBox>(R.id.vibrate_checkbox) }
    /**
     * Stores the oopsEnabled flag and, like the sound and vibrate boxes, is enabled or disabled by
     * the notifications switch.
     */
    private val extraCheckbox: CheckBox
            by lazy { findViewById<CheckBox>(R.id.checkBox4) }
    /**
     * Maps progress p to an interval of 100 * (p + 1), so progress 0 means 100 and progress 4
     * means 500.
     */
    private val distanceSeekBar: SeekBar
            by lazy { findViewById<SeekBar>(R.id.seekBar) }
    private val metersView: TextView
            by lazy { findViewById<TextView>(R.id.meters_view) }
    private val mapSourceRadio: RadioGroup
            by lazy { findViewById<RadioGroup>(R.id.map_source_radio) }
    private val babyMonitorSwitch: FaceOffToggleButton
            by lazy { findViewById<FaceOffToggleButton>(R.id.switch1) }
    private val popupAnimationSwitch: FaceOffToggleButton
            by lazy { findViewById<FaceOffToggleButton>(R.id.popup_animation) }
    private val systemSoundsCheckbox: AppCompatCheckBox
            by lazy { findViewById<AppCompatCheckBox>(R.id.system_sounds) }
    private val disableHistoryLabel: TextView
            by lazy { findViewById<TextView>(R.id.disable_history) }
    private val historySwitch: FaceOffToggleButton
            by lazy { findViewById<FaceOffToggleButton>(R.id.history_switch) }
    private val walkieTalkieSwitch: FaceOffToggleButton
            by lazy { findViewById<FaceOffToggleButton>(R.id.walkie_talkie_switcher) }
    private val walkieTalkieSoundCheckbox: AppCompatCheckBox
            by lazy { findViewById<AppCompatCheckBox>(R.id.wt_sound_checkbox) }
    private val walkieTalkiePosCheckbox: AppCompatCheckBox
            by lazy { findViewById<AppCompatCheckBox>(R.id.wt_pos_checkbox) }
    private val kidModeLabel: TextView
            by lazy { findViewById<TextView>(R.id.kid_mode_label) }
    private val kidSwitch: FaceOffToggleButton
            by lazy { findViewById<FaceOffToggleButton>(R.id.kid_switch) }
    private val detectMotionSwitch: FaceOffToggleButton
            by lazy { findViewById<FaceOffToggleButton>(R.id.detect_motion_switch) }

    /**
     * Asks for the storage permission if needed, otherwise opens the photo picker.
     */
    private fun requestStoragePermission() {
        // When the permission is already held, the picker opens directly. Otherwise either the
        // rationale dialog is shown or the system prompt is raised with request code 723, and
        // onRequestPermissionsResult opens the picker once the grant arrives.
        if (!hasPermission(this, WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                PermissionRationaleDialog(2L).show(fragmentManager, null)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), 723)
            }
        } else {
            launchPhotoPicker()
        }
    }

    /**
     * Confirms child mode for a toggle that was just switched on. Cancel puts the kid switch back
     * off without animation. Yes hides the child-mode controls, sets profile.role to true and
     * finishes the current map screen, if one is held.
     */
    private fun showChildModeDialog() {
        createDialog(this, R.string.text_child_mode, R.string.title_child_mode).apply {
            negative(android.R.string.cancel) { dialogInterface ->
                kidSwitch.setChecked(false, false)
                closeDialog(dialogInterface)
            }
            positive(android.R.string.yes) { dialogInterface ->
                kidModeLabel.visibility = View.GONE
                kidSwitch.visibility = View.GONE
                session(this@EditActivity).profile.role = true
                KGL.expiryStore.currentMap()?.get()?.finish()
                closeDialog(dialogInterface)
            }
        }.show()
    }

    /**
     * Tries to open up photo picker activity,
     * or at least shows some content pickers.
     */
    private fun launchPhotoPicker() {
        // Tries the gallery pick first. When no activity handles ACTION_PICK, it falls back to a
        // chooser over any app that returns an image through ACTION_GET_CONTENT. Both paths use
        // RESULT_LOAD_IMAGE, so onActivityResult handles them the same way.
        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            .apply { addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        try {
            startActivityForResult(pickPhoto, RESULT_LOAD_IMAGE)
        } catch (activityNotFound: ActivityNotFoundException) {
            val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
                .apply { type = "image/*" }
                .apply { addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            val chooser =
                Intent.createChooser(getContentIntent, "Select Photo")
            startActivityForResult(chooser, RESULT_LOAD_IMAGE)
        }
    }

    /**
     * Handler for when photo bitmap has been prepared and selected to be uploaded.
     * It would be cropped into circle shape, stored locally and uploaded to the cloud.
     *
     * @param bitmap Rectangular bitmap to be processed.
     */
    private fun setPhoto(bitmap: Bitmap) {
        // The circle-cropped copy is used for display and for the in-memory map bitmaps, while the
        // rectangular original is what gets saved to the local cache and uploaded.
        val circleBitmap = circleCrop(bitmap)
        photoButton.setImageBitmap(circleBitmap)
        val userId = session(this).userId
        // Drops the old cached photo and the derived "_marker" bitmap for this user so they are
        // not shown again, then stores the new circle bitmap under the plain user id.
        PhotoCache.cache.map().remove(userId)
        KGL.expiryStore.bitmaps()[userId] = circleBitmap
        KGL.expiryStore.bitmaps().remove(userId + "_marker")
        saveCachedPhoto(this, userId, bitmap)
        val baos = ByteArrayOutputStream()
        // Encodes the original as WEBP at quality 95 for upload to Firebase Storage under
        // famKey/userId, so each user has one object that a new upload replaces.
        bitmap.compress(Bitmap.CompressFormat.WEBP, 95, baos)
        val storageReference =
            FirebaseStorage.getInstance().getReferenceFromUrl("gs://photo-storage.example")
                .child(session(this).famKey)
                .child(userId)
        // Only success is handled: the map screen, if held, reloads the photo and refreshes, a
        // server event is sent, and the download URL is stored. The local display and caches were
        // already updated before the upload started.
        storageReference.putBytes(baos.toByteArray())
            .addOnSuccessListener {
                KGL.expiryStore.currentMap()?.get()?.let { mapScreen ->
                    PhotoLoader(userId, mapScreen)
                        .load({ mapScreen.refreshMap() }, true)
                }
                ServerEvent(327).send()
                storageReference.downloadUrl
                    .addOnSuccessListener { uri -> KGL.expiryStore.setPhotoUri(uri.toString()) }
            }
    }

    /**
     * Initiates an user logging out, takes the user
     * back to splash screen and finishes
     * the [sb.MapScreen] currently launched.
     */
    private fun signOut() {
        // Order matters here: authentication and stored preferences are cleared first, then the
        // session is reset (state -2, no famKey, no zones), and only then is the splash screen
        // opened. After that, the map screen and this activity are finished so neither stays on
        // the back stack.
        FirebaseAuth.getInstance().signOut()
        userData.clearPreferences(this)
        logEvent(analytics(this), "sign_out")
        KGL.expiryStore.setLastShown(0L)
        session(this).state = -2
        session(this).profile.famKey = null
        session(this).zones.clear()
        startActivity(Intent(this, SplashScreen::class.java))
        KGL.expiryStore.currentMap()?.get()?.finish()
        finish()
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        imageReturnedIntent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // A successful pick is passed on to the cropper, which is fixed at a 1:1 oval 256x256 PNG
        // over a translucent accent background. The cropper's own result then comes back through
        // the second branch.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
            CropImage.activity(imageReturnedIntent!!.data)
                .setAspectRatio(1, 1)
                .setAllowCounterRotation(true)
                .setAllowFlipping(true)
                .setBackgroundColor(withAlpha(ContextCompat.getColor(this, R.color.colorAccent), 0x88))
                .setAllowRotation(true)
                .setRequestedSize(256, 256)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .setOutputCompressQuality(100)
                .start(this)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // RESULT_LOAD_IMAGE = 100 collides with neither of the cropper's codes.
            val result = CropImage.getActivityResult(imageReturnedIntent)
            when (resultCode) {
                RESULT_OK -> {
                    // Decodes the cropped file from the URI the cropper returned and hands the
                    // full bitmap to setPhoto, which does its own circle crop. A cancelled crop
                    // matches neither branch and is ignored.
                    val bitmap = contentResolver.openInputStream(result.uri)
                        .let(BitmapFactory::decodeStream)
                    setPhoto(bitmap)
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    log(result.error)
                }
            }
        }
    }

    /**
     * Finishes any held map screen, brings the existing MainActivity to the front
     * (REORDER_TO_FRONT reuses it rather than stacking a new one), then closes this screen. The
     * home button does the same.
     */
    override fun onBackPressed() {
        KGL.expiryStore.currentMap()?.get()?.finish()
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(mainIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.edit_toolbar))
        // Replaces the toolbar's title with a custom centered view, so the settings title is set
        // on its TextView rather than through setTitle.
        supportActionBar!!.apply {
            setDisplayShowCustomEnabled(true)
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            val layoutParams = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            val customView = layoutInflater.inflate(R.layout.action_bar_layout, null)
            setCustomView(customView, layoutParams)
            val title = customView.findViewById<TextView>(R.id.action_bar_title)
            title.setText(R.string.settings)
        }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(navIcon(this))
        // The photo arrives in a callback, so the view is set on the UI thread. A BitmapDrawable
        // whose gravity is CENTER is skipped, leaving the layout's default image in place.
        PhotoLoader(session(this).userId, this).fetch(
            {
                runOnUiThread {
                    if (it is BitmapDrawable && it.gravity != Gravity.CENTER) {
                        photoButton.setImageDrawable(it)
                    }
                }
            }
        )
        // "NoName" is treated as no name, so the field stays empty instead of showing it.
        if (session(this).profile.name != "NoName") {
            nameInput.setText(session(this).profile.name)
        }
        val phoneNumber = session(this).profile.phoneNumber
        phoneInput.setText(phoneNumber ?: "")
        // The listener is registered before the initial setChecked. The sound, vibrate, extra and
        // system-sound boxes are enabled only while notifications are on.
        notificationsSwitch.setOnCheckedChangeListener { _, checked ->
            userData.notificationsOn = checked
            soundCheckbox.isEnabled = checked
            vibrateCheckbox.isEnabled = checked
            extraCheckbox.isEnabled = checked
            systemSoundsCheckbox.isEnabled = checked
        }
        notificationsSwitch.setChecked(userData.notificationsOn, false)
        soundCheckbox.setChecked(userData.soundOn)
        soundCheckbox.setOnCheckedChangeListener { _, checked -> userData.soundOn = checked }
        vibrateCheckbox.setChecked(userData.vibrateOn)
        vibrateCheckbox.setOnCheckedChangeListener { _, checked -> userData.vibrateOn = checked }
        findViewById<CheckBox>(R.id.checkBox).apply {
            setChecked(userData.zoomControls)
            setOnCheckedChangeListener { _, checked ->
                userData.zoomControls = checked
                KGL.expiryStore.currentMap()?.get()?.setZoomControlsVisible(checked)
            }
        }
        findViewById<CheckBox>(R.id.checkBox2).apply {
            setChecked(userData.zoomVolume)
            setOnCheckedChangeListener { _, checked -> userData.zoomVolume = checked }
        }
        findViewById<CheckBox>(R.id.checkBox3).apply {
            setChecked(userData.animationEnabled)
            setOnCheckedChangeListener { _, checked -> userData.animationEnabled = checked }
        }
        // The extra checkbox holds oopsEnabled; unlike the other boxes its field is declared above
        // rather than looked up inline.
        extraCheckbox.setChecked(userData.oopsEnabled)
        extraCheckbox.setOnCheckedChangeListener { _, checked -> userData.oopsEnabled = checked }
        // A launch with extra action = "logout" signs out immediately, after the settings views
        // and listeners have already been set up.
        if (intent.extras != null && intent.extras!!.containsKey("action") &&
            intent.extras!!.get("action") == "logout"
        ) {
            signOut()
        }
        distanceSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Shows the interval for the current position while dragging: in metric locales 100 *
            // (progress + 1) metres, otherwise 300 * (progress + 1) feet. For example, progress 2
            // shows ≈300 m or ≈900 feet.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val locale = Locale.getDefault()
                if (usesMetric(locale)) {
                    metersView.text = StringBuilder()
                        .append('\u2248')
                        .append(100 * (progress + 1))
                        .append(" m")
                        .toString()
                } else {
                    metersView.text = StringBuilder()
                        .append('\u2248')
                        .append(300 * (progress + 1))
                        .append(" feet")
                        .toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // The interval is saved only when the drag ends, and the geofence is rebuilt from the
            // profile location when one is known. No location means only the stored value changes.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                userData.addUpdatesInterval = 100 * (seekBar.progress + 1)
                session(this@EditActivity).profile.location?.let {
                    Geofencer.update(it, seekBar.context)
                }
            }
        })
        // The listener is set before progress is restored, so a changed progress also redraws the
        // label. The label is still written directly below because onProgressChanged does not fire
        // when the restored value equals the current progress. An interval of 500 gives progress 4
        // and a label of ≈500 m or ≈1500 feet.
        distanceSeekBar.progress = userData.addUpdatesInterval / 100 - 1
        val locale = Locale.getDefault()
        if (usesMetric(locale)) {
            metersView.text = StringBuilder()
                .append('\u2248')
                .append(userData.addUpdatesInterval)
                .append(" m")
                .toString()
        } else {
            metersView.text = StringBuilder()
                .append('\u2248')
                .append(3 * userData.addUpdatesInterval)
                .append(" feet")
                .toString()
        }
        // Selects the radio button for the stored provider key; an unknown key passes 0.
        mapSourceRadio.check(
            when (userData.mapsProvider) {
                MapSource.GOOGLE.key -> R.id.map_source_google
                MapSource.YANDEX.key -> R.id.map_source_yandex
                else -> 0
            }
        )
        // Any checked id other than the two source buttons throws. A valid choice is stored and
        // the current map screen is finished.
        mapSourceRadio.setOnCheckedChangeListener { _, checkedId ->
            val source = when (checkedId) {
                R.id.map_source_google -> MapSource.GOOGLE
                R.id.map_source_yandex -> MapSource.YANDEX
                else -> throw UnsupportedSourceException("WTF?")
            }
            userData.mapsProvider = source.key
            KGL.expiryStore.currentMap()?.get()?.finish()
        }
        // The monitor shows as on only if the microphone permission is held and the stored flag is
        // set. When it is on for a profile with role set, the switch is disabled and no listener
        // is attached, so it cannot be turned off here.
        val babyMonitorOn = hasPermission(this, RECORD_AUDIO) && userData.radioOn
        babyMonitorSwitch.setChecked(babyMonitorOn, false)
        if (babyMonitorOn && session(this).profile.role) {
            babyMonitorSwitch.isEnabled = false
        } else {
            // Turning the switch on without the microphone permission asks for it with code 5792,
            // yet radioOn is still stored as true right away; onRequestPermissionsResult turns the
            // switch back off if the request is refused.
            babyMonitorSwitch.setOnCheckedChangeListener { _, checked ->
                if (checked && !hasPermission(this, RECORD_AUDIO)) {
                    requestPermissions(arrayOf(RECORD_AUDIO), 5792)
                }
                if (checked) {
                    analytics(this).d(
                        "baby_monitor_enabled",
                        toBundle("isKid" to session(this).profile.role.toString())
                    )
                }
                userData.radioOn = checked
                session(this).profile.send()
                if (checked && session(this).profile.role) {
                    babyMonitorSwitch.isEnabled = false
                }
                // From Android 11 on, PermanentService is started or stopped to match
                // userData.isRadioOnAndroid11Plus, read after radioOn has been updated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (userData.isRadioOnAndroid11Plus) {
                        startService(Intent(this, PermanentService::class.java))
                    } else {
                        stopService(Intent(this, PermanentService::class.java))
                    }
                }
            }
        }
        popupAnimationSwitch.setChecked(userData.popupAnimation)
        popupAnimationSwitch.setOnCheckedChangeListener { _, checked ->
            userData.popupAnimation = checked
        }
        // The checkbox is inverted against the stored value: checked means useSystemSounds is
        // false.
        systemSoundsCheckbox.setChecked(!userData.useSystemSounds)
        systemSoundsCheckbox.setOnCheckedChangeListener { _, checked ->
            userData.useSystemSounds = !checked
        }
        findViewById<AppCompatButton>(R.id.privacy_manager)
            .setOnClickListener { startActivity(Intent(this, AccountDeletionActivity::class.java)) }
        // With role set, the history and child-mode controls are hidden. Otherwise history is
        // bound to recordHistory, and the kid toggle always starts off and opens the confirmation
        // dialog only when switched on.
        if (session(this).profile.role) {
            historySwitch.visibility = View.GONE
            disableHistoryLabel.visibility = View.GONE
            kidSwitch.visibility = View.GONE
            kidModeLabel.visibility = View.GONE
        } else {
            historySwitch.setChecked(userData.recordHistory, false)
            historySwitch.setOnCheckedChangeListener { _, checked ->
                userData.recordHistory = checked
                session(this).profile.send()
            }
            kidSwitch.setCheckedImmediately(false)
            kidSwitch.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    showChildModeDialog()
                }
            }
        }
        walkieTalkieSwitch.setChecked(userData.wtEnabled, false)
        // Turning walkie-talkie off also stops LocationTimer. Both this switch and the position
        // checkbox finish the current map screen after saving.
        walkieTalkieSwitch.setOnCheckedChangeListener { _, checked ->
            userData.wtEnabled = checked
            session(this).profile.send()
            if (!checked) {
                LocationTimer.stop()
            }
            KGL.expiryStore.currentMap()?.get()?.finish()
        }
        walkieTalkiePosCheckbox.setChecked(userData.wtAtLeft)
        walkieTalkiePosCheckbox.setOnCheckedChangeListener { _, checked ->
            userData.wtAtLeft = checked
            KGL.expiryStore.currentMap()?.get()?.finish()
        }
        val showAddMemberText = findViewById<TextView>(R.id.show_add_member_text)
        // Replaces the "{+}" marker in the string with the add-member icon sized by toPx to 21 by
        // 24. The string must contain the marker, because indexOf returns -1 otherwise and setSpan
        // rejects a negative start.
        SpannableString(getString(R.string.show_button)).let {
            val drawable = ContextCompat.getDrawable(this, R.drawable.ic_add_member_small)!!
            drawable.setBounds(0, 0, toPx(this, 21), toPx(this, 24))
            val span = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
            val start = it.indexOf("{+}")
            it.setSpan(span, start, start + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // Clears the transformation method so a transformation such as all-caps cannot swap
            // the spanned text for plain text and drop the icon.
            showAddMemberText.transformationMethod = null
            showAddMemberText.text = it
        }
        findViewById<FaceOffToggleButton>(R.id.show_add_member).apply {
            setCheckedImmediately(userData.plusBtnEnabled)
            setOnCheckedChangeListener { _, checked -> userData.plusBtnEnabled = checked }
        }
        walkieTalkieSoundCheckbox.setChecked(userData.wtSound)
        walkieTalkieSoundCheckbox.setOnCheckedChangeListener { _, checked ->
            userData.wtSound = checked
        }
        // The motion detector is offered only from Android Q on. Below that, the switch and its
        // title are hidden; the title lookup is null-checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            with(detectMotionSwitch) {
                setChecked(
                    NetPermission.MOTION_DETECTOR.isGranted(this@EditActivity)
                            && userData.motionDetectorEnabled
                )
                // Switching on without the tracker's permission flips the toggle back off and
                // requests the permission, leaving the stored flag unchanged. Switching off always
                // clears the flag and stops tracking.
                setOnCheckedChangeListener { toggle, checked ->
                    if (checked) {
                        with(MotionTracker) {
                            if (!hasPermission(this@EditActivity)) {
                                toggle.setChecked(false)
                                requestPermission(this@EditActivity)
                            } else {
                                start(this@EditActivity)
                                userData.motionDetectorEnabled = true
                            }
                        }
                    } else {
                        userData.motionDetectorEnabled = false
                        MotionTracker.stop(this@EditActivity)
                    }
                }
            }
        } else {
            detectMotionSwitch.visibility = View.GONE
            findViewById<View>(R.id.detect_motion_title)
                ?.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.edit_menu, menu)
        return true
    }

    /**
     * Home mirrors onBackPressed. The logout item opens a confirmation dialog whose button
     * labelled with the platform "yes" string dismisses it and calls signOut, while "no" only
     * dismisses it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                KGL.expiryStore.currentMap()?.get()?.finish()
                val mainIntent = Intent(this, MainActivity::class.java)
                mainIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(mainIntent)
                finish()
                return true
            }
            R.id.logout_button -> {
                AlertDialog.Builder(this).j(R.string.text_sign_out)
                    .h(android.R.string.yes) { dialog, _ ->
                        dialog.dismiss()
                        signOut()
                    }
                    .f(android.R.string.no) { dialog, _ -> dialog.dismiss() }
                    .a()
                    .show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A refused or interrupted (empty) microphone request resets the switch.
        if (requestCode == 5792) {
            if (grantResults.firstOrNull() != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                babyMonitorSwitch.setCheckedImmediately(false)
            }
            return
        }
        // The picker opens once storage is granted, whether asked by requestStoragePermission (723)
        // or from the rationale dialog.
        if (permissions.firstOrNull() == WRITE_EXTERNAL_STORAGE && grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            launchPhotoPicker()
        }
    }

    override fun onStop() {
        // A blank name keeps the old profile name. A non-empty one is saved, added as an event
        // string of the name plus the lowercased sent_photo text and a colon, and pushed to the
        // map screen.
        val nameString = nameInput.text.toString()
        if (nameString.isNotEmpty()) {
            session(this).profile.name = nameString
            val recentEvent =
                "$nameString ${getString(R.string.sent_photo)
                    .lowercase(Locale.ROOT)}:"
            KGL.expiryStore.addEvent(recentEvent)
            KGL.expiryStore.currentMap()?.get()?.updateName(nameString)
        }
        with(session(this).profile) {
            // The phone number is always copied back, so an empty field stores an empty string.
            phoneNumber = phoneInput.text.toString()
        }
        // Copies the UserData settings into the profile before sending it. super.onStop runs last,
        // after these writes.
        userData.applyUser(session(this).profile)
        session(this).profile.send()
        super.onStop()
    }

    /**
     * Handler for when placeholder photo selection button was clicked.
     */
    fun showPlaceholderPicker(view: View) {
        // Picks the kids or parents placeholder set by profile.role and copies the resource ids
        // out, because the TypedArray must be recycled before the dialog callback runs later. The
        // view argument is not read.
        val photos = resources.obtainTypedArray(
            if (session(this).profile.role)
                R.array.kids_placeholders
            else R.array.parents_placeholders
        )
        val count = photos.length()
        val photoIds = IntArray(count)
        for (i in 0 until count) {
            photoIds[i] = photos.getResourceId(i, 0)
        }
        photos.recycle()
        val dialog = PlaceholderPickerDialog()
        dialog.setOnSelected {
            dialog.dismiss()
            // Tag -1 means the user's own photo and goes through the storage permission flow. Any
            // other tag indexes photoIds, and that placeholder is drawn onto a white 256x256
            // bitmap and passed to setPhoto like a picked photo.
            val which = it.tag as Int
            if (which == -1) {
                requestStoragePermission()
            } else {
                val drawable = resources.getDrawable(photoIds[which])
                val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                drawable.setBounds(0, 0, 256, 256)
                drawable.draw(canvas)
                setPhoto(bitmap)
            }
        }
        dialog.show(fragmentManager, "picker")
    }

    companion object {

        /**
         * Request code shared by the gallery pick and its chooser fallback, matched in
         * onActivityResult.
         */
        private const val RESULT_LOAD_IMAGE = 100
    }
}
