package net.taltenor.softethervpnclient

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * The PIV card commands the app needs, as ISO 7816-4 APDUs sent through a [Transceiver].
 * Any status word other than 9000 is thrown as [PivException].
 */
object PivCard {
    private val PIV_AID = bytes(0xA0, 0x00, 0x00, 0x03, 0x08)

    // DER prefix of DigestInfo { sha1, NULL } followed by the 20-byte digest.
    private val SHA1_DIGEST_INFO = bytes(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
    )

    // Key reference of the PIV Authentication key (slot 9A).
    private const val KEY_AUTH = 0x9A

    // Short APDUs carry at most 255 data bytes; longer data is sent with command chaining.
    private const val MAX_CHUNK = 255

    fun selectPiv(t: Transceiver) {
        send(t, 0xA4, 0x04, 0x00, PIV_AID)
    }

    /** The PIV Authentication certificate (data object 5FC105), as DER. */
    fun readAuthCert(t: Transceiver): ByteArray {
        val resp = send(t, 0xCB, 0x3F, 0xFF, bytes(0x5C, 0x03, 0x5F, 0xC1, 0x05))
        // 53 { 70 certificate, 71 certInfo, FE LRC }
        return findTlv(findTlv(resp, 0x53), 0x70)
    }

    /** Verifies the card holder PIN (key reference 80), padded with FF to 8 bytes. */
    fun verifyPin(t: Transceiver, pin: String) {
        val padded = ByteArray(8) { 0xFF.toByte() }
        pin.toByteArray(Charsets.US_ASCII).copyInto(padded)
        send(t, 0x20, 0x00, 0x80, padded)
    }

    /**
     * Signs [challenge] with the PIV Authentication key: the card's raw RSA operation over the
     * PKCS#1 v1.5 block of DigestInfo(SHA-1), which equals SHA1withRSA by that key.
     */
    fun signChallenge(t: Transceiver, challenge: ByteArray, keyBits: Int): ByteArray {
        val digestInfo = SHA1_DIGEST_INFO + MessageDigest.getInstance("SHA-1").digest(challenge)
        // 00 01 FF .. FF 00 DigestInfo, as long as the modulus.
        val block = ByteArray((keyBits + 7) / 8) { 0xFF.toByte() }
        block[0] = 0
        block[1] = 1
        block[block.size - digestInfo.size - 1] = 0
        digestInfo.copyInto(block, block.size - digestInfo.size)

        val alg = if (keyBits == 1024) 0x06 else 0x07
        // Dynamic authentication template: 82 (response, empty) and 81 (challenge = the block).
        val template = tlv(0x7C, tlv(0x82, ByteArray(0)) + tlv(0x81, block))
        val resp = send(t, 0x87, alg, KEY_AUTH, template)
        return findTlv(findTlv(resp, 0x7C), 0x82)
    }

    // Sends one command (chained when the data outgrows a short APDU) and returns the response
    // data, collecting 61xx continuations with GET RESPONSE.
    private fun send(t: Transceiver, ins: Int, p1: Int, p2: Int, data: ByteArray): ByteArray {
        var offset = 0
        while (data.size - offset > MAX_CHUNK) {
            exchange(t, command(0x10, ins, p1, p2, data.copyOfRange(offset, offset + MAX_CHUNK)))
            offset += MAX_CHUNK
        }
        return exchange(t, command(0x00, ins, p1, p2, data.copyOfRange(offset, data.size)))
    }

    private fun exchange(t: Transceiver, apdu: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var resp = t.transceive(apdu)
        while (true) {
            if (resp.size < 2) throw PivException("Short card response")
            val sw1 = resp[resp.size - 2].toInt() and 0xFF
            val sw2 = resp[resp.size - 1].toInt() and 0xFF
            out.write(resp, 0, resp.size - 2)
            when {
                sw1 == 0x90 && sw2 == 0x00 -> return out.toByteArray()
                // More data waiting: GET RESPONSE asks for it.
                sw1 == 0x61 -> resp = t.transceive(bytes(0x00, 0xC0, 0x00, 0x00, sw2))
                else -> throw PivException("Card error %02X%02X".format(sw1, sw2))
            }
        }
    }

    // CLA INS P1 P2 Lc data Le=00.
    private fun command(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray): ByteArray =
        bytes(cla, ins, p1, p2, data.size) + data + byteArrayOf(0)

    private fun tlv(tag: Int, value: ByteArray): ByteArray {
        val n = value.size
        val len = when {
            n < 0x80 -> bytes(n)
            n < 0x100 -> bytes(0x81, n)
            else -> bytes(0x82, n shr 8, n and 0xFF)
        }
        return bytes(tag) + len + value
    }

    // The value of the first one-byte-tag TLV with [tag] among the TLVs in [data].
    private fun findTlv(data: ByteArray, tag: Int): ByteArray {
        var i = 0
        while (i + 1 < data.size) {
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
        throw PivException("Tag %02X missing in card response".format(tag))
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
}
