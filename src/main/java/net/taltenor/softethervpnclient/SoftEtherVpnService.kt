package net.taltenor.softethervpnclient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.security.KeyChain
import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.interfaces.RSAPublicKey

/** Converts a host-order IPv4 int to a dotted-quad string, e.g. 0x0A000001 -> "10.0.0.1". */
fun ipToString(v: Int): String =
    "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"

/** Converts a subnet mask (host-order int) to its CIDR prefix length; a zero mask maps to 24. */
fun maskToPrefix(mask: Int): Int = if (mask == 0) 24 else Integer.bitCount(mask)

/**
 * Parses a dotted-quad IPv4 string to a host-order int. Returns null for any value that is not a
 * well-formed IPv4 literal.
 */
fun stringToIp(s: String): Int? {
    val parts = s.trim().split('.')
    if (parts.size != 4) return null
    var v = 0
    for (p in parts) {
        val octet = p.toIntOrNull() ?: return null
        if (octet !in 0..255) return null
        v = (v shl 8) or octet
    }
    return v
}

/** Formats a byte count with binary units, e.g. 1536 -> "1.5 KiB". */
fun humanBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KiB", "MiB", "GiB", "TiB")
    var v = bytes / 1024.0
    var i = 0
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    return String.format(java.util.Locale.US, "%.1f %s", v, units[i])
}

/** Converts a CIDR prefix length (clamped to 0..32) to a subnet mask int; prefix 0 maps to 0. */
fun prefixToMask(prefix: Int): Int {
    val p = prefix.coerceIn(0, 32)
    // p == 0 is special because Int shl uses only the low 5 bits, so -1 shl 32 would stay -1.
    // Prefix 24 gives 0xFFFFFF00.
    return if (p == 0) 0 else (-1 shl (32 - p))
}


/**
 * Foreground VPN service: owns the SoftEther native session AND the TUN
 * interface, and runs the core of the client — connection management,
 * automatic reconnection with exponential backoff, link/latency monitoring,
 * and a kill switch.  UI talks to it only through [onStartCommand]; live
 * state is published to [VpnState].
 */
class SoftEtherVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT    = "net.taltenor.softethervpnclient.CONNECT"
        const val ACTION_DISCONNECT = "net.taltenor.softethervpnclient.DISCONNECT"
        const val ACTION_PAUSE      = "net.taltenor.softethervpnclient.PAUSE"
        const val ACTION_RESUME     = "net.taltenor.softethervpnclient.RESUME"

        // Connection extras — consumed by the CONNECT action.
        const val EXTRA_ID              = "id"
        const val EXTRA_NAME            = "name"
        const val EXTRA_HOST            = "host"
        const val EXTRA_PORT            = "port"
        const val EXTRA_HUB             = "hub"
        const val EXTRA_USER            = "user"
        const val EXTRA_PASS            = "pass"
        const val EXTRA_HASHED_PASS     = "hashedPass"      // Base64
        const val EXTRA_AUTH_METHOD     = "authMethod"      // AuthMethod name
        const val EXTRA_CERT_ALIAS      = "certAlias"       // KeyChain alias
        const val EXTRA_SMART_CARD_CERT = "smartCardCert"   // Base64 DER card certificate
        const val EXTRA_AUTO_RECONNECT  = "autoReconnect"
        const val EXTRA_UDP_ACCELERATION = "udpAcceleration"
        const val EXTRA_MAX_CONNECTION  = "maxConnection"
        const val EXTRA_DUAL_CONNECTION = "dualConnection"
        const val EXTRA_SECOND_PORT     = "secondPort"
        const val EXTRA_USE_MANUAL_IP   = "useManualIp"
        const val EXTRA_MANUAL_IP       = "manualIp"
        const val EXTRA_MANUAL_PREFIX   = "manualPrefix"
        const val EXTRA_MANUAL_GATEWAY  = "manualGateway"
        const val EXTRA_MANUAL_DNS1     = "manualDns1"
        const val EXTRA_MANUAL_DNS2     = "manualDns2"
        const val EXTRA_TUNNELCRACK     = "tunnelCrack"

        private const val TAG = "SEVPN-svc"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIF_ID = 1

        // Reconnect backoff.
        private const val BACKOFF_BASE_MS = 3_000L
        private const val BACKOFF_MAX_MS  = 60_000L

        // DHCP lease wait.
        private const val LEASE_TIMEOUT_MS = 20_000

        // Tunnel probe: one ping per second, dead after this many misses.
        private const val PROBE_INTERVAL_MS = 1000
        private const val PROBE_TIMEOUT_MS = 1000
        private const val PROBE_MAX_MISSES = 3

        // Error codes that will never recover without a config change — the
        // reconnect loop stops instead of hammering a server that says no.
        private val FATAL_ERRORS = setOf(7, 8, 9, 12, 51)

        // How long a standby connect may take to obtain its lease before it
        // is counted as failed.
        private const val STANDBY_LEASE_TIMEOUT_MS = 20_000L
    }

    private val nativeLock = Any()
    private var worker: Thread? = null
    /**
     * Written from the thread that delivers start commands and read by the worker, hence volatile.
     */
    @Volatile private var running = false
    @Volatile private var userStop = false
    @Volatile private var paused = false
    private var tun: ParcelFileDescriptor? = null
    private var blockTun: ParcelFileDescriptor? = null
    @Volatile private var everEstablished = false

    // Settings for the current session, read from the intent extras.
    private var cfgHost = ""
    private var cfgPort = 443
    private var cfgHub = ""
    private var cfgUser = ""
    private var cfgPass = ""
    private var cfgHashedPass = ""  // Base64; used when cfgAuthMethod == PASSWORD and non-blank
    private var cfgAutoReconnect = false
    private var cfgUdpAccel = false
    private var cfgKillSwitch = false
    private var cfgPingMonitor = false
    private val cfgRoutingMode = RoutingMode.FULL_TUNNEL
    private var cfgMaxConnection = 2
    private var cfgDualConnection = false
    private var cfgSecondPort = 992
    private var cfgAuthMethod = AuthMethod.PASSWORD
    private var cfgCertAlias = ""
    private var cfgSmartCardCertB64 = ""  // captured before service start
    private var cfgUseManualIp = false
    private var cfgManualIp = ""
    private var cfgManualPrefix = 24
    private var cfgManualGateway = ""
    private var cfgManualDns1 = ""
    private var cfgManualDns2 = ""
    private var cfgTunnelCrackProtection = true

    // Session material kept for dual-connection standby slots.
    private var connectCertDer: ByteArray? = null
    private var connectHashedPass: ByteArray? = null

    // Dual connection state: while the tunnel runs on the active slot, the
    // standby slot connects and obtains a lease in the background. Failover
    // moves the TUN over to the standby slot.
    private var dualEnabled = false
    /**
     * Volatile because pauseTunnel and resumeTunnel read it outside the worker thread.
     */
    @Volatile private var activeSlot = 0
    private var standbySlot = 1
    private var standbyState = StandbyState.OFF
    /**
     * Holds the standby's [ip, mask, gateway, dns1, dns2] lease; it is non-null only while the
     * standby is READY.
     */
    private var standbyLease: IntArray? = null
    private var standbyConnectStart = 0L
    private var standbyRetryAt = 0L
    private var standbyFails = 0
    private var standbyLoggedFail = false

    // Per-session traffic offset: sessions are born with counters at zero,
    // so every swap must carry the departing session's totals forward or the
    // running byte counters would jump backwards mid-tunnel.
    private var trafficBaseSent = 0L
    private var trafficBaseRecv = 0L

    private enum class StandbyState { OFF, DOWN, CONNECTING, READY }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A CONNECT while a worker exists is ignored, so settings cannot change under a
            // running session; disconnect first to apply new ones.
            ACTION_CONNECT -> if (worker == null) startConnection(intent)
            ACTION_DISCONNECT -> {
                requestStop("user")
                return START_NOT_STICKY
            }
            ACTION_PAUSE -> { pauseTunnel(); return START_STICKY }
            ACTION_RESUME -> { resumeTunnel(); return START_STICKY }
            else -> {}
        }
        // A sticky restart delivers a null intent, which falls to the else branch and starts
        // nothing.
        return START_STICKY
    }

    private fun startConnection(intent: Intent) {
        val id = intent.getStringExtra(EXTRA_ID) ?: ""
        val name = intent.getStringExtra(EXTRA_NAME) ?: ""
        cfgHost = intent.getStringExtra(EXTRA_HOST) ?: ""
        cfgPort = intent.getIntExtra(EXTRA_PORT, 443)
        cfgHub = intent.getStringExtra(EXTRA_HUB) ?: ""
        cfgUser = intent.getStringExtra(EXTRA_USER) ?: ""
        cfgPass = intent.getStringExtra(EXTRA_PASS) ?: ""
        cfgHashedPass = intent.getStringExtra(EXTRA_HASHED_PASS) ?: ""
        cfgAuthMethod = AuthMethod.fromName(intent.getStringExtra(EXTRA_AUTH_METHOD))
        cfgCertAlias = intent.getStringExtra(EXTRA_CERT_ALIAS) ?: ""
        cfgSmartCardCertB64 = intent.getStringExtra(EXTRA_SMART_CARD_CERT) ?: ""
        cfgAutoReconnect = intent.getBooleanExtra(EXTRA_AUTO_RECONNECT, false)
        cfgUdpAccel = intent.getBooleanExtra(EXTRA_UDP_ACCELERATION, false)
        // Clamped ranges: for example, a requested 8 links becomes 3 and 0 becomes 1.
        cfgMaxConnection = intent.getIntExtra(EXTRA_MAX_CONNECTION, 2).coerceIn(1, 3)
        cfgDualConnection = intent.getBooleanExtra(EXTRA_DUAL_CONNECTION, false)
        cfgSecondPort = intent.getIntExtra(EXTRA_SECOND_PORT, 992).coerceIn(1, 65535)
        cfgUseManualIp = intent.getBooleanExtra(EXTRA_USE_MANUAL_IP, false)
        cfgManualIp = intent.getStringExtra(EXTRA_MANUAL_IP) ?: ""
        // A prefix outside 0..32 is clamped, for example 40 becomes 32.
        cfgManualPrefix = intent.getIntExtra(EXTRA_MANUAL_PREFIX, 24).coerceIn(0, 32)
        cfgManualGateway = intent.getStringExtra(EXTRA_MANUAL_GATEWAY) ?: ""
        cfgManualDns1 = intent.getStringExtra(EXTRA_MANUAL_DNS1) ?: ""
        cfgManualDns2 = intent.getStringExtra(EXTRA_MANUAL_DNS2) ?: ""
        cfgTunnelCrackProtection = intent.getBooleanExtra(EXTRA_TUNNELCRACK, true)

        // A blank profile name falls back to the host for display.
        VpnState.setActiveProfile(id, name.ifBlank { cfgHost })
        startForegroundCompat()

        running = true
        userStop = false
        paused = false
        everEstablished = false

        VpnState.log("Starting VPN — target $cfgHost:$cfgPort, hub \"$cfgHub\", user \"$cfgUser\".")
        VpnState.log("Authentication: ${cfgAuthMethod.title}.")
        VpnState.log("Auto-reconnect is ${if (cfgAutoReconnect) "ON" else "OFF"}.")
        VpnState.log("UDP acceleration is ${if (cfgUdpAccel) "ON" else "OFF"}.")
        VpnState.log("Multiplexed TCP links: $cfgMaxConnection.")
        if (cfgDualConnection) {
            when {
                cfgAuthMethod == AuthMethod.SMART_CARD ->
                    VpnState.warn("Dual connection is unavailable with smart-card sign-in (every connection needs a card tap) — continuing with a single connection.")
                cfgUseManualIp ->
                    VpnState.warn("Dual connection is unavailable with a manual IP address (two sessions cannot share one address) — continuing with a single connection.")
                else ->
                    VpnState.log("Dual connection is ON — reserve port $cfgSecondPort.")
            }
        }
        if (cfgUseManualIp) {
            VpnState.log(
                "Addressing: manual $cfgManualIp/$cfgManualPrefix via $cfgManualGateway" +
                    dnsSuffix(cfgManualDns1.ifBlank { null }, cfgManualDns2.ifBlank { null }) + ".",
            )
        } else {
            VpnState.log("Addressing: automatic (DHCP).")
        }

        // worker doubles as the "session in progress" marker for onStartCommand and requestStop;
        // finalizeStop clears it.
        worker = Thread { runSession() }.also { it.start() }
    }

    private fun runSession() {
        try {
            // One-time engine bring-up for this service lifetime.
            ensureHamcore()
            if (!NativeBridge.nativeInit(filesDir.absolutePath)) {
                VpnState.error("Native engine init failed — aborting.")
                VpnState.setState(ConnState.ERROR)
                return
            }
            VpnState.log("Native engine ready.")

            var consecutiveFailures = 0

            while (running && !userStop) {
                // The first pass has no failures, so it reports CONNECTING; every later pass
                // reports RECONNECTING and passes the failure count.
                val outcome = connectOnce(reconnecting = consecutiveFailures > 0, attempt = consecutiveFailures)
                // A disconnect may arrive while connectOnce is running; checking again here avoids
                // logging or sleeping for a reconnect after the user stopped.
                if (!running || userStop) break

                // The fatal check only matters when auto-reconnect is on, because the
                // !cfgAutoReconnect branch is matched first and always leaves the loop.
                val fatal = outcome.errorCode in FATAL_ERRORS
                when {
                    !cfgAutoReconnect -> {
                        if (outcome.result == AttemptResult.ESTABLISHED_LOST) {
                            // Kill switch holds the tunnel open so traffic stays blocked.
                            if (cfgKillSwitch && everEstablished) {
                                // handled below (loop waits)
                            } else VpnState.warn("Connection lost and auto-reconnect is off — stopping.")
                        }
                        break
                    }
                    fatal -> {
                        VpnState.error(
                            "Not reconnecting: ${describeError(outcome.errorCode)} is a permanent error — check the configuration.",
                        )
                        VpnState.setState(ConnState.ERROR)
                        break
                    }
                    else -> {
                        consecutiveFailures++
                        val delay = backoffFor(consecutiveFailures)
                        VpnState.setState(ConnState.RECONNECTING)
                        updateNotification()
                        VpnState.warn(
                            "Reconnect attempt #$consecutiveFailures in ${delay / 1000}s…" +
                                (if (cfgKillSwitch && everEstablished) " Traffic stays blocked until then." else ""),
                        )
                        // A false result means a stop was requested or the thread was interrupted,
                        // so the loop ends instead of reconnecting.
                        if (!sleepInterruptible(delay)) break
                    }
                }
            }

            // Kill switch: a session that once worked and is now gone —
            // keep blocking traffic until the user disconnects.
            if (cfgKillSwitch && everEstablished && !userStop) {
                holdBlocked()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "session error", t)
            VpnState.error("Fatal error: ${t.javaClass.simpleName}: ${t.message}")
            VpnState.setState(ConnState.ERROR)
        } finally {
            // finalizeStop runs on every exit: init failure, loop end, kill-switch release or an
            // exception.
            finalizeStop()
        }
    }

    /** One connect → DHCP → TUN → poll-until-dead cycle. */
    private fun connectOnce(reconnecting: Boolean, attempt: Int): Attempt {
        val connectStart = SystemClock.elapsedRealtime()
        // A new session always starts unpaused, whatever the previous one was.
        paused = false

        // Fresh per-session dual state (the previous session already tore its
        // standby link down in teardownSession()).
        dualEnabled = cfgDualConnection && cfgAuthMethod != AuthMethod.SMART_CARD && !cfgUseManualIp
        activeSlot = 0
        standbySlot = 1
        standbyState = StandbyState.OFF
        standbyLease = null
        standbyFails = 0
        standbyLoggedFail = false
        // A new session starts its counters at zero, so the carried-over base starts at zero too.
        trafficBaseSent = 0L
        trafficBaseRecv = 0L

        VpnState.setState(if (reconnecting) ConnState.RECONNECTING else ConnState.CONNECTING)
        VpnState.log(
            (if (reconnecting) "Reconnecting" else "Connecting") + " to $cfgHost:$cfgPort (hub \"$cfgHub\")…",
        )

        var certMaterial: ByteArray? = null

        return try {
            // ---- Load auth material for cert-based modes ----
            when (cfgAuthMethod) {
                // Missing certificate material returns code 9, which is in FATAL_ERRORS, so an
                // auto-reconnecting loop stops instead of retrying without a certificate.
                AuthMethod.CERTIFICATE -> certMaterial = loadCertMaterial()
                    ?: return Attempt(AttemptResult.FAILED, 9)
                AuthMethod.SMART_CARD -> certMaterial = loadSmartCardMaterial()
                    ?: return Attempt(AttemptResult.FAILED, 9)
                else -> Unit
            }

            // Pre-compute password hash if set.
            val connectHash: ByteArray? = if (cfgAuthMethod == AuthMethod.PASSWORD && cfgHashedPass.isNotBlank()) {
                // A hash that is not valid Base64 becomes null instead of throwing out of the
                // attempt.
                runCatching { Base64.decode(cfgHashedPass, Base64.NO_WRAP) }.getOrNull()
            } else null

            // Keep material for dual-connection standby slots.
            connectCertDer = certMaterial
            connectHashedPass = connectHash

            // ---- Native connect ----
            val rc = synchronized(nativeLock) {
                NativeBridge.nativeConnect(
                    0, this, cfgHost, cfgPort, cfgHub, cfgUser, cfgPass, cfgUdpAccel, cfgMaxConnection,
                    cfgAuthMethod.nativeCode, certMaterial, connectHash,
                    staticLeaseOrNull(),
                )
            }
            if (rc != 0) {
                VpnState.error("Connect call failed (code $rc).")
                // Code 0 is not in FATAL_ERRORS, so with auto-reconnect on a failed connect call
                // is retried with backoff.
                return Attempt(AttemptResult.FAILED, 0)
            }

            // ---- Lease: DHCP, or the manual static address ----
            VpnState.log(
                if (cfgUseManualIp) "Session negotiated — applying the manual IP address…"
                else "Session negotiated — requesting an IP address via DHCP…",
            )
            // The lease wait is outside nativeLock, so a disconnect can tear the session down
            // while this call is blocked for up to 20 s.
            val lease = NativeBridge.nativeWaitLease(0, LEASE_TIMEOUT_MS)
            // Stop flags are checked before the null test, so a user disconnect during the wait is
            // reported as STOPPED rather than as a failed lease.
            if (!running || userStop) return Attempt(AttemptResult.STOPPED, 0)
            if (lease == null) {
                val code = currentErrorCode()
                VpnState.error(
                    (if (cfgUseManualIp) "Address not confirmed" else "No DHCP lease") +
                        " within ${LEASE_TIMEOUT_MS / 1000}s" +
                        (if (code != 0) " (${describeError(code)})." else "."),
                )
                return Attempt(AttemptResult.FAILED, code)
            }

            // Lease layout is [ip, mask, gateway, dns1, dns2]; a zero DNS entry means none was
            // offered.
            val ip = ipToString(lease[0])
            val mask = maskToPrefix(lease[1])
            val gw = ipToString(lease[2])
            val dns1 = if (lease[3] != 0) ipToString(lease[3]) else null
            val dns2 = if (lease[4] != 0) ipToString(lease[4]) else null
            VpnState.log(
                (if (cfgUseManualIp) "Manual address" else "DHCP lease") +
                    ": $ip/$mask, gateway $gw${dnsSuffix(dns1, dns2)}",
            )

            // ---- TUN ----
            val newTun = establishTun(lease) ?: return Attempt(AttemptResult.FAILED, 0)
            tun = newTun
            // tun is assigned before the fd is handed to slot 0, so teardownSession can always
            // close it if a later step throws.
            NativeBridge.nativeSetTunFd(0, newTun.fd)
            VpnState.log("TUN configured: $ip/$mask, MTU 1400.")

            // A real tunnel is coming up: drop any kill switch block.
            blockTun?.let { runCatching { it.close() } }
            blockTun = null

            // Set only after a TUN was built; the kill switch and the "traffic stays blocked"
            // message depend on it, so a session that never came up does not trigger blocking.
            everEstablished = true
            VpnState.setAssignedIp(ip)
            VpnState.setState(ConnState.CONNECTED)
            VpnState.log("Tunnel established in ${SystemClock.elapsedRealtime() - connectStart} ms (address $ip).")
            updateNotification()

            // Dual connection: bring up the reserve link in the background.
            if (dualEnabled) armStandby(0)

            // ---- Monitor until the link dies ----
            pollUntilDrop(connectStart, gw)
        } catch (t: Throwable) {
            Log.e(TAG, "connect attempt error", t)
            VpnState.error("Attempt failed: ${t.javaClass.simpleName}: ${t.message}")
            Attempt(AttemptResult.FAILED, currentErrorCode())
        } finally {
            // Between attempts: with the kill switch armed, raise the
            // blocking interface before anything else so no plaintext leaks.
            if (cfgKillSwitch && everEstablished && running && !userStop) raiseBlockInterface()
            // Runs on every exit path, including after requestStop already tore down; each native
            // disconnect is wrapped in runCatching, so repeating it does not throw.
            teardownSession()
        }
    }

    /** Builds the TUN with routes/DNS from the lease. Returns null on failure. */
    private fun establishTun(lease: IntArray): ParcelFileDescriptor? {
        val ip = ipToString(lease[0])
        val prefix = maskToPrefix(lease[1])
        val builder = Builder()
            .setSession("SoftEther VPN")
            .addAddress(ip, prefix)
            .setMtu(1400)

        // Routes must be on the builder before establish(); they cannot be added to an established
        // interface.
        applyRoutes(builder, ip, prefix)

        if (lease[3] != 0) builder.addDnsServer(ipToString(lease[3]))
        if (lease[4] != 0) builder.addDnsServer(ipToString(lease[4]))

        val fd = builder.establish()
        if (fd == null) VpnState.error("VpnService.establish() returned null (permission revoked?).")
        return fd
    }

    /** (Re)starts standby-slot bring-up after [delayMs]. */
    private fun armStandby(delayMs: Long) {
        standbyState = StandbyState.DOWN
        // armStandby(0) makes the next tick dial at once; other callers delay the dial by 3 s.
        standbyRetryAt = SystemClock.elapsedRealtime() + delayMs
        standbyLease = null
        VpnState.setStandby(StandbyLink.CONNECTING)
    }

    /**
     * Standby-slot state machine, stepped from the active-slot poll loop.
     * Keeps one warm reserve link: connect → lease → ready.
     */
    private fun tickStandby() {
        // OFF covers both "not armed yet" and "disabled after a permanent error".
        if (!dualEnabled || standbyState == StandbyState.OFF) return
        val now = SystemClock.elapsedRealtime()
        when (standbyState) {
            StandbyState.OFF -> Unit
            StandbyState.DOWN -> {
                if (now < standbyRetryAt) return
                // Make sure the slot is clean, then dial.
                val rc = synchronized(nativeLock) {
                    runCatching { NativeBridge.nativeDisconnect(standbySlot) }
                    runCatching {
                        NativeBridge.nativeConnect(
                            standbySlot, this, cfgHost, portForSlot(standbySlot), cfgHub, cfgUser, cfgPass,
                            cfgUdpAccel, cfgMaxConnection, cfgAuthMethod.nativeCode,
                            connectCertDer, connectHashedPass, null,
                        )
                    }.getOrDefault(-100)
                }
                if (rc == 0) {
                    standbyState = StandbyState.CONNECTING
                    standbyConnectStart = now
                    // The progress message is suppressed while a failure has already been
                    // announced, to avoid repeating it on every retry.
                    if (!standbyLoggedFail) VpnState.log("Bringing up the reserve connection on port ${portForSlot(standbySlot)}…")
                } else {
                    standbyRetryAt = now + backoffFor(++standbyFails)
                    logStandbyFailure("Reserve connect call failed (code $rc)")
                }
            }
            StandbyState.CONNECTING -> {
                // Polled with a zero timeout once per tick, so the standby wait never blocks the
                // active link's monitoring loop.
                val lease = runCatching { NativeBridge.nativeWaitLease(standbySlot, 0) }.getOrNull()
                if (lease != null) {
                    standbyState = StandbyState.READY
                    standbyLease = lease
                    standbyFails = 0
                    standbyLoggedFail = false
                    VpnState.setStandby(StandbyLink.READY)
                    VpnState.log("Reserve connection ready on port ${portForSlot(standbySlot)} (address ${ipToString(lease[0])}) — standing by.")
                    return
                }
                val st = runCatching { NativeBridge.nativeStatus(standbySlot) }.getOrNull() ?: return
                // Status index 3 equal to 5 is the "idle" code in describeStatus; together with
                // index 0 at zero it means the standby attempt has already ended, so it is cleaned
                // up at once instead of waiting out the full lease timeout.
                val gaveUp = st[0] == 0L && st[3] == 5L // not connected and idle: the attempt has ended
                // Otherwise allow up to STANDBY_LEASE_TIMEOUT_MS for the lease.
                if (!gaveUp && now - standbyConnectStart <= STANDBY_LEASE_TIMEOUT_MS) return
                val code = st[4].toInt()
                synchronized(nativeLock) { runCatching { NativeBridge.nativeDisconnect(standbySlot) } }
                // A permanent error turns the reserve off only for this session; connectOnce
                // recomputes dualEnabled on the next attempt.
                if (code in FATAL_ERRORS) {
                    dualEnabled = false
                    standbyState = StandbyState.OFF
                    VpnState.setStandby(StandbyLink.NONE)
                    VpnState.warn("Reserve connection disabled: ${describeError(code)} is a permanent error.")
                } else {
                    standbyState = StandbyState.DOWN
                    standbyRetryAt = now + backoffFor(++standbyFails)
                    logStandbyFailure("Reserve connection failed (${describeError(code)})")
                }
            }
            StandbyState.READY -> {
                val st = runCatching { NativeBridge.nativeStatus(standbySlot) }.getOrNull() ?: return
                if (st[0] == 1L) return // link still up — nothing to do
                VpnState.warn("Reserve connection dropped (${describeError(st[4].toInt())}) — re-establishing in the background.")
                synchronized(nativeLock) { runCatching { NativeBridge.nativeDisconnect(standbySlot) } }
                standbyLease = null
                standbyState = StandbyState.DOWN
                standbyRetryAt = now + backoffFor(++standbyFails)
                VpnState.setStandby(StandbyLink.CONNECTING)
            }
        }
    }

    private fun logStandbyFailure(what: String) {
        // Seconds are rounded down and never negative, for example 5900 ms remaining is shown as
        // 5s.
        val secs = ((standbyRetryAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)) / 1000
        val msg = "$what — next background attempt in ${secs}s."
        if (!standbyLoggedFail) {
            // Announce once in full; repeated attempts stay quiet (debug log).
            standbyLoggedFail = true
            VpnState.warn(msg)
        } else {
            Log.d(TAG, msg)
        }
    }

    /**
     * Live failover: switch the TUN fd to the warm standby slot. Returns the
     * new session's gateway IP (for the probe target), or null when no
     * standby was ready.
     */
    private fun trySwapToStandby(lastSt: LongArray): String? {
        // Null makes the caller end the session with ESTABLISHED_LOST.
        if (!dualEnabled || standbyState != StandbyState.READY) {
            return null
        }
        val lease = standbyLease ?: return null
        val st = runCatching { NativeBridge.nativeStatus(standbySlot) }.getOrNull()
        if (st == null || st[0] != 1L) {
            // Standby died in the same event — fall back to a full reconnect.
            VpnState.warn("Reserve connection is down as well — falling back to a full reconnect.")
            synchronized(nativeLock) { runCatching { NativeBridge.nativeDisconnect(standbySlot) } }
            standbyLease = null
            armStandby(3_000)
            return null
        }

        val startMs = SystemClock.elapsedRealtime()
        VpnState.log("Swapping to the reserve connection on port ${portForSlot(standbySlot)}…")
        // The new TUN is built while the old one still exists; if that fails, null ends the
        // session through the normal lost path.
        val nt = establishTun(lease) ?: return null
        // A stop that arrived while the TUN was being built closes the new TUN instead of
        // attaching it.
        if (!running || userStop) {
            runCatching { nt.close() }
            return null
        }

        val oldSlot = activeSlot
        // Detach the old slot from the TUN, hand the new TUN to the standby
        // slot and carry the pause state over.
        NativeBridge.nativeSetTunFd(oldSlot, -1)
        runCatching { tun?.close() }
        tun = nt
        NativeBridge.nativeSetTunFd(standbySlot, nt.fd)
        // The new slot starts unpaused, so a paused tunnel has to be paused again on it.
        if (paused) runCatching { NativeBridge.nativeSetPaused(standbySlot, true) }

        activeSlot = standbySlot
        // The old slot is disconnected only after the new slot owns the TUN and activeSlot points
        // at it, so traffic has somewhere to go during the switch.
        synchronized(nativeLock) { runCatching { NativeBridge.nativeDisconnect(oldSlot) } }
        // Fresh session = fresh counters: carry the old session's totals
        // forward so the byte counters stay monotonic.
        trafficBaseSent += lastSt[1]
        trafficBaseRecv += lastSt[2]

        val newIp = ipToString(lease[0])
        VpnState.setAssignedIp(newIp)
        VpnState.log("Swapped to port ${portForSlot(activeSlot)} in ${SystemClock.elapsedRealtime() - startMs} ms (address $newIp).")

        // Recycle: the old link becomes the new standby candidate.
        updateNotification()
        // Slots only ever alternate between 0 and 1; after a swap the active link runs on
        // cfgSecondPort and the former primary port becomes the reserve.
        standbySlot = oldSlot
        standbyFails = 0
        standbyLoggedFail = false
        armStandby(3_000)
        VpnState.log("Restoring the connection on port ${portForSlot(standbySlot)} in the background…")
        // The new gateway becomes the probe target for the session that now carries the tunnel.
        return ipToString(lease[2])
    }

    /**
     * The port follows the slot number, not the role: slot 0 always dials cfgPort and slot 1
     * always dials cfgSecondPort.
     */
    private fun portForSlot(slot: Int): Int = if (slot == 0) cfgPort else cfgSecondPort

    /**
     * Polls status every second until the native session reports dead.
     * Returns how it ended so the caller can decide to reconnect.
     */
    private fun pollUntilDrop(connectStart: Long, gateway: String): Attempt {
        var downSeconds = 0
        var lastStatusCode = -1L
        var probe = if (cfgPingMonitor) TunnelProbe(gateway, PROBE_TIMEOUT_MS) else null
        while (running && !userStop) {
            val st = NativeBridge.nativeStatus(activeSlot)
            // [0]status, [1]bytesSent, [2]bytesRecv, [3]clientStatus, [4]lastError
            val status = st[0]
            // Published totals are the base from earlier swaps plus the active session's own
            // counters.
            VpnState.setTraffic(trafficBaseSent + st[1], trafficBaseRecv + st[2])

            // Client-status transitions, debug-logged when they change.
            if (st[3] != lastStatusCode) {
                lastStatusCode = st[3]
                Log.d(TAG, "client status -> ${describeStatus(lastStatusCode)}")
            }

            // Status 0 means the active session is no longer connected.
            if (status == 0L) {
                val code = st[4].toInt()
                val upMs = SystemClock.elapsedRealtime() - connectStart
                VpnState.warn(
                    "Connection interrupted after ${formatDuration(upMs)} " +
                        "(${describeError(code)}); ↑${humanBytes(st[1])} ↓${humanBytes(st[2])}.",
                )
                // Fail over to the standby link if one is ready.
                val newGw = trySwapToStandby(st)
                if (newGw != null) {
                    probe = if (cfgPingMonitor) TunnelProbe(newGw, PROBE_TIMEOUT_MS) else null
                    downSeconds = 0
                    // Reset so the first status of the new slot is logged.
                    lastStatusCode = -1L
                    continue
                }
                return Attempt(AttemptResult.ESTABLISHED_LOST, code)
            }

            val tickStart = SystemClock.elapsedRealtime()
            // Probe latency on the active link; no probing while paused.
            if (probe != null && !paused) {
                val rtt = probe.ping()
                if (rtt != null) {
                    VpnState.setLatency(rtt)
                    downSeconds = 0
                } else {
                    downSeconds++
                    VpnState.setLatency(-2)
                    // At one probe per second, three misses in a row end the session after about 3
                    // s of silence.
                    if (downSeconds >= PROBE_MAX_MISSES) {
                        val upMs = SystemClock.elapsedRealtime() - connectStart
                        VpnState.warn(
                            "No probe response for ${downSeconds}s after " +
                                "${formatDuration(upMs)} — treating the tunnel as dead.",
                        )
                        // Try the standby link before giving up on the session.
                        val newGw = trySwapToStandby(st)
                        if (newGw != null) {
                            probe = TunnelProbe(newGw, PROBE_TIMEOUT_MS)
                            downSeconds = 0
                            lastStatusCode = -1L
                            continue
                        }
                        return Attempt(AttemptResult.ESTABLISHED_LOST, 0)
                    }
                }
            }
            // The standby state machine advances once per tick, so its timeouts and retry times
            // have about 1 s granularity.
            tickStandby()
            // Keep a ~1 s cadence, counting the time spent probing.
            val sleep = (PROBE_INTERVAL_MS - (SystemClock.elapsedRealtime() - tickStart)).coerceIn(0L, 1000L)
            try {
                Thread.sleep(sleep)
            } catch (ie: InterruptedException) {
                return Attempt(AttemptResult.STOPPED, 0)
            }
        }
        return Attempt(AttemptResult.STOPPED, 0)
    }

    private fun pauseTunnel() {
        // Only a CONNECTED tunnel can be paused; requests in any other state are ignored.
        if (VpnState.state.value == ConnState.CONNECTED && !paused) {
            paused = true
            runCatching { NativeBridge.nativeSetPaused(activeSlot, true) }
                .onFailure { Log.e(TAG, "pause", it) }
            VpnState.setLatency(-1)
            VpnState.setState(ConnState.PAUSED)
            VpnState.warn("Tunnelling paused — traffic is held, session kept alive.")
            updateNotification()
        }
    }

    private fun resumeTunnel() {
        if (!paused) return
        paused = false
        runCatching { NativeBridge.nativeSetPaused(activeSlot, false) }
            .onFailure { Log.e(TAG, "resume", it) }
        VpnState.setState(ConnState.CONNECTED)
        VpnState.log("Tunnelling resumed.")
        updateNotification()
    }

    private fun requestStop(reason: String) {
        VpnState.log("Disconnect requested ($reason).")
        userStop = true
        running = false
        if (worker != null) {
            // Session is alive: tear down natively + close TUN; worker's
            // finalizeStop() completes the service shutdown itself (drops
            // the kill-switch block, clears state, stopSelf).
            teardownSession()
            // The interrupt wakes the worker from any sleep so finalizeStop runs promptly.
            worker?.interrupt()
        } else {
            // Never started (CONNECT never arrived) — finish here.
            VpnState.setState(ConnState.DISCONNECTED)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Tears down both session slots and the active TUN (kill switch keeps a separate block TUN). */
    private fun teardownSession() {
        synchronized(nativeLock) {
            // Both slots, standby first.
            runCatching { NativeBridge.nativeDisconnect(1) }
            runCatching { NativeBridge.nativeDisconnect(0) }
            runCatching { tun?.close() }
            tun = null
        }
        VpnState.setStandby(StandbyLink.NONE)
    }

    private fun finalizeStop() {
        teardownSession()
        runCatching { blockTun?.close() }
        blockTun = null
        // The signer holds the private key or card signer; clearing it keeps key access out of the
        // next session.
        NativeBridge.setChallengeSigner(null)
        connectCertDer = null
        connectHashedPass = null
        running = false
        worker = null
        VpnState.reset()
        if (VpnState.state.value != ConnState.ERROR) VpnState.setState(ConnState.DISCONNECTED)
        VpnState.log("Disconnected.")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() {
        VpnState.warn("VPN permission revoked by the system.")
        requestStop("revoked")
    }

    override fun onDestroy() {
        // Only clears the flag; the worker's loops end at their next check and finalizeStop does
        // the cleanup.
        running = false
        super.onDestroy()
    }

    // ---- routes ----

    private fun applyRoutes(builder: Builder, ip: String, prefix: Int) {
        val plan = buildRoutes(
            cfgRoutingMode,
            ip,
            prefix,
            emptyList(),
            !cfgTunnelCrackProtection,
        )
        var installed = 0
        for (cidr in plan.cidrs) {
            // addRoute throws on a malformed route; only routes that were accepted are counted.
            runCatching { builder.addRoute(cidr.address, cidr.prefix); installed++ }
                .onFailure { Log.w(TAG, "skipped invalid route ${cidr.address}/${cidr.prefix}") }
        }
        // Zero installed routes would send nothing through the tunnel, so a full IPv4 and IPv6
        // tunnel is used instead.
        if (installed == 0) {
            // Safety net: never leave a user with no route at all.
            builder.addRoute("0.0.0.0", 0)
            builder.addRoute("::", 0)
            VpnState.warn("No usable routes computed — installed a full tunnel instead.")
        } else VpnState.log("Installed $installed route(s) for mode \"${cfgRoutingMode.title}\".")
    }

    // ---- static address ----

    /**
     * Builds the `[ip, mask, gw, dns1, dns2]` lease for the native engine
     * when manual addressing is on, or null for DHCP.
     */
    private fun staticLeaseOrNull(): IntArray? {
        if (!cfgUseManualIp) return null
        val ip = stringToIp(cfgManualIp)
        if (ip == null) {
            VpnState.warn("Manual IP \"$cfgManualIp\" is invalid — falling back to DHCP.")
            return null
        }
        val mask = prefixToMask(cfgManualPrefix)
        // A missing or invalid gateway is passed as 0 and the lease is still used.
        val gw = stringToIp(cfgManualGateway) ?: 0
        if (gw == 0) VpnState.warn("Manual gateway is missing or invalid — traffic may not flow.")
        // A blank or invalid DNS entry becomes 0, which means no DNS server.
        val dns1 = cfgManualDns1.ifBlank { null }?.let { stringToIp(it) } ?: 0
        val dns2 = cfgManualDns2.ifBlank { null }?.let { stringToIp(it) } ?: 0
        return intArrayOf(ip, mask, gw, dns1, dns2)
    }

    // ---- kill switch ----

    /**
     * Raises the kill-switch interface: a TUN that takes all routes but is
     * never handed to the engine, so traffic goes nowhere instead of
     * leaking out over the physical network.
     */
    private fun raiseBlockInterface() {
        // Repeated calls are harmless: holdBlocked calls this again after connectOnce's finally
        // block has usually raised it already.
        if (blockTun != null) return
        val fd = runCatching {
            // The first try also captures IPv6, so IPv6 traffic cannot bypass the block.
            Builder()
                .setSession("SoftEther VPN (kill switch)")
                .addAddress("10.255.255.254", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("10.255.255.253")
                .setMtu(1400)
                .setBlocking(true)
                .addAddress("fd00::1", 128)
                .addRoute("::", 0)
                .establish()
        }.getOrNull() ?: runCatching {
            // Fall back to IPv4-only if IPv6 is not offered on this device.
            Builder()
                .setSession("SoftEther VPN (kill switch)")
                .addAddress("10.255.255.254", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("10.255.255.253")
                .setMtu(1400)
                .setBlocking(true)
                .establish()
        }.getOrNull()

        if (fd == null) {
            VpnState.error("Kill switch: could not raise the blocking interface.")
            return
        }
        // Make sure no half-dead tunnel still holds the real TUN: detach it
        // from the engine and close it so the TUN device actually dies.
        NativeBridge.nativeSetTunFd(activeSlot, -1)
        runCatching { tun?.close() }
        tun = null
        blockTun = fd
        VpnState.warn("Kill switch engaged — all traffic is blocked until the tunnel is restored.")
    }

    /** Holds the blocking interface until the user disconnects. */
    private fun holdBlocked() {
        raiseBlockInterface()
        VpnState.setState(ConnState.BLOCKED)
        VpnState.warn("Tunnel down — kill switch is holding all traffic. Disconnect to restore networking.")
        updateNotification()
        // Blocking holds until a disconnect or revoke clears running or sets userStop.
        while (running && !userStop) {
            if (!sleepInterruptible(1000)) break
        }
    }

    // ---- lease helpers ----

    private fun currentErrorCode(): Int =
        runCatching { NativeBridge.nativeStatus(activeSlot)[4].toInt() }.getOrDefault(0)

    private fun describeError(code: Int): String {
        if (code == 0) return "no error"
        // A failed or blank lookup falls back to the bare code, for example "error 42".
        val name = runCatching { NativeBridge.nativeErrorString(code) }.getOrDefault("")
        return if (name.isNotBlank()) "$name (err $code)" else "error $code"
    }

    private fun describeStatus(s: Long) = when (s.toInt()) {
        0 -> "connecting"
        1 -> "negotiating"
        2 -> "authenticating"
        3 -> "established"
        4 -> "retrying"
        5 -> "idle"
        else -> "status $s"
    }

    private fun dnsSuffix(dns1: String?, dns2: String?): String = when {
        dns1 != null && dns2 != null -> ", DNS $dns1, $dns2"
        dns1 != null -> ", DNS $dns1"
        else -> ", no DNS offered"
    }

    // ---- timing ----

    private fun backoffFor(attempt: Int): Long {
        // 3 s, doubling per attempt, capped at 60 s.
        val exp = BACKOFF_BASE_MS shl (attempt - 1).coerceIn(0, 16)
        return exp.coerceAtMost(BACKOFF_MAX_MS)
    }

    /** Sleeps [ms] in small steps so disconnect is responsive. Returns false if interrupted. */
    private fun sleepInterruptible(ms: Long): Boolean {
        // Sleeps in steps of at most 250 ms, so a disconnect is noticed within a quarter second;
        // returns false as soon as a stop is requested.
        val deadline = SystemClock.elapsedRealtime() + ms
        while (running && !userStop) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) return true
            try {
                Thread.sleep(remaining.coerceAtMost(250))
            } catch (ie: InterruptedException) {
                return false
            }
        }
        return false
    }

    /**
     * Example: 3725000 ms gives "1h 2m 5s", and 45000 ms gives "45s".
     */
    private fun formatDuration(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return when {
            h > 0 -> "${h}h ${m}m ${sec}s"
            m > 0 -> "${m}m ${sec}s"
            else -> "${sec}s"
        }
    }

    // ---- notification + foreground ----

    private fun startForegroundCompat() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        val notif = buildNotification()
        // Android 14 and later require a foreground service type when startForeground is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun updateNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification())
    }

    /**
     * Each action uses its own request code (1 disconnect, 2 pause, 3 resume), so their
     * PendingIntents stay separate.
     */
    private fun servicePendingIntent(action: String, requestCode: Int) = PendingIntent.getService(
        this, requestCode,
        Intent(this, SoftEtherVpnService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun buildNotification(): Notification {
        val state = VpnState.state.value
        val name = VpnState.activeProfileName.value
        val ip = VpnState.assignedIp.value
        val text = when (state) {
            ConnState.CONNECTED -> if (ip.isNotBlank()) getString(R.string.service_notif_connected_ip, ip) else getString(R.string.status_connected)
            ConnState.PAUSED -> if (name.isNotBlank()) getString(R.string.service_notif_paused_name, name) else getString(R.string.status_paused)
            ConnState.RECONNECTING -> getString(R.string.status_reconnecting)
            ConnState.CONNECTING -> getString(R.string.status_connecting)
            ConnState.BLOCKED -> getString(R.string.service_notif_blocked)
            ConnState.ERROR -> getString(R.string.status_error)
            ConnState.DISCONNECTED -> getString(R.string.service_notif_disconnected)
        }
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(name)
            .setContentText(text)
            .setSmallIcon(R.drawable.logo_v3_mono)
            .setOngoing(true)
            .setContentIntent(openApp)

        when (state) {
            ConnState.CONNECTED -> builder.addAction(
                notifAction(getString(R.string.list_pause), ACTION_PAUSE, 2),
            )
            ConnState.PAUSED -> builder.addAction(
                notifAction(getString(R.string.list_resume), ACTION_RESUME, 3),
            )
            else -> {}
        }
        builder.addAction(notifAction(getString(R.string.list_disconnect), ACTION_DISCONNECT, 1))
        return builder.build()
    }

    private fun notifAction(title: String, action: String, requestCode: Int) =
        Notification.Action.Builder(null, title, servicePendingIntent(action, requestCode)).build()

    // ---- certificate auth helpers ----

    /**
     * Loads the client certificate from the Android keystore, installs a
     * challenge signer, and returns the DER-encoded leaf certificate.
     *
     * Returns null (and logs an error) on failure.
     */
    private fun loadCertMaterial(): ByteArray? {
        if (cfgCertAlias.isBlank()) {
            VpnState.error("Certificate auth selected but no certificate was chosen.")
            return null
        }
        return runCatching {
            val chain = KeyChain.getCertificateChain(this, cfgCertAlias)
            val key = KeyChain.getPrivateKey(this, cfgCertAlias)
            if (chain == null || chain.isEmpty() || key == null) {
                VpnState.error("Certificate \"$cfgCertAlias\" is unavailable — it may have been removed or its access revoked.")
                return null
            }

            // Only RSA keys can sign the challenge.
            if (key.algorithm != "RSA") {
                VpnState.error("Certificate \"$cfgCertAlias\" uses a ${key.algorithm} key; only RSA certificates are supported.")
                return null
            }

            // Signs the server's challenge with the keystore key.
            NativeBridge.setChallengeSigner { challenge ->
                Signature.getInstance("SHA1withRSA").run {
                    initSign(key)
                    update(challenge)
                    sign()
                }
            }

            VpnState.log("Loaded client certificate \"$cfgCertAlias\" from the system keystore.")
            // Return DER of the leaf certificate (chain[0]).
            chain[0].encoded
        }.getOrElse { e ->
            VpnState.error("Failed to load certificate \"$cfgCertAlias\": ${e.message}")
            null
        }
    }

    /**
     * Parses the smart-card certificate that was captured before the service
     * started, installs a challenge signer backed by [SmartCardSigner], and
     * returns the certificate's DER.
     *
     * The key size is taken from the certificate's RSA modulus.
     *
     * Returns null (and logs an error) on failure.
     */
    private fun loadSmartCardMaterial(): ByteArray? {
        if (cfgSmartCardCertB64.isBlank()) {
            VpnState.error("Smart-card auth selected but no card certificate was captured.")
            return null
        }
        return runCatching {
            val der = Base64.decode(cfgSmartCardCertB64, Base64.NO_WRAP)
            val cf = CertificateFactory.getInstance("X.509")
            val cert = cf.generateCertificate(ByteArrayInputStream(der))

            val rsaKey = cert.publicKey as? RSAPublicKey
                ?: run {
                    VpnState.error("Card certificate is not RSA; only RSA smart cards are supported.")
                    return null
                }
            // The card signer needs the key size, for example 2048 for a 2048-bit modulus.
            val keyBits = rsaKey.modulus.bitLength()

            NativeBridge.setChallengeSigner { challenge ->
                SmartCardSigner.sign(challenge, keyBits)
            }
            VpnState.log("Smart-card certificate ready (${keyBits}-bit RSA) — tap the card to sign in.")

            der
        }.getOrElse { e ->
            VpnState.error("Could not read the stored card certificate: ${e.message}")
            null
        }
    }

    // ---- asset extraction ----

    /** Copies hamcore.se2 from the assets into the files dir unless it is already there. */
    private fun ensureHamcore() {
        val file = File(filesDir, "hamcore.se2")
        // An empty file, such as one left by an interrupted copy, is copied again.
        if (file.exists() && file.length() > 0L) return
        assets.open("hamcore.se2").use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        VpnState.log("Prepared hamcore.se2 (${file.length()} bytes).")
    }

    /**
     * errorCode is 0 when the attempt ended without a native error code.
     */
    private data class Attempt(val result: AttemptResult, val errorCode: Int)
    private enum class AttemptResult { ESTABLISHED_LOST, FAILED, STOPPED }
}
