package app.billing3

import app.family.sync.DatabaseSelector
import com.android.billingclient.api.SkuDetails
import com.norleren.gl.view.acivity.idle
import com.norleren.gl.view.acivity.signedInFamily
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionRulesTest {
    private val past = System.currentTimeMillis() - 1000

    @Before
    fun setUp() {
        signedInFamily()
    }

    @After
    fun tearDown() {
        PurchasesManager.subscriptionDetails.clear()
    }

    @Test
    fun expiredStorePlan_isReportedInactive() {
        DatabaseSelector.getReference2().child("families/fam1/paydata").setValue(mapOf("expire" to past, "sku" to "week_v1"))
        idle()
        var info: SubInfo? = null
        runBlocking { FirebaseSubscriptionSource().getSubInfo("fam1") { info = it } }
        idle()
        assertEquals(SubInfo("week", "\$2.35", past, isExist = true, isActive = false, isRenewNext = false), info)
    }

    @Test
    fun planPrice_isTheStorePriceOnceLoaded() {
        assertEquals("\$39.50", SubscriptionPlan.findBySkuId("year_v4")!!.displayPrice)
        PurchasesManager.subscriptionDetails[SubscriptionPlan.YEAR_39] =
            SkuDetails("""{"productId":"year_v4","type":"subs","price":"35,99 €","price_amount_micros":35990000,"price_currency_code":"EUR"}""")
        assertEquals("35,99 €", SubscriptionPlan.YEAR_39.displayPrice)
        assertNull(SubscriptionPlan.findBySkuId("one_year"))
    }

    @Test
    fun rfMonitor_withoutAPaymentRecord_showsThePlanRoublesAndNoRenewal() {
        DatabaseSelector.getReference2().child("families/fam1/bm").setValue(mapOf("callTime" to 90, "expireTime" to System.currentTimeMillis() + 60_000))
        idle()
        var info: BabyMonitorInfo? = null
        runBlocking { YookassaSubscriptionSource().getBabyMonitorInfo("fam1") { info = it } }
        idle()
        assertEquals("1490 ₽", info!!.price)
        assertTrue(info!!.isUnlimited)
        assertFalse(info!!.isRenewNext)
    }

    @Test
    fun rfMonitorCancel_endsTheRecurringPayment() {
        DatabaseSelector.getDebugReference().child("yookassa_calls/fam1/value").setValue("990")
        idle()
        var ok = false
        val ctx = org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        YookassaSubscriptionSource().cancelBabyMonitor(ctx, "fam1", { ok = true }) {}
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.View>(app.geoloc.R.id.yooCancelBtn).performClick()
        idle()
        assertTrue(ok)
        val task = DatabaseSelector.getDebugReference().child("yookassa_calls/fam1").get()
        idle()
        assertFalse(task.result.exists())
    }
}
