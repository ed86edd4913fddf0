package net.taltenor.softethervpnclient

import android.net.VpnService

/**
 * JNI surface of the native SoftEther engine. Each session runs in a numbered slot (0 and 1);
 * status arrays are [status, bytesSent, bytesRecv, clientStatus, lastError] and leases are
 * [ip, mask, gateway, dns1, dns2] as host-order ints.
 */
object NativeBridge {
    init {
        System.loadLibrary("softether")
    }

    /** Signs a server challenge for certificate sign-in; null when none is installed. */
    @Volatile private var challengeSigner: ((ByteArray) -> ByteArray?)? = null

    external fun nativeInit(dir: String): Boolean

    external fun nativeConnect(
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
    ): Int

    external fun nativeWaitLease(slot: Int, timeoutMs: Int): IntArray?

    external fun nativeSetTunFd(slot: Int, fd: Int)

    external fun nativeStatus(slot: Int): LongArray

    external fun nativeSetPaused(slot: Int, paused: Boolean)

    external fun nativeDisconnect(slot: Int)

    external fun nativeErrorString(code: Int): String

    fun setChallengeSigner(signer: ((ByteArray) -> ByteArray?)?) {
        challengeSigner = signer
    }

    /** Called by the engine to sign [challenge]; null when no signer is installed. */
    @JvmStatic
    fun signChallenge(challenge: ByteArray): ByteArray? = challengeSigner?.invoke(challenge)
}
