package net.taltenor.softethervpnclient

// State of a VPN connection.
enum class ConnState { DISCONNECTED, CONNECTING, CONNECTED, PAUSED, RECONNECTING, BLOCKED, ERROR }
