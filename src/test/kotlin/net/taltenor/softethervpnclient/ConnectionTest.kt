/*
 * Runs whole connections end to end. MainActivity or a notification action sends an intent, and
 * ServiceHost hands it to the VPN service. The service drives the engine against a real TCP
 * listener on loopback, while the tests watch VpnState, the notification and the built tun
 * interface. Intents reach the service only when a test calls ServiceHost.deliver, so every action
 * is followed by that call before its effect is checked. Teardown disconnects, waits for the
 * service to stop itself, then closes every Server the test created.
 */
package net.taltenor.softethervpnclient

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import stubs.DeviceClock
import stubs.ServiceHost
import stubs.ShadowNativeBridge
import stubs.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    /** A VPN server as the engine sees it: a TCP listener on this machine. */
    private class Server {
        /**
         * Port 0 lets the system choose a free port, which profile() copies into the profile; the
         * listener binds to loopback only and queues at most 10 pending connections.
         */
        val socket = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        /**
         * Accepted sockets queue here in arrival order, so a test can take each new engine link in
         * turn with nextLink.
         */
        val links = LinkedBlockingQueue<Socket>()
        /**
         * Keeps every accepted socket, taken or not, so close() can shut them all and a test can
         * count how many connections the engine opened.
         */
        val accepted = CopyOnWriteArrayList<Socket>()

        init {
            // Accepts forever on a daemon thread; once close() shuts the listener, accept throws
            // and runCatching ends the loop quietly.
            Thread {
                runCatching { while (true) socket.accept().also { accepted += it; links.add(it) } }
            }.apply { isDaemon = true }.start()
        }

        /**
         * Fails the test when the engine opens no new connection within 30 seconds.
         */
        fun nextLink(): Socket = links.poll(30, TimeUnit.SECONDS) ?: error("no connection on port ${socket.localPort}")
        fun close() {
            socket.close()
            accepted.forEach { it.close() }
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    private val app get() = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<Server>()

    @Before
    fun setUp() {
        // VpnState and the stand-ins are process-wide and outlive a test.
        VpnState.reset()
        VpnState.setState(ConnState.DISCONNECTED)
        ShadowNativeBridge.reset()
        ServiceHost.reset()
        DeviceClock.start()
    }

    @After
    fun tearDown() {
        // Disconnects even if the test already did, so no service keeps running into the next
        // test.
        activity.disconnect()
        ServiceHost.deliver()
        // Waits only if a service was actually created during the test.
        ServiceHost.service?.let { s -> waitFor("the service stops") { shadowOf(s).isStoppedBySelf } }
        ShadowNativeBridge.reset()
        ShadowVpnBuilder.reset()
        // Closing the listeners after the service stops also drops any link the engine left open.
        servers.forEach { it.close() }
        DeviceClock.stop()
    }

    private fun server() = Server().also { servers += it }

    private fun profile(server: Server) =
        VpnProfile(name = "Office", host = "127.0.0.1", port = server.socket.localPort, username = "alice", password = "pw")

    /** MainActivity connects [p] with VPN consent already given; the service gets the intent. */
    private fun connect(p: VpnProfile): MainActivity {
        // With consent granted up front, connect must deliver exactly one intent to the service.
        ShadowVpnService.setPrepareResult(null)
        activity.connect(p)
        assertEquals(1, ServiceHost.deliver())
        return activity
    }

    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            // The message carries the current state and the whole VpnState log, so a timeout shows
            // how far the connection got.
            if (System.currentTimeMillis() > end) fail("timed out waiting until $what (state ${VpnState.state.value})\n" + VpnState.log.value.joinToString("\n"))
            Thread.sleep(50)
        }
    }

    private fun waitForState(s: ConnState) = waitFor("$s") { VpnState.state.value == s }

    private fun notification(): Notification {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The service's notification is read under id 1; its action buttons are what the tests
        // check and press.
        return shadowOf(nm).getNotification(1)
    }

    private fun actionTitles() = notification().actions.map { it.title.toString() }

    private fun tapAction(titleRes: Int) {
        // Sends the PendingIntent behind the button whose title matches, as a tap would, then
        // delivers the one intent it produced.
        notification().actions.first { it.title == app.getString(titleRes) }.actionIntent.send()
        assertEquals(1, ServiceHost.deliver())
    }

    private fun titles(vararg res: Int) = res.map { app.getString(it) }

    @Test
    fun connectsWithPasswordFromTheList() {
        val srv = server()
        runBlocking {
            // Clears stored profiles so that the only Connect button on the list belongs to this
            // server's profile.
            activity.repo.profiles.first().forEach { activity.repo.delete(it.id) }
            activity.repo.upsert(profile(srv))
        }
        waitForText(app.getString(R.string.list_connect))
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithText(app.getString(R.string.list_connect)).performClick()
        assertEquals(1, ServiceHost.deliver())
        waitForState(ConnState.CONNECTED)
        // The list must show the same address the engine reported as its lease.
        assertEquals("10.0.1.2", VpnState.assignedIp.value)
        waitForText(app.getString(R.string.list_address, "10.0.1.2"))

        // The server sends 100 bytes down the tunnel, so received bytes must reach exactly 100;
        // sent bytes only need to exceed zero.
        srv.nextLink().getOutputStream().write(ByteArray(100))
        waitFor("traffic both ways") { VpnState.recvBytes.value == 100L && VpnState.sentBytes.value > 0 }
        compose.waitUntil(30_000) {
            // The sent count keeps changing, so the expected line is rebuilt from the current
            // value on every poll; 100 received bytes show as "100 B".
            val shown = app.getString(R.string.list_traffic, humanBytes(VpnState.sentBytes.value), "100 B")
            compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty()
        }
        // While connected, the notification offers Pause and Disconnect in that order.
        assertEquals(titles(R.string.list_pause, R.string.list_disconnect), actionTitles())
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT)!!.contains("10.0.1.2"))
    }

    @Test
    fun connectsAfterConsentThenDisconnects() {
        val srv = server()
        // A non-null prepare result makes the activity ask for consent first, so nothing reaches
        // the service until the result comes back.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val a = activity
        a.connect(profile(srv))
        assertEquals(0, ServiceHost.deliver())
        val consent = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", consent.intent.action)
        // Returning RESULT_OK for the consent intent is what releases the pending connect intent.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(1, ServiceHost.deliver())
        waitForState(ConnState.CONNECTED)

        // The read timeout makes the drain loop below fail after 30 seconds if the engine keeps
        // its link open, instead of hanging.
        val link = srv.nextLink().apply { soTimeout = 30_000 }
        a.disconnect()
        ServiceHost.deliver()
        waitFor("the service stops") { shadowOf(ServiceHost.service!!).isStoppedBySelf }
        assertEquals(ConnState.DISCONNECTED, VpnState.state.value)
        // Disconnecting clears the assigned address as well as the state.
        assertEquals("", VpnState.assignedIp.value)
        while (link.getInputStream().read() >= 0) Unit // the engine closed its link
    }

    @Test
    fun pausesAndResumesAlsoFromTheNotification() {
        val a = connect(profile(server()))
        waitForState(ConnState.CONNECTED)

        a.pauseVpn()
        ServiceHost.deliver()
        // Pause and resume take effect as soon as the intent is delivered, so these checks do not
        // wait.
        assertEquals(ConnState.PAUSED, VpnState.state.value)
        assertTrue(ShadowNativeBridge.isPaused(0))
        // Once paused, the notification buttons switch to Resume and Disconnect.
        assertEquals(titles(R.string.list_resume, R.string.list_disconnect), actionTitles())

        tapAction(R.string.list_resume)
        assertEquals(ConnState.CONNECTED, VpnState.state.value)
        assertTrue(!ShadowNativeBridge.isPaused(0))

        tapAction(R.string.list_pause)
        assertEquals(ConnState.PAUSED, VpnState.state.value)
        a.resumeVpn()
        ServiceHost.deliver()
        assertEquals(ConnState.CONNECTED, VpnState.state.value)

        tapAction(R.string.list_disconnect)
        // Disconnect from the notification also ends with the service stopping itself.
        waitFor("the service stops") { shadowOf(ServiceHost.service!!).isStoppedBySelf }
        assertEquals(ConnState.DISCONNECTED, VpnState.state.value)
    }

    @Test
    fun reconnectsWhenTheServerDropsTheLink() {
        val srv = server()
        // With autoReconnect set, a dropped link moves the session to RECONNECTING instead of
        // ending it.
        connect(profile(srv).copy(autoReconnect = true))
        waitForState(ConnState.CONNECTED)

        srv.nextLink().close()
        waitForState(ConnState.RECONNECTING)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)) // the first backoff step
        waitForState(ConnState.CONNECTED)
        // A second accepted connection shows the engine dialed again, and the lease it gets is the
        // same one.
        assertNotNull(srv.nextLink())
        assertEquals("10.0.1.2", VpnState.assignedIp.value)
    }

    @Test
    fun stopsRetryingAfterAPermanentError() {
        val srv = server()
        // autoReconnect is set on purpose, because the test checks that a refused sign-in ends the
        // session anyway.
        connect(
            profile(srv).copy(autoReconnect = true, authMethod = AuthMethod.SMART_CARD, smartCardCertB64 = CARD_CERT),
        )
        waitFor("the engine asks for a signature") { SmartCardSigner.request.value != null }
        // An answer that is no signature of the challenge: the engine refuses the sign-in.
        waitFor("the answer is taken") {
            // Delivery is retried on each poll until the pending request clears, which marks the
            // answer as taken.
            SmartCardSigner.deliver(Result.success(ByteArray(128)))
            SmartCardSigner.request.value == null
        }
        waitFor("the service stops") { shadowOf(ServiceHost.service!!).isStoppedBySelf }
        assertEquals(ConnState.ERROR, VpnState.state.value)
        // Exactly one accepted connection shows that no reconnect was tried after the permanent
        // error.
        assertEquals(1, srv.accepted.size)
    }

    @Test
    fun failsOverToTheStandbyLink() {
        val primary = server()
        val reserve = server()
        // dualConnection with secondPort opens a standby link to the reserve server beside the
        // primary one.
        connect(profile(primary).copy(dualConnection = true, secondPort = reserve.socket.localPort))
        waitFor("the standby link is ready") { VpnState.standby.value == StandbyLink.READY }
        assertEquals("10.0.1.2", VpnState.assignedIp.value)
        // The reserve must have accepted its own link before the primary link is dropped.
        reserve.nextLink()

        primary.nextLink().close()
        // The standby link has its own lease, so failover shows up as a change of assigned
        // address.
        waitFor("the tunnel moves to the standby lease") { VpnState.assignedIp.value == "10.0.2.2" }
        assertEquals(ConnState.CONNECTED, VpnState.state.value)
        assertEquals(listOf("10.0.2.2/24"), ShadowVpnBuilder.last!!.addresses)
    }

    @Test
    fun manualAddressReachesTheTun() {
        connect(
            profile(server()).copy(
                useManualIp = true, manualIp = "192.168.50.7", manualPrefix = 26,
                manualGateway = "192.168.50.1", manualDns1 = "9.9.9.9", manualDns2 = "1.1.1.1",
            ),
        )
        waitForState(ConnState.CONNECTED)
        val tun = ShadowVpnBuilder.last!!
        // Manual settings replace the lease: the tun gets the manual address with its prefix and
        // both DNS servers in order.
        assertEquals(listOf("192.168.50.7/26"), tun.addresses)
        assertEquals(listOf("9.9.9.9", "1.1.1.1"), tun.dnsServers)
        assertEquals(1400, tun.configuredMtu)
        assertEquals("192.168.50.7", VpnState.assignedIp.value)
    }

    private companion object {
        /** A self-signed card certificate (RSA 1024); its key is not needed to fail a sign-in. */
        const val CARD_CERT =
            "MIIB/DCCAWWgAwIBAgIUdR4jf48G1a/IzevyW7rTHBMfK9swDQYJKoZIhvcNAQELBQAwDzENMAsGA1UEAwwEY2FyZDAgFw0yNjEyMTYyMzQ0NDlaGA8yMTI2MTEyMjIzNDQ0OVowDzENMAsGA1UEAwwEY2FyZDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA6XnypWwAruK6xUAJkQNPMn7hycw4kz+ICmJoTw4UgyHCWZLZueECNfHrKKDjVwucX/5OU7QAgvnWoInNfvPYkZSZDSsJq4+Jm5L4eRGAKGjCUPl8tuJplDSSZoSpRIORTCoek+wKwZASVIhIk4f9wQNfzTaLB/QWPaohsDR8xKMCAwEAAaNTMFEwHQYDVR0OBBYEFPXZeM1D4UtmGFNciV++E4RYlIMTMB8GA1UdIwQYMBaAFPXZeM1D4UtmGFNciV++E4RYlIMTMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADgYEAeFkdzBJxXfiXoyB0XTfemBCrK/MJeDT9GRqA9qOk0eRrwRU3YSTKai3J186rF6NfoQeffYeqzjCuPzHO4KE4ipl2fsb6l21ANx4VABpSwqTo9cASx11s19aQ/tc5AQkg6FAZYw0+LqdvEnbTDMJWZ0y674JaLLan8/9py9EyubE="
    }
}
