// Stand-in for the native SoftEther engine behind NativeBridge: one real TCP link to the server per slot.
package stubs

import android.net.VpnService
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.concurrent.ConcurrentHashMap
import net.taltenor.softethervpnclient.NativeBridge
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Unlike the SoftEther engine it imitates, this shadow carries no tunnel traffic. Each slot opens
 * a plain TCP socket to the server and speaks no VPN protocol over it. Its thread only counts the
 * bytes it reads, and it writes a one-byte keepalive each idle second while a TUN is set and the
 * session is not paused.
 */
@Implements(NativeBridge::class)
class ShadowNativeBridge {

    companion object {
        private const val ERR_CONNECT_FAILED = 1
        private const val ERR_DISCONNECTED = 3
        private const val ERR_AUTH_FAILED = 9

        private val ERROR_NAMES = mapOf(
            ERR_CONNECT_FAILED to "Connection to the server failed",
            ERR_DISCONNECTED to "Disconnected from the server",
            ERR_AUTH_FAILED to "User authentication failed",
        )

        private val sessions = ConcurrentHashMap<Int, Session>()

        /** Whether the session in [slot] holds its traffic. */
        fun isPaused(slot: Int): Boolean = sessions[slot]?.paused == true

        /** Closes every slot; tests call it, as Robolectric resets no project shadow. */
        fun reset() {
            sessions.values.forEach { it.close() }
            sessions.clear()
        }
    }

    /** One session: sign-in, lease, then reads the server until the link ends. */
    private class Session(
        val slot: Int,
        val socket: Socket,
        val authType: Int,
        val cert: ByteArray?,
        val staticLease: IntArray?,
    ) {
        private val lock = Object()
        @Volatile var up = true
        @Volatile var closed = false
        @Volatile var clientStatus = 2L // authenticating
        @Volatile var lastError = 0L
        @Volatile var lease: IntArray? = null
        @Volatile var paused = false
        @Volatile var tunFd = -1
        @Volatile var sent = 0L
        @Volatile var recv = 0L
        val thread = Thread({ run() }, "engine-slot-$slot").apply { isDaemon = true }

        private fun run() {
            try {
                if (authType == 2 && !signedIn()) return fail(ERR_AUTH_FAILED)
                // DHCP-style lease of this stand-in: 10.0.<slot+1>.2/24, gateway and DNS at .1.
                val net = (10 shl 24) or ((slot + 1) shl 8)
                val given = staticLease ?: intArrayOf(net or 2, -256, net or 1, net or 1, 0)
                synchronized(lock) {
                    lease = given
                    clientStatus = 3L
                    lock.notifyAll()
                }
                socket.soTimeout = 1000
                val input = socket.getInputStream()
                val buf = ByteArray(4096)
                while (!closed) {
                    val n = try {
                        input.read(buf)
                    } catch (e: SocketTimeoutException) {
                        // Keepalive once a second while a TUN is attached and traffic flows.
                        if (tunFd >= 0 && !paused) {
                            socket.getOutputStream().write(0)
                            sent += 1
                        }
                        continue
                    }
                    if (n < 0) return fail(ERR_DISCONNECTED)
                    recv += n
                }
            } catch (e: IOException) {
                if (!closed) fail(ERR_DISCONNECTED)
            }
        }

        /** Challenge-response: the installed signer must sign a fresh challenge with the cert's key. */
        private fun signedIn(): Boolean {
            val challenge = ByteArray(20).also { SecureRandom().nextBytes(it) }
            val answer = runCatching { NativeBridge.signChallenge(challenge) }.getOrNull() ?: return false
            return runCatching {
                val c = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(cert))
                Signature.getInstance("SHA1withRSA").run {
                    initVerify(c.publicKey)
                    update(challenge)
                    verify(answer)
                }
            }.getOrDefault(false)
        }

        private fun fail(code: Int) {
            synchronized(lock) {
                lastError = code.toLong()
                up = false
                clientStatus = 5L
                lock.notifyAll()
            }
            runCatching { socket.close() }
        }

        fun waitLease(timeoutMs: Int): IntArray? {
            val deadline = System.currentTimeMillis() + timeoutMs
            synchronized(lock) {
                while (lease == null && up && !closed) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) break
                    lock.wait(left)
                }
                return if (up) lease else null
            }
        }

        fun close() {
            closed = true
            synchronized(lock) {
                up = false
                clientStatus = 5L
                lock.notifyAll()
            }
            runCatching { socket.close() }
            thread.interrupt()
        }
    }

    @Implementation
    protected fun nativeInit(dir: String): Boolean = File(dir, "hamcore.se2").exists()

    /**
     * Only authType 2 with its cert is checked. The arguments user, pass, hashedPassword and hub
     * are ignored, so a wrong password still connects here, whereas a SoftEther server would
     * refuse the login.
     */
    @Implementation
    protected fun nativeConnect(
        slot: Int,
        service: VpnService,
        host: String,
        port: Int,
        hub: String,
        user: String,
        pass: String,
        udpAccel: Boolean,
        maxConnection: Int,
        authType: Int,
        cert: ByteArray?,
        hashedPassword: ByteArray?,
        staticLease: IntArray?,
    ): Int {
        sessions.remove(slot)?.close()
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), 3000)
        } catch (e: IOException) {
            socket.close()
            return ERR_CONNECT_FAILED
        }
        val s = Session(slot, socket, authType, cert, staticLease)
        sessions[slot] = s
        s.thread.start()
        return 0
    }

    @Implementation
    protected fun nativeWaitLease(slot: Int, timeoutMs: Int): IntArray? = sessions[slot]?.waitLease(timeoutMs)

    @Implementation
    protected fun nativeSetTunFd(slot: Int, fd: Int) {
        sessions[slot]?.tunFd = fd
    }

    @Implementation
    protected fun nativeStatus(slot: Int): LongArray {
        val s = sessions[slot] ?: return longArrayOf(0, 0, 0, 5, 0)
        return longArrayOf(if (s.up) 1 else 0, s.sent, s.recv, s.clientStatus, s.lastError)
    }

    @Implementation
    protected fun nativeSetPaused(slot: Int, paused: Boolean) {
        sessions[slot]?.paused = paused
    }

    @Implementation
    protected fun nativeDisconnect(slot: Int) {
        sessions.remove(slot)?.close()
    }

    @Implementation
    protected fun nativeErrorString(code: Int): String = ERROR_NAMES[code] ?: ""
}
