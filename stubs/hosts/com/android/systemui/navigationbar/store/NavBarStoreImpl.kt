// Stand-in for Samsung SystemUI's navigation bar store: modules by type and display, and actions
// applied to them with the event that caused them (Band.Kit). apply runs through the Xposed stand-in.
package com.android.systemui.navigationbar.store

import android.content.res.Configuration
import com.android.systemui.navigationbar.bandaid.Band
import com.android.systemui.navigationbar.views.NavigationBarView
import hosts.hooked

open class NavBarStoreAction {
    class UpdateNavBarIconAndHints : NavBarStoreAction()
}

class EventTypeFactory {
    class EventType {
        class OnConfigChanged(@JvmField val newConfig: Configuration)
    }
}

class NavBarStoreImpl {
    private val modules = HashMap<Class<*>, Any>()

    fun register(type: Class<*>, module: Any) {
        modules[type] = module
    }

    fun getModule(type: Class<*>, displayId: Int): Any? = modules[type].takeIf { displayId == 0 }

    fun apply(kit: Band.Kit, action: NavBarStoreAction): Any? =
        hooked(NavBarStoreImpl::class.java, "apply", this, kit, action) { args ->
            if (args[1] is NavBarStoreAction.UpdateNavBarIconAndHints) {
                (getModule(NavigationBarView::class.java, 0) as NavigationBarView).iconUpdates++
            }
            this
        }
}
