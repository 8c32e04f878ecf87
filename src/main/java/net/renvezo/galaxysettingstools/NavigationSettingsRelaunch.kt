/*
 * Intercepts the framework's activity relaunch on the main thread and, in two narrow cases,
 * changes how it proceeds. When only the UI mode changed on the display settings screen and the
 * night mode hooks allow it, the relaunch keeps the existing window. When the navigation settings
 * screen is relaunched only for an asset paths change, and the overlay paths snapshot from capture
 * shows that only navigation changed, the relaunch is replaced by a configuration update on the
 * live activity. capture must run before that relaunch arrives, and its snapshot is used at most
 * once and goes stale after MaxSwitchAgeMs.
 */
package net.renvezo.galaxysettingstools

import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.os.Trace

class NavigationSettingsRelaunch private constructor(
    private val app: Application,
    private val overlays: NavigationOverlayAssets,
) {
    /**
     * Overlay paths from the last capture. It is null when no capture was taken, when reading
     * failed, or after a reused navigation screen consumed the snapshot.
     */
    private var previousPaths: List<String>? = null
    /**
     * Uptime in milliseconds of the last capture, checked against MaxSwitchAgeMs.
     */
    private var capturedAt = 0L

    /**
     * A failure while reading paths leaves previousPaths null, so a later hasNavigationChange
     * returns false instead of throwing.
     */
    fun capture() {
        previousPaths = runCatching { overlays.paths(app) }.getOrNull()
        capturedAt = SystemClock.uptimeMillis()
    }

    /**
     * Works only with a fresh snapshot: captured at uptime 10000 and checked at 11600, the age of
     * 1600 exceeds 1500, so the result is false and the paths are not reread. A stale snapshot is
     * not cleared here, and reading the current paths may throw, which the hook catches.
     */
    private fun hasNavigationChange(): Boolean {
        val before = previousPaths ?: return false
        if (SystemClock.uptimeMillis() - capturedAt > MaxSwitchAgeMs) return false
        val after = overlays.paths(app)
        return NavigationOverlayAssets.changedOnlyNavigation(before, after)
    }

    companion object {
        /**
         * Resolves every hidden class, field and method before hooking, so any missing member
         * fails the whole install, gets logged with its type and message, and yields null.
         */
        fun install(
            app: Application,
            loader: ClassLoader,
            nightMode: StockNightModeHooks,
        ): NavigationSettingsRelaunch? =
            runCatching {
                val relaunch = NavigationSettingsRelaunch(app, NavigationOverlayAssets(loader))
                val activityThreadClass = loader.loadClass("android.app.ActivityThread")
                val recordClass = loader.loadClass("android.app.ActivityThread\$ActivityClientRecord")
                val pendingActionsClass = loader.loadClass(
                    "android.app.servertransaction.PendingTransactionActions",
                )
                val windowInfoClass = loader.loadClass("android.window.ActivityWindowInfo")
                val activityField = recordClass.getDeclaredField("activity").apply { isAccessible = true }
                val preserveField = recordClass.getDeclaredField("mPreserveWindow").apply { isAccessible = true }
                val changeFlagsField = Activity::class.java.getDeclaredField("mConfigChangeFlags")
                    .apply { isAccessible = true }
                val changingConfigsField = Activity::class.java.getDeclaredField("mChangingConfigurations")
                    .apply { isAccessible = true }
                // The hook reads arguments by position. Index 0 is the client record, 1 and 2 are
                // lists that must be empty, 4 is a flag that must be false, 5 is the
                // configuration, 6 is the window info, 7 is an int matched against the activity's
                // display id, and 8 is the reason string.
                val relaunchMethod = activityThreadClass.getDeclaredMethod(
                    "handleRelaunchActivityInner",
                    recordClass,
                    List::class.java,
                    List::class.java,
                    pendingActionsClass,
                    Boolean::class.javaPrimitiveType,
                    Configuration::class.java,
                    windowInfoClass,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                )
                // Called in place of the relaunch with the record, the relaunch's configuration,
                // the display int, the window info, and true for the final boolean.
                val configChanged = activityThreadClass.getDeclaredMethod(
                    "handleActivityConfigurationChanged",
                    recordClass,
                    Configuration::class.java,
                    Int::class.javaPrimitiveType,
                    windowInfoClass,
                    Boolean::class.javaPrimitiveType,
                ).apply { isAccessible = true }
                val mainLooper = Looper.getMainLooper()

                // Off the main looper, or for any case not matched below, the original relaunch
                // runs unchanged.
                ModernHook.aroundMethod(relaunchMethod) { chain ->
                    if (Looper.myLooper() !== mainLooper) return@aroundMethod chain.proceed()
                    val arguments = chain.args
                    // Only relaunches whose reason string is exactly handleRelaunchActivity are
                    // considered.
                    if (arguments[8] != "handleRelaunchActivity") return@aroundMethod chain.proceed()
                    // Only plain configuration relaunches without pending results or intents qualify.
                    if ((arguments[1] as? List<*>)?.isNotEmpty() == true ||
                        (arguments[2] as? List<*>)?.isNotEmpty() == true ||
                        arguments[4] == true ||
                        arguments[5] !is Configuration ||
                        arguments[6] == null
                    ) {
                        return@aroundMethod chain.proceed()
                    }

                    // The activity must still be live, focused and on the display the relaunch
                    // targets. A null display never equals the int argument, so that case falls
                    // through to the original.
                    val activity = activityField.get(arguments[0]) as? Activity
                        ?: return@aroundMethod chain.proceed()
                    if (activity.isFinishing ||
                        activity.isDestroyed ||
                        !activity.hasWindowFocus() ||
                        activity.display?.displayId != arguments[7]
                    ) return@aroundMethod chain.proceed()

                    // Both cases need the flags to equal one value exactly, so any extra bit set
                    // alongside it leads to a normal relaunch.
                    val changeFlags = changeFlagsField.getInt(activity)
                    when {
                        // This matches a relaunch caused only by a ui mode change.
                        changeFlags == ActivityInfo.CONFIG_UI_MODE &&
                            activity.javaClass.name == DisplaySettingsActivity &&
                            preserveField.getBoolean(arguments[0]) == false &&
                            activity.window.peekDecorView()?.isAttachedToWindow == true &&
                            nightMode.consumeWindowPreservation(app.resources.configuration.uiMode) -> {
                            // Setting mPreserveWindow before proceeding keeps the attached decor
                            // window across the recreation. consumeWindowPreservation is called
                            // last in the condition, so it runs only after every other check has
                            // passed.
                            preserveField.setBoolean(arguments[0], true)
                            HookEntry.log("NIGHT_MODE_DISPLAY_WINDOW_PRESERVED")
                            return@aroundMethod chain.proceed()
                        }

                        (activity.javaClass.name == NavigationActivity ||
                            activity.javaClass.name == InnerNavigationActivity ||
                            activity.intent.getStringExtra(ShowFragment) == NavigationSettings) &&
                            changeFlags == NavigationOverlayAssets.CONFIG_ASSETS_PATHS &&
                            runCatching { relaunch.hasNavigationChange() }.getOrDefault(false) -> {
                            // Deliver the change as a configuration update instead of recreating the activity.
                            Trace.beginSection("SettingsTools#updateNavigationScreen")
                            try {
                                configChanged.invoke(
                                    chain.thisObject,
                                    arguments[0],
                                    arguments[5],
                                    arguments[7],
                                    arguments[6],
                                    true,
                                )
                                // Because the relaunch is skipped, the change flags and changing
                                // state prepared for it are reset here. The snapshot is dropped,
                                // so a later asset change needs a new capture.
                                changeFlagsField.setInt(activity, 0)
                                changingConfigsField.setBoolean(activity, false)
                                preserveField.setBoolean(arguments[0], false)
                                relaunch.previousPaths = null
                                HookEntry.log("NAVIGATION_SCREEN_REUSED")
                            } finally {
                                Trace.endSection()
                            }
                            // Returning null skips the original relaunch entirely.
                            return@aroundMethod null
                        }
                    }
                    return@aroundMethod chain.proceed()
                }
                // Deoptimizing keeps compiled callers from bypassing the hook.
                ModernHook.deoptimize(relaunchMethod)
                relaunch
            }.onFailure {
                HookEntry.log("NAVIGATION_SCREEN_HOOK ${it.javaClass.simpleName}: ${it.message}")
            }.getOrNull()

        /**
         * These class names and the show_fragment extra value identify the navigation bar settings
         * screen. The display settings activity is the only one eligible for window preservation.
         */
        private const val InnerNavigationActivity =
            "com.android.settings.Settings\$NavigationBarSettingsInnerActivity"
        private const val NavigationActivity =
            "com.android.settings.Settings\$NavigationBarSettingsActivity"
        private const val DisplaySettingsActivity =
            "com.android.settings.Settings\$DisplaySettingsActivity"
        private const val NavigationSettings =
            "com.samsung.android.settings.navigationbar.NavigationBarSettings"
        private const val ShowFragment = ":settings:show_fragment"
        /**
         * Largest age in milliseconds that a capture may have when the relaunch checks it.
         */
        private const val MaxSwitchAgeMs = 1500L
    }
}
