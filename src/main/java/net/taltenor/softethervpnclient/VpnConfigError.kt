/*
 * A closed set of configuration-parse failures, each a singleton value.
 */
package net.taltenor.softethervpnclient

sealed interface VpnConfigError {
    data object NoRootSection : VpnConfigError
    data object NoHostname : VpnConfigError
    data object MissingClientOption : VpnConfigError
}
