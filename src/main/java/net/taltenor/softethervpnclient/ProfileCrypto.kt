package net.taltenor.softethervpnclient

// SKELETON (base build only): replaced by the real Keystore-backed AES-GCM.
object ProfileCrypto {
    fun encrypt(plain: String): String = plain
    fun decrypt(stored: String): String = stored
}
