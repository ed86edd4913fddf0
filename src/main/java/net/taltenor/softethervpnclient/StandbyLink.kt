package net.taltenor.softethervpnclient

/** State of the standby monitoring link. */
enum class StandbyLink { NONE, CONNECTING, READY }
