package net.taltenor.softethervpnclient

// An IPv4 or IPv6 address prefix ("192.168.0.0/24" or "fd00::/64").
data class Cidr(val address: String, val prefix: Int, val isV6: Boolean,
)
