package net.taltenor.softethervpnclient

data class VpnGateServer(
    val hostName: String,
    val ip: String,
    val score: Long,
    val ping: Int,
    val speed: Long,           // bits per second
    val countryLong: String,
    val countryShort: String,
    val numSessions: Int,
    val uptime: Long,
    val totalUsers: Long,
    val totalTraffic: Long,
    val logType: String,
    val operator: String,
    val message: String,
    val openVpnConfigB64: String,
) {
    /** Build a VpnProfile for this server using the public "vpn"/"vpn" account on the VPNGATE hub. */
    fun toProfile(): VpnProfile {
        // Fixed port and the public VPN Gate hub and account, so the profile never depends on
        // openVpnConfigB64.
        return VpnProfile(
            name = displayName,
            host = ip,
            port = VPNGATE_PORT,
            hub = VPNGATE_HUB,
            username = VPNGATE_USER,
            password = VPNGATE_PASSWORD,
            authMethod = AuthMethod.PASSWORD,
            allowUnportable = true,
            allowSecurityDowngrade = true,
            maxConnection = 3,
        )
    }

    val displayName: String
        get() {
            // Falls back from country name to country code to "VPN Gate", so the label is never
            // blank.
            val country = countryLong.ifBlank { countryShort.ifBlank { "VPN Gate" } }
            return "$country — $ip"
        }

    /**
     * speed is in bits per second, so 12_500_000 gives 12.5 Mbps.
     */
    val speedMbps: Double get() = speed / 1_000_000.0
}
