package com.norleren.gl

import android.content.Intent
import android.net.Uri
import com.norleren.gl.OnboardingKit.idle
import com.norleren.gl.OnboardingKit.kgl
import com.norleren.gl.OnboardingKit.members
import com.norleren.gl.OnboardingKit.startedClass
import com.norleren.gl.view.acivity.FamilyActivity
import com.norleren.gl.view.acivity.LocationPermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkHandlerTest {
    @Test
    fun inviteLink_opensTheAppAndJoinsThatFamily() {
        val key = "FAMILYKEY00000000001"
        val uid = OnboardingKit.signedIn()
        OnboardingKit.family(key, "inviter")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/invite/$key"))
        assertEquals(LinkHandler::class.java.name,
            kgl.packageManager.resolveActivity(Intent(link).setPackage(kgl.packageName), 0)!!.activityInfo.name)

        val handler = Robolectric.buildActivity(LinkHandler::class.java, link).setup().get()
        idle()
        val next = shadowOf(handler).nextStartedActivity
        assertEquals(FamilyActivity::class.java.name, next.component!!.className)
        val family = Robolectric.buildActivity(FamilyActivity::class.java, next).setup().get()
        idle()

        assertEquals(key, kgl.user.famKey)
        assertEquals(setOf("inviter", uid), members(key))
        assertEquals(LocationPermissionActivity::class.java.name, startedClass(family))
    }
}
