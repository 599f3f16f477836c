/*
 * Follows an invite link from start to finish. The link must resolve to LinkHandler through the
 * app's manifest, and LinkHandler must start FamilyActivity. Once set up, FamilyActivity joins the
 * family the link names, through the server callables that OnboardingKit registers. The tests then
 * check the user's family key, the family's members2 list on its shard and the next screen
 * started.
 */
package com.norleren.gl

import android.content.Intent
import android.net.Uri
import com.norleren.gl.OnboardingKit.idle
import com.norleren.gl.OnboardingKit.kgl
import com.norleren.gl.OnboardingKit.members
import com.norleren.gl.OnboardingKit.startedClass
import com.norleren.gl.view.acivity.FamilyActivity
import com.norleren.gl.view.acivity.LocationPermissionActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinkHandlerTest {
    /** Opens the invite link for [key] as the system delivers it; returns the family screen it leads to. */
    private fun openInvite(key: String): FamilyActivity {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/invite/$key"))
        // Resolving the link restricted to the app's package checks the intent filter, not just
        // that the activity can be started directly.
        assertEquals(LinkHandler::class.java.name,
            kgl.packageManager.resolveActivity(Intent(link).setPackage(kgl.packageName), 0)!!.activityInfo.name)
        val handler = Robolectric.buildActivity(LinkHandler::class.java, link).setup().get()
        idle()
        val next = shadowOf(handler).nextStartedActivity
        assertEquals(FamilyActivity::class.java.name, next.component!!.className)
        // The intent LinkHandler started is passed on unchanged, so FamilyActivity gets exactly
        // the data LinkHandler put in it.
        return Robolectric.buildActivity(FamilyActivity::class.java, next).setup().get().also { idle() }
    }

    @Test
    fun inviteLink_opensTheAppAndJoinsThatFamily() {
        // The key is exactly 20 characters long, so shardOf does not read a shard digit from it
        // and uses shard 0.
        val key = "FAMILYKEY00000000001"
        val uid = OnboardingKit.signedIn()
        OnboardingKit.family(key, "inviter")

        val family = openInvite(key)

        assertEquals(key, kgl.user.famKey)
        assertEquals(setOf("inviter", uid), members(key))
        assertEquals(LocationPermissionActivity::class.java.name, startedClass(family))
    }

    @Test
    fun inviteLinkWithAQuery_joinsTheFamilyItsPathNames() {
        val key = "FAMILYKEY00000000001"
        val uid = OnboardingKit.signedIn()
        OnboardingKit.family(key, "inviter")

        // The query must be dropped: the family joined is the key from the path, not the key with
        // the query attached.
        openInvite("$key?utm_source=sms")

        assertEquals(key, kgl.user.famKey)
        assertEquals(setOf("inviter", uid), members(key))
    }

    @Test
    fun malformedInviteLink_isRefusedByTheServer() {
        OnboardingKit.signedIn()

        // No family was created for this 21-character key, so the test expects the server's
        // refusal to show as an Unknown error toast, with no next screen.
        val family = openInvite("FAMILYKEY00000000000X")

        assertEquals("Unknown error", ShadowToast.getTextOfLatestToast())
        assertNull(startedClass(family))
    }
}
