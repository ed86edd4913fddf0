package net.taltenor.softethervpnclient

import java.math.BigInteger
import java.net.InetAddress

/**
 * Split-routing logic: IP-spec parsing, range merging, CIDR conversion,
 * complement (for exclude mode) and route-budget enforcement.
 */

/** Local/RFC1918/link-local networks that "full tunnel" modes may exclude. */
val LOCAL_NETWORK_CIDRS = listOf(
    "10.0.0.0/8",
    "172.16.0.0/12",
    "192.168.0.0/16",
    "169.254.0.0/16",
    "fc00::/7",
    "fe80::/10",
)

/** Soft cap on the number of CIDR routes installed for list-based modes. */
const val MAX_ROUTES = 8000

private fun bitsFor(isV6: Boolean) = if (isV6) 128 else 32

private fun bigToAddress(value: BigInteger, isV6: Boolean): String {
    val size = if (isV6) 16 else 4
    val bytes = ByteArray(size)
    val src = value.toByteArray()
    // src may have a leading zero byte for sign; copy the last `size` bytes
    var si = src.size - 1
    var di = size - 1
    while (si >= 0 && di >= 0) {
        bytes[di--] = src[si--]
    }
    // bytes is always 4 or 16 long, so getByAddress accepts it. Only the low-order bytes of value
    // are kept.
    return InetAddress.getByAddress(bytes).hostAddress ?: "0.0.0.0"
}

private fun parseLiteralBytes(s: String): ByteArray? {
    return if (s.contains(':')) {
        // IPv6 literal
        val parsed = runCatching { InetAddress.getByName(s) }.getOrNull() ?: return null
        val b = parsed.address
        if (b.size == 16) b else null // ignore v4-mapped syntax entirely
    } else {
        // IPv4 is parsed by hand, so text without a colon never reaches name resolution.
        val parts = s.split('.')
        if (parts.size != 4) return null
        val b = ByteArray(4)
        for (i in 0..3) {
            val o = parts[i].toIntOrNull() ?: return null
            if (o !in 0..255) return null
            b[i] = o.toByte()
        }
        b
    }
}

/**
 * Parse one whitespace-free entry: "1.2.3.4", "1.2.3.4/24", "::1", "::/0".
 * Returns null for comments (#, ;), blank lines, and malformed input.
 */
fun parseEntry(line: String): IpRange? {
    val s = line.trim()
    if (s.isEmpty() || s.startsWith("#") || s.startsWith(";")) return null
    val slash = s.indexOf('/')
    val addrPart = if (slash >= 0) s.substring(0, slash) else s
    val addr = parseLiteralBytes(addrPart) ?: return null
    val isV6 = addr.size == 16
    val bits = bitsFor(isV6)
    val prefix = if (slash >= 0) {
        val p = s.substring(slash + 1).toIntOrNull() ?: return null
        if (p !in 0..bits) return null
        p
    } else bits
    // Sign 1 reads the bytes as unsigned, so addresses with the top bit set stay positive.
    var start = BigInteger(1, addr)
    val hostBits = bits - prefix
    val mask = BigInteger.ONE.shiftLeft(hostBits).minus(BigInteger.ONE)
    start = start.andNot(mask)
    val end = start or mask
    return IpRange(start, end, isV6)
}

/** Parse a newline-separated list, counting invalid (non-blank) lines. */
fun parseIpList(lines: Sequence<String>): ParsedList {
    val ranges = ArrayList<IpRange>()
    var invalid = 0
    for (line in lines) {
        val parsed = parseEntry(line)
        if (parsed != null) {
            ranges.add(parsed)
        } else if (line.isNotBlank()) {
            invalid++
        }
    }
    return ParsedList(ranges, invalid)
}

/** Merge overlapping/adjacent ranges of the same address family. */
fun mergeRanges(ranges: List<IpRange>): List<IpRange> {
    if (ranges.isEmpty()) return emptyList()
    val result = ArrayList<IpRange>()
    for (isV6 in listOf(false, true)) {
        val fam = ranges.filter { it.isV6 == isV6 }.sortedBy { it.start }
        var cur: IpRange? = null
        for (r in fam) {
            val c = cur
            if (c == null) {
                cur = r
            } else if (r.start <= c.end + BigInteger.ONE) {
                cur = c.copy(end = if (r.end > c.end) r.end else c.end)
            } else {
                result.add(c)
                cur = r
            }
        }
        cur?.let { result.add(it) }
    }
    return result
}

/** Minimal CIDR decomposition of an aligned-enough range (handles odd edges). */
fun rangeToCidrs(range: IpRange): List<Cidr> {
    val bits = bitsFor(range.isV6)
    val out = ArrayList<Cidr>()
    var current = range.start
    while (current <= range.end) {
        // largest block that `current` is aligned to
        val align = if (current.signum() == 0) bits else current.lowestSetBit
        // largest block that fits into the remaining span
        val remaining = range.end - current + BigInteger.ONE
        val fit = remaining.bitLength() - 1
        val blockBits = minOf(align, fit)
        val prefix = bits - blockBits
        out.add(Cidr(bigToAddress(current, range.isV6), prefix, range.isV6))
        current += BigInteger.ONE.shiftLeft(blockBits)
    }
    return out
}

/** Complement of merged ranges within their address family (for exclude mode). */
fun complement(merged: List<IpRange>, isV6: Boolean): List<IpRange> {
    val bits = bitsFor(isV6)
    val max = BigInteger.ONE.shiftLeft(bits).minus(BigInteger.ONE)
    val sorted = merged.filter { it.isV6 == isV6 }.sortedBy { it.start }
    val out = ArrayList<IpRange>()
    var pos = BigInteger.ZERO
    for (r in sorted) {
        if (r.start > pos) {
            out.add(IpRange(pos, r.start - BigInteger.ONE, isV6))
        }
        // pos only moves forward, so a range that ends inside an earlier one never reopens a
        // covered gap.
        if (r.end + BigInteger.ONE > pos) {
            pos = r.end + BigInteger.ONE
        }
    }
    // If the last range reaches max, pos is max+1 and no tail range is added.
    if (pos <= max) {
        out.add(IpRange(pos, max, isV6))
    }
    return out
}

/**
 * Coarsen a family's (merged) ranges: join adjacent ranges across the
 * smallest gaps until `k` ranges remain (or 1 if everything collapses).
 * Joined ranges add their gap to the effective denial/allow set.
 */
private fun coarsenFamily(sorted: List<IpRange>, k: Int): List<IpRange> {
    if (sorted.size <= k) return sorted
    if (k < 1) return emptyList()
    // indices whose gap to the right neighbor stays open,
    // largest gap first
    val n = sorted.size
    // Keeping the k-1 widest gaps open yields exactly k ranges. Every other gap is swallowed into
    // its neighbours.
    val gaps = (0 until n - 1).sortedByDescending { i ->
        (sorted[i + 1].start - sorted[i].end)
    }
    val splitAfter = gaps.take(k - 1).toHashSet()
    val out = ArrayList<IpRange>(k)
    var curStart = sorted[0].start
    var curEnd = sorted[0].end
    for (i in 0 until n - 1) {
        if (i in splitAfter) {
            out.add(IpRange(curStart, curEnd, sorted[i].isV6))
            curStart = sorted[i + 1].start
            curEnd = sorted[i + 1].end
        } else {
            // Uses the larger end in case the input still overlaps.
            if (sorted[i + 1].end > curEnd) curEnd = sorted[i + 1].end
        }
    }
    out.add(IpRange(curStart, curEnd, sorted.last().isV6))
    return out
}

/**
 * Coarsen a list of (possibly already merged) ranges so that at most
 * `maxTotal` remain, splitting the budget across families proportionally.
 */
private fun coarsenRanges(ranges: List<IpRange>, maxTotal: Int): List<IpRange> {
    if (ranges.size <= maxTotal) return ranges
    val v4 = ranges.filter { !it.isV6 }
    val v6 = ranges.filter { it.isV6 }
    val total = v4.size + v6.size
    val budget4 = if (v4.isEmpty()) 0
    else maxOf(1, (maxTotal.toLong() * v4.size / total).toInt())
    val budget6 = maxTotal - budget4
    // When only one family is present, it gets the whole budget.
    val kv4 = if (v6.isEmpty()) maxTotal else budget4
    val kv6 = if (v4.isEmpty()) maxTotal else budget6
    return coarsenFamily(v4, kv4) + coarsenFamily(v6, kv6)
}

private fun complementCidrs(excludes: List<IpRange>): List<Cidr> {
    val out = ArrayList<Cidr>()
    complement(excludes, isV6 = false).forEach { out.addAll(rangeToCidrs(it)) }
    complement(excludes, isV6 = true).forEach { out.addAll(rangeToCidrs(it)) }
    return out
}

/** Route for the VPN network itself. */
private fun vpnSubnetCidr(leaseIp: String, leasePrefix: Int): Cidr? {
    val addr = parseLiteralBytes(leaseIp) ?: return null
    val isV6 = addr.size == 16
    val bits = bitsFor(isV6)
    // Out-of-range prefixes are clamped, not rejected.
    val prefix = leasePrefix.coerceIn(0, bits)
    val v = BigInteger(1, addr)
    val host = bits - prefix
    val mask = BigInteger.ONE.shiftLeft(host).minus(BigInteger.ONE)
    val network = v.andNot(mask)
    return Cidr(bigToAddress(network, isV6), prefix, isV6)
}

/**
 * Compute the routes to install for [mode]. LIST_ONLY / FULL_EXCLUDE enforce
 * the route budget by coarsening as needed (and report it); FULL_EXCLUDE_BAN
 * is routed like FULL_TUNNEL.
 */
fun buildRoutes(
    mode: RoutingMode,
    leaseIp: String,
    leasePrefix: Int,
    entries: List<IpRange>,
    excludeLocalNetworks: Boolean = false,
): RouteSet {
    when (mode) {
        RoutingMode.FULL_TUNNEL, RoutingMode.FULL_EXCLUDE_BAN -> {
            if (excludeLocalNetworks) {
                val exclusions = ArrayList<IpRange>().apply {
                    LOCAL_NETWORK_CIDRS.forEach { parseEntry(it)?.let { r -> add(r) } }
                }
                val merged = mergeRanges(exclusions)
                // Routes everything except local networks, in both families.
                return RouteSet(complementCidrs(merged), coarsened = false)
            }
            // One default route per family.
            return RouteSet(
                listOf(Cidr("0.0.0.0", 0, false), Cidr("::", 0, true)),
                coarsened = false,
            )
        }
        RoutingMode.VPN_NETWORK_ONLY -> {
            return RouteSet(listOfNotNull(vpnSubnetCidr(leaseIp, leasePrefix)), coarsened = false)
        }
        RoutingMode.LIST_ONLY -> {
            val extra = listOfNotNull(vpnSubnetCidr(leaseIp, leasePrefix))
            var merged = mergeRanges(entries)
            var coarsened = false
            // The first pass caps the number of ranges. One range can still expand into many
            // CIDRs.
            if (merged.size > MAX_ROUTES) {
                merged = coarsenRanges(merged, MAX_ROUTES)
                coarsened = true
            }
            var cidrs = merged.flatMap { rangeToCidrs(it) }
            // Each pass halves the range count until the CIDRs plus the VPN subnet route fit. It
            // stops at one range even if that is still over the cap.
            while (cidrs.size + extra.size > MAX_ROUTES && merged.size > 1) {
                merged = coarsenRanges(merged, maxOf(1, merged.size / 2))
                cidrs = merged.flatMap { rangeToCidrs(it) }
                coarsened = true
            }
            return RouteSet(extra + cidrs, coarsened)
        }
        RoutingMode.FULL_EXCLUDE -> {
            var merged = mergeRanges(entries)
            // Excluded ranges are capped at 1000 before complementing.
            val budget = 1000
            var coarsened = false
            if (merged.size > budget) {
                // cap the number of excluded ranges first;
                // shrink further below if the complement is still too large
                merged = coarsenRanges(merged, budget)
                coarsened = true
            }
            var cidrs = complementCidrs(merged)
            // The complement of few ranges can still need many CIDRs, so exclusions are halved
            // until it fits.
            while (cidrs.size > MAX_ROUTES && merged.size > 1) {
                merged = coarsenRanges(merged, maxOf(1, merged.size / 2))
                cidrs = complementCidrs(merged)
                coarsened = true
            }
            return RouteSet(cidrs, coarsened)
        }
    }
}
