/*
 * Drives the profile editor through MainActivity and checks what reaches the stored profile. The
 * helpers open list actions, find an editable field by its label, scroll it into view and replace
 * its text, then tap Save. save waits until the stored list meets a caller-supplied condition and
 * returns its single profile, so each test must end with exactly one stored profile. The DataStore
 * is cleared both before and after each test, so no test depends on another's profiles.
 */
package net.taltenor.softethervpnclient

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigEditScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // The DataStore outlives a test in the same sandbox: start and leave it empty.
    @Before
    @After
    fun clearStore() {
        // Removes every key from the activity's DataStore.
        runBlocking { compose.activity.dataStore.edit { it.clear() } }
    }

    private fun str(id: Int) = compose.activity.getString(id)

    /**
     * Reads the first emission of the repo's profile flow.
     */
    private fun stored() = runBlocking { compose.activity.repo.profiles.first() }

    // A list action, as a button text or an icon's description.
    private fun listAction(id: Int) {
        // Matches either visible text or an icon's description, so the same helper works for text
        // buttons and icon buttons.
        val matcher = hasText(str(id)) or hasContentDescription(str(id))
        // Unmerged: the floating button's label is cleared from the merged tree; a click on the
        // label lands on the button.
        compose.waitUntil(5_000) { compose.onAllNodes(matcher, true).fetchSemanticsNodes().isNotEmpty() }
        // Takes the first match because the unmerged tree can hold several matching nodes, such as
        // a label and its button.
        compose.onAllNodes(matcher, true).onFirst().performClick()
    }

    private fun type(label: Int, text: String) {
        // Requiring a set-text action picks the input field rather than a plain Text with the same
        // label; the replacement overwrites any existing content.
        compose.onNode(hasText(str(label)) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    }

    private fun click(text: String): SemanticsNodeInteraction =
        compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits up to 5 seconds for the condition; single() then fails unless exactly one profile is
     * stored.
     */
    private fun save(until: (List<VpnProfile>) -> Boolean): VpnProfile {
        compose.onNodeWithText(str(R.string.common_save)).performClick()
        compose.waitUntil(5_000) { until(stored()) }
        return stored().single()
    }

    @Test
    fun newProfileIsSavedWithItsFields() {
        listAction(R.string.list_new)
        type(R.string.edit_name_label, "Office")
        type(R.string.edit_host_label, "vpn.example.org")
        type(R.string.edit_port_label, "5555")
        type(R.string.edit_hub_label, "HUB1")
        type(R.string.edit_username, "alice")
        type(R.string.edit_password_label, "s3cret")
        // Taps the UDP option by its title; the assertion below expects udpAcceleration to be true
        // afterwards.
        click(str(R.string.edit_udp_title))
        // Picks the connection count by its text; onNodeWithText fails if no node, or more than
        // one node, shows "3".
        click("3")
        click(str(R.string.edit_dual_title))
        type(R.string.edit_dual_port_label, "8443")
        // The assertion below expects tunnelCrackProtection to be false after this tap.
        click(str(R.string.edit_tunnelcrack_title))

        val p = save { it.isNotEmpty() }
        assertEquals(
            listOf("Office", "vpn.example.org", 5555, "HUB1", AuthMethod.PASSWORD, "alice", "s3cret"),
            listOf(p.name, p.host, p.port, p.hub, p.authMethod, p.username, p.password),
        )
        // autoReconnect is never touched here and is expected to stay false.
        assertEquals(listOf(true, 3, true, 8443, false, false), listOf(p.udpAcceleration, p.maxConnection, p.dualConnection, p.secondPort, p.autoReconnect, p.tunnelCrackProtection))
        compose.onNodeWithText("Office").assertIsDisplayed()
    }

    @Test
    fun editingKeepsTheIdAndATypedPasswordReplacesTheHash() {
        // A profile that has only a stored hash and no plain password.
        val old = VpnProfile(name = "Lab", host = "old.example", username = "bob", hashedPasswordB64 = "aGFzaA==")
        runBlocking { compose.activity.repo.upsert(old) }
        listAction(R.string.common_edit)
        compose.onNodeWithText(str(R.string.edit_title_edit)).assertIsDisplayed()
        // The saved-password hint appears because the profile carries a hash.
        compose.onNodeWithText(str(R.string.edit_password_saved_hint)).assertExists()
        type(R.string.edit_host_label, "new.example")
        type(R.string.edit_password_label, "fresh")

        // Waits for the changed host, because the old profile alone would already satisfy a
        // non-empty check.
        val p = save { it.singleOrNull()?.host == "new.example" }
        // The id and untouched fields are kept, while the typed password replaces the hash, which
        // ends up empty.
        assertEquals(
            listOf(old.id, "Lab", "bob", "fresh", ""),
            listOf(p.id, p.name, p.username, p.password, p.hashedPasswordB64),
        )
    }

    @Test
    fun manualIpFieldsReachTheSavedProfile() {
        listAction(R.string.list_new)
        type(R.string.edit_host_label, "gw.example")
        click(str(R.string.edit_manualip_title))
        type(R.string.edit_ip_label, "10.8.0.7")
        // The prefix is typed as text and is expected back as the integer 16.
        type(R.string.edit_prefix_label, "16")
        type(R.string.edit_gateway_label, "10.8.0.1")
        type(R.string.edit_dns1_label, "1.1.1.1")
        type(R.string.edit_dns2_label, "9.9.9.9")

        val p = save { it.isNotEmpty() }
        assertEquals(
            listOf(true, "10.8.0.7", 16, "10.8.0.1", "1.1.1.1", "9.9.9.9"),
            listOf(p.useManualIp, p.manualIp, p.manualPrefix, p.manualGateway, p.manualDns1, p.manualDns2),
        )
    }
}
