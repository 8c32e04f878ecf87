/*
 * Suppresses redundant window work that a pure night mode flip triggers in the status bar,
 * navigation bar and screen decoration windows. The ViewRootImpl hook lets updateConfiguration
 * run, then clears the forced relayout it requested when the window's layout parameters came out
 * unchanged. The ScreenDecorations hook skips updateLayoutParams entirely, but only while the
 * theme recorded by configurationChanged is still fresh and every overlay already has the layout
 * it would be given. install returns null when the ViewRootImpl hook cannot be set, while a failed
 * ScreenDecorations hook is only logged.
 */
package net.renvezo.galaxysettingstools

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.View
import android.view.WindowManager

class NightModeBarRelayout private constructor() {
    /**
     * A UI mode value paired with the uptime after which it no longer applies.
     */
    private class Theme(
        val uiMode: Int,
        val expiresAt: Long,
    )

    /**
     * Volatile, so a theme written by configurationChanged is seen by the decoration hook's reads.
     */
    @Volatile
    private var theme: Theme? = null

    /**
     * A call with changes of 0 leaves the current theme in place, and a uiMode of 0 clears it.
     * Otherwise the theme lasts 350 ms: recorded at uptime 2000, it expires at 2350, so a
     * decoration update at 2400 runs normally.
     */
    fun configurationChanged(changes: Int, uiMode: Int) {
        if (changes != 0) {
            theme = if (uiMode == 0) {
                null
            } else {
                Theme(
                    uiMode = uiMode,
                    expiresAt = SystemClock.uptimeMillis() + 350,
                )
            }
        }
    }

    /**
     * Resolves every ViewRootImpl member before hooking, so a missing one throws out to install.
     */
    private fun hookViewRoot(loader: ClassLoader) {
        val viewRootImpl = loader.loadClass("android.view.ViewRootImpl")
        val updateConfiguration = viewRootImpl.getDeclaredMethod(
            "updateConfiguration",
            Int::class.javaPrimitiveType,
        )
        val mView = viewRootImpl.getDeclaredField("mView").apply { isAccessible = true }
        val mHandler = viewRootImpl.getDeclaredField("mHandler").apply { isAccessible = true }
        val mLastConfiguration = viewRootImpl.getDeclaredField("mLastConfigurationFromResources")
            .apply { isAccessible = true }
        val mWindowAttributes =
            viewRootImpl.getDeclaredField("mWindowAttributes").apply { isAccessible = true }
        val mWindowAttributesChanged = viewRootImpl
            .getDeclaredField("mWindowAttributesChanged")
            .apply { isAccessible = true }
        val mForceNextWindowRelayout = viewRootImpl
            .getDeclaredField("mForceNextWindowRelayout")
            .apply { isAccessible = true }
        val mUpdateSurfaceNeeded =
            viewRootImpl.getDeclaredField("mUpdateSurfaceNeeded").apply { isAccessible = true }
        val mForceNextConfigUpdate = viewRootImpl
            .getDeclaredField("mForceNextConfigUpdate")
            .apply { isAccessible = true }

        ModernHook.aroundMethod(updateConfiguration) { chain ->
            val viewRoot = chain.thisObject
            // Only calls with a display argument of -1 are candidates, and only when no relayout,
            // attribute change, surface update or config update is already pending. That way, a
            // forced relayout cleared afterwards can only have been set by this call.
            if (viewRoot == null ||
                chain.args[0] != -1 ||
                mForceNextWindowRelayout.getBoolean(viewRoot) ||
                mWindowAttributesChanged.getBoolean(viewRoot) ||
                mUpdateSurfaceNeeded.getBoolean(viewRoot) ||
                mForceNextConfigUpdate.getBoolean(viewRoot)
            ) return@aroundMethod chain.proceed()

            val attributes = mWindowAttributes.get(viewRoot) as WindowManager.LayoutParams
            val title = attributes.title.toString()
            // Limited to the named bar and decoration windows, and to the view root's own handler
            // thread.
            if (title !in ThemeWindows ||
                Looper.myLooper() !== (mHandler.get(viewRoot) as Handler).looper
            ) return@aroundMethod chain.proceed()

            // The check below needs diff to be exactly CONFIG_UI_MODE and the uiMode xor to be
            // exactly UI_MODE_NIGHT_MASK. For example, 0x11 against 0x21 gives 0x30 and qualifies,
            // while a change in the type bits as well would not.
            val view = mView.get(viewRoot) as? View ?: return@aroundMethod chain.proceed()
            // Only a pure night mode flip on the default display is handled.
            if (!view.isAttachedToWindow ||
                view.display?.displayId != Display.DEFAULT_DISPLAY ||
                (mLastConfiguration.get(viewRoot) as Configuration)
                    .diff(view.resources.configuration) != ActivityInfo.CONFIG_UI_MODE ||
                ((mLastConfiguration.get(viewRoot) as Configuration).uiMode xor
                    view.resources.configuration.uiMode) !=
                Configuration.UI_MODE_NIGHT_MASK
            ) return@aroundMethod chain.proceed()

            // A copy of the attributes taken before proceeding, so the code can test afterwards
            // whether the original call altered them.
            val snapshot = WindowManager.LayoutParams().apply { copyFrom(attributes) }
            val result = chain.proceed()
            // copyFrom returns a mask of changed fields, so 0 means the attributes still match the
            // snapshot, with token and package name compared separately. Only in that case is the
            // forced relayout cleared, since nothing about the window's layout changed.
            if (mForceNextWindowRelayout.getBoolean(viewRoot) &&
                !mWindowAttributesChanged.getBoolean(viewRoot) &&
                !mUpdateSurfaceNeeded.getBoolean(viewRoot) &&
                snapshot.token === attributes.token &&
                snapshot.packageName == attributes.packageName &&
                snapshot.copyFrom(attributes) == 0
            ) {
                mForceNextWindowRelayout.setBoolean(viewRoot, false)
                HookEntry.log("NIGHT_MODE_BAR_RELAYOUT_SKIPPED $title")
            }
            result
        }

        // The decoration hook is optional: its failure is logged and the ViewRootImpl hook stays
        // in place.
        runCatching {
            hookScreenDecorations(loader)
        }.onFailure {
            HookEntry.log("NIGHT_MODE_DECORATION_LAYOUT_UNAVAILABLE ${it.javaClass.simpleName}")
        }
    }

    /**
     * Resolves the ScreenDecorations members, including rootView on the overlay array's component
     * type, before hooking.
     */
    private fun hookScreenDecorations(loader: ClassLoader) {
        val screenDecorations = loader.loadClass("com.android.systemui.ScreenDecorations")
        val updateLayoutParams = screenDecorations.getDeclaredMethod("updateLayoutParams")
        val windowLayoutParams = screenDecorations.getDeclaredMethod(
            "getWindowLayoutParams",
            Int::class.javaPrimitiveType,
        )
        val overlays = screenDecorations.getDeclaredField("mOverlays").apply { isAccessible = true }
        val hardwareWindow = screenDecorations
            .getDeclaredField("mScreenDecorHwcWindow")
            .apply { isAccessible = true }
        val overlayType = overlays.type.componentType
        val rootView = overlayType.getDeclaredField("rootView").apply { isAccessible = true }

        ModernHook.aroundMethod(updateLayoutParams) { chain ->
            val screenDecorations = chain.thisObject ?: return@aroundMethod chain.proceed()
            // Acts only while a theme is recorded and unexpired, and while no hardware decoration
            // window exists.
            val theme = theme ?: return@aroundMethod chain.proceed()
            if (SystemClock.uptimeMillis() > theme.expiresAt ||
                hardwareWindow.get(screenDecorations) != null
            ) return@aroundMethod chain.proceed()

            val controllers = overlays.get(screenDecorations) as? Array<*>
                ?: return@aroundMethod chain.proceed()
            var decorationCount = 0
            // Every non-null overlay must be attached, laid out, on the default display and
            // already in the recorded uiMode. It must also have the layout that
            // getWindowLayoutParams would give it. The first overlay that fails any check makes
            // the whole original update run.
            controllers.forEachIndexed { index, controller ->
                controller ?: return@forEachIndexed
                val view = rootView.get(controller) as View
                if (!view.isAttachedToWindow ||
                    !view.isLaidOut ||
                    view.display?.displayId != Display.DEFAULT_DISPLAY ||
                    view.resources.configuration.uiMode != theme.uiMode
                ) return@aroundMethod chain.proceed()
                val next = windowLayoutParams.invoke(screenDecorations, index)
                    as? WindowManager.LayoutParams
                    ?: return@aroundMethod chain.proceed()
                if (!view.hasSameLayout(next)) return@aroundMethod chain.proceed()
                decorationCount++
            }
            // With no non-null overlays nothing was shown to be unchanged, so the original runs.
            if (decorationCount == 0) return@aroundMethod chain.proceed()
            HookEntry.log("NIGHT_MODE_DECORATION_LAYOUT_UNCHANGED count=$decorationCount")
            // Returning null skips updateLayoutParams.
            null
        }
    }

    companion object {
        /**
         * Titles of the screen decoration overlay windows, the only titles hasSameLayout accepts.
         */
        private val DecorationWindows = setOf(
            "ScreenDecorOverlay",
            "ScreenDecorOverlayBottom",
        )
        /**
         * Window titles the ViewRootImpl hook acts on.
         */
        private val ThemeWindows = DecorationWindows + setOf("StatusBar", "NavigationBar0")

        /**
         * True when the view's current window parameters already equal next. That requires the
         * same decoration title, the same token and package name wherever next sets them, and
         * copyFrom reporting no changed fields on a copy of the current parameters.
         */
        private fun View.hasSameLayout(next: WindowManager.LayoutParams): Boolean {
            val current = layoutParams as? WindowManager.LayoutParams ?: return false
            val title = next.title.toString()
            if (title !in DecorationWindows ||
                current.title.toString() != title ||
                next.token != null && next.token !== current.token ||
                next.packageName != null && next.packageName != current.packageName
            ) return false
            return WindowManager.LayoutParams()
                .apply { copyFrom(current) }
                .copyFrom(next) == 0
        }

        /**
         * Logs the exception and returns null if the ViewRootImpl hook cannot be installed.
         */
        fun install(loader: ClassLoader): NightModeBarRelayout? =
            runCatching {
                NightModeBarRelayout().apply {
                    hookViewRoot(loader)
                }
            }.onFailure {
                HookEntry.log(
                    "NIGHT_MODE_BAR_RELAYOUT_UNAVAILABLE ${it.javaClass.simpleName}: " +
                        "${it.message}",
                )
            }.getOrNull()
    }
}
