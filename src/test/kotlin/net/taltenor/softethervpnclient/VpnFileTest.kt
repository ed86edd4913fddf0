/*
 * Checks import and export of .vpn files in MainActivity. The app starts a system document picker,
 * and pick() answers that request with a temp file's Uri as Android would. The profile store is
 * emptied before each test because it outlives a test. Profiles are compared after copying the
 * fixture's id, since the id given on import may differ.
 */
package net.taltenor.softethervpnclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Import and export of .vpn files through the system's document pickers. */
@RunWith(RobolectricTestRunner::class)
class VpnFileTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The export test also takes its expected file name "Office.vpn" from this name.
     */
    private val profile = VpnProfile(
        name = "Office", host = "vpn.example.com", port = 5555, hub = "HQ",
        username = "alice", password = "s3cret", authMethod = AuthMethod.PLAIN_PASSWORD,
    )

    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    private fun saved() = runBlocking { compose.activity.repo.profiles.first() }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the picker the app just started, as Android would, with a file the user chose. */
    private fun pick(file: File): Intent {
        // Takes the most recent startActivityForResult request, so it must follow the click that
        // opened the picker.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return request
    }

    @Before
    fun startEmpty() {
        // The profile store outlives a test in this JVM.
        runBlocking { saved().forEach { compose.activity.repo.delete(it.id) } }
    }

    @Test
    fun importedFileBecomesAProfile() {
        // serialize() writes the file, so the import is a round trip of the fixture.
        val file = File.createTempFile("office", ".vpn").apply { writeText(VpnConfigFile.serialize(profile).text) }
        compose.onNodeWithText(s(R.string.list_empty_import)).performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(file).action)
        waitForText(s(R.string.main_import_success_title))
        compose.waitUntil(5_000) { saved().isNotEmpty() }
        // There must be exactly one saved profile, equal to the fixture in every field but id.
        assertEquals(listOf(profile), saved().map { it.copy(id = profile.id) })
    }

    @Test
    fun brokenFileGivesTheFailureNotice() {
        val file = File.createTempFile("broken", ".vpn").apply { writeText("not a configuration") }
        compose.onNodeWithText(s(R.string.list_empty_import)).performClick()
        pick(file)
        waitForText(s(R.string.main_import_failed_title))
        // Text with no configuration root gives this specific message.
        compose.onNodeWithText(s(R.string.vpnfile_error_no_root)).assertExists()
        // A failed import stores nothing.
        assertEquals(emptyList<VpnProfile>(), saved())
    }

    @Test
    fun exportWritesTheProfileToTheChosenFile() {
        runBlocking { compose.activity.repo.upsert(profile) }
        waitForText(profile.displayName)
        // Several rows may each have a "more" button. This matches the one whose ancestor has a
        // child showing the profile's name.
        compose.onNode(hasContentDescription(s(R.string.common_more)) and hasAnyAncestor(hasAnyChild(hasText(profile.displayName))))
            .performClick()
        compose.onNodeWithText(s(R.string.list_menu_export_file)).performClick()
        val file = File.createTempFile("export", ".vpn")
        val request = pick(file)
        // The suggested title is the profile name "Office" plus ".vpn".
        assertEquals("Office.vpn", request.getStringExtra(Intent.EXTRA_TITLE))
        waitForText(s(R.string.main_export_success_title))
        // The exported text is parsed back and compared with the fixture, id aside.
        assertEquals(profile, VpnConfigFile.parse(file.readText()).profile.copy(id = profile.id))
    }
}
