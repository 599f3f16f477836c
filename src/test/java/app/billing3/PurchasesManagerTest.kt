package app.billing3

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.billing4.GiftSheet
import app.billing4.MinutesSheet
import app.billing4.TimeUpDialog
import app.family.sync.DatabaseSelector
import app.geoloc.R
import com.android.billingclient.api.SkuDetails
import com.google.firebase.database.DataSnapshot
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.view.acivity.SubscriptionActivity
import com.norleren.gl.view.acivity.deliverPurchase
import com.norleren.gl.view.acivity.idle
import com.norleren.gl.view.acivity.signedInFamily
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PurchasesManagerTest {
    @Before
    fun setUp() {
        signedInFamily()
    }

    @After
    fun tearDown() {
        PurchasesManager.subscriptionDetails.clear()
    }

    private fun read(path: String): DataSnapshot {
        val task = DatabaseSelector.getReference2().child(path).get()
        idle()
        return task.result
    }

    @Test
    fun subscribe_billingAnswersUnpaidUntilThePurchaseCallbackComes() {
        PurchasesManager.subscriptionDetails[SubscriptionPlan.YEAR] =
            SkuDetails("""{"productId":"year_without_trial","type":"subs","price":"${'$'}29.50","price_amount_micros":29500000,"price_currency_code":"USD"}""")
        val a = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        val plans = a.findViewById<ViewGroup>(R.id.plans)
        assertEquals(SubscriptionPlan.entries.size, plans.childCount)
        plans.getChildAt(SubscriptionPlan.YEAR.ordinal).performClick()
        idle()
        assertEquals(a.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(KGL.isPremium())
        assertFalse(read("families/fam1/paydata").exists())

        deliverPurchase("year_without_trial")
        idle()
        val expire = read("families/fam1/paydata/expire").value as Long
        assertTrue(expire > System.currentTimeMillis() + 300L * 24 * 3600 * 1000)
        assertEquals("year_without_trial", read("families/fam1/paydata/sku").value)
    }

    @Test
    fun minutesPack_callbackAddsItsSecondsToTheMonitorTime() {
        deliverPurchase(MonitorPlan.MINS_30.skuId)
        idle()
        assertEquals(1800L + 120, read("families/fam1/bm/callTime").value)
        assertFalse(read("families/fam1/paydata").exists())
    }

    @Test
    fun timeUp_buyOpensTheMinutePacks_whichStayUnpaid() {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        TimeUpDialog(a, a.supportFragmentManager).show()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.buy_button).performClick()
        idle()
        val sheet = a.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as MinutesSheet
        sheet.requireView().findViewById<android.view.View>(R.id.buy_30_mins).performClick()
        idle()
        assertTrue(sheet.isAdded)
        assertFalse(read("families/fam1/bm").exists())
    }

    @Test
    fun gift_givesItsMinutesOnce() {
        UserData.eligible = true
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val sheet = GiftSheet()
        sheet.show(a.supportFragmentManager, "gift")
        idle()
        sheet.requireView().findViewById<android.view.View>(R.id.review_btn).performClick()
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(3))
        idle()
        assertEquals(300L, read("families/fam1/bm/callTime").value)
        assertFalse(UserData.eligible)
        assertFalse(sheet.isAdded)
    }
}
