// Stand-in for SystemUI's navigation button holder: no button view in gestural mode.
package com.android.systemui.navigationbar.buttons

import android.view.View

class ButtonDispatcher {
    private var mCurrentView: View? = null
}
