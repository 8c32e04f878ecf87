// Stand-in for Samsung Settings' tile loading: for each category action it queries the activities
// and then the content providers that handle it, through ApplicationPackageManager's methods, which
// the Xposed stand-in routes to the module's hooks.
package com.samsung.android.settings.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.os.UserHandle
import hosts.hooked
import io.github.libxposed.api.XposedFramework

object SecTileUtils {
    private val manager = Class.forName("android.app.ApplicationPackageManager")
    private val activities = manager.getDeclaredMethod(
        "queryIntentActivitiesAsUser", Intent::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
    )
    private val providers = manager.getDeclaredMethod(
        "queryIntentContentProvidersAsUser", Intent::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
    )

    @JvmStatic
    fun getCategories(context: Context, cache: Map<*, *>): List<Any?> =
        @Suppress("UNCHECKED_CAST")
        (hooked(SecTileUtils::class.java, "getCategories", null, context, cache) {
            ArrayList<Any?>().also { tiles ->
                loadTilesForAction(context, Process.myUserHandle(), "com.android.settings.action.EXTRA_SETTINGS", cache, tiles, false)
            }
        } as List<Any?>)

    @JvmStatic
    fun loadTilesForAction(
        context: Context,
        user: UserHandle,
        action: String,
        cache: Map<*, *>,
        tiles: MutableList<Any?>,
        requireSettings: Boolean,
    ) {
        hooked(SecTileUtils::class.java, "loadTilesForAction", null, context, user, action, cache, tiles, requireSettings) {
            val intent = Intent(action)
            if (requireSettings) intent.setPackage("com.android.settings")
            val packages = context.packageManager
            tiles.addAll(XposedFramework.call(activities, packages, intent, PackageManager.GET_META_DATA, user.identifier) as List<*>)
            tiles.addAll(XposedFramework.call(providers, packages, intent, 0, user.identifier) as List<*>)
        }
    }
}
