package net.taltenor.softethervpnclient

// SKELETON (base build only): replaced by the real QR payload codec.
object QrCode {
    fun encodePayload(text: String): String = text
    fun decodePayload(contents: String): String = contents
}
