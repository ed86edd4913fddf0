/*
 * Tests the VPN Gate relay screen from MainActivity's menu. The list comes from a local
 * RelayListServer whose URL is passed in the "vpngate.url" system property, from a cache file in
 * filesDir, or from a CSV the test hands back as a picked document. serverDown() points the
 * property at a closed port, so fetches fail and the cache and error paths show. The connect test
 * uses the process-wide VpnState and ServiceHost plus a listener on the first relay's address.
 * @After stops both servers and clears the property so no test leaks them. The last test calls the
 * CSV parser directly.
 */
package net.taltenor.softethervpnclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import stubs.RelayListServer
import stubs.ServiceHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class VpnGateTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity
    private var server: RelayListServer? = null
    private var relayServer: ServerSocket? = null

    private fun row(ip: String, score: Int, ping: Int, country: String) =
        "h$score,$ip,$score,$ping,9000000,$country,${country.take(2)},1,2,3,4,2weeks,op,hi,Y29uZg=="
    /**
     * A "*vpn_servers" line, a "#" header, three rows in descending score, then a closing "*".
     */
    private val csv = "*vpn_servers\n#HostName,IP,Score\n" + row("127.0.0.2", 300, 50, "Japan") + "\n" +
        row("127.0.0.3", 200, 5, "Korea") + "\n" + row("127.0.0.4", 100, 20, "Germany") + "\n*\n"

    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun plural(id: Int, n: Int, vararg args: Any) = activity.resources.getQuantityString(id, n, *args)
    private fun nodes(text: String, sub: Boolean = false) = compose.onAllNodesWithText(text, substring = sub)
    private fun waitText(text: String) = compose.waitUntil(10_000) { nodes(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = nodes(text)[0].performClick()
    private fun SemanticsNodeInteractionCollection.texts() = fetchSemanticsNodes()
        .sortedBy { it.positionInRoot.y }.map { it.config[SemanticsProperties.Text][0].text.substringBefore(':') }
    private val count3 get() = plural(R.plurals.vpngate_server_count, 3, 3)

    private fun serve(text: String) {
        server = RelayListServer(text).start()
        System.setProperty("vpngate.url", server!!.url)
    }
    /**
     * Binds a free port and closes it at once, so the fetch finds no listener there.
     */
    private fun serverDown() = System.setProperty("vpngate.url",
        "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}${RelayListServer.PATH}")
    /** The app's System.currentTimeMillis() is Robolectric's looper clock (uptimeMillis): date the cache by it. */
    private fun cache(ageMs: Long) {
        // The clock is advanced first so that uptimeMillis − ageMs is not negative. For example,
        // 360,000,000 ms back from an unadvanced clock would be below zero, and
        // File.setLastModified throws on a negative time. The app then sees an age of exactly
        // ageMs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ageMs))
        File(activity.filesDir, "vpngate_cache.csv").apply { writeText(csv); setLastModified(SystemClock.uptimeMillis() - ageMs) }
    }

    private fun openVpnGate() {
        // Takes the first node with the "more" description.
        compose.onAllNodesWithContentDescription(str(R.string.common_more)).onFirst().performClick()
        click(str(R.string.list_menu_vpngate))
    }

    /** Hands back the OpenDocument result as Android would: a file Uri to the chosen file. */
    private fun pick(text: String) {
        val file = File.createTempFile("relays", ".csv").apply { writeText(text); deleteOnExit() }
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        // Fails unless the app's last request was an OpenDocument picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @After
    fun stopServer() {
        server?.stop()
        relayServer?.close()
        System.clearProperty("vpngate.url")
    }

    @Test
    fun fetchShowsCountSortAndSearch() {
        serve(csv)
        openVpnGate()
        waitText(count3)
        val endpoints = { nodes(":443", sub = true).texts() }
        // Default order is by score: 300, 200, 100.
        assertEquals(listOf("127.0.0.2", "127.0.0.3", "127.0.0.4"), endpoints())
        click(str(R.string.vpngate_sort_ping))
        // Ping sort is ascending: Korea 5, Germany 20, Japan 50.
        assertEquals(listOf("127.0.0.3", "127.0.0.4", "127.0.0.2"), endpoints())
        compose.onNode(hasSetTextAction()).performTextInput("germ")
        // Quantity 3 with arguments 1 and 3: one of three servers matches.
        waitText(plural(R.plurals.vpngate_server_count_filtered, 3, 1, 3))
        assertEquals(listOf("127.0.0.4"), endpoints())
        compose.onNode(hasSetTextAction()).performTextReplacement("zz")
        waitText(str(R.string.vpngate_no_match, "zz"))
    }

    @Test
    fun freshCacheIsShownWithoutFetching() {
        serverDown()
        // Age 0 with the server down: the rows come from the cache, labelled "just now".
        cache(0)
        openVpnGate()
        waitText(str(R.string.vpngate_banner_saved, str(R.string.vpngate_age_just_now)))
        waitText(count3)
    }

    @Test
    fun serverDownShowsOutdatedCache() {
        serverDown()
        // 100 hours is 360,000,000 ms, or 4 whole days; the fetch fails, so the cache is shown as
        // outdated.
        cache(100 * 3_600_000L)
        openVpnGate()
        waitText(str(R.string.vpngate_banner_outdated, plural(R.plurals.vpngate_age_days, 4, 4)))
        waitText(count3)
    }

    @Test
    fun noServerNoCacheShowsErrorWithRetryAndLoadFile() {
        serverDown()
        openVpnGate()
        waitText(str(R.string.vpngate_error_no_list))
        compose.onNodeWithText(str(R.string.vpngate_load_file)).assertExists()
        // The retry must fetch again, now from a live server.
        serve(csv)
        click(str(R.string.common_retry))
        waitText(count3)
    }

    @Test
    fun importCsvFile() {
        serverDown()
        openVpnGate()
        waitText(str(R.string.vpngate_load_file))
        click(str(R.string.vpngate_load_file))
        // A text with no relay rows gives the empty-file error, and the next pick of a valid list
        // succeeds.
        pick("not a relay list\n")
        waitText(str(R.string.vpngate_error_empty_file))
        click(str(R.string.vpngate_load_file))
        pick(csv)
        waitText(count3)
    }

    @Test
    fun connectToRelayThroughAgreement() {
        // VpnState and the service stand-ins are process-wide and outlive a test.
        VpnState.reset()
        VpnState.setState(ConnState.DISCONNECTED)
        ServiceHost.reset()
        ShadowVpnService.setPrepareResult(null)
        // The first relay's server: toProfile connects to its address on port 443.
        relayServer = ServerSocket(443, 10, InetAddress.getByName("127.0.0.2"))
        serve(csv)
        openVpnGate()
        waitText(count3)
        // nodes()[0] is the first row's connect button.
        click(str(R.string.list_connect))
        click(str(R.string.vpngate_agree_connect))
        compose.waitForIdle()
        // peek leaves the intent queued, so deliver() below still finds exactly one.
        val intent = shadowOf(activity.application).peekNextStartedService()
        assertEquals("net.taltenor.softethervpnclient.CONNECT", intent.action)
        val e = intent.extras!!
        // The relay's profile uses hub "VPNGATE" with "vpn" as both user and password.
        assertEquals(listOf<Any?>("127.0.0.2", 443, "VPNGATE", "vpn", "vpn"),
            listOf(e.getString("host"), e.getInt("port"), e.getString("hub"), e.getString("user"), e.getString("pass")))

        // The relay is not saved, yet the list shows its connection with its state and controls.
        assertEquals(1, ServiceHost.deliver())
        compose.waitUntil(30_000) { VpnState.state.value == ConnState.CONNECTED }
        waitText(str(R.string.status_connected))
        // An unsaved relay is shown as "country — IP".
        compose.onNodeWithText("Japan — 127.0.0.2").assertExists()
        compose.onNodeWithText(str(R.string.list_address, "10.0.1.2")).assertExists()
        click(str(R.string.list_disconnect))
        ServiceHost.deliver()
        // The disconnect intent reaches the service only through deliver(); then the test waits
        // for the service to stop itself.
        compose.waitUntil(30_000) { shadowOf(ServiceHost.service!!).isStoppedBySelf }
        assertEquals(ConnState.DISCONNECTED, VpnState.state.value)
        // Once the connection ends, the unsaved relay's row leaves the list.
        compose.waitUntil { nodes("Japan — 127.0.0.2").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun importRelaySavesProfile() {
        serve(csv)
        openVpnGate()
        waitText(count3)
        click(str(R.string.vpngate_import))
        click(str(R.string.vpngate_agree_import))
        waitText(str(R.string.vpngate_imported, "Japan — 127.0.0.2"))
        // singleOrNull gives null until exactly one stored profile has this host.
        val saved = { runBlocking { activity.repo.profiles.first() }.singleOrNull { it.host == "127.0.0.2" } }
        compose.waitUntil { saved() != null }
        assertEquals(listOf<Any>("VPNGATE", "vpn", "vpn"), saved()!!.run { listOf(hub, username, password) })
    }

    @Test
    fun csvColumnsMapToServerFields() {
        // The message "Hello, world" holds a comma, so the line has one comma more than it has
        // fields. The assertion requires the comma to survive in message, while the last field
        // still lands in openVpnConfigB64.
        val s = parseVpnGateCsv("h,127.0.0.9,1,2,3,Japan,JP,7,8,9,10,2weeks,Op,Hello, world,Y29uZg==").single()
        assertEquals(listOf<Any>(7, 8L, 9L, 10L, "2weeks", "Op", "Hello, world", "Y29uZg=="),
            listOf(s.numSessions, s.uptime, s.totalUsers, s.totalTraffic, s.logType, s.operator, s.message, s.openVpnConfigB64))
    }
}
