/*
 * Holds back the navigation bar's reposition and icon refresh that SystemUI runs when the
 * configuration switches into the recorded night uiMode, then replays them when the night fade
 * starts or after MAX_DELAY_MS. install builds the instance and hooks
 * NavigationBar.onConfigurationChanged, repositionNavigationBar and NavBarStoreImpl.apply.
 * setConfigurationMode must set a non-zero nightMode first, otherwise nothing is deferred. Each
 * kind of deferred call has one volatile slot, pending or pendingIcons, and its replay runnable
 * empties that slot and cancels its timed post before re-checking the view and invoking the
 * original method. fadeStarted and a retired hook generation both drain these slots on the main
 * looper.
 */
package net.renvezo.galaxysettingstools

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.view.Display
import android.view.View
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * The constructor is private, so instances come only from install, which runs hook and assigns
 * replay before any hooked call can defer work.
 */
class NightModeNavigationRefresh private constructor() {
    /**
     * Snapshot of a deferred reposition: the bar, its mFrame view, the rotation argument and
     * nightMode at the time of deferral, all checked again before replay.
     */
    private class Work(val bar: Any, val frame: View, val rotation: Int, val uiMode: Int)
    /**
     * Deferred icon update; fadeStarted matches uiMode, and refresh re-invokes the store's apply
     * only if the view is still current.
     */
    private class IconWork(val uiMode: Int, val refresh: () -> Unit)

    private val main: Looper = Looper.getMainLooper()
    private val handler = Handler(main)
    /**
     * Target uiMode set by setConfigurationMode; zero disables all deferral.
     */
    private var nightMode = 0
    /**
     * Volatile because fadeStarted reads these slots and does not check which thread it runs on.
     */
    @Volatile private var pending: Work? = null
    @Volatile private var pendingIcons: IconWork? = null
    private lateinit var replay: Runnable
    private val replayIcons = object : Runnable {
        override fun run() {
            // Taking and clearing the slot first turns a second run (timed post plus fadeStarted)
            // into a no-op, and removing the callback drops the timed post when the fade comes
            // first.
            val work = pendingIcons ?: return
            pendingIcons = null
            handler.removeCallbacks(this)
            Trace.beginSection("SettingsTools#refreshNavigationIcons")
            try {
                work.refresh()
            } catch (e: ReflectiveOperationException) {
                HookEntry.log("NIGHT_MODE_NAVIGATION_ICON_REFRESH_FAILED ${e.javaClass.simpleName}")
            } finally {
                Trace.endSection()
            }
        }
    }

    /**
     * Records the uiMode the next configuration change is expected to carry and returns the value
     * it replaces.
     */
    fun setConfigurationMode(uiMode: Int): Int {
        val previous = nightMode
        nightMode = uiMode
        return previous
    }

    /**
     * Only the night bits are compared: a pending uiMode of 0x21 masked with UI_MODE_NIGHT_MASK
     * 0x30 gives 0x20, which matches UI_MODE_NIGHT_YES.
     */
    fun fadeStarted(night: Int) {
        val work = pending?.takeIf { (it.uiMode and Configuration.UI_MODE_NIGHT_MASK) == night }
        val icons = pendingIcons?.takeIf { (it.uiMode and Configuration.UI_MODE_NIGHT_MASK) == night }
        if (work == null && icons == null) return
        // The identity checks skip work that was already replayed, or replaced by a newer
        // deferral, before this post ran.
        handler.post {
            if (work != null && pending === work) replay.run()
            if (icons != null && pendingIcons === icons) replayIcons.run()
        }
    }

    private fun hook(loader: ClassLoader) {
        val barClass = loader.loadClass("com.android.systemui.navigationbar.views.NavigationBar")
        val configurationChanged = barClass.getDeclaredMethod("onConfigurationChanged", Configuration::class.java)
        val reposition = barClass.getDeclaredMethod("repositionNavigationBar", Int::class.javaPrimitiveType)
        val mFrame = barClass.getDeclaredField("mFrame").apply { isAccessible = true }
        val modeField = barClass.getDeclaredField("mNavBarMode").apply { isAccessible = true }
        val rotationField = barClass.getDeclaredField("mCurrentRotation").apply { isAccessible = true }
        // Bar currently handling a configuration change into the recorded night mode.
        var receiving: Any? = null
        // replay invokes repositionNavigationBar through reflection outside
        // onConfigurationChanged, so the reposition hook sees receiving unset and lets the call
        // through instead of deferring it again.
        replay = object : Runnable {
            override fun run() {
                val work = pending ?: return
                pending = null
                handler.removeCallbacks(this)
                // The bar may have detached, rotated, changed mode or changed configuration during
                // the wait; in that case the reposition is dropped rather than replayed.
                if (!validFrame(modeField, rotationField, work.bar, work.frame, work.rotation) ||
                    work.frame.resources.configuration.uiMode != work.uiMode
                ) return
                Trace.beginSection("SettingsTools#refreshNavigationPlacement")
                try {
                    reposition.invoke(work.bar, work.rotation)
                } catch (e: ReflectiveOperationException) {
                    HookEntry.log("NIGHT_MODE_NAVIGATION_REFRESH_FAILED ${e.javaClass.simpleName}")
                } finally {
                    Trace.endSection()
                }
            }
        }

        // Marks the bar as receiving only for changes whose whole uiMode equals nightMode, and
        // restores the earlier value afterwards so nested calls keep the outer mark.
        ModernHook.aroundMethod(configurationChanged) { chain ->
            if (Looper.myLooper() != main) return@aroundMethod chain.proceed()
            val bar = chain.thisObject ?: return@aroundMethod chain.proceed()
            val newConfig = chain.args[0] as Configuration
            val previous = receiving
            receiving = if (nightMode != 0 && newConfig.uiMode == nightMode) bar else null
            try {
                chain.proceed()
            } finally {
                receiving = previous
            }
        }
        ModernHook.aroundMethod(reposition) { chain ->
            if (Looper.myLooper() != main) return@aroundMethod chain.proceed()
            val bar = chain.thisObject ?: return@aroundMethod chain.proceed()
            val rotation = chain.args[0] as Int
            val frame = mFrame.get(bar) as? View ?: return@aroundMethod chain.proceed()
            // A reposition outside such a change, or with an unusable frame, runs now and cancels
            // this bar's older deferral, because the fresh call supersedes it.
            if (receiving !== bar || !validFrame(modeField, rotationField, bar, frame, rotation) ||
                frame.resources.configuration.uiMode != nightMode
            ) {
                if (pending?.bar === bar) {
                    pending = null
                    handler.removeCallbacks(replay)
                }
                return@aroundMethod chain.proceed()
            }
            // Postpone the reposition until the night mode fade starts or the delay runs out.
            handler.removeCallbacks(replay)
            // Only one reposition is held at a time; a later one replaces it, whether for this bar
            // or another.
            pending = Work(bar, frame, rotation, nightMode)
            // If the post is refused, the call runs at once so it is not lost.
            if (!handler.postDelayed(replay, MAX_DELAY_MS)) {
                pending = null
                return@aroundMethod chain.proceed()
            }
            HookEntry.log("NIGHT_MODE_NAVIGATION_PLACEMENT_DEFERRED")
            // Skips the original call and returns null as its result.
            null
        }
        // When the hook generation is retired, both slots are flushed on the main looper so no
        // deferred work is left behind.
        ModernHook.onGenerationRetired {
            val cleanup = Runnable {
                replay.run()
                replayIcons.run()
            }
            if (Looper.myLooper() == main) cleanup.run() else handler.post(cleanup)
        }
        ModernHook.deoptimize(configurationChanged)
        runCatching { hookIcons(loader) }.onFailure {
            HookEntry.log("NIGHT_MODE_NAVIGATION_ICON_REFRESH_UNAVAILABLE ${it.javaClass.simpleName}")
        }
    }

    /**
     * True only for an attached, laid-out frame on the default display whose display rotation, the
     * bar's mCurrentRotation and the requested rotation all agree, with the bar in GESTURAL mode.
     */
    private fun validFrame(modeField: Field, rotationField: Field, bar: Any, frame: View, rotation: Int): Boolean {
        val display = frame.display ?: return false
        return frame.isAttachedToWindow && frame.isLaidOut && display.displayId == Display.DEFAULT_DISPLAY &&
            rotation == display.rotation &&
            modeField.getInt(bar) == GESTURAL &&
            rotationField.getInt(bar) == rotation
    }

    private fun hookIcons(loader: ClassLoader) {
        val barViewClass = loader.loadClass("com.android.systemui.navigationbar.views.NavigationBarView")
        val samsungBarViewClass = loader.loadClass("com.android.systemui.navigationbar.views.SamsungNavigationBarView")
        val barFrameClass = loader.loadClass("com.android.systemui.navigationbar.views.NavigationBarFrame")
        val storeClass = loader.loadClass("com.android.systemui.navigationbar.store.NavBarStoreImpl")
        val kitClass = loader.loadClass("com.android.systemui.navigationbar.bandaid.Band\$Kit")
        val actionClass = loader.loadClass("com.android.systemui.navigationbar.store.NavBarStoreAction")
        val updateClass = loader.loadClass("${actionClass.name}\$UpdateNavBarIconAndHints")
        val configChangedClass = loader.loadClass("com.android.systemui.navigationbar.store.EventTypeFactory\$EventType\$OnConfigChanged")
        val newConfig = configChangedClass.getDeclaredField("newConfig").apply { isAccessible = true }
        val event = kitClass.getDeclaredField("event").apply { isAccessible = true }
        val displayId = kitClass.getDeclaredField("displayId").apply { isAccessible = true }
        val apply = storeClass.getDeclaredMethod("apply", kitClass, actionClass)
        val module = storeClass.getDeclaredMethod("getModule", Class::class.java, Int::class.javaPrimitiveType)
        val modeField = barViewClass.getDeclaredField("mNavBarMode").apply { isAccessible = true }
        val flagsField = barViewClass.getDeclaredField("mNavbarFlags").apply { isAccessible = true }
        val buttonMethods = listOf("getBackButton", "getHomeButton", "getRecentsButton", "getAccessibilityButton")
            .map { barViewClass.getMethod(it) }
        val currentView = buttonMethods.first().returnType.getDeclaredField("mCurrentView").apply { isAccessible = true }
        val taskbarDelegateClass = loader.loadClass("com.android.systemui.navigationbar.TaskbarDelegate")

        // Defers only UpdateNavBarIconAndHints actions on the default display that come from an
        // OnConfigChanged event into exactly nightMode.
        ModernHook.aroundMethod(apply) { chain ->
            val store = chain.thisObject ?: return@aroundMethod chain.proceed()
            val action = chain.args[1]
            if (Looper.myLooper() != main || !updateClass.isInstance(action)) return@aroundMethod chain.proceed()
            val kit = chain.args[0]
            if (displayId.getInt(kit) != Display.DEFAULT_DISPLAY) return@aroundMethod chain.proceed()
            val event = event.get(kit)
            // nightMode is read once, so the checks and the later replay compare against the same
            // value.
            val uiMode = nightMode
            val bar = if (uiMode == 0 || !configChangedClass.isInstance(event)) {
                null
            } else {
                val config = newConfig.get(event) as Configuration
                if (config.uiMode == uiMode) viewFor(module, barViewClass, store) else null
            }
            val frame = bar?.rootView
            // Deferral requires a Samsung bar view rooted in a NavigationBarFrame, attached and
            // laid out, already in the new uiMode and gestural, with no IME_BUTTON_FLAGS bit set
            // and no TaskbarDelegate module for display 0; otherwise the action runs and any held
            // icon work is dropped.
            if (bar == null || !samsungBarViewClass.isInstance(bar) || !barFrameClass.isInstance(frame) ||
                !bar.isAttachedToWindow || !bar.isLaidOut || bar.display?.displayId != Display.DEFAULT_DISPLAY ||
                bar.resources.configuration.uiMode != uiMode ||
                modeField.getInt(bar) != GESTURAL ||
                flagsField.getInt(bar) and IME_BUTTON_FLAGS != 0 ||
                module.invoke(store, taskbarDelegateClass, 0) != null
            ) {
                pendingIcons = null
                handler.removeCallbacks(replayIcons)
                return@aroundMethod chain.proceed()
            }
            // Only defer while no navigation button is visible.
            if (buttonMethods.any { currentView.get(it.invoke(bar)).let { view -> view is View && view.isShown } }) {
                pendingIcons = null
                handler.removeCallbacks(replayIcons)
                return@aroundMethod chain.proceed()
            }
            // The replay re-applies the same kit and action only while the bar is attached, in the
            // same frame, still the store's view and still in uiMode; otherwise the update is
            // dropped.
            val work = IconWork(uiMode) {
                if (bar.isAttachedToWindow && bar.rootView === frame &&
                    viewFor(module, barViewClass, store) === bar &&
                    bar.resources.configuration.uiMode == uiMode
                ) apply.invoke(store, kit, action)
            }
            handler.removeCallbacks(replayIcons)
            pendingIcons = work
            if (!handler.postDelayed(replayIcons, MAX_DELAY_MS)) {
                pendingIcons = null
                return@aroundMethod chain.proceed()
            }
            HookEntry.log("NIGHT_MODE_NAVIGATION_ICONS_DEFERRED")
            // Returns the store itself in place of the original apply result.
            store
        }
    }

    /**
     * Looks up the store's module of viewClass for display 0, giving null if it is absent or not a
     * View.
     */
    private fun viewFor(module: Method, viewClass: Class<*>, store: Any) = module.invoke(store, viewClass, 0) as? View

    companion object {
        private const val GESTURAL = 2
        /**
         * Bits 0 and 2 of mNavbarFlags; any set bit stops icon deferral.
         */
        private const val IME_BUTTON_FLAGS = 1 or (1 shl 2)
        /**
         * Upper bound on a deferral: with no matching fadeStarted, the replay runs 460 ms after
         * the call was held.
         */
        private const val MAX_DELAY_MS = 460L

        /**
         * Returns null when any step of hook throws; a failure in hookIcons is only logged and
         * leaves the placement hooks active.
         */
        fun install(loader: ClassLoader): NightModeNavigationRefresh? =
            runCatching { NightModeNavigationRefresh().also { it.hook(loader) } }.getOrElse {
                HookEntry.log("NIGHT_MODE_NAVIGATION_REFRESH_UNAVAILABLE ${it.javaClass.simpleName}")
                null
            }
    }
}
