// Stand-in for Samsung Settings' feature flags (Rune): only the flag the module reads.
package com.samsung.android.settings

object Rune {
    var relativeLink = false

    @JvmStatic
    fun supportRelativeLink(): Boolean = relativeLink
}
