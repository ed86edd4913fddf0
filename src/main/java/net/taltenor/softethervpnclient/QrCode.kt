package net.taltenor.softethervpnclient

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * The text a configuration QR code carries: [PREFIX], then URL-safe Base64 (no padding, no line
 * breaks) of the zlib-deflated UTF-8 .vpn text.
 */
object QrCode {
    private const val PREFIX = "SEVPN1:"

    fun encodePayload(text: String): String {
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        deflater.setInput(text.toByteArray(Charsets.UTF_8))
        deflater.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf))
        }
        deflater.end()
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray())
    }

    /** Gives back the .vpn text; anything that is not a payload of [encodePayload] throws. */
    fun decodePayload(contents: String): String {
        require(contents.startsWith(PREFIX)) { "The QR code does not contain a VPN configuration." }
        val packed = try {
            Base64.getUrlDecoder().decode(contents.substring(PREFIX.length))
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("The QR code data is damaged (invalid Base64).", e)
        }
        val inflater = Inflater()
        inflater.setInput(packed)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        try {
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // No output and no more input (or a dictionary request) means the stream was cut off.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw IllegalArgumentException("The QR code data is damaged (incomplete data).")
                }
                out.write(buf, 0, n)
            }
        } catch (e: DataFormatException) {
            throw IllegalArgumentException("The QR code data is damaged (invalid compressed data).", e)
        } finally {
            inflater.end()
        }
        return out.toString(Charsets.UTF_8.name())
    }
}
