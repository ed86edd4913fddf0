/*
 * Sorts VPN Gate server lists by one of four keys, each carrying a string resource for its label.
 */
package net.taltenor.softethervpnclient

import androidx.annotation.StringRes

enum class VpnGateSort(@StringRes val labelRes: Int) {
    SCORE(R.string.vpngate_sort_score),
    PING(R.string.vpngate_sort_ping),
    SPEED(R.string.vpngate_sort_speed),
    COUNTRY(R.string.vpngate_sort_country);

    /**
     * Each branch returns a new list; Kotlin's sorts are stable, so servers with equal keys keep
     * their input order.
     */
    fun apply(list: List<VpnGateServer>): List<VpnGateServer> = when (this) {
        SCORE   -> list.sortedByDescending { it.score }
        // Servers without a ping value (negative) go last
        PING    -> list.sortedBy { it.ping.takeIf { p -> p >= 0 } ?: Int.MAX_VALUE }
        SPEED   -> list.sortedByDescending { it.speed }
        COUNTRY -> list.sortedBy { it.countryLong }
    }
}
