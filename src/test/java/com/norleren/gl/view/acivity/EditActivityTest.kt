/*
 * Drives the settings screen and checks where each change ends up: UserData fields, the family's
 * storage bucket, a permission dialog fragment, the debug database and the auth session. setUp
 * signs a family in and gives every setting a known start value, so one click in a test flips it
 * to a predictable one. The avatar tests go through the picker fragment tagged "picker" and then
 * read the bytes back from storage under the family key and the user id. The permission tests call
 * onRequestPermissionsResult directly with a request code and a result array. The remaining tests
 * cover rotation, a refused microphone, cancelling a payment and logout.
 */
package com.norleren.gl.view.acivity

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import app.drawer.AvatarPickerDialog
import app.geoloc.MotionTracker
import app.family.sync.DatabaseSelector
import app.geoloc.R
import app.support.getKglFromActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norleren.gl.KGL
import com.google.firebase.storage.FirebaseStorage
import com.nightonke.faceofftogglebutton.FaceOffToggleButton
import com.norleren.gl.backend.user.UserData
import app.map.MapProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import app.recording.PermissionDialogFragment
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    /**
     * A one-entry grant array, matching the single permission passed with it in each call.
     */
    private val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)

    @Before
    fun setUp() {
        signedInFamily()
        // The first test asserts that each of these flips after one click: the true flags to
        // false, Google to Yandex and the radius of 100 to 500.
        UserData.soundEnabled = true
        UserData.historyEnabled = true
        UserData.walkieTalkieSound = true
        UserData.mapSource = MapProvider.GOOGLE.domain
        UserData.geofenceRadius = 100
    }

    @Test
    fun changedSettings_areStoredUnderTheNamesTheirReadersUse() {
        val controller = Robolectric.buildActivity(EditActivity::class.java).setup()
        val a = controller.get()
        a.findViewById<EditText>(R.id.name).setText("Anna")
        a.findViewById<EditText>(R.id.phone).setText("+100")
        a.findViewById<CheckBox>(R.id.sound_checkbox).performClick()
        a.findViewById<FaceOffToggleButton>(R.id.history_switch).performClick()
        a.findViewById<CheckBox>(R.id.wt_sound_checkbox).performClick()
        a.findViewById<RadioGroup>(R.id.map_source_radio).check(R.id.map_source_yandex)
        val seekBar = a.findViewById<SeekBar>(R.id.seekBar)
        // Setting progress in code does not fire onStopTrackingTouch, so the test calls it itself.
        // Progress 4 is expected to become a radius of 500.
        seekBar.progress = 4
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        // The assertions run only after pause().stop(), the point by which the screen is expected
        // to have stored the edited fields.
        controller.pause().stop()

        assertFalse(UserData.soundEnabled)
        assertFalse(UserData.historyEnabled)
        assertFalse(UserData.walkieTalkieSound)
        assertEquals(MapProvider.YANDEX.domain, UserData.mapSource)
        assertEquals(500, UserData.geofenceRadius)
        assertEquals("Anna", UserData.currentUser().name)
        assertEquals("+100", UserData.currentUser().phoneNumber)
    }

    @Test
    fun placeholderAvatar_isUploadedUnderTheFamilyAndUser() {
        val a = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.photo).performClick()
        // The picker is added by a fragment transaction, which has to be executed before
        // findFragmentByTag can find it.
        a.fragmentManager.executePendingTransactions()
        val picker = a.fragmentManager.findFragmentByTag("picker") as AvatarPickerDialog
        // The picker's listener reads the choice from the clicked view's tag. Here it gets a bare
        // view tagged 0, the placeholder choice this test uploads.
        picker.clickListener!!.onClick(android.view.View(a).apply { tag = 0 })
        idle()

        // The object path is the family key followed by the user id. getBytes accepts at most 1
        // shl 20 = 1,048,576 bytes, and success means an object exists at that path.
        val stored = FirebaseStorage.getInstance("gs://storage-bucket.example").reference
            .child("fam1").child(a.getKglFromActivity().userId).getBytes(1 shl 20)
        idle()
        assertTrue(stored.isSuccessful)
    }

    @Test
    fun galleryAvatar_opensOnlyOnTheStorageGrantAndUploadsTheCrop() {
        val a = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        // A grant under the motion tracker's request code must not start the gallery.
        a.onRequestPermissionsResult(MotionTracker.REQUEST_CODE, arrayOf("android.permission.ACTIVITY_RECOGNITION"), granted)
        assertNull(shadowOf(a).nextStartedActivity)
        // Only this result, request code 723 with the storage permission granted, is expected to
        // start the gallery pick, whose data is the images collection.
        a.onRequestPermissionsResult(723, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), granted)
        val pick = shadowOf(a).nextStartedActivity
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.data)

        val photo = java.io.File(a.cacheDir, "picked.png")
        // Writes a real 400×300 PNG to the cache, so the crop screen has an image to decode.
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
        val cropIntent = shadowOf(a).nextStartedActivity
        // The crop activity runs for real from the captured intent, and its result code and intent
        // are fed back to the screen, so the upload receives an actual cropped image.
        val crop = shadowOf(Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity::class.java, cropIntent).setup().get())
        shadowOf(a).receiveResult(cropIntent, crop.resultCode, crop.resultIntent)
        idle()
        val stored = FirebaseStorage.getInstance("gs://storage-bucket.example").reference.child("fam1").child(a.getKglFromActivity().userId).getBytes(1 shl 20)
        idle()
        assertTrue(stored.isSuccessful)
    }

    @Test
    fun storageExplanation_isRebuiltWithTheScreen() {
        val screen = Robolectric.buildActivity(EditActivity::class.java).setup()
        // With a storage rationale due, the tag -1 choice is expected to add a
        // PermissionDialogFragment.
        shadowOf(screen.get().packageManager).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true)
        screen.get().findViewById<android.view.View>(R.id.photo).performClick()
        screen.get().fragmentManager.executePendingTransactions()
        (screen.get().fragmentManager.findFragmentByTag("picker") as AvatarPickerDialog).clickListener!!.onClick(android.view.View(screen.get()).apply { tag = -1 })
        screen.get().fragmentManager.executePendingTransactions()
        // A rotation: the system rebuilds the screen, and the explanation, from the saved state.
        val saved = android.os.Bundle().also { screen.saveInstanceState(it) }
        // setup(saved) rebuilds the screen from the bundle. single() fails if the fragment is
        // restored twice or not at all, and its dialog must be showing again.
        val rebuilt = Robolectric.buildActivity(EditActivity::class.java).setup(saved).get()
        assertTrue(rebuilt.fragmentManager.fragments.filterIsInstance<PermissionDialogFragment>().single().dialog!!.isShowing)
    }

    @Test
    fun refusedMicrophone_turnsTheBabyMonitorOff() {
        val a = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        // Turns the monitor on first, so the denied answer has something to undo.
        a.findViewById<FaceOffToggleButton>(R.id.switch1).performClick()
        assertTrue(UserData.babyMonitorEnabled)
        // The microphone request arrives under request code 5792; a PERMISSION_DENIED answer must
        // clear the flag.
        a.onRequestPermissionsResult(5792, arrayOf("android.permission.RECORD_AUDIO"), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(UserData.babyMonitorEnabled)
    }

    @Test
    fun rfPremium_cancelButtonEndsThePayment() {
        // The "is_rf" override plus an expiry one minute ahead put the screen in its paid is_rf
        // state. The seeded "yookassa/fam1/value" record is what the cancel button is expected to
        // end.
        FirebaseRemoteConfig.setOverridesForTests(mapOf("is_rf" to true))
        KGL.expiry = System.currentTimeMillis() + 60_000
        DatabaseSelector.getDebugReference().child("yookassa/fam1/value").setValue("280")
        idle()
        val a = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        idle()
        val button = a.findViewById<android.view.View>(R.id.purchaseCancelButton)
        button.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(android.view.View.GONE, button.visibility)
        val record = DatabaseSelector.getDebugReference().child("yookassa/fam1").get()
        idle()
        assertFalse(record.result.exists())
    }

    @Test
    fun logout_signsOutAndReturnsToTheStart() {
        // An intent with action "logout" makes the screen sign out during setup, leaving
        // familyStatus -2 and starting SplashScreen.
        val a = Robolectric.buildActivity(EditActivity::class.java, Intent().putExtra("action", "logout")).setup().get()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(-2, a.getKglFromActivity().familyStatus)
        assertEquals(SplashScreen::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
