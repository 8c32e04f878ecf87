/*
 * Reads the debug names of the APK assets loaded into an AssetManager through hidden platform
 * methods. It also decides whether two such path lists differ only by which navigation-bar overlay
 * APK is loaded. The constants are `Configuration.diff` bits used by the fragment reload logic.
 */
package net.renvezo.galaxysettingstools

import android.content.Context
import android.content.res.AssetManager

class NavigationOverlayAssets(loader: ClassLoader) {
    private val apkAssets = AssetManager::class.java.getDeclaredMethod("getApkAssets")
    private val assetName = loader.loadClass("android.content.res.ApkAssets")
        .getDeclaredMethod("getDebugName")

    fun paths(context: Context): List<String> =
        (apkAssets.invoke(context.resources.assets) as Array<*>).map {
            assetName.invoke(it) as String
        }

    /**
     * Cookies start at 1, so cookie 1 maps to index 0. A cookie of zero, a negative one, or one
     * past the end gives null.
     */
    fun sourceForCookie(assets: AssetManager, cookie: Int): String? =
        (apkAssets.invoke(assets) as Array<*>).getOrNull(cookie - 1)?.let {
            assetName.invoke(it) as? String
        }

    companion object {
        /**
         * The literal does not fit in an Int, so `toInt` yields the sign bit, which is
         * `Int.MIN_VALUE`.
         */
        const val CONFIG_ASSETS_PATHS = 0x80000000.toInt()
        const val CONFIG_WINDOW_CONFIGURATION = 0x20000000

        private val NAVIGATION_OVERLAYS = setOf(
            "NavigationBarMode3Button",
            "NavigationBarModeGestural",
            "NavigationBarModeGesturalNoHint",
            "NavigationBarModeSamsungGestural",
            "NavigationBarModeSamsungGesturalNoHint",
        ).mapTo(HashSet()) { "/product/overlay/$it/${it}Overlay.apk" }

        /**
         * `singleOrNull` gives null when a list has no navigation overlay or more than one, so
         * both lists need exactly one. The two overlays must differ, and all other paths must
         * match in the same order.
         */
        fun changedOnlyNavigation(before: List<String>, after: List<String>): Boolean {
            val oldNavigation = before.singleOrNull { it in NAVIGATION_OVERLAYS }
            val newNavigation = after.singleOrNull { it in NAVIGATION_OVERLAYS }
            return oldNavigation != null && newNavigation != null &&
                oldNavigation != newNavigation &&
                before.filterNot { it in NAVIGATION_OVERLAYS } ==
                after.filterNot { it in NAVIGATION_OVERLAYS }
        }

        /**
         * The window-configuration bit is masked out first, so the asset bit plus that bit gives
         * true, while the asset bit plus any other bit gives false.
         */
        fun isNavigationThemeOnly(change: Int): Boolean =
            change and CONFIG_WINDOW_CONFIGURATION.inv() == CONFIG_ASSETS_PATHS
    }
}
