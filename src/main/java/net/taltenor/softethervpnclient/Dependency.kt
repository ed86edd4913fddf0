package net.taltenor.softethervpnclient

import androidx.annotation.StringRes

/** One third-party component with its version, license and description. */
data class Dependency(val name: String, val version: String, val license: String,
    @StringRes val descriptionRes: Int,
)
