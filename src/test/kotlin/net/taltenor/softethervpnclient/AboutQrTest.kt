/*
 * Robolectric UI tests through MainActivity for the About screen and for QR export and import.
 * Before each test the profile store is emptied, because it outlives a single test. The scan
 * helper stands in for the external scanner by catching the started intent and returning a result.
 * The round-trip test renders the QR dialog with native graphics, crops the image node's pixels
 * and decodes them with ZXing, so it exercises the real bitmap and not only the payload string.
 */
package net.taltenor.softethervpnclient

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics mode is needed so that drawing the dialog window produces real pixels that ZXing
 * can decode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AboutQrTest {
    /**
     * The rule launches MainActivity for each test; compose.activity gives the tests the
     * activity's repo.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Plain-password sign-in keeps the password in the .vpn text, so the whole profile survives the trip.
    private val profile = VpnProfile(
        name = "Office", host = "vpn.example.com", port = 5555, hub = "HQ",
        username = "alice", password = "s3cret", authMethod = AuthMethod.PLAIN_PASSWORD,
    )

    /**
     * Looks up and formats string resources, so each expectation follows the app's current text.
     */
    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Waits up to 5 seconds for at least one node with exactly this text and fails the test on
     * timeout.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Deletes every saved profile by id before the test runs.
     */
    @Before
    fun startEmpty() {
        // The profile store outlives a test in this JVM.
        runBlocking { savedProfiles().forEach { compose.activity.repo.delete(it.id) } }
    }

    /**
     * Reads the current list from the first emission of the repo's profile flow.
     */
    private fun savedProfiles() = runBlocking { compose.activity.repo.profiles.first() }

    /** Taps "Scan QR code" and answers the scanner's activity as Android would, with [contents] read. */
    private fun scan(contents: String) {
        // The scan button of the empty list, which is present because the store was emptied before
        // the test.
        compose.onNodeWithText(s(R.string.list_empty_scan)).performClick()
        // Robolectric records the started activity instead of launching it, so the intent can be
        // checked and then answered.
        val started = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals("com.google.zxing.client.android.SCAN", started.action)
        // Replies with RESULT_OK and the scanned text in the extra that the scanner normally fills
        // in.
        shadowOf(compose.activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    @Test
    fun aboutShowsVersionAndComponents() {
        // Opens the top bar's overflow menu, then the About entry.
        compose.onNodeWithContentDescription(s(R.string.common_more)).performClick()
        compose.onNodeWithText(s(R.string.list_about_desc)).performClick()
        // The expected version comes from the package manager, so the test follows whatever
        // version the build sets.
        val version = compose.activity.run { packageManager.getPackageInfo(packageName, 0).versionName!! }
        compose.onNodeWithText(s(R.string.about_version, version)).assertExists()
        // Each component name and version must appear as an exact node text.
        listOf("SoftEther VPN 5.02.5187", "OpenSSL 3.0.15", "libsodium 1.0.20").forEach { compose.onNodeWithText(it).assertExists() }
        listOf(R.string.about_dep_softether_desc, R.string.about_dep_openssl_desc, R.string.about_dep_libsodium_desc)
            .forEach { compose.onNodeWithText(s(it)).assertExists() }
    }

    @Test
    fun qrImageDecodesToTheSameProfile() {
        // The profile is written straight to the repo; the wait then lets the list show its card.
        runBlocking { compose.activity.repo.upsert(profile) }
        waitForText(profile.displayName)
        // The profile card's own menu, not the one in the top bar.
        compose.onNode(hasContentDescription(s(R.string.common_more)) and hasAnyAncestor(hasAnyChild(hasText(profile.displayName))))
            .performClick()
        compose.onNodeWithText(s(R.string.list_menu_show_qr)).performClick()

        // Draw the dialog's window as the screen would and cut out the QR image node.
        val bounds = compose.onNodeWithContentDescription(s(R.string.qr_image_desc)).fetchSemanticsNode().boundsInWindow
        // The latest dialog's decor view is drawn into a full-window bitmap, from which the image
        // is cropped by its window bounds.
        val window = ShadowDialog.getLatestDialog().window!!.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        // Bounds are floats and are truncated to whole pixels here and in the offsets below.
        val w = bounds.width.toInt()
        val h = bounds.height.toInt()
        val pixels = IntArray(w * h)
        // With a stride of w, only the w by h region starting at the image's top-left corner is
        // copied.
        screen.getPixels(pixels, 0, w, bounds.left.toInt(), bounds.top.toInt(), w, h)
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes; if
        // no code is found, decode throws and the test fails.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels))))

        // The code carries the compact form, not the .vpn text itself.
        assertTrue(read.text.length < VpnConfigFile.serialize(profile).text.length)
        // Reverses the export: strip and inflate the QR text, then parse it as .vpn text.
        val imported = VpnConfigFile.parse(QrCode.decodePayload(read.text)).profile
        // The comparison ignores the id and requires every other field to match.
        assertEquals(profile, imported.copy(id = profile.id))
    }

    @Test
    fun scannedCodeImportsAProfile() {
        // Builds a valid payload from the profile's .vpn text and feeds it in as the scanned
        // result.
        scan(QrCode.encodePayload(VpnConfigFile.serialize(profile).text))
        waitForText(s(R.string.main_import_success_title))
        // The notice comes before the store has written the profile.
        compose.waitUntil(5_000) { savedProfiles().isNotEmpty() }
        // Exactly one profile must be stored, equal to the source apart from its id.
        assertEquals(listOf(profile), savedProfiles().map { it.copy(id = profile.id) })
    }

    @Test
    fun scanOfOtherTextShowsTheFailureNotice() {
        // This text lacks the configuration prefix; the test expects the failure notice and an
        // empty store.
        scan("https://example.com/not-a-configuration")
        waitForText(s(R.string.main_import_failed_title))
        assertEquals(emptyList<VpnProfile>(), savedProfiles())
    }
}
