package net.renvezo.galaxysettingstools

import android.os.Handler

/** Turns the size request of an apps list adapter's settingslib session on or off. */
internal class AppListStorageRequests(loader: ClassLoader, adapter: Class<*>) {
    private val stateType = loader.loadClass("com.android.settingslib.applications.ApplicationsState")
    val sessionType: Class<*> = loader.loadClass("${stateType.name}\$Session")
    private val session = field(adapter, "mSession")
    private val state = field(adapter, "mState")
    private val flags = field(sessionType, "mFlags")
    private val entries = field(stateType, "mEntriesMap")
    private val background = field(stateType, "mBackgroundHandler")

    /** Returns whether sizes were requested before, or null when the adapter has no session. */
    fun setRequested(adapter: Any, requested: Boolean): Boolean? {
        val target = session.get(adapter) ?: return null
        // The background handler combines the session flags while holding the entries map.
        return synchronized(state.get(adapter)?.let(entries::get) ?: target) {
            val current = flags.getInt(target)
            flags.setInt(
                target,
                if (requested) current or FLAG_SESSION_REQUEST_SIZES else current and FLAG_SESSION_REQUEST_SIZES.inv(),
            )
            current and FLAG_SESSION_REQUEST_SIZES != 0
        }
    }

    fun requestScan(adapter: Any) {
        val handler = state.get(adapter)?.let(background::get) as? Handler ?: return
        handler.sendEmptyMessage(MSG_LOAD_SIZES)
    }

    private fun field(type: Class<*>, name: String) =
        type.getDeclaredField(name).apply { isAccessible = true }

    private companion object {
        const val FLAG_SESSION_REQUEST_SIZES = 1 shl 2
        const val MSG_LOAD_SIZES = 7
    }
}
