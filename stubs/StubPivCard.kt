// Stand-in for a PIV smart card: an RSA-2048 key with its self-signed certificate and a PIN, answering the APDUs PivCard sends.
package stubs

import java.io.ByteArrayOutputStream
import javax.crypto.Cipher

/**
 * Serves PIV APDUs from memory for one RSA-2048 key in slot 9A, joining chained command data
 * before acting and splitting long answers for GET RESPONSE.
 */
class StubPivCard(pin: String) {
    val identity = SelfSignedIdentity("PIV card")
    private val pinBlock = ByteArray(8) { 0xFF.toByte() }.also { pin.toByteArray().copyInto(it) }
    private var triesLeft = 3
    private var verified = false
    private val chain = ByteArrayOutputStream() // data of a command chain in progress
    private var pending = ByteArray(0) // response data left for GET RESPONSE

    fun transceive(apdu: ByteArray): ByteArray {
        val cla = apdu[0].toInt() and 0xFF
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        val part = if (apdu.size > 5) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)) else ByteArray(0)
        chain.write(part)
        if (cla and 0x10 != 0) return sw(0x9000)
        val data = chain.toByteArray()
        chain.reset()
        return when {
            ins == 0xA4 && p1 == 0x04 && data.contentEquals(hex("A000000308")) -> sw(0x9000)
            ins == 0xC0 -> respond(pending)
            ins == 0xCB && data.contentEquals(hex("5C035FC105")) ->
                respond(tlv(0x53, tlv(0x70, identity.cert.encoded) + tlv(0x71, byteArrayOf(0)) + tlv(0xFE, ByteArray(0))))
            // A VERIFY with no data counts as a wrong PIN here and uses up a try, whereas a PIV
            // card answers it with the number of tries left and changes nothing.
            ins == 0x20 && p2 == 0x80 -> verify(data)
            ins == 0x87 && p1 == 0x07 && p2 == 0x9A -> sign(data)
            else -> sw(0x6D00)
        }
    }

    private fun verify(data: ByteArray): ByteArray {
        if (triesLeft == 0) return sw(0x6983)
        verified = data.contentEquals(pinBlock)
        triesLeft = if (verified) 3 else triesLeft - 1
        return if (verified) sw(0x9000) else sw(0x63C0 + triesLeft)
    }

    // 7C { 82 00, 81 block } -> 7C { 82 signature }: the raw RSA private-key operation.
    private fun sign(data: ByteArray): ByteArray {
        if (!verified) return sw(0x6982)
        val block = value(value(data, 0x7C), 0x81)
        val sig = Cipher.getInstance("RSA/ECB/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, identity.keyPair.private)
            doFinal(block)
        }
        return respond(tlv(0x7C, tlv(0x82, sig)))
    }

    // At most 256 bytes per answer; the rest waits for GET RESPONSE behind 61xx.
    private fun respond(data: ByteArray): ByteArray {
        if (data.size <= 256) return data + sw(0x9000).also { pending = ByteArray(0) }
        pending = data.copyOfRange(256, data.size)
        return data.copyOfRange(0, 256) + sw(0x6100 + minOf(pending.size, 256) % 256)
    }

    private fun value(data: ByteArray, tag: Int): ByteArray {
        var i = 0
        while (i < data.size) {
            val t = data[i].toInt() and 0xFF
            var len = data[i + 1].toInt() and 0xFF
            i += 2
            if (len > 0x80) {
                val n = len - 0x80
                len = 0
                repeat(n) { len = (len shl 8) or (data[i++].toInt() and 0xFF) }
            }
            if (t == tag) return data.copyOfRange(i, i + len)
            i += len
        }
        error("no tag $tag")
    }

    private fun tlv(tag: Int, v: ByteArray): ByteArray {
        val n = v.size
        val len = if (n < 0x80) byteArrayOf(n.toByte()) else if (n < 0x100) byteArrayOf(0x81.toByte(), n.toByte())
        else byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
        return byteArrayOf(tag.toByte()) + len + v
    }

    private fun sw(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())

    private fun hex(h: String) = ByteArray(h.length / 2) { h.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
