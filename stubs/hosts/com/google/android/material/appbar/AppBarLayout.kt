// Stand-in for Material's AppBarLayout: it only records whether it was expanded.
package com.google.android.material.appbar

import android.content.Context
import android.widget.FrameLayout

class AppBarLayout(context: Context) : FrameLayout(context) {
    var expanded = false

    fun setExpanded(expanded: Boolean, animate: Boolean, force: Boolean) {
        this.expanded = expanded
    }
}
