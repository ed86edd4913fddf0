/*
 * Defines the split-routing modes with their display titles and an enabled flag, and maps a stored
 * name back to a mode.
 */
package net.taltenor.softethervpnclient

/**
 * Split routing modes.
 */
enum class RoutingMode(val title: String, val enabled: Boolean = true) {
    FULL_TUNNEL("Full tunnel"),
    VPN_NETWORK_ONLY("Only VPN network"),
    FULL_EXCLUDE("Full tunnel, exclude list"),
    LIST_ONLY("List only"),
    FULL_EXCLUDE_BAN("Full tunnel, ban list", enabled = false);

    /**
     * Every mode except FULL_TUNNEL counts as split, including the disabled ban-list mode.
     */
    fun isSplit(): Boolean = this != FULL_TUNNEL

    val needsList: Boolean
        get() = this == FULL_EXCLUDE || this == LIST_ONLY || this == FULL_EXCLUDE_BAN

    companion object {
        /** Unknown or null names fall back to full tunnel. */
        fun fromName(name: String?): RoutingMode =
            entries.firstOrNull { it.name == name } ?: FULL_TUNNEL
    }
}
