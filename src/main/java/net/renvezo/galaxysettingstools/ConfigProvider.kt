/*
 * Stores one animation on/off flag in this app's private shared preferences and serves it through
 * a content provider's call methods, with companion helpers for clients. Callers must be this
 * app's own uid, or the system uid calling as com.android.settings; only that system caller can
 * make "migrate" or "ready" write anything. animationEnabled reads through the provider. If no
 * value is stored, it pulls a value from an older provider's URI and asks "migrate" to keep it.
 * saveAnimation writes directly under the same lock and notifies observers of URI, and "ready"
 * records the current version code alongside the boot count.
 */
package net.renvezo.galaxysettingstools

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.provider.Settings

class ConfigProvider : ContentProvider() {
    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Both the uid and the package must match. Same-process callers pass the check below but
        // never count as fromSystem.
        val fromSystem = Binder.getCallingUid() == Process.SYSTEM_UID &&
            callingPackage == "com.android.settings"
        if (!fromSystem && Binder.getCallingUid() != Process.myUid()) throw SecurityException("Settings only")
        val preferences = requireNotNull(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return when (method) {
            "read" -> Bundle().apply {
                // The stored flag defaults to true when absent, so "configured" is what tells a
                // real value from that default.
                putBoolean("enabled", preferences.getBoolean(ANIMATION, true))
                putBoolean("configured", preferences.contains(ANIMATION))
            }
            "migrate" -> {
                // Missing extras or a missing key both mean true.
                val enabled = extras?.getBoolean("enabled", true) ?: true
                // Shares animationLock with saveAnimation so the contains check and the write
                // cannot interleave with a concurrent save.
                val migrated = synchronized(animationLock) {
                    // Migration only fills an empty slot and returns the stored value. For
                    // example, a stored false with an incoming true still returns false.
                    if (fromSystem && !preferences.contains(ANIMATION)) {
                        preferences.edit().putBoolean(ANIMATION, enabled).apply()
                    }
                    preferences.getBoolean(ANIMATION, enabled)
                }
                Bundle().apply { putBoolean("enabled", migrated) }
            }
            "ready" -> {
                // Acts only when the caller reports the same version code as this build.
                if (fromSystem && extras?.getInt(ACTIVE_VERSION) == BuildConfig.VERSION_CODE) {
                    val boot = bootCount(requireNotNull(context))
                    // A negative boot count means it could not be read, so nothing is saved.
                    // Otherwise it writes only when the version or boot differs from what is
                    // stored.
                    if (boot >= 0 && (
                            preferences.getInt(ACTIVE_VERSION, 0) != BuildConfig.VERSION_CODE ||
                                preferences.getInt(BOOT, -1) != boot
                            )
                    ) {
                        preferences.edit()
                            .putInt(ACTIVE_VERSION, BuildConfig.VERSION_CODE)
                            .putInt(BOOT, boot)
                            .apply()
                    }
                }
                Bundle.EMPTY
            }
            else -> null
        }
    }

    /**
     * Returns no rows; data is only exchanged through call.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = throw SecurityException("Read only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        throw SecurityException("Read only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        throw SecurityException("Read only")

    companion object {
        const val ANIMATION = "animation_editor"
        const val BOOT = "boot"
        const val PREFS = "settings_tools"
        const val ACTIVE_VERSION = "active_version"
        // Used both as the call target and as the change-notification URI.
        val URI: Uri = Uri.parse("content://net.renvezo.galaxysettingstools.config/settings")
        private val OLD: Uri = Uri.parse("content://net.renvezo.oneuihometweaks.config/modes")
        private val animationLock = Any()
        // Cached boot count, where -1 means not loaded yet.
        @Volatile
        private var knownBoot = -1

        fun bootCount(context: Context): Int {
            // Only a non-negative value is cached, so a failed read is retried on the next call.
            knownBoot.takeIf { it >= 0 }?.let { return it }
            val loaded = Settings.Global.getInt(context.contentResolver, "boot_count", -1)
            if (loaded >= 0) knownBoot = loaded
            return loaded
        }

        fun saveAnimation(context: Context, enabled: Boolean) {
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val changed = synchronized(animationLock) {
                if (preferences.contains(ANIMATION) &&
                    preferences.getBoolean(ANIMATION, true) == enabled
                ) {
                    false
                } else {
                    preferences.edit().putBoolean(ANIMATION, enabled).apply()
                    true
                }
            }
            // Observers are notified on the first write or a real change, and never for a rewrite
            // of the same value.
            if (changed) context.contentResolver.notifyChange(URI, null)
        }

        fun animationEnabled(context: Context): Boolean {
            val result = context.contentResolver.call(URI, "read", null, null)
            // Throws if the provider gave back no bundle.
            requireNotNull(result)
            if (result.getBoolean("configured")) return result.getBoolean("enabled")

            // Any failure querying the older provider yields null, which skips migration.
            val old = runCatching {
                context.contentResolver.query(OLD, null, null, null, null)?.use { cursor ->
                    val master = cursor.getColumnIndex("settings_enabled")
                    // A missing master column or an empty cursor yields null rather than false.
                    if (master >= 0 && cursor.moveToFirst()) {
                        val oldAnimation = cursor.getColumnIndex("enabled")
                        // True only if the master flag is nonzero and the animation column is
                        // either absent or nonzero. For example, settings_enabled=1 with no
                        // enabled column gives true.
                        cursor.getInt(master) != 0 &&
                            (oldAnimation < 0 || cursor.getInt(oldAnimation) != 0)
                    } else null
                }
            }.getOrNull()
            if (old != null) {
                val migrated = context.contentResolver.call(
                    URI,
                    "migrate",
                    null,
                    Bundle().apply { putBoolean("enabled", old) },
                )
                // Falls back to the old value if the call returns nothing.
                return migrated?.getBoolean("enabled", old) ?: old
            }
            return result.getBoolean("enabled", true)
        }
    }
}
