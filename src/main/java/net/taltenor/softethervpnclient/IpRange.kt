package net.taltenor.softethervpnclient

import java.math.BigInteger

// A contiguous IP range; both ends share the address family given by isV6.
data class IpRange(val start: BigInteger, val end: BigInteger, val isV6: Boolean)
