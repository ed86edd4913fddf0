/*
 * Drives the profile list screen of MainActivity under Robolectric and checks what it shows and
 * which intents it sends. Each test starts with an empty profile store and a disconnected
 * VpnState. Tests that need a card save one fixed profile through the activity's repository.
 * Clicks go to Compose nodes found by their localized text. Started services and activities are
 * only recorded by Robolectric shadows, so the assertions read them back from the shadow queues.
 */
package net.taltenor.softethervpnclient

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConfigListScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * One profile shared by every test that needs a card; the connect intent's extras and the
     * card's text lines are checked against its fields.
     */
    private val profile = VpnProfile(name = "Office", host = "vpn.example.com", port = 5555, hub = "HQ", username = "alice", password = "pw")

    /**
     * Resolves strings with their format arguments, so assertions match the text exactly as the
     * screen formats it.
     */
    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    /**
     * Polls the semantics tree for up to five seconds, because profile and state changes reach the
     * screen asynchronously through flows.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the oldest service start the shadow application recorded, so successive calls return
     * actions in click order; null when none is queued.
     */
    private fun nextServiceAction(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.action

    @Before
    fun clean() {
        // VpnState is process-wide and outlives a test.
        VpnState.reset()
        VpnState.setState(ConnState.DISCONNECTED)
        // Deletes every stored profile, because the repository persists between tests just as
        // VpnState does.
        runBlocking { rule.activity.repo.profiles.first().forEach { rule.activity.repo.delete(it.id) } }
    }

    private fun saveProfile() {
        runBlocking { rule.activity.repo.upsert(profile) }
        waitForText(profile.displayName)
    }

    @Test
    fun emptyStateOffersScanAndImport() {
        waitForText(s(R.string.list_empty_title))
        rule.onNodeWithText(s(R.string.list_empty_body)).assertExists()

        rule.onNodeWithText(s(R.string.list_empty_scan)).performClick()
        // The scan button must launch an external scanner activity through its SCAN action, not an
        // in-app screen.
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(rule.activity).nextStartedActivity.action)

        rule.onNodeWithText(s(R.string.list_empty_import)).performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun savedProfileCardConnectsWithItsExtras() {
        saveProfile()
        rule.onNodeWithText(s(R.string.list_card_endpoint, "vpn.example.com", 5555)).assertExists()
        rule.onNodeWithText(s(R.string.list_card_user, "alice")).assertExists()

        // A null prepare result means VPN consent is already granted, so Connect starts the
        // service directly instead of the consent activity.
        ShadowVpnService.setPrepareResult(null)
        rule.onNodeWithText(s(R.string.list_connect)).performClick()
        // The service start can come a frame after the click; idling first keeps the recorded
        // intent from being missed.
        rule.waitForIdle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("net.taltenor.softethervpnclient.CONNECT", started.action)
        assertEquals(SoftEtherVpnService::class.java.name, started.component!!.className)
        // The service receives the whole profile as extras, under the short keys id, host, port,
        // hub, user and pass.
        assertEquals(profile.id, started.getStringExtra("id"))
        assertEquals("vpn.example.com", started.getStringExtra("host"))
        assertEquals(5555, started.getIntExtra("port", 0))
        assertEquals("HQ", started.getStringExtra("hub"))
        assertEquals("alice", started.getStringExtra("user"))
        assertEquals("pw", started.getStringExtra("pass"))
    }

    @Test
    fun deleteAsksThenRemoves() {
        saveProfile()
        rule.onNodeWithContentDescription(s(R.string.common_delete)).performClick()
        // Delete opens a confirmation naming the profile instead of deleting at once.
        rule.onNodeWithText(s(R.string.main_delete_body, profile.displayName)).assertExists()
        rule.onNodeWithText(s(android.R.string.ok)).performClick()

        waitForText(s(R.string.list_empty_title))
        // The deletion must reach the repository, not just the list on screen.
        assertTrue(runBlocking { rule.activity.repo.profiles.first() }.isEmpty())
    }

    @Test
    fun activeCardShowsLiveStateAndSendsActions() {
        saveProfile()
        // The card takes its live values from VpnState alone, so setting them here is enough to
        // show them without any running service.
        VpnState.setActiveProfile(profile.id, profile.displayName)
        VpnState.setAssignedIp("10.8.0.5")
        VpnState.setTraffic(2048, 3 * 1024 * 1024)
        VpnState.setState(ConnState.CONNECTED)

        waitForText(s(R.string.status_connected))
        rule.onNodeWithText(s(R.string.list_address, "10.8.0.5")).assertExists()
        // Byte counts are shown in binary units with one decimal: 2048 becomes 2.0 KiB and 3 *
        // 1024 * 1024 becomes 3.0 MiB.
        rule.onNodeWithText(s(R.string.list_traffic, "2.0 KiB", "3.0 MiB")).assertExists()

        rule.onNodeWithText(s(R.string.list_pause)).performClick()
        assertEquals("net.taltenor.softethervpnclient.PAUSE", nextServiceAction())

        // The PAUSE intent is only recorded, never run, so the paused state is set by hand before
        // looking for Resume.
        VpnState.setState(ConnState.PAUSED)
        waitForText(s(R.string.list_resume))
        rule.onNodeWithText(s(R.string.list_resume)).performClick()
        assertEquals("net.taltenor.softethervpnclient.RESUME", nextServiceAction())

        rule.onNodeWithText(s(R.string.list_disconnect)).performClick()
        assertEquals("net.taltenor.softethervpnclient.DISCONNECT", nextServiceAction())
    }
}
