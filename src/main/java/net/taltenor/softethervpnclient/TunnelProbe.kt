package net.taltenor.softethervpnclient

import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Measures the round-trip latency to the gateway on demand.
 *
 * Preferred path is an unprivileged ICMP echo on [OsConstants.SOCK_DGRAM]
 * (IPPROTO_ICMP). If ICMP sockets are denied (EACCES/EPERM/EPROTONOSUPPORT) the probe
 * switches to a TCP connect fallback for the rest of its life.
 */
class TunnelProbe(private val gateway: String, private val timeoutMs: Int = 1000) {
    companion object {
        private const val TAG = "SEVPN-probe"
        // TCP fallback port: a completed connect or a refusal both count as a sample.
        private const val TCP_PROBE_PORT = 443
    }

    /**
     * Resolved once; if the lookup fails, every ping returns null.
     */
    private val target = runCatching { InetAddress.getByName(gateway) }.getOrNull()
    private var seq = 0
    @Volatile
    private var icmpUnusable = false

    fun ping(): Long? {
        val dst = target ?: return null
        if (!icmpUnusable) {
            val rtt = runCatching { icmpEcho(dst) }
                .onFailure { cause ->
                    // Only permission/protocol denials switch to the TCP fallback.
                    if (cause is ErrnoException &&
                        (cause.errno == OsConstants.EACCES || cause.errno == OsConstants.EPERM ||
                            cause.errno == OsConstants.EPROTONOSUPPORT)
                    ) {
                        Log.w(TAG, "ICMP probe unavailable (${cause.message}); using TCP fallback")
                        // Never reset, so every later ping on this instance goes over TCP.
                        icmpUnusable = true
                    }
                }.getOrNull()
            if (rtt != null) return rtt
            // A non-permission ICMP failure (timeout/transient) is not evidence ICMP is
            // unavailable — don't flip the fallback for it.
            if (!icmpUnusable) return null
        }
        return tcpFallback(dst)
    }

    private fun icmpEcho(dst: InetAddress): Long? {
        // Datagram ICMP sockets need kernel permission; a denial throws ErrnoException, which
        // ping() handles.
        val fd = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP)
        try {
            // Both values are masked to fit the 16-bit header fields, e.g. seq 65536 becomes 0.
            val id = Os.getpid() and 0xffff
            val seqNo = ++seq and 0xffff
            val req = buildEchoRequest(id, seqNo)
            val t0 = SystemClock.elapsedRealtime()
            Os.sendto(fd, req, 0, req.size, 0, dst, 0)

            val pfd = StructPollfd().apply {
                this.fd = fd
                events = OsConstants.POLLIN.toShort()
            }
            // 0 means no reply within timeoutMs; that returns null without switching to TCP.
            val n = Os.poll(arrayOf(pfd), timeoutMs)
            if (n <= 0) return null

            val buf = ByteArray(128)
            val len = Os.read(fd, buf, 0, buf.size)
            val rtt = SystemClock.elapsedRealtime() - t0
            // Accept only an ICMP echo reply (type 0) of at least a full header.
            if (len >= 8 && buf[0] == 0.toByte()) return rtt
            return null
        } finally {
            runCatching { Os.close(fd) }
        }
    }

    private fun buildEchoRequest(id: Int, seqNo: Int): ByteArray {
        // 8-byte header and 8 zero payload bytes; type 8 is echo request.
        val pkt = ByteArray(16)
        pkt[0] = 8; pkt[1] = 0
        pkt[4] = (id ushr 8).toByte(); pkt[5] = (id and 0xff).toByte()
        pkt[6] = (seqNo ushr 8).toByte(); pkt[7] = (seqNo and 0xff).toByte()
        // Summed while bytes 2..3 are still zero, as the checksum must not cover itself.
        val cks = checksum(pkt)
        pkt[2] = (cks ushr 8).toByte(); pkt[3] = (cks and 0xff).toByte()
        return pkt
    }

    /**
     * One's-complement sum of big-endian 16-bit words, with an odd last byte padded as the high
     * byte. For id 0 and seq 1 the sum is 0x0801, so the checksum is 0xF7FE.
     */
    private fun checksum(data: ByteArray): Int {
        var sum = 0L
        var i = 0
        while (i + 1 < data.size) {
            sum += (((data[i].toInt() and 0xff) shl 8) or (data[i + 1].toInt() and 0xff)).toLong()
            i += 2
        }
        if (i < data.size) sum += ((data[i].toInt() and 0xff) shl 8).toLong()
        // Folds carries back in until the sum fits 16 bits.
        while (sum ushr 16 != 0L) sum = (sum and 0xffffL) + (sum ushr 16)
        return (sum.inv() and 0xffffL).toInt()
    }

    private fun tcpFallback(dst: InetAddress): Long? {
        // IPv6 gateways get no TCP sample.
        if (dst !is Inet4Address) return null
        val t0 = SystemClock.elapsedRealtime()
        return Socket().use { s ->
            try {
                s.connect(InetSocketAddress(dst, TCP_PROBE_PORT), timeoutMs)
                SystemClock.elapsedRealtime() - t0
            } catch (_: ConnectException) {
                // Connection refused still proves the path round trip works (the RST
                // came back) — that's a latency sample, not a failure.
                SystemClock.elapsedRealtime() - t0
            } catch (_: Exception) {
                null // timeout or unreachable target
            }
        }
    }
}
