package net.taltenor.softethervpnclient

import java.io.IOException

/** Sends one command APDU and returns the response. */
fun interface Transceiver {
    /**
     * Declared so Java callers see IOException as checked; it signals a transport failure.
     */
    @Throws(IOException::class)
    fun transceive(command: ByteArray): ByteArray
}
