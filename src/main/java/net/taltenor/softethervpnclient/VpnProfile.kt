/*
 * VpnProfile holds one VPN connection's settings as an immutable data class whose constructor
 * defaults double as fallbacks when loading. toJson writes each persisted setting under a key
 * equal to its property name, with enums stored by constant name, and fromJson reads them back
 * through the companion object. Loading clamps numeric fields to fixed ranges, and some fields are
 * always set to constants on load instead of being read.
 */
package net.taltenor.softethervpnclient

import java.util.UUID
import org.json.JSONObject

/** A saved SoftEther VPN connection setting. */
data class VpnProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val host: String = "",
    val port: Int = 443,
    val hub: String = "VPN",
    val username: String = "",
    val password: String = "",
    /** Base64 of a precomputed password hash. */
    val hashedPasswordB64: String = "",
    val authMethod: AuthMethod = AuthMethod.PASSWORD,
    /** Keystore alias of a client certificate. */
    val certAlias: String = "",
    /** Base64 of the smart card certificate. */
    val smartCardCertB64: String = "",
    val autoReconnect: Boolean = false,
    val udpAcceleration: Boolean = false,
    val pingMonitor: Boolean = false,
    /** Max concurrent TCP connections (1-3 when loaded from JSON). */
    val maxConnection: Int = 2,
    /** Additional link on [secondPort]. */
    val dualConnection: Boolean = false,
    val secondPort: Int = 992,
    val routingMode: RoutingMode = RoutingMode.FULL_TUNNEL,
    /** Name shown for the user-selected routing list. */
    val routingListName: String = "",
    val routingListCount: Int = 0,
    /** Use a fully manual virtual IP / gateway instead of the server-assigned one. */
    val useManualIp: Boolean = false,
    val manualIp: String = "",
    val manualPrefix: Int = 24,
    val manualGateway: String = "",
    val manualDns1: String = "",
    val manualDns2: String = "",
    /** When true, plain (non-VPN) traffic is blocked while the VPN is unreachable. */
    val killSwitch: Boolean = false,
    val tunnelCrackProtection: Boolean = true,
    val allowUnportable: Boolean = false,
    val allowSecurityDowngrade: Boolean = false,
) {
    /**
     * Falls back from name to host to a fixed label, treating whitespace-only text as blank; for
     * example, a name of "  " with a non-blank host shows the host.
     */
    val displayName: String get() = name.ifBlank { host.ifBlank { "Unnamed configuration" } }

    /**
     * allowUnportable and allowSecurityDowngrade have no key here, so a profile loaded from this
     * JSON gets false for both. The password is written exactly as held in the profile.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("host", host)
        put("port", port)
        put("hub", hub)
        put("username", username)
        put("password", password)
        put("hashedPasswordB64", hashedPasswordB64)
        // Stored as the enum constant's name; fromJson passes that text to AuthMethod.fromName, so
        // renaming a constant changes how saved profiles load.
        put("authMethod", authMethod.name)
        put("certAlias", certAlias)
        put("smartCardCertB64", smartCardCertB64)
        put("autoReconnect", autoReconnect)
        put("udpAcceleration", udpAcceleration)
        put("pingMonitor", pingMonitor)
        put("maxConnection", maxConnection)
        put("dualConnection", dualConnection)
        put("secondPort", secondPort)
        // The routing fields are written here, but fromJson ignores them.
        put("routingMode", routingMode.name)
        put("routingListName", routingListName)
        put("routingListCount", routingListCount)
        put("useManualIp", useManualIp)
        put("manualIp", manualIp)
        put("manualPrefix", manualPrefix)
        put("manualGateway", manualGateway)
        put("manualDns1", manualDns1)
        put("manualDns2", manualDns2)
        // Written here, but fromJson always sets killSwitch to false.
        put("killSwitch", killSwitch)
        put("tunnelCrackProtection", tunnelCrackProtection)
    }

    companion object {
        /**
         * Each missing key takes the same default as the constructor, and a missing id gets a new
         * random UUID on every load. maxConnection is clamped to 1..3 (5 becomes 3, 0 becomes 1),
         * secondPort to 1..65535 (70000 becomes 65535) and manualPrefix to 0..32 (40 becomes 32);
         * port is taken without clamping.
         */
        fun fromJson(o: JSONObject) = VpnProfile(
            id = o.optString("id", UUID.randomUUID().toString()),
            name = o.optString("name", ""),
            host = o.optString("host", ""),
            port = o.optInt("port", 443),
            hub = o.optString("hub", "VPN"),
            username = o.optString("username", ""),
            password = o.optString("password", ""),
            hashedPasswordB64 = o.optString("hashedPasswordB64", ""),
            authMethod = AuthMethod.fromName(o.optString("authMethod", "")),
            certAlias = o.optString("certAlias", ""),
            smartCardCertB64 = o.optString("smartCardCertB64", ""),
            autoReconnect = o.optBoolean("autoReconnect", false),
            udpAcceleration = o.optBoolean("udpAcceleration", false),
            // pingMonitor is never restored.
            pingMonitor = false,
            maxConnection = o.optInt("maxConnection", 2).coerceIn(1, 3),
            dualConnection = o.optBoolean("dualConnection", false),
            secondPort = o.optInt("secondPort", 992).coerceIn(1, 65535),
            // Stored routing settings are ignored; always full tunnel.
            routingMode = RoutingMode.FULL_TUNNEL,
            routingListName = "",
            routingListCount = 0,
            useManualIp = o.optBoolean("useManualIp", false),
            manualIp = o.optString("manualIp", ""),
            manualPrefix = o.optInt("manualPrefix", 24).coerceIn(0, 32),
            manualGateway = o.optString("manualGateway", ""),
            manualDns1 = o.optString("manualDns1", ""),
            manualDns2 = o.optString("manualDns2", ""),
            killSwitch = false,
            tunnelCrackProtection = o.optBoolean("tunnelCrackProtection", true),
        )
    }
}
