/*
 * Turns off overscroll stretch for a moment on the navigation-bar settings list when that list
 * cannot scroll. A hook on `onResume` maps the screen's gesture preference to its list view, with
 * both held weakly. `switching` looks up the list by preference, sets its overscroll mode to
 * never, keeps the old mode, and posts a restore 500 ms later. Only one suppression is held at a
 * time, and another call for the same list pushes the restore back. Retiring the hook generation
 * restores the mode at once.
 */
package net.renvezo.galaxysettingstools

import android.os.Handler
import android.os.Looper
import android.view.View

import java.lang.ref.WeakReference
import java.util.WeakHashMap

class NavigationListStretch private constructor() {
    private data class Suppression(val view: WeakReference<View>, val previousMode: Int)

    private val main = Looper.getMainLooper()
    private val handler = Handler(main)
    private val lists = WeakHashMap<Any, WeakReference<View>>()
    private var active: Suppression? = null
    /**
     * `active` is cleared before the view is touched, and the old mode comes back only if the mode
     * is still never, so a mode set by other code in the meantime is kept.
     */
    private val restore = Runnable {
        active?.also { suppression ->
            active = null
            val list = suppression.view.get()
            if (list != null && list.overScrollMode == View.OVER_SCROLL_NEVER) {
                list.overScrollMode = suppression.previousMode
            }
        }
    }

    fun switching(preference: Any) {
        val list = lists[preference]?.get() ?: return
        // Only an attached list that can scroll neither up nor down is affected.
        if (!list.isAttachedToWindow || list.canScrollVertically(-1) ||
            list.canScrollVertically(1)) return
        if (active?.view?.get() === list) {
            handler.removeCallbacks(restore)
            // `postDelayed` returns false when the message cannot be queued, so the restore runs
            // at once rather than leaving overscroll off.
            if (!handler.postDelayed(restore, 500)) restore.run()
            return
        }
        // Any suppression on a different list is undone first, because only one is tracked.
        restore.run()
        // A list that is already at never is not recorded, so a later restore has no old mode to
        // put back.
        if (list.overScrollMode == View.OVER_SCROLL_NEVER) return
        active = Suppression(WeakReference(list), list.overScrollMode)
        list.overScrollMode = View.OVER_SCROLL_NEVER
        HookEntry.log("NAVIGATION_NONSCROLLABLE_STRETCH_PAUSED")
        handler.removeCallbacks(restore)
        if (!handler.postDelayed(restore, 500)) restore.run()
    }

    private fun hook(loader: ClassLoader) {
        val client = loader.loadClass(
            "com.samsung.android.settings.navigationbar.NavigationBarSettings"
        )
        val listView = client.getMethod("getListView")
        val preference = client.getDeclaredField("mGesturePreference").apply {
            isAccessible = true
        }
        val resume = client.getDeclaredMethod("onResume")
        ModernHook.aroundMethod(resume) { chain ->
            chain.proceed().also {
                if (Looper.myLooper() == main) {
                    val owner = chain.thisObject
                    val target = preference.get(owner)
                    val view = listView.invoke(owner) as? View
                    // The map is keyed by the preference object that `switching` later receives.
                    if (target != null && view != null) lists[target] = WeakReference(view)
                }
            }
        }
        ModernHook.onGenerationRetired {
            handler.removeCallbacks(restore)
            restore.run()
        }
    }

    companion object {
        fun install(loader: ClassLoader): NavigationListStretch? = runCatching {
            NavigationListStretch().also { it.hook(loader) }
        }.onFailure {
            HookEntry.log("NAVIGATION_LIST_STRETCH_HOOK ${it.javaClass.simpleName}: ${it.message}")
        }.getOrNull()
    }
}
