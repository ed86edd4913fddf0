package net.taltenor.softethervpnclient

import android.net.VpnService

// SKELETON (base build only): replaced by the real JNI surface.
object NativeBridge {
    fun nativeInit(dir: String): Boolean = false
    fun nativeConnect(
        slot: Int, service: VpnService, host: String, port: Int, hub: String, user: String, pass: String,
        udpAccel: Boolean, maxConnection: Int, authType: Int, cert: ByteArray?, hashedPassword: ByteArray?,
        staticLease: IntArray?,
    ): Int = 1
    fun nativeWaitLease(slot: Int, timeoutMs: Int): IntArray? = null
    fun nativeSetTunFd(slot: Int, fd: Int) {}
    fun nativeStatus(slot: Int): LongArray = LongArray(5)
    fun nativeSetPaused(slot: Int, paused: Boolean) {}
    fun nativeDisconnect(slot: Int) {}
    fun nativeErrorString(code: Int): String = ""
    fun setChallengeSigner(signer: ((ByteArray) -> ByteArray?)?) {}
}
