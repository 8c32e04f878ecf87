// Stand-in for settingslib's ApplicationsState as Settings bundles it: the apps list's entries,
// sessions with their request flags, and a background handler that loads sizes only while a
// session asks for them. Filters keep the nested names Settings' build gives them ($8, $30).
package com.android.settingslib.applications

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.SparseArray
import hosts.hooked
import java.util.WeakHashMap

/**
 * Unlike settingslib, which keeps one process-wide instance whatever Application is passed later,
 * getInstance here makes one instance per Application.
 */
class ApplicationsState private constructor() {
    fun interface AppFilter {
        fun filterApp(entry: AppEntry): Boolean
    }

    fun interface Callbacks {
        fun onRebuildComplete(apps: ArrayList<AppEntry>)
    }

    class AppEntry(@JvmField val info: ApplicationInfo, @JvmField val labelDescription: CharSequence?) {
        @JvmField var size = SIZE_UNKNOWN
        @JvmField var sizeStr: String? = null
        @JvmField var internalSize = 0L
        @JvmField var internalSizeStr: String? = null
        @JvmField var externalSize = 0L
        @JvmField var externalSizeStr: String? = null
        @JvmField var sizeStale = true
        @JvmField var sizeLoadStart = 0L
    }

    class Session(private val state: ApplicationsState, private val mCallbacks: Callbacks) {
        @JvmField var mFlags = FLAG_SESSION_REQUEST_SIZES
        var resumed = true

        /** The entries that pass the filter, handed to the callbacks. */
        fun rebuild(filter: AppFilter?) {
            // The list is built at once on the caller's thread, in package-name order, unlike
            // settingslib, which builds it on its background thread and sorts it with a given
            // comparator.
            mCallbacks.onRebuildComplete(ArrayList(state.entries.filter { filter?.filterApp(it) != false }))
        }

        fun onPause() {
            hooked(Session::class.java, "onPause", this) { resumed = false }
        }
    }

    /** Runs on the main looper here. */
    class BackgroundHandler(private val state: ApplicationsState) : Handler(Looper.getMainLooper()) {
        var sizeLoads = 0

        override fun handleMessage(message: Message) {
            if (message.what != MSG_LOAD_SIZES) return
            val flags = synchronized(state.mEntriesMap) {
                state.sessions.filter { it.resumed }.fold(0) { all, session -> all or session.mFlags }
            }
            // This only counts a size load, where settingslib queries the storage size of each
            // stale entry.
            if (flags and FLAG_SESSION_REQUEST_SIZES != 0) sizeLoads++
        }
    }

    /** Installed-by-user apps: no system apps. */
    class `8` : AppFilter {
        override fun filterApp(entry: AppEntry) = entry.info.flags and ApplicationInfo.FLAG_SYSTEM == 0
    }

    /** R8's merged filter class: class id 1 is the compound of two filters. */
    class `30`(
        @JvmField val `$r8$classId`: Int,
        @JvmField val mUnknownSourcePackageInfos: Any?,
        @JvmField val mUnknownSourcePackageNames: Any?,
    ) : AppFilter {
        override fun filterApp(entry: AppEntry): Boolean =
            `$r8$classId` != 1 || (mUnknownSourcePackageInfos as AppFilter).filterApp(entry) &&
                (mUnknownSourcePackageNames as AppFilter).filterApp(entry)
    }

    private val mEntriesMap = SparseArray<HashMap<String, AppEntry>>().apply { put(0, HashMap()) }
    private val mBackgroundHandler = BackgroundHandler(this)
    private val sessions = ArrayList<Session>()

    val entries: List<AppEntry> get() = synchronized(mEntriesMap) { mEntriesMap[0].values.sortedBy { it.info.packageName } }
    val sizeLoads get() = mBackgroundHandler.sizeLoads

    fun add(entry: AppEntry) = synchronized(mEntriesMap) { mEntriesMap[0][entry.info.packageName] = entry }

    fun newSession(callbacks: Callbacks) = Session(this, callbacks).also { sessions += it }

    companion object {
        const val SIZE_UNKNOWN = -1L
        const val FLAG_SESSION_REQUEST_SIZES = 1 shl 2
        const val MSG_LOAD_SIZES = 7

        @JvmField
        val FILTER_INSTALLED_APP_BY_USER = `8`()

        private val instances = WeakHashMap<Application, ApplicationsState>()

        @JvmStatic
        fun getInstance(app: Application): ApplicationsState = instances.getOrPut(app) { ApplicationsState() }
    }
}
