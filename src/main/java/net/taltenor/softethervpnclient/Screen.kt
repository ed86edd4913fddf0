/*
 * Closed set of screens, where only Edit carries data: a nullable profile.
 */
package net.taltenor.softethervpnclient

sealed interface Screen {
    data object List : Screen
    data object VpnGate : Screen

    data class Edit(val profile: VpnProfile?) : Screen

    data object About : Screen
}
