package net.taltenor.softethervpnclient

/** Relay list published by VPN Gate, as an easy-to-parse CSV. */
internal const val VPNGATE_API_URL = "https://www.vpngate.net/api/iphone/"

/** Hub name and default credentials shared by every VPN Gate relay. */
internal const val VPNGATE_HUB: String = "VPNGATE"
internal const val VPNGATE_USER: String = "vpn"
internal const val VPNGATE_PASSWORD: String = "vpn"

/** Port used to connect to VPN Gate relays. */
internal const val VPNGATE_PORT: Int = 443

/**
 * Parses the relay list as published by VPN Gate. Blank lines and lines starting
 * with an asterisk or '#' are skipped, as are rows with fewer than 15 columns or
 * whose address column cannot be parsed. Columns from index 13 up to the last one
 * are joined back together with commas.
 */
internal fun parseVpnGateCsv(text: String): List<VpnGateServer> {
    val servers = mutableListOf<VpnGateServer>()
    for (raw in text.lineSequence()) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("*") || line.startsWith("#")) continue
        val fields = line.split(",")
        // Fifteen columns is the least that fills indices 0–12 and leaves both the message (13)
        // and the OpenVPN config (14).
        if (fields.size < 15) continue
        val ip = fields[1].trim()
        if (parseEntry(ip) == null) continue
        // The last column is kept apart as the OpenVPN config, so only columns 13 to
        // second-to-last are rejoined. With 17 fields, indices 13–15 form the message and 16 is
        // the config.
        val config = fields.subList(13, fields.size - 1).joinToString(",").trim()
        servers += VpnGateServer(
            hostName = fields[0].trim(),
            ip = ip,
            score = fields[2].trim().toLongOrNull() ?: 0L,
            ping = fields[3].trim().toIntOrNull() ?: -1,
            speed = fields[4].trim().toLongOrNull() ?: 0L,
            countryLong = fields[5].trim(),
            countryShort = fields[6].trim(),
            numSessions = fields[7].trim().toIntOrNull() ?: 0,
            uptime = fields[8].trim().toLongOrNull() ?: 0L,
            totalUsers = fields[9].trim().toLongOrNull() ?: 0L,
            totalTraffic = fields[10].trim().toLongOrNull() ?: 0L,
            logType = fields[11].trim(),
            operator = fields[12].trim(),
            message = config,
            openVpnConfigB64 = fields.last().trim(),
        )
    }
    return servers
}

/**
 * The flag as two regional indicator symbols. Empty for anything that is not two
 * letters A-Z.
 */
internal fun countryFlag(countryShort: String): String {
    val code = countryShort.trim().uppercase()
    // Input is uppercased before the check, so "jp" is accepted too.
    if (code.length != 2 || code.any { it !in 'A'..'Z' }) return ""
    // Each letter is offset from U+1F1E6, the regional indicator for A. "JP" gives U+1F1EF and
    // U+1F1F5.
    return code.fold(StringBuilder()) { sb, c ->
        sb.appendCodePoint(0x1F1E6 + (c - 'A'))
    }.toString()
}
