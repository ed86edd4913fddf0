package net.taltenor.softethervpnclient

// Routes to install; coarsened tells that ranges were widened to fit the route budget.
data class RouteSet(val cidrs: List<Cidr>, val coarsened: Boolean)
