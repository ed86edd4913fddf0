package net.taltenor.softethervpnclient

// The ranges of a parsed IP list and how many non-blank lines could not be parsed.
data class ParsedList(val ranges: List<IpRange>, val invalid: Int)
