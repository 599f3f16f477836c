/*
 * Tests AboutActivity's subscription and minutes panels for two payment sources. Each test signs
 * into fam1, sets KGL.expiry ten days ahead and writes families/fam1/paydata. The first test
 * writes a store sku and a minutes balance, then checks copying the ids and opening the minutes
 * sheet. The second sets the is_rf override, reads the price from yookassa/fam1/value under the
 * debug reference, and checks cancelling. The looper is idled after the writes and again after
 * building the activity, so its database reads have delivered before the text is checked.
 */
package com.norleren.gl.view.acivity

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import app.billing3.CancelSubscriptionDialog
import app.billing4.MinutesSheet
import app.family.sync.DatabaseSelector
import app.geoloc.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norleren.gl.KGL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    /**
     * Ten days ahead in ms: 10 × 24 × 3600 × 1000 = 864,000,000 ms past now.
     */
    private val expire = System.currentTimeMillis() + 10L * 24 * 3600 * 1000

    /**
     * Reads the current text of the TextView with that id as a String.
     */
    private fun AboutActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun storeSubscriptionAndMinutes_shownWithCopyAndBuy() {
        val kgl = signedInFamily()
        KGL.expiry = expire
        DatabaseSelector.getReference2().child("families/fam1/paydata").setValue(mapOf("expire" to expire, "sku" to "month_v4"))
        DatabaseSelector.getReference2().child("families/fam1/bm").setValue(mapOf("callTime" to 125))
        idle()

        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        idle()
        assertEquals("month", a.text(R.id.premiumPlan))
        assertEquals("\$4.50", a.text(R.id.premiumPrice))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.premiumLayout).visibility)
        // A callTime of 125 is shown as 2:05, that is 2 × 60 + 5.
        assertEquals("2:05", a.text(R.id.minsBalance))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.limitedLayout).visibility)

        a.findViewById<View>(R.id.appInfo).performClick()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Clicking appInfo copies the group and user ids as two lines to the clipboard.
        assertEquals("Group ID: fam1\nUser ID: ${kgl.userId}", clip.getItemAt(0).text)
        a.findViewById<View>(R.id.buy_mins).performClick()
        idle()
        // buy_mins must show a MinutesSheet under the ModalBottomSheet tag; the idle lets the
        // fragment transaction run.
        assertTrue(a.supportFragmentManager.findFragmentByTag("ModalBottomSheet") is MinutesSheet)
    }

    @Test
    fun rfSubscription_priceFromThePaymentRecordAndCancelled() {
        signedInFamily()
        FirebaseRemoteConfig.setOverridesForTests(mapOf("is_rf" to true))
        KGL.expiry = expire
        DatabaseSelector.getReference2().child("families/fam1/paydata").setValue(mapOf("expire" to expire, "period" to "year"))
        // Unlike paydata, this price comes from the debug reference.
        DatabaseSelector.getDebugReference().child("yookassa/fam1/value").setValue("2490")
        idle()

        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        idle()
        assertEquals("year", a.text(R.id.premiumPlan))
        // The value "2490" is shown with the ₽ sign, and the plan name comes from the period
        // field.
        assertEquals("2490 ₽", a.text(R.id.premiumPrice))

        a.findViewById<View>(R.id.cancelPremium).performClick()
        val dialog = ShadowDialog.getLatestDialog() as CancelSubscriptionDialog
        dialog.findViewById<View>(R.id.yooCancelBtn).performClick()
        idle()
        // After cancelling, the price shows 2800 ₽, the cancel button is hidden, and canceled is
        // true in paydata.
        assertEquals("2800 ₽", a.text(R.id.premiumPrice))
        assertEquals(View.GONE, a.findViewById<View>(R.id.cancelPremium).visibility)
        val canceled = DatabaseSelector.getReference2().child("families/fam1/paydata/canceled").get()
        idle()
        assertEquals(true, canceled.result.value)
    }
}
