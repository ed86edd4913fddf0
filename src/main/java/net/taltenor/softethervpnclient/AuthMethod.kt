package net.taltenor.softethervpnclient

// Authentication method of a VPN connection, with its display title and the numeric code passed on
// as nativeCode.
enum class AuthMethod(val title: String, val nativeCode: Int) {
    PASSWORD("Password", 1),
    PLAIN_PASSWORD("RADIUS / NT domain", 3),
    ANONYMOUS("Anonymous", 0),
    CERTIFICATE("Client certificate", 2),
    /**
     * Shares nativeCode 2 with CERTIFICATE, so the numeric code alone cannot tell the two apart.
     */
    SMART_CARD("Smart card (NFC)", 2);

    val usesPassword: Boolean
        get() = this == PASSWORD || this == PLAIN_PASSWORD

    companion object {
        /**
         * A null or unrecognised name falls back to PASSWORD instead of failing.
         */
        fun fromName(name: String?): AuthMethod = entries.find { it.name == name } ?: PASSWORD
    }
}
