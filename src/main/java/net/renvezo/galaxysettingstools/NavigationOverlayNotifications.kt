/*
 * Hooks SystemUI's configuration controller so that a configuration change touching only the
 * navigation overlay's asset paths does not re-inflate notification views. On the main thread,
 * each onConfigurationChanged call is diffed against the controller's lastConfig, and the diff is
 * passed to the night-mode helper hooks. If it is not a pure night-mode flip, the asset paths are
 * compared with those recorded for that controller. For a navigation-only change, the reinflating
 * flag stays true while the original call runs, and the onThemeChanged hook returns without
 * proceeding during that time.
 */
package net.renvezo.galaxysettingstools

import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Looper
import java.util.WeakHashMap

internal object NavigationOverlayNotifications {
  fun install(app: Application, loader: ClassLoader): Boolean = runCatching {
    val configurationController =
      loader.loadClass("com.android.systemui.statusbar.phone.ConfigurationControllerImpl")
    val viewConfigCoordinator =
      loader.loadClass(
        "com.android.systemui.statusbar.notification.collection.coordinator.ViewConfigCoordinator"
      )
    val context = configurationController.getDeclaredField("context").apply {
      isAccessible = true
    }
    val lastConfig = configurationController.getDeclaredField("lastConfig").apply {
      isAccessible = true
    }
    val onConfiguration = configurationController.getDeclaredMethod(
      "onConfigurationChanged",
      Configuration::class.java
    )
    val onThemeChanged = viewConfigCoordinator.getDeclaredMethod("onThemeChanged")
    // A failed check throws inside runCatching, so a SystemUI build with different field types or
    // signatures makes install log and return false.
    check(Context::class.java.isAssignableFrom(context.type))
    check(lastConfig.type == Configuration::class.java)
    check(onConfiguration.returnType == Void.TYPE)
    check(onThemeChanged.returnType == Void.TYPE)

    val assets = NavigationOverlayAssets(loader)
    // Paths from the application context at install time are the baseline for any controller seen
    // for the first time.
    val originalPaths = assets.paths(app)
    val pathsByController = WeakHashMap<Any, List<String>>()
    val fragmentReload = NavigationFragmentReload.install(loader)
    val nightModeRefresh = NightModeNavigationRefresh.install(loader)
    val nightModeTransitions = NightModeTransitionHooks.install(app, loader) { mask ->
      nightModeRefresh?.fadeStarted(mask)
    }
    val nightModeNotifications = NightModeNotificationHooks.install(loader)
    val nightModeVolumePanels = NightModeVolumePanelHooks.install(app, loader)
    val nightModeQuickPanel = NightModeQuickPanelHooks.install(loader)
    val nightModeShadeRendering = NightModeShadeRendering.install(loader)
    val nightModeBarRelayout = NightModeBarRelayout.install(loader)
    val mainLooper = Looper.getMainLooper()
    // True only while a navigation-only onConfigurationChanged is inside proceed() on the main
    // thread.
    var reinflating = false

    ModernHook.aroundMethod(onConfiguration) { exchange ->
      val controller = exchange.thisObject
      val updated = exchange.args[0] as? Configuration
      if (controller == null || updated == null || Looper.myLooper() != mainLooper) {
        return@aroundMethod exchange.proceed()
      }
      var nightMode = 0
      val applied = runCatching {
        val previous = lastConfig.get(controller) as Configuration
        val change = previous.diff(updated)
        // A night flip is a change whose only bit is CONFIG_UI_MODE and whose uiMode differs
        // exactly in the night bits. For example, 0x11 to 0x21 gives xor 0x30, the night mask, so
        // nightMode becomes 0x21. Any extra changed bit leaves it 0.
        nightMode = if (
          change == ActivityInfo.CONFIG_UI_MODE &&
          previous.uiMode xor updated.uiMode == Configuration.UI_MODE_NIGHT_MASK
        ) {
          updated.uiMode
        } else {
          0
        }
        nightModeTransitions?.configurationChanged(change, nightMode)
        nightModeNotifications?.configurationChanged(change, nightMode)
        nightModeVolumePanels?.configurationChanged(change, nightMode)
        nightModeQuickPanel?.configurationChanged(change, nightMode)
        nightModeShadeRendering?.configurationChanged(change, nightMode)
        nightModeBarRelayout?.configurationChanged(change, nightMode)
        // Night flips return here, so they never set reinflating and never update
        // pathsByController.
        if (nightMode != 0) return@runCatching null

        val previousPaths = pathsByController[controller] ?: originalPaths
        val currentPaths = assets.paths(context.get(controller) as Context)
        // The paths are stored before the decision, so the next call compares against them even
        // when this one ends as a stock change.
        pathsByController[controller] = currentPaths
        val navigationOnly = NavigationOverlayAssets.changedOnlyNavigation(
          previousPaths,
          currentPaths
        )
        when {
          // This is the only branch with a non-null result. It marks the call as navigation-only
          // for the fragment reload and for reinflating.
          NavigationOverlayAssets.isNavigationThemeOnly(change) && navigationOnly -> previous

          previousPaths != currentPaths && change and NavigationOverlayAssets.CONFIG_ASSETS_PATHS != 0 ->
            null.also {
              HookEntry.log("NAVIGATION_THEME_STOCK change=0x${change.toUInt().toString(16)} navigationAssetsOnly=$navigationOnly")
            }

          else -> null
        }
      }.getOrNull()
      fragmentReload?.configurationChanged(applied, updated)
      // Both the flag and the night mode are restored in finally, so a nested or throwing call
      // leaves the outer state intact.
      val previousReinflating = reinflating
      reinflating = applied != null
      val previousNightMode = nightModeRefresh?.setConfigurationMode(nightMode)
      try {
        exchange.proceed()
      } finally {
        previousNightMode?.let { nightModeRefresh?.setConfigurationMode(it) }
        reinflating = previousReinflating
      }
    }

    ModernHook.aroundMethod(onThemeChanged) { exchange ->
      if (reinflating && Looper.myLooper() == mainLooper) {
        HookEntry.log("NAVIGATION_ONLY_NOTIFICATION_REINFLATE_SKIPPED")
        // onThemeChanged returns void, so returning null without proceeding skips the notification
        // re-inflation.
        return@aroundMethod null
      }
      exchange.proceed()
    }
    ModernHook.deoptimize(onConfiguration)
  }.onFailure {
    HookEntry.log("NAVIGATION_ONLY_NOTIFICATION_REINFLATE_UNAVAILABLE ${it::class.java.simpleName}: ${it.message}")
  }.isSuccess
}
