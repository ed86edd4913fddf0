/*
 * Carries a VpnConfigError as an IllegalArgumentException with no message.
 */
package net.taltenor.softethervpnclient

class VpnConfigException(val error: VpnConfigError) : IllegalArgumentException()
