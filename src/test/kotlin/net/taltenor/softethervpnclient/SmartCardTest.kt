package net.taltenor.softethervpnclient

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.DeviceClock
import stubs.ServiceHost
import stubs.ShadowCardIsoDep
import stubs.ShadowKeyChain
import stubs.ShadowNativeBridge
import stubs.ShadowVpnBuilder
import stubs.StubPivCard

@RunWith(RobolectricTestRunner::class)
class SmartCardTest {
    // The device has NFC, switched on, before the activity first asks for the adapter.
    @get:Rule(order = 0)
    val nfc = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        }
    }

    /**
     * Order 1 makes this rule launch MainActivity only after the NFC rule's before() has set the
     * feature and enabled the adapter.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val card = StubPivCard("123456").also { ShadowCardIsoDep.card = it }

    // The VPN server: a TCP listener on this machine that takes the engine's link.
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
    /**
     * Copy-on-write because the accept thread appends while tearDown iterates.
     */
    private val links = CopyOnWriteArrayList<Socket>()

    @Before
    fun setUp() {
        // VpnState and the engine stand-in are process-wide and outlive a test.
        VpnState.reset()
        VpnState.setState(ConnState.DISCONNECTED)
        ShadowNativeBridge.reset()
        ServiceHost.reset()
        DeviceClock.start()
        // accept() blocks until a link arrives. server.close() in tearDown makes it throw,
        // runCatching swallows that and the loop ends. As a daemon, the thread cannot keep the JVM
        // alive.
        Thread { runCatching { while (true) links += server.accept() } }.apply { isDaemon = true }.start()
    }

    @After
    fun tearDown() {
        // disconnect() only queues an intent. deliver() must hand it to the service before the
        // wait, or isStoppedBySelf would not turn true within the 30 s. The wait is skipped when
        // no test started a service.
        compose.activity.disconnect()
        ServiceHost.deliver()
        ServiceHost.service?.let { s -> compose.waitUntil(30_000) { shadowOf(s).isStoppedBySelf } }
        ShadowNativeBridge.reset()
        ShadowVpnBuilder.reset()
        // Closing the listener ends the accept thread; the accepted links are closed separately.
        server.close()
        links.forEach { it.close() }
        DeviceClock.stop()
    }

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * first() takes the current snapshot of the profiles flow.
     */
    private fun stored() = runBlocking { compose.activity.repo.profiles.first() }

    // Unmerged tree: the list's button hides its text from the merged semantics.
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String, scroll: Boolean = true) {
        waitFor(text)
        // waitFor matches a substring, but the click needs an exact text match; onFirst picks the
        // first node when the text appears more than once.
        val node = compose.onAllNodes(hasText(text), useUnmergedTree = true).onFirst()
        (if (scroll) node.performScrollTo() else node).performClick()
    }

    // Holds the card to the reader once the dialog waits for it.
    private fun tap() {
        waitFor(str(R.string.smartcard_hold_prompt))
        // The mock tag carries a 4-byte id and only the ISO-DEP technology, with an empty extras
        // bundle. ShadowCardIsoDep sends every APDU on it to the card stub.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(compose.activity)).dispatchTagDiscovered(tag)
    }

    private fun newProfileWith(method: AuthMethod) {
        // A new profile starts on the password method; clicking that title opens the method
        // choice, where the wanted method is picked.
        click(str(R.string.list_new), scroll = false)
        click(str(AuthMethod.PASSWORD.titleRes))
        click(str(method.titleRes))
    }

    // Saves and waits for a stored profile that [saved] accepts (the store may keep earlier tests' profiles).
    private fun saveAndFind(saved: (VpnProfile) -> Boolean) {
        click(str(R.string.common_save), scroll = false)
        compose.waitUntil(5_000) { stored().any(saved) }
    }

    // MainActivity connects [p] with VPN consent already given; the service gets the intent.
    private fun connect(p: VpnProfile) {
        // A null prepare result means VPN consent is already given, so no consent activity is
        // started.
        ShadowVpnService.setPrepareResult(null)
        // Host and port are replaced with the loopback listener, so the service's link lands on
        // this test's server.
        compose.activity.connect(p.copy(host = "127.0.0.1", port = server.localPort, username = "alice"))
        // Exactly one intent, the connect, must be queued.
        assertEquals(1, ServiceHost.deliver())
    }

    private fun waitForState(s: ConnState) = compose.waitUntil(30_000) { VpnState.state.value == s }

    // The sign-in asks for the PIN, then for the card.
    private fun signInWithCard(pin: String) {
        // The profile names the card's certificate as Base64 DER, the same form the editor test
        // expects to be stored.
        val certB64 = Base64.getEncoder().encodeToString(card.identity.cert.encoded)
        // With auto-reconnect a refused sign-in is the service's permanent error (ERROR).
        connect(VpnProfile(authMethod = AuthMethod.SMART_CARD, smartCardCertB64 = certB64, autoReconnect = true))
        waitFor(str(R.string.smartcard_pin_prompt))
        // onNode needs exactly one match, so the PIN dialog's field must be the only text input on
        // screen.
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        click(str(R.string.common_ok), scroll = false)
        tap()
    }

    @Test
    fun editorReadsTheCardCertificate() {
        newProfileWith(AuthMethod.SMART_CARD)
        click(str(R.string.edit_card_read))
        tap()
        waitFor(str(R.string.edit_card_stored))
        val der = Base64.getEncoder().encodeToString(card.identity.cert.encoded)
        saveAndFind { it.smartCardCertB64 == der }
    }

    @Test
    fun certificateChoiceStoresThePickedAlias() {
        newProfileWith(AuthMethod.CERTIFICATE)
        click(str(R.string.edit_cert_choose))
        waitFor(str(R.string.edit_cert_selected, ShadowKeyChain.ALIAS))
        saveAndFind { it.certAlias == ShadowKeyChain.ALIAS }
    }

    @Test
    fun smartCardSignsInWithThePin() {
        signInWithCard("123456")
        waitForState(ConnState.CONNECTED)
    }

    @Test
    fun wrongPinEndsInTheServiceError() {
        // This differs from the card's PIN "123456", so the card refuses the sign-in.
        signInWithCard("654321")
        waitForState(ConnState.ERROR)
    }

    @Test
    fun keyChainKeySignsIn() {
        // No UI is involved: the KeyChain stub returns the key and chain for ALIAS.
        connect(VpnProfile(authMethod = AuthMethod.CERTIFICATE, certAlias = ShadowKeyChain.ALIAS))
        waitForState(ConnState.CONNECTED)
    }
}
