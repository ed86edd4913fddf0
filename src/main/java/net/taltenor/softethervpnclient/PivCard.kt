package net.taltenor.softethervpnclient

// SKELETON (base build only): replaced by the real PIV APDU code.
object PivCard {
    fun selectPiv(t: Transceiver) {}
    fun readAuthCert(t: Transceiver): ByteArray = throw PivException("skeleton")
    fun verifyPin(t: Transceiver, pin: String) {}
    fun signChallenge(t: Transceiver, challenge: ByteArray, keyBits: Int): ByteArray = throw PivException("skeleton")
}
