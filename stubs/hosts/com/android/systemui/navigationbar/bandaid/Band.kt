// Stand-in for Samsung SystemUI's navigation bar event wrapper.
package com.android.systemui.navigationbar.bandaid

class Band {
    class Kit(@JvmField val event: Any?, @JvmField val displayId: Int)
}
