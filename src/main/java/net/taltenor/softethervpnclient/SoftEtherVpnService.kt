package net.taltenor.softethervpnclient

/** Converts a host-order IPv4 int to a dotted-quad string, e.g. 0x0A000001 -> "10.0.0.1". */
fun ipToString(v: Int): String =
    "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"

/** Converts a subnet mask (host-order int) to its CIDR prefix length; a zero mask maps to 24. */
fun maskToPrefix(mask: Int): Int = if (mask == 0) 24 else Integer.bitCount(mask)

/**
 * Parses a dotted-quad IPv4 string to a host-order int. Returns null for any value that is not a
 * well-formed IPv4 literal.
 */
fun stringToIp(s: String): Int? {
    val parts = s.trim().split('.')
    if (parts.size != 4) return null
    var v = 0
    for (p in parts) {
        val octet = p.toIntOrNull() ?: return null
        if (octet !in 0..255) return null
        v = (v shl 8) or octet
    }
    return v
}

/** Converts a CIDR prefix length (clamped to 0..32) to a subnet mask int; prefix 0 maps to 0. */
fun prefixToMask(prefix: Int): Int {
    val p = prefix.coerceIn(0, 32)
    // p == 0 is special because Int shl uses only the low 5 bits, so -1 shl 32 would stay -1.
    // Prefix 24 gives 0xFFFFFF00.
    return if (p == 0) 0 else (-1 shl (32 - p))
}
